#!/usr/bin/env bash
# Android part of the Maven build, run by pom.xml in generate-sources after maven-dependency-plugin
# has copied the AARs to target/aar-files/main/<group>.<artifact>.aar and target/aar-files/test/<group>.<artifact>.aar.
#   1. puts each AAR's classes.jar (and libs/*.jar) on the class path: main AARs are unpacked into
#      target/classes, test-only AARs into target/test-classes;
#   2. links src/main/res with every AAR's res using Debian's aapt against framework-res.apk, giving
#      the R classes (target/generated-sources/r) and the resource package target/resources.ap_;
#   3. writes com/android/tools/test_config.properties on the test class path, naming that package
#      and the manifest linked into it (src/main/AndroidManifest.xml plus the activity that
#      ui-test-manifest adds for Compose tests).
# Usage: tools/android-resources.sh <project basedir>
set -euo pipefail

base=$(cd "$1" && pwd)
t=$base/target
aars=$t/aar
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install -y android-framework-res" >&2; exit 1; }

# 1. AAR classes, unpacked again only when the pom (that is, the AAR set) changed.
stamp=$t/aar-classes.stamp
if [ ! -e "$stamp" ] || [ "$base/pom.xml" -nt "$stamp" ]; then
  rm -rf "$aars"
  for kind in main test; do
    for f in "$t/aar-files/$kind"/*.aar; do
      mkdir -p "$aars/$kind/$(basename "$f" .aar)"
      unzip -qo "$f" 'classes.jar' 'libs/*' 'R.txt' 'AndroidManifest.xml' 'res/*' \
        -d "$aars/$kind/$(basename "$f" .aar)" || [ $? -eq 11 ]   # 11: some of those names absent
    done
  done
  mkdir -p "$t/classes" "$t/test-classes"
  for kind in main test; do
    out=$t/classes; [ $kind = test ] && out=$t/test-classes
    for jar in "$aars/$kind"/*/classes.jar "$aars/$kind"/*/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
  done
  touch "$stamp"
fi

# 2. Resources. Debian's aapt is the old aapt: it wants <item type="id"/> for <id/>, and the API 29
#    framework-res lacks android:lStar, so the copies of the AARs' res are rewritten for it.
res=$t/aar-res
rm -rf "$res"; mkdir -p "$res"
sdirs=(); pkgs=()
for d in "$aars"/main/* "$aars"/test/*; do
  [ -d "$d" ] || continue
  name=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$res/$name"
    # Pseudo-locales are for testing layouts; Robolectric would pick en-rXC for a plain "en".
    rm -rf "$res/$name"/*-en-rXA "$res/$name"/*-en-rXC "$res/$name"/*-ar-rXB
    find "$res/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
    sdirs+=(-S "$res/$name")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# The manifest Robolectric reads (it takes it from the resource package): the app's, plus the
# activity ui-test-manifest declares for Compose tests.
rob=$t/robolectric
mkdir -p "$rob" "$t/test-classes/com/android/tools"
testacts=""
if [ -f "$aars/test/androidx.compose.ui.ui-test-manifest/AndroidManifest.xml" ]; then
  testacts=$(sed -n '/<application>/,/<\/application>/p' "$aars/test/androidx.compose.ui.ui-test-manifest/AndroidManifest.xml" \
    | sed -e '/<\/\{0,1\}application>/d')
fi
awk -v acts="$testacts" '/<\/application>/ { print acts } { print }' \
  "$base/src/main/AndroidManifest.xml" > "$rob/AndroidManifest.xml"

gen=$t/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$rob/AndroidManifest.xml" \
  -S "$base/src/main/res" "${sdirs[@]}" \
  -I "$framework" \
  -J "$gen" --extra-packages "$extra" \
  -F "$t/resources.ap_"
# src/main/java ships com.example.R and com.example.core.R (their ids kept by res/values/public.xml)
# and androidx.viewpager.R (which nothing reads): those are compiled, not aapt's copies.
rm -f "$gen/com/example/R.java" "$gen/com/example/core/R.java" "$gen/androidx/viewpager/R.java"

# 3. Robolectric: test_config.properties on the test class path.
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$rob/AndroidManifest.xml
android_custom_package=com.example
EOF
