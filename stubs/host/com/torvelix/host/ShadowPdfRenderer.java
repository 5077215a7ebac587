/*
 * Host stand-in for the platform PDF reader (android.graphics.pdf.PdfRenderer and its Page), whose
 * native part Robolectric does not have. It opens the PDF through Apache PDFBox and renders a page
 * into the caller's bitmap, stretched to fill it.
 */
package com.torvelix.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Unlike the platform renderer, which throws when a page is opened while another is open or the
 * index is out of range, openPage here makes neither check, and closing a page does nothing.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

	@RealObject
	private PdfRenderer realRenderer;
	private PDDocument document;

	@Implementation
	protected void __constructor__(ParcelFileDescriptor input) throws IOException {
		try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
			document = Loader.loadPDF(in.readAllBytes());
		}
	}

	@Implementation
	protected int getPageCount() {
		return document.getNumberOfPages();
	}

	@Implementation
	protected PdfRenderer.Page openPage(int index) {
		return ReflectionHelpers.callConstructor(PdfRenderer.Page.class, ClassParameter.from(PdfRenderer.class, realRenderer),
				ClassParameter.from(int.class, index));
	}

	@Implementation
	protected void close() throws IOException {
		document.close();
	}

	@Implements(PdfRenderer.Page.class)
	public static class ShadowPage {
		private ShadowPdfRenderer renderer;
		private int index;

		@Implementation
		protected void __constructor__(PdfRenderer outer, int index) {
			this.renderer = Shadow.extract(outer);
			this.index = index;
		}

		private PDRectangle box() {
			return renderer.document.getPage(index).getMediaBox();
		}

		@Implementation
		protected int getWidth() {
			return (int) box().getWidth();
		}

		@Implementation
		protected int getHeight() {
			return (int) box().getHeight();
		}

		@Implementation
		protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
			BufferedImage image = new PDFRenderer(renderer.document).renderImage(index, destination.getWidth() / box().getWidth());
			int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
			Bitmap page = Bitmap.createBitmap(pixels, image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
			new Canvas(destination).drawBitmap(page, null, new Rect(0, 0, destination.getWidth(), destination.getHeight()), null);
		}

		@Implementation
		protected void close() {
		}
	}
}
