package com.example.host

import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The host's stand-in for the phone's PDF renderer, for [AppHost] and the tests: Robolectric has no PDF backend
 * (PdfDocument reports itself closed), so this stands in for PdfDocument's native part only: pages draw on a raster
 * canvas and writeTo emits a placeholder document.
 */
@Implements(PdfDocument::class)
class HostPdfDocument {
    @Implementation
    protected fun nativeCreateDocument(): Long = 1L

    companion object {
        @JvmStatic
        @Implementation
        protected fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long =
            ReflectionHelpers.callStaticMethod(Canvas::class.java, "nInitRaster", ClassParameter.from(Long::class.javaPrimitiveType, 0L))

        @JvmStatic
        @Implementation
        protected fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) = out.write("%PDF-1.4\n".toByteArray())
    }
}
