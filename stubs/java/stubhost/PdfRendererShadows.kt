// Stand-in for the host's PDF renderer (android.graphics.pdf.PdfRenderer), which Robolectric lacks:
// shadows registered for every run in robolectric.properties. Every document reads as one A4 page,
// drawn as one plain shape, so that a shown certificate is not blank; the PDF itself is not read.
package stubhost

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow

@Implements(PdfRenderer::class)
class OnePagePdf {
    @RealObject lateinit var real: PdfRenderer
    @Implementation fun __constructor__(input: ParcelFileDescriptor) {}
    @Implementation fun getPageCount() = 1
    @Implementation fun openPage(index: Int): PdfRenderer.Page =
            Shadow.newInstance(PdfRenderer.Page::class.java, arrayOf(PdfRenderer::class.java, Int::class.java), arrayOf(real, index))
    @Implementation fun close() {}
}

@Implements(PdfRenderer.Page::class)
class PlainPdfPage {
    @Implementation fun __constructor__(renderer: PdfRenderer, index: Int) {}
    @Implementation fun getWidth() = 595
    @Implementation fun getHeight() = 842
    /** A dark blue block on the page's middle, a tenth of its size in from each edge. */
    @Implementation fun render(bitmap: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
        val w = bitmap.width / 10f
        val h = bitmap.height / 10f
        Canvas(bitmap).drawRect(w, h, bitmap.width - w, bitmap.height - h, Paint().apply { color = Color.rgb(20, 50, 120) })
    }
    @Implementation fun close() {}
}
