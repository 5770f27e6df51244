package com.example.data.cloud

import android.graphics.Bitmap
import android.graphics.Color

/**
 * On-device Rider KYC image quality verification.
 * Extracts luminance layers, checks exposure (too dark, washed out) and flat/blank frames,
 * measures Laplacian variance and edge density for sharpness,
 * uses tile-based contrast coverage for structural verification,
 * compares perceptual DHashes to detect reused photos, and checks the format of government ID numbers.
 */
object RiderKycImageQualityVerifier {

    /**
     * Computes a 64-bit Perceptual Difference Hash (DHash) from the image.
     * Scales image to 9x8, compares adjacent column luminance pixels to create a structural fingerprint.
     */
    fun computePerceptualDHash(bitmap: Bitmap): Long {
        // 9 columns give 8 left-to-right comparisons per row, so 8 rows yield exactly 64 bits, one
        // per bit of the Long.
        val scaled = Bitmap.createScaledBitmap(bitmap, 9, 8, true)
        var hash = 0L
        for (y in 0 until 8) {
            for (x in 0 until 8) {
                val left = luminance(scaled.getPixel(x, y))
                val right = luminance(scaled.getPixel(x + 1, y))
                if (left > right) {
                    // Bit index is row-major. For example, y=7, x=7 sets bit 63, which makes the
                    // hash negative; only bit patterns are compared, so the sign does not matter.
                    hash = hash or (1L shl (y * 8 + x))
                }
            }
        }
        return hash
    }

    /**
     * Calculates Hamming Distance (number of differing bits) between two 64-bit perceptual hashes.
     */
    fun hammingDistance(hashA: Long, hashB: Long): Int {
        return java.lang.Long.bitCount(hashA xor hashB)
    }

    /**
     * Runs a multi-feature image analysis on a raw in-memory [Bitmap].
     * Rejects small, dark, washed-out and blank/flat frames, checks Laplacian variance and
     * gradients for crisp edges, checks structural detail coverage, and detects duplicates of other documents.
     */
    fun analyzeBitmap(
        docType: KycDocFieldType,
        bitmap: Bitmap,
        otherDocHashes: Map<KycDocFieldType, Long> = emptyMap()
    ): KycPhotoVerificationResult {
        if (bitmap.width < 120 || bitmap.height < 120) {
            return KycPhotoVerificationResult(
                docType = docType,
                isValid = false,
                clarityScorePercent = 10,
                message = "${docType.label} photo resolution is too small (${bitmap.width}x${bitmap.height}). Capture a clear, closer photo."
            )
        }

        // 1. Downsample to ~320px max dimension for faster array computations
        val maxDim = maxOf(bitmap.width, bitmap.height)
        // For example, 4000x3000 gives a scale of 0.08, so it is sampled at 320x240.
        val scale = if (maxDim > 320) 320f / maxDim else 1f
        // Each side has a floor of 64 pixels, so a very elongated image is stretched. For example,
        // 4000x300 gives a scale of 0.08, and the height becomes 64 instead of 24.
        val sampleW = maxOf(64, (bitmap.width * scale).toInt())
        val sampleH = maxOf(64, (bitmap.height * scale).toInt())
        val sampled = if (scale < 0.99f) {
            Bitmap.createScaledBitmap(bitmap, sampleW, sampleH, true)
        } else {
            bitmap
        }

        // Extract pixel grid
        val pixels = IntArray(sampleW * sampleH)
        // The stride equals sampleW, so pixel (x, y) lands at index y * sampleW + x. Every later
        // index calculation relies on this layout.
        sampled.getPixels(pixels, 0, sampleW, 0, 0, sampleW, sampleH)

        // Compute Luminance Grid and Global Statistics
        val lumGrid = FloatArray(sampleW * sampleH)
        var sumLum = 0.0
        for (i in pixels.indices) {
            val y = luminance(pixels[i])
            lumGrid[i] = y
            sumLum += y
        }
        // pixels.size is at least 64*64, so the division is never by zero.
        val meanLum = sumLum / pixels.size

        // Contrast / Std Deviation
        var sumSqDiff = 0.0
        for (y in lumGrid) {
            val diff = y - meanLum
            sumSqDiff += (diff * diff)
        }
        val stdDev = Math.sqrt(sumSqDiff / pixels.size)

        // 2. SCAN FOR SOLID BLACK / DARK FRAMES
        if (meanLum < 32.0) {
            return KycPhotoVerificationResult(
                docType = docType,
                isValid = false,
                clarityScorePercent = 18,
                isTooDarkOrBright = true,
                message = "${docType.label} photo is too dark. Turn on light / flash and capture clearly."
            )
        }

        // 3. SCAN FOR WASHED-OUT WHITE FRAMES
        if (meanLum > 243.0) {
            return KycPhotoVerificationResult(
                docType = docType,
                isValid = false,
                clarityScorePercent = 18,
                isTooDarkOrBright = true,
                message = "${docType.label} photo is overexposed or blank white. Please capture clearly."
            )
        }

        // 4. SCAN FOR FLAT / SOLID COLOR FRAMES
        if (stdDev < 13.5) {
            return KycPhotoVerificationResult(
                docType = docType,
                isValid = false,
                clarityScorePercent = 15,
                isBlurry = true,
                message = "${docType.label} photo appears blank or flat. Upload a clear photo of the real document."
            )
        }

        // 5. HIGH-FREQUENCY LAPLACIAN VARIANCE & TEXTURAL EDGE ANALYSIS
        // Variance of the 4-neighbour discrete Laplacian over the interior pixels
        var lapSum = 0.0
        var lapSqSum = 0.0
        var highEdgeCount = 0
        var count = 0
        for (y in 1 until sampleH - 1) {
            for (x in 1 until sampleW - 1) {
                val idx = y * sampleW + x
                val L = lumGrid[idx]
                val top = lumGrid[idx - sampleW]
                val bottom = lumGrid[idx + sampleW]
                val left = lumGrid[idx - 1]
                val right = lumGrid[idx + 1]

                // The value is 0 on flat or linear shading and large at sharp edges. Since each
                // term is in 0..255, it ranges from -1020 to 1020.
                val laplacian = -4.0 * L + top + bottom + left + right
                lapSum += laplacian
                lapSqSum += (laplacian * laplacian)

                // Central-difference gradient detection for text edges / printing
                val gradX = Math.abs(right - left)
                val gradY = Math.abs(bottom - top)
                if (gradX + gradY > 30f) {
                    highEdgeCount++
                }
                count++
            }
        }
        val denom = maxOf(1, count)
        val lapMean = lapSum / denom
        // Variance is computed as E[x²] - mean². For example, values 10 and -10 give a mean of 0
        // and a variance of 100.
        val lapVariance = lapSqSum / denom - (lapMean * lapMean)
        val edgeRatio = highEdgeCount.toDouble() / denom

        // 6. EVALUATE TILE-BASED STRUCTURAL COVERAGE
        // Counts 8x8 tiles whose luminance range shows local detail
        val blockW = 8
        val blockH = 8
        // Integer division drops partial tiles at the right and bottom edges, so the tile reads in
        // the next loops never go past the grid. For example, 320x240 gives 40x30 = 1200 tiles.
        val blocksX = sampleW / blockW
        val blocksY = sampleH / blockH
        var structuralBlocks = 0
        val totalBlocks = maxOf(1, blocksX * blocksY)
        for (by in 0 until blocksY) {
            for (bx in 0 until blocksX) {
                var bMin = 255f
                var bMax = 0f
                for (py in 0 until blockH) {
                    val rowOffset = (by * blockH + py) * sampleW + (bx * blockW)
                    for (px in 0 until blockW) {
                        val pVal = lumGrid[rowOffset + px]
                        if (pVal < bMin) bMin = pVal
                        if (pVal > bMax) bMax = pVal
                    }
                }
                val range = bMax - bMin
                if (range >= 24f) {
                    structuralBlocks++
                }
            }
        }
        val structuralCoverage = structuralBlocks.toDouble() / totalBlocks

        // 7. PERCEPTUAL HASHING (DUPLICATE IMAGE DETECTION)
        val dHash = computePerceptualDHash(sampled)
        var isDuplicate = false
        for ((otherType, otherHash) in otherDocHashes) {
            // A stored hash of 0 is treated as absent and is never compared. A photo is never
            // compared against its own document type.
            if (otherType != docType && otherHash != 0L) {
                val dist = hammingDistance(dHash, otherHash)
                // Distance <= 5 bits out of 64 is treated as the same image
                if (dist <= 5) {
                    isDuplicate = true
                    break
                }
            }
        }

        // The duplicate check runs before the blur and structure checks, so a reused photo is
        // reported as a duplicate even when it is also blurry.
        if (isDuplicate) {
            return KycPhotoVerificationResult(
                docType = docType,
                isValid = false,
                clarityScorePercent = 40,
                isDuplicatePhoto = true,
                perceptualHash = dHash,
                message = "Duplicate photo detected! Please upload the actual ${docType.label} photo instead of reusing another document image."
            )
        }

        // 8. BLUR DETECTION
        val isBlurry = lapVariance < 48.0 || (lapVariance < 75.0 && edgeRatio < 0.032)

        // 9. STRUCTURAL BLOCK VERIFICATION
        // If tiles are too uniform, the image lacks text patterns or facial detail
        val hasTextOrStructure = if (docType == KycDocFieldType.LIVE_SELFIE) {
            // Faces have fewer hard edges than printed cards, so selfies use global contrast
            // instead of edge ratio.
            structuralCoverage >= 0.10 && stdDev >= 16.0
        } else {
            structuralCoverage >= 0.14 && edgeRatio >= 0.028
        }

        // Weighted clarity score: Laplacian (max 65) + edges (max 20) + tile detail (max 14)
        val lapScore = (lapVariance / 320.0 * 65.0).coerceIn(0.0, 65.0)
        val edgeScore = (edgeRatio / 0.16 * 20.0).coerceIn(0.0, 20.0)
        val detailScore = (structuralCoverage / 0.55 * 14.0).coerceIn(0.0, 14.0)
        // The component maxima add up to 99, so the upper bound only guards rounding; 12 is the
        // floor.
        val rawScore = (lapScore + edgeScore + detailScore).toInt().coerceIn(12, 99)

        if (isBlurry) {
            return KycPhotoVerificationResult(
                docType = docType,
                isValid = false,
                clarityScorePercent = minOf(rawScore, 52),
                isBlurry = true,
                structurePassed = hasTextOrStructure,
                perceptualHash = dHash,
                message = "${docType.label} photo is blurry ($rawScore% clarity). Please capture or upload a sharp, clear photo."
            )
        }

        if (!hasTextOrStructure) {
            val structReason = if (docType == KycDocFieldType.LIVE_SELFIE) {
                "Selfie is not clear enough. Ensure your face is well-lit and clearly visible."
            } else {
                "${docType.label} text/details are not readable. Hold the full card clearly in frame."
            }

            return KycPhotoVerificationResult(
                docType = docType,
                isValid = false,
                clarityScorePercent = minOf(rawScore, 58),
                isBlurry = false,
                structurePassed = false,
                perceptualHash = dHash,
                message = structReason
            )
        }

        // 10. SUCCESS
        return KycPhotoVerificationResult(
            docType = docType,
            isValid = true,
            clarityScorePercent = maxOf(rawScore, 72),
            isBlurry = false,
            isTooDarkOrBright = false,
            isDuplicatePhoto = false,
            structurePassed = true,
            perceptualHash = dHash,
            message = "Verified Clear (${maxOf(rawScore, 72)}%)"
        )
    }

    private fun luminance(pixel: Int): Float {
        val r = Color.red(pixel)
        val g = Color.green(pixel)
        val b = Color.blue(pixel)
        // ITU-R BT.601 luma weights sum to 1, so the result stays in 0..255. Alpha is ignored.
        return r * 0.299f + g * 0.587f + b * 0.114f
    }

    /**
     * Format checks for Aadhaar, PAN, DL and RC numbers.
     */
    fun validateAadhaarNumber(input: String): Boolean {
        // Every non-digit character is dropped, so "1234-5678-9012" and "1234 5678 9012" both
        // pass.
        val digitsOnly = input.filter { it.isDigit() }
        if (digitsOnly.length != 12) return false
        // Reject numbers made of a single repeated digit
        return digitsOnly.toSet().size > 1
    }

    fun validatePanNumber(input: String): Boolean {
        // Only the ends are trimmed, so "ABCDE 1234F" with an inner space fails.
        val cleaned = input.trim().uppercase()
        // PAN: ABCDE1234F
        val regex = Regex("^[A-Z]{5}[0-9]{4}[A-Z]$")
        return regex.matches(cleaned)
    }

    fun validateDlNumber(input: String): Boolean {
        // Separators are dropped, so "MH-12 2011" becomes "MH122011" (length 8). isLetterOrDigit
        // also accepts non-ASCII letters and digits.
        val cleaned = input.trim().uppercase().filter { it.isLetterOrDigit() }
        // At least 8 alphanumeric characters with both letters and digits
        return cleaned.length >= 8 && cleaned.any { it.isLetter() } && cleaned.any { it.isDigit() }
    }

    fun validateVehicleRcNumber(input: String): Boolean {
        val cleaned = input.trim().uppercase().filter { it.isLetterOrDigit() }
        // At least 6 alphanumeric characters with both letters and digits
        return cleaned.length >= 6 && cleaned.any { it.isLetter() } && cleaned.any { it.isDigit() }
    }
}
