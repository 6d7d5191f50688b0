/*
 * Drives an FNCPrintDocumentAdapter through one layout and one write the way the print framework
 * would, with callbacks that record only the latest outcome. A caller first sets the drawing
 * listener with drawPages, then calls layout, then write; the listener runs during the write. The
 * print test chains all three for a two-page document.
 */
import android.graphics.Paint;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

import static android.os.ParcelFileDescriptor.*;

// Plays the print framework's part: lays out an A4 job, then writes all its pages to target/example.pdf.
@RunWith(RobolectricTestRunner.class)
public class PrintExample {
    /**
     * Holds only the last callback's message and is static, so it is overwritten on each report
     * and shared by every adapter; callers read it right after layout or write returns, relying on
     * the callback having run by then.
     */
    static String reported;

    static void report(String what) {
        reported = what;
        System.out.println(what);
    }

    // The app's part: draws each line on a page of its own, skipping pages outside the requested ranges.
    static void drawPages(FNCPrintDocumentAdapter adapter, String... lines) {
        Paint paint = new Paint();
        paint.setTextSize(14);
        // The first page is already open when the listener runs, so newPage is called only between
        // lines: three lines give three pages.
        adapter.setListener(() -> {
            for (int i = 0; i < lines.length; i++) {
                if (i > 0)
                    adapter.newPage();
                // The canvas is null for a page outside the requested ranges; calling drawText on
                // it there would throw.
                if (adapter.getMyPageCanvas() != null)
                    adapter.getMyPageCanvas().drawText(lines[i], 72, 72, paint);
            }
        });
    }

    static void layout(FNCPrintDocumentAdapter adapter, CancellationSignal signal) {
        // The framework always gives minimum margins with the media size.
        PrintAttributes a4 = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        // Null old attributes and null extras make every call look like a first layout to the
        // adapter.
        adapter.onLayout(null, a4, signal, new PrintDocumentAdapter.LayoutResultCallback() {
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                report("Layout finished: " + info + ", changed: " + changed);
            }

            public void onLayoutCancelled() {
                report("Layout cancelled");
            }
        }, null);
    }

    static void write(FNCPrintDocumentAdapter adapter, File file, int mode, CancellationSignal signal,
                      PageRange... ranges) throws IOException {
        // The descriptor is closed once onWrite returns, so the PDF is complete on disk before
        // anyone loads it.
        try (ParcelFileDescriptor destination = open(file, mode)) {
            adapter.onWrite(ranges, destination, signal, new PrintDocumentAdapter.WriteResultCallback() {
                public void onWriteFinished(PageRange[] pages) {
                    report("Write finished: " + file);
                }

                public void onWriteFailed(CharSequence error) {
                    report("Write failed: " + error);
                }

                public void onWriteCancelled() {
                    report("Write cancelled");
                }
            });
        }
    }

    @Test
    public void print() throws IOException {
        FNCPrintDocumentAdapter adapter = new FNCPrintDocumentAdapter(RuntimeEnvironment.getApplication());
        drawPages(adapter, "Hello from page one", "Hello from page two");
        layout(adapter, new CancellationSignal());
        // Create and truncate, as in the tests, so a rerun replaces the whole earlier example.
        write(adapter, new File("target/example.pdf"), MODE_WRITE_ONLY | MODE_CREATE | MODE_TRUNCATE,
                new CancellationSignal(), PageRange.ALL_PAGES);
    }
}
