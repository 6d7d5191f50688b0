/*
 * Tests the print adapter through PrintExample's helpers, which play the print framework: a test
 * registers a drawing listener, lays out, then writes, and reads the outcome from the static
 * PrintExample.reported that the callbacks set. The write helper turns a finished write into one
 * comparable string by reading the PDF back with PDFBox, so one assertion checks page size, page
 * count and page text together. Each test gets a fresh adapter and signals from the field
 * initializers.
 */
import android.os.CancellationSignal;
import android.print.PageRange;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

import static android.os.ParcelFileDescriptor.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FNCPrintDocumentAdapterTest {
    /**
     * Create the file if missing and truncate it, so a shorter PDF never keeps bytes left over
     * from an earlier, longer write.
     */
    private static final int WRITE = MODE_WRITE_ONLY | MODE_CREATE | MODE_TRUNCATE;
    private static final String A4 = "[0.0,0.0,595.0,841.0]";
    private final FNCPrintDocumentAdapter adapter = new FNCPrintDocumentAdapter(RuntimeEnvironment.getApplication());
    private final File file = new File("target/test.pdf");
    private final CancellationSignal signal = new CancellationSignal();
    private final CancellationSignal cancelled = new CancellationSignal();

    {
        // Cancelled before any test runs, so passing it makes the adapter see a cancellation
        // straight away.
        cancelled.cancel();
    }

    // Writes: the first page's size and each page's text and "|", or the callback.
    private String write(int mode, CancellationSignal writeSignal, PageRange... ranges) throws IOException {
        PrintExample.write(adapter, file, mode, writeSignal, ranges);
        // Other outcomes give the text before the first colon, e.g. "Write failed: x" gives "Write
        // failed", and "Write cancelled" comes back whole.
        if (!PrintExample.reported.startsWith("Write finished"))
            return PrintExample.reported.split(":")[0];
        try (PDDocument pdf = Loader.loadPDF(file)) {
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setPageEnd("|");
            // Removing whitespace drops the stripper's line breaks, so three pages give e.g.
            // "p1|p2|p3|".
            return pdf.getPage(0).getMediaBox() + stripper.getText(pdf).replaceAll("\\s", "");
        }
    }

    @Test
    public void layoutReportsTheDocumentAndSizesItsPages() throws IOException {
        adapter.setPrintName("Report");
        PrintExample.layout(adapter, signal);
        // A pageCount of -1 is the framework's value for an unknown count.
        assertEquals("Layout finished: PrintDocumentInfo{name=Report.pdf, pageCount=-1, contentType=CONTENT_TYPE_DOCUMENT, dataSize=0}, changed: true", PrintExample.reported);
        // With no listener onWrite writes one blank page.
        assertEquals(A4 + "|", write(WRITE, signal, PageRange.ALL_PAGES));
        PrintExample.layout(adapter, cancelled);
        assertEquals("Layout cancelled", PrintExample.reported);
    }

    @Test
    public void writeKeepsTheRequestedPages() throws IOException {
        PrintExample.drawPages(adapter, "p1", "p2", "p3");
        PrintExample.layout(adapter, signal);
        assertEquals(A4 + "p1|p2|p3|", write(WRITE, signal, PageRange.ALL_PAGES));
        // Ranges are zero-based and inclusive: 0-0 keeps p1, 2-5 keeps p3 and reaches past the
        // last page, and p2 is left out.
        assertEquals(A4 + "p1|p3|", write(WRITE, signal, new PageRange(0, 0), new PageRange(2, 5)));
        // A read-only descriptor cannot be written, so the adapter must report failure.
        assertEquals("Write failed", write(MODE_READ_ONLY, signal, PageRange.ALL_PAGES));
    }

    @Test
    public void writeAfterACancelledWriteStartsFromTheFirstPage() throws IOException {
        PrintExample.drawPages(adapter, "p1", "p2", "p3");
        PrintExample.layout(adapter, signal);
        assertEquals("Write cancelled", write(WRITE, cancelled, PageRange.ALL_PAGES));
        assertEquals(A4 + "p1|p2|p3|", write(WRITE, signal, new PageRange(0, 2)));
    }

    @Test
    public void pageSizeBeforeLayoutComesFromTheStoredAttributesAndDpi() {
        assertEquals(595, adapter.getPageWidth());
        adapter.setDPI(300);
        // 3507 matches A4's 11.69 inch height at 300 dpi (11.69 × 300), and 595 above is
        // consistent with its 8.27 inch width at 72 dpi.
        assertEquals(3507, adapter.getPageHeight());
    }
}
