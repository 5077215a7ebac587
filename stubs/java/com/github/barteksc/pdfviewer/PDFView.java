/*
 * Stand-in for the PDF viewer widget com.github.barteksc.pdfviewer.PDFView (a renderer that is
 * not rebuilt here). It keeps the file it is given and shows one page of it through the
 * platform's PdfRenderer, scaled to the view; the chained options are accepted and ignored.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.File;

public class PDFView extends View {

	private File file;
	private Bitmap page;

	public PDFView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Ignored in this stub, where the library's useBestQuality makes pages render as ARGB_8888
	 * rather than RGB_565.
	 */
	public void useBestQuality(boolean bestQuality) {
	}

	public Configurator fromFile(File file) {
		return new Configurator(file);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.LTGRAY);
		if (page != null) {
			float scale = Math.min((float) getWidth() / page.getWidth(), (float) getHeight() / page.getHeight());
			canvas.drawBitmap(page, null, new Rect(0, 0, (int) (page.getWidth() * scale), (int) (page.getHeight() * scale)), null);
		}
	}

	public class Configurator {
		private final File file;
		private int defaultPage = 1;

		Configurator(File file) {
			this.file = file;
		}

		public Configurator defaultPage(int pageNumber) {
			defaultPage = pageNumber;
			return this;
		}

		public Configurator showMinimap(boolean show) {
			return this;
		}

		public Configurator enableDoubletap(boolean enable) {
			return this;
		}

		public Configurator swipeVertical(boolean vertical) {
			return this;
		}

		public Configurator enableSwipe(boolean enable) {
			return this;
		}

		/**
		 * Renders on the calling thread before returning, while the library decodes in the
		 * background; a file that fails to open only logs and leaves the grey background.
		 */
		public void load() {
			PDFView.this.file = file;
			try (PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))) {
				int index = Math.max(0, Math.min(defaultPage, renderer.getPageCount()) - 1);
				PdfRenderer.Page pdfPage = renderer.openPage(index);
				page = Bitmap.createBitmap(pdfPage.getWidth() * 2, pdfPage.getHeight() * 2, Bitmap.Config.ARGB_8888);
				page.eraseColor(Color.WHITE);
				pdfPage.render(page, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
				pdfPage.close();
			} catch (Exception e) {
				Log.e("PDFView", String.valueOf(e.getMessage()));
				page = null;
			}
			invalidate();
		}
	}
}
