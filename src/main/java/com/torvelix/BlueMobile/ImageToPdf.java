package com.torvelix.BlueMobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Draws views or bitmaps into PDF pages written to the caller's stream. The stream is never closed
 * here, and failures return false.
 */
public class ImageToPdf {
	/**
	 * Draws a single page. PageInfo sizes are in points (1/72 inch): A4 landscape is 842x595 and
	 * ECGRoll is 842x144, a strip 2 inches high. The view is drawn unscaled from the top-left, so
	 * it must already be laid out. A null paper throws inside the try and returns false.
	 */
	public static boolean createPDF(final View content, final OutputStream outStream,final Context context,final PaperType paper) {
		try {

			PdfDocument document = null;
			PdfDocument.Page page = null;
			switch (paper) {
				case A4:

					//Now use the builder class for all other attributes.
					PrintAttributes attributes = new PrintAttributes.Builder()
							.setColorMode(PrintAttributes.COLOR_MODE_COLOR)
							.setMediaSize(PrintAttributes.MediaSize.ISO_A4.asLandscape())
							.setResolution(new PrintAttributes.Resolution("zooey", "print", 500,500))
							.setMinMargins(PrintAttributes.Margins.NO_MARGINS)
							.build();
					document = new PrintedPdfDocument(context, attributes);

					// crate a page description

					PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(842, 595, 1).create(); //Literal A4
					page = document.startPage(pageInfo);
					break;
				case ECGRoll:
					PrintAttributes rollAttributes = new PrintAttributes.Builder()
							.setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
							.setMediaSize(PrintAttributes.MediaSize.ISO_A4.asLandscape())
							.setResolution(new PrintAttributes.Resolution("zooey", "print", 500,500))
							.setMinMargins(PrintAttributes.Margins.NO_MARGINS)
							.build();
					document = new PrintedPdfDocument(context, rollAttributes);

					// crate a page description
					PdfDocument.PageInfo rollPageInfo = new PdfDocument.PageInfo.Builder(842, 144, 1).create();
					page = document.startPage(rollPageInfo);
					break;

				}

			// draw something on the page
			content.draw(page.getCanvas());
			document.finishPage(page);

			// A write error is printed, and the method returns false.
			try {
				document.writeTo(outStream);
			} catch (IOException e) {
				e.printStackTrace();
				document.close();
				return false;
			}
			document.close();

			return true;
		} catch (Exception e) {
			Log.e("", e.getMessage());
		}
		return false;
	}

	/**
	 * One page per view, in array order, all the same size; an empty array writes a PDF with no
	 * pages.
	 */
	public static boolean createPDF(final View[] content, final OutputStream outStream,final Context context,final PaperType paper) {
		try {
			/*
			Writes the PDF and, if enabled, JPG copies of its pages
			 */
			PdfDocument document = null;
			PrintAttributes attributes = null;
			switch (paper) {
				case A4:

					//Now use the builder class for all other attributes.
					 attributes = new PrintAttributes.Builder()
							.setColorMode(PrintAttributes.COLOR_MODE_COLOR)
							.setMediaSize(PrintAttributes.MediaSize.ISO_A4.asLandscape())
							.setResolution(new PrintAttributes.Resolution("zooey", "print", 500,500))
							.setMinMargins(PrintAttributes.Margins.NO_MARGINS)
							.build();
					break;
				case ECGRoll:
					attributes = new PrintAttributes.Builder()
							.setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
							.setMediaSize(PrintAttributes.MediaSize.ISO_C7.asLandscape())
							.setMinMargins(PrintAttributes.Margins.NO_MARGINS)
							.build();
					break;

			}
			document = new PrintedPdfDocument(context, attributes);
			String storagePath = Globals.StoragePath;

			for (View view : content) {
				PdfDocument.PageInfo pageInfo = null;
				switch (paper) {
					case A4:
						pageInfo = new PdfDocument.PageInfo.Builder(842, 595, 1).create();//Literal A4
						break;
					case ECGRoll:
						pageInfo = new PdfDocument.PageInfo.Builder(842, 144, 1).create();
						break;

				}

				// draw something on the page
				PdfDocument.Page page = document.startPage(pageInfo);
				view.draw(page.getCanvas());
				document.finishPage(page);
			}
			try {
				document.writeTo(outStream);
			} catch (IOException e) {
				e.printStackTrace();
				document.close();
				return false;
			}
			document.close();
			/*
			 * Generate JPG files from the PDF if JPG is enabled
			 * * */
			if (Globals.report.isJpgEnabled){

				// The JPG pages are read back from this file, not from outStream, so outStream
				// must have written exactly this path, and its bytes must already be on disk.
				File pdfFile = new File(storagePath+ "/_" +Globals.report.LastName + "_" + Globals.report.FileName + ".pdf");
				ParcelFileDescriptor fd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
				PdfRenderer renderer = new PdfRenderer(fd);

				final int pageCount = renderer.getPageCount();
				for (int i = 0; i < pageCount; i++) {
					PdfRenderer.Page page = renderer.openPage(i);

					int width = 1394; //LiteralA4
					// 1024 for A4; a strip page keeps the same pixels per point.
					int height = 1024 * page.getHeight() / 595;
					Bitmap pageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565); //RGB 565 has no alpha so change background to white (or something else if you want)
					pageBitmap.eraseColor(Color.WHITE);

					// With no clip or transform the page is stretched to fill the bitmap: 842x595
					// points become 1394x1024 pixels, about 1.66 by 1.72 pixels per point, and
					// 842x144 points 1394x247.
					page.render(pageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);

					//Open output stream and save bitmap
					OutputStream fOutS;
					// One file per page, numbered from 0; existing files are overwritten.
					fOutS = new FileOutputStream(storagePath + "/" + "_" +Globals.report.LastName + "_" + Globals.report.FileName + "_" + i + ".jpg");
					pageBitmap.compress(Bitmap.CompressFormat.JPEG, 60, fOutS);
					fOutS.close();
					page.close();
				}

				renderer.close();
			}//end of pdf to jpg


			return true;
		} catch (Exception e) {
			Log.e("", e.getMessage());
		}
		return false;
	}

	/**
	 * The page size is the bitmap's pixel size taken as points, so the A4 attributes do not set
	 * it, and the bitmap is drawn unscaled. A write error is printed and returns false; any other
	 * exception returns false without a log.
	 */
	public static boolean createPdfFromBitmap(final Bitmap bmp, final OutputStream outStream,final Context context) {
		try {
		PrintAttributes attributes = new PrintAttributes.Builder()
				.setColorMode(PrintAttributes.COLOR_MODE_COLOR)
				.setMediaSize(PrintAttributes.MediaSize.ISO_A4.asLandscape())
				.setResolution(new PrintAttributes.Resolution("zooey", "print", 500,500))
				.setMinMargins(PrintAttributes.Margins.NO_MARGINS)
				.build();
		PrintedPdfDocument pdf = new PrintedPdfDocument(context, attributes);

		PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(bmp.getWidth(), bmp.getHeight(),
					1).create();
		PdfDocument.Page page = pdf.startPage(pageInfo);
		page.getCanvas().drawBitmap(bmp, 0, 0, null);
		pdf.finishPage(page);
		try {
			pdf.writeTo(outStream);
		} catch (IOException e) {
			e.printStackTrace();
			pdf.close();
			return false;
		}

		pdf.close();
		return true;
	} catch (Exception e) {
	}
		return false;
}

	/**
	 * 2480x3508 is A4 portrait at 300 dpi. The view is drawn at its own size from the top-left,
	 * without scaling.
	 */
	public static Bitmap getBitmapFromView(View v){
		int width = 2480; //LiteralA4
		int height = 3508;//LiteralA4
		Bitmap testBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565); //RGB 565 has no alpha so change background to white (or something else if you want)

		Canvas c = new Canvas(testBitmap);
		Drawable bgDrawable =v.getBackground();

		if (bgDrawable!=null) {
			bgDrawable.draw(c);
		}else{
			c.drawColor(Color.WHITE);
		}
		v.draw(c );

		return testBitmap;
	}


	/**
	 * Writes the bitmap as a JPEG at quality 60, replacing any file of that name. An IOException
	 * is only logged and filename is still returned, so the file may be missing or partial.
	 */
	public static File saveImage(Context context,View v, File filename, Bitmap testBitmap){

		try {

		filename.createNewFile();
		FileOutputStream fOutS = new FileOutputStream(filename);
			testBitmap.compress(Bitmap.CompressFormat.JPEG, 60, fOutS);

		fOutS.flush();
		fOutS.close();

	} catch (IOException e) {
		e.printStackTrace();
		Log.i("TAG", "There was an issue saving the image.");
	}

		return filename;
}

	public enum PaperType{
		ECGRoll,
		A4;

	}

}
