/*
 * Host stand-in for the print service behind android.print.PrintManager, which Robolectric does
 * not have. print() runs the document adapter as the print service does: onStart, onLayout, then
 * onWrite of all pages to a file, then onFinish. The bytes written are kept for the caller.
 */
package com.torvelix.host;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@Implements(PrintManager.class)
public class ShadowPrintManager {

	private static byte[] printed;

	/**
	 * What the last print job wrote, or null when it failed.
	 */
	public static byte[] getPrinted() {
		return printed;
	}

	@Implementation
	protected PrintJob print(String printJobName, final PrintDocumentAdapter adapter, PrintAttributes attributes) {
		printed = null;
		try {
			final File output = File.createTempFile("print", ".pdf");
			final CancellationSignal signal = new CancellationSignal();
			adapter.onStart();
			adapter.onLayout(null, attributes, signal, new PrintDocumentAdapter.LayoutResultCallback() {
				@Override
				public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
					try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(output,
							ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE)) {
						adapter.onWrite(new PageRange[] { PageRange.ALL_PAGES }, destination, signal,
								new PrintDocumentAdapter.WriteResultCallback() {
									@Override
									public void onWriteFinished(PageRange[] pages) {
										try {
											printed = Files.readAllBytes(output.toPath());
										} catch (IOException e) {
											printed = null;
										}
									}
								});
					} catch (IOException e) {
						printed = null;
					}
				}
			}, new Bundle());
			adapter.onFinish();
			output.delete();
		} catch (IOException e) {
			printed = null;
		}
		return null;
	}
}
