/*
 * Streams an existing PDF file to the Android print framework. The constructor stores the file
 * path; the framework calls onLayout, which reports a document with an unknown page count, and
 * then onWrite, which copies the file's bytes unchanged into the destination descriptor the print
 * system supplies.
 */
package com.torvelix.BlueMobile;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class PdfDocumentAdapter extends PrintDocumentAdapter {
    
	Context context = null;
	/**
	 * Must name a readable file; a missing or unreadable one makes onWrite report failure through
	 * its callback.
	 */
	String pathName = "";

	public PdfDocumentAdapter(Context context, String pathName) {
		this.context = context;
		this.pathName = pathName;
	}

	@Override
    public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal,
                        WriteResultCallback callback) {
        InputStream input = null;
        OutputStream output = null;

        try {
            File file = new File(pathName);
            input = new FileInputStream(file);

            output = new FileOutputStream(destination.getFileDescriptor());

            // Copies in 16 KB chunks and checks for cancellation between chunks, so a cancel stops
            // at the next chunk boundary.
            byte[] buf = new byte[16384];
            int bytesRead;

            while ((bytesRead = input.read(buf)) >= 0 && !cancellationSignal.isCanceled())
            {
                output.write(buf, 0, bytesRead);
            }

            if (cancellationSignal.isCanceled()){
                callback.onWriteCancelled();
            } else {
                // Reports ALL_PAGES because the file is passed through whole; the requested
                // pageRanges are not applied.
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            }
        } catch (Exception e) {

            callback.onWriteFailed(e.getMessage());
            Log.e("onWrite", e.getMessage());

        } finally {
            // Reached on success, cancel and failure alike, so both streams are closed on every
            // path.
            try {
                if (input != null) input.close();
                if (output != null) output.close();
            } catch (IOException e) {
                Log.e("onWrite", e.getMessage());
            }
        }
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal,
                         LayoutResultCallback callback,
                         Bundle metadata) {

        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }

        // The document name is a fixed string, not taken from pathName.
        PrintDocumentInfo.Builder builder = new PrintDocumentInfo.Builder(" file name");
        builder.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)

                .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN);

        // The changed flag is true whenever the attributes differ, which tells the framework to
        // request a fresh write.
        callback.onLayoutFinished(builder.build(), !newAttributes.equals(oldAttributes));

    }
}
