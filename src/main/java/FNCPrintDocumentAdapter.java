/*
 * Builds a PDF for the Android print framework, page by page, and streams it to the file
 * descriptor the framework supplies. onLayout opens a PrintedPdfDocument and sizes pages from the
 * new media size and dpi. onWrite stores the requested page ranges and opens page 0, then calls
 * the listener. The listener draws on getMyPageCanvas and calls newPage for each later page. Pages
 * outside the ranges are never started, but they still advance pageNum. After writing, the
 * document, the open page and the counter are all cleared.
 */
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;

import java.io.FileOutputStream;
import java.io.IOException;

@SuppressLint("NewApi")
public class FNCPrintDocumentAdapter extends PrintDocumentAdapter {

	Context context;
	private int pageHeight;
	private int pageWidth;
	/**
	 * Created in onLayout, or in onWrite when none exists; closed and nulled at the end of every
	 * write.
	 */
	private PdfDocument myPdfDocument;
	/**
	 * Zero-based index of the next page newPage will consider; it counts skipped pages too.
	 */
	private int pageNum;
	private String printName;
	private boolean landscape;
	private PrintAttributes myPrintAttributes;
	/**
	 * The page open for drawing; null between pages and while the current index lies outside the
	 * requested ranges.
	 */
	private PdfDocument.Page myPage;
    private FNCPrintDocumentAdapterListener listener;
    /**
     * Ranges from the latest onWrite, read by newPage through pageInRange.
     */
    private PageRange[] pr;
    private int dpi;

	public void setLandscape(boolean val){
		landscape = val;
	}
	
	public boolean getLandscape(){
		return landscape;
	}
	
	public void setPrintName(String val){
		printName = val;
	}
	
	public String getPrintName(){
		return printName;
	}
	
	public void setPageHeight(int val){
		this.pageHeight = val;
	}

    public int getPageHeight(){
        // Reads the stored attributes rather than the pageHeight field, so it can differ from the
        // size pages are actually created with; a 10000-mil side at 300 dpi gives 3000.
        return myPrintAttributes.getMediaSize().getHeightMils() * dpi / 1000;
    }

    public void setPageWidth(int val){
		this.pageWidth = val;
	}

    public int getPageWidth(){
        return myPrintAttributes.getMediaSize().getWidthMils() * dpi / 1000;
    }

    public int getPageNumber(){
        return pageNum;
    }

    public int getDPI(){
        return this.dpi;
    }

    public void setDPI(int val){
        this.dpi = val;
    }

    public PrintAttributes getMyPrintAttributes() {
        return myPrintAttributes;
    }

    public void setMyPrintAttributes(PrintAttributes attributes) {
        myPrintAttributes = attributes;
    }

    public FNCPrintDocumentAdapter(Context context) {
		super();
        this.context = context;
        listener = null;
        myPdfDocument = null;
        pageNum = 0;
        printName = "TMSFNCPrint";
        myPage=null;
        dpi = 72;
        // Gives the getters an A4 media size before any attributes are set.
        myPrintAttributes = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build();
    }

    /**
     * Bounds are inclusive; an empty array matches nothing, while PageRange.ALL_PAGES matches
     * every index.
     */
    private boolean pageInRange(PageRange[] pageRanges, int page){
        for (int i = 0; i < pageRanges.length; i++)
        {
            if ((page >= pageRanges[i].getStart()) && (page <= pageRanges[i].getEnd()))
                return true;
        }
        return false;
    }

    public Canvas getMyPageCanvas(){
        // Callers must handle null, which is returned whenever the current page was skipped.
        if(myPage != null)
            return myPage.getCanvas();
        return null;
    }

    /**
     * Only finishes the open page, not the document; a repeat call does nothing because myPage is
     * cleared.
     */
    public void endDoc() {
        if (myPage != null) {
            myPdfDocument.finishPage(myPage);
            myPage = null;
        }
    }

    // Finishes the current page and starts the next one if it lies in the requested ranges
    public void newPage()   {
        if(myPdfDocument == null)
            return;

        endDoc();

        // With ranges [0-0, 2-3], pages 0, 2 and 3 are started; index 1 is skipped but still
        // counted, so the numbering stays aligned with the ranges.
        if(pageInRange(pr, pageNum)) {
            // Uses the pageWidth and pageHeight fields, which are set by onLayout or the setters.
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNum).create();
            myPage = myPdfDocument.startPage(pageInfo);
        }

        pageNum++;
    }

    public interface FNCPrintDocumentAdapterListener{
        void onWriteContent();
    }

    public void setListener(FNCPrintDocumentAdapterListener val){
        listener = val;
    }

	@Override
	public void onLayout(PrintAttributes oldAttributes,
			PrintAttributes newAttributes,
			CancellationSignal cancellationSignal,
			LayoutResultCallback callback, Bundle metadata) {

        // Closes the previous document before a re-layout replaces it.
        if (myPdfDocument != null)
            myPdfDocument.close();
        myPdfDocument = new PrintedPdfDocument(context, newAttributes);
        // Mils are thousandths of an inch, so A4 gives 595 x 841 at 72 dpi.
        pageHeight = newAttributes.getMediaSize().getHeightMils() * dpi / 1000;
        pageWidth = newAttributes.getMediaSize().getWidthMils() * dpi / 1000;

        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }

        PrintDocumentInfo pdi = new PrintDocumentInfo.Builder(printName + ".pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .build();

        // Passing true reports that the layout changed, so the framework asks for a fresh write.
        callback.onLayoutFinished(pdi, true);

    }

	@Override
	public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination,
			CancellationSignal cancellationSignal,
			WriteResultCallback callback) {

        pr = pageRanges;
        // A later write after one layout starts a fresh document.
        if (myPdfDocument == null)
            myPdfDocument = new PdfDocument();
        // Opens page 0, if it is in range, before any content is drawn.
        newPage();

        if (cancellationSignal.isCanceled()) {
            callback.onWriteCancelled();
            endDoc();
            myPdfDocument.close();
            myPdfDocument = null;
            pageNum = 0;
            return;
        }

        // The listener draws on getMyPageCanvas and calls newPage for each additional page.
        if(listener != null)
            listener.onWriteContent();
        endDoc();

        try {
            myPdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
        } catch (IOException e) {
            callback.onWriteFailed(e.toString());
            return;
        } finally {
            // Runs after both success and failure, so the next onWrite always starts from an empty
            // PdfDocument at page 0.
            myPdfDocument.close();
            myPdfDocument = null;
            myPage=null;
            pageNum = 0;
        }

        // Reports the requested ranges, since pages outside them were never added.
        callback.onWriteFinished(pageRanges);

    }
}
