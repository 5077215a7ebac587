/*
 * Host stand-in for the platform PDF writer (android.graphics.pdf.PdfDocument), whose native part
 * Robolectric does not have. Each page is drawn on a bitmap of the page size (at three times its
 * resolution), and writeTo writes a real PDF of those pages through Apache PDFBox.
 */
package com.torvelix.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {

	private static final int SCALE = 3;

	private final List<Bitmap> pages = new ArrayList<Bitmap>();
	private Bitmap current;

	@Implementation
	protected void __constructor__() {
	}

	/**
	 * The platform class throws IllegalStateException when a page is still open or the document is
	 * closed; this stub checks neither.
	 */
	@Implementation
	protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
		current = Bitmap.createBitmap(pageInfo.getPageWidth() * SCALE, pageInfo.getPageHeight() * SCALE, Bitmap.Config.ARGB_8888);
		current.eraseColor(Color.WHITE);
		Canvas canvas = new Canvas(current);
		canvas.scale(SCALE, SCALE);
		return ReflectionHelpers.callConstructor(PdfDocument.Page.class, ClassParameter.from(Canvas.class, canvas),
				ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
	}

	/**
	 * The page argument is ignored: the bitmap startPage made last is kept, where the platform
	 * class rejects a page that is not the one in progress.
	 */
	@Implementation
	protected void finishPage(PdfDocument.Page page) {
		pages.add(current);
		current = null;
	}

	@Implementation
	protected void writeTo(OutputStream out) throws IOException {
		try (PDDocument document = new PDDocument()) {
			for (Bitmap bitmap : pages) {
				PDPage page = new PDPage(new PDRectangle(bitmap.getWidth() / SCALE, bitmap.getHeight() / SCALE));
				document.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(document, page)) {
					content.drawImage(LosslessFactory.createFromImage(document, toImage(bitmap)), 0, 0,
							page.getMediaBox().getWidth(), page.getMediaBox().getHeight());
				}
			}
			document.save(out);
		}
	}

	@Implementation
	protected void close() {
		pages.clear();
	}

	private static BufferedImage toImage(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, width, height, pixels, 0, width);
		return image;
	}
}
