// Stand-in for Android's PDF renderer, which Robolectric lacks: writes each finished page's text with PDFBox.
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import org.apache.pdfbox.pdmodel.*;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.*;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.*;

/**
 * Shadows PdfDocument under Robolectric: finishing a page keeps only the text drawn on its canvas,
 * set in Helvetica on a PDFBox page of the same size, unlike Android, which keeps all drawing;
 * writing saves that PDFBox document.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    @RealObject PdfDocument real;
    private final PDDocument pdf = new PDDocument();

    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    @Implementation
    protected static long nativeStartPage(long doc, int width, int height, int left, int top, int right, int bottom) {
        return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster", ClassParameter.from(long.class, 0L));
    }

    @Implementation
    public void finishPage(PdfDocument.Page page) {
        ShadowCanvas canvas = Shadow.extract(page.getCanvas());
        Shadow.directlyOn(real, PdfDocument.class, "finishPage", ClassParameter.from(PdfDocument.Page.class, page));
        PDPage pdfPage = new PDPage(new PDRectangle(page.getInfo().getPageWidth(), page.getInfo().getPageHeight()));
        pdf.addPage(pdfPage);
        try (PDPageContentStream content = new PDPageContentStream(pdf, pdfPage)) {
            for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
                ShadowCanvas.TextHistoryEvent text = canvas.getDrawnTextEvent(i);
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), text.paint.getTextSize());
                content.newLineAtOffset(text.x, page.getInfo().getPageHeight() - text.y);
                content.showText(text.text);
                content.endText();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
        pdf.save(out);
    }
}
