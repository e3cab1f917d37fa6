/*
 * Hands one existing PDF file to the Android print framework as a single document. onLayout
 * reports only the file name and document content type, and onWrite then streams the whole file
 * into the descriptor the print service supplies. The file is fixed at construction and read again
 * on every write, so it must still exist whenever the print service asks for output.
 */
package com.brinodex.moby.service;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hands the PDF that PDFwriter wrote to the print service as one document.
 */
public class MobyPrintDocumentAdapter extends PrintDocumentAdapter {

    static final String TAG = MobyPrintDocumentAdapter.class.getSimpleName();
    private final File pdf;

    public MobyPrintDocumentAdapter(File pdf) {
        this.pdf = pdf;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
            CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        // A cancelled layout is still reported through the callback, and no document info is
        // built.
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        // No page count is set; only the file name and content type are reported.
        PrintDocumentInfo info = new PrintDocumentInfo.Builder(pdf.getName())
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .build();
        // Passing true reports the layout as changed on every call, even when the attributes did
        // not change.
        callback.onLayoutFinished(info, true);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
            CancellationSignal cancellationSignal, WriteResultCallback callback) {
        // The requested page ranges are not used: the full file is always copied, which is why
        // ALL_PAGES is reported when the copy finishes.
        try (InputStream in = new FileInputStream(pdf);
             OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
            byte[] buff = new byte[4096];
            int n;
            // read returns -1 only at end of file, so a read of 0 bytes writes nothing and the
            // loop continues.
            while ((n = in.read(buff)) >= 0) {
                out.write(buff, 0, n);
            }
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch (Exception e) {
            Log.e(TAG, "Could not copy " + pdf, e);
            callback.onWriteFailed(e.getMessage());
        }
    }
}
