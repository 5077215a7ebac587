/*
 * Builds a patient test report from the shared Globals.report state and sends it to an FTP or
 * FTPES server configured in shared preferences, running as an Android AsyncTask. onPreExecute
 * shows a spinner dialog, doInBackground picks PDF, MFER or ZIP work by its first argument, and
 * onPostExecute dismisses the dialog and toasts messageResults. That one field is the status
 * channel: transfer listener callbacks and error paths overwrite it, and the last write before
 * onPostExecute is what the user sees. ZIP work must write the raw data file and XML files first,
 * because the archive is built from those files on disk.
 */
package com.torvelix.BlueMobile;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import it.sauronsoftware.ftp4j.FTPFile;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;

public class UploadTestToServer extends AsyncTask<Object, Void, String> {
	static final String FTP_HOST = "203.0.113.10";
	static final String FTP_USER = "ftpuser";
	static final String FTP_PASS = "FTP_PASSWORD_PLACEHOLDER";
	/**
	 * Status text shown by onPostExecute and onProgressUpdate; each listener callback or error
	 * branch replaces the whole value, so only the latest status survives.
	 */
	String messageResults;
	private static final String SERVICE_URI = "http://192.168.0.102/file_transfer_sample/webservice/TransferService.svc/";
	ProgressDialog dialog = null;
	/**
	 * An empty value means uploadFile stays in the server's login directory instead of changing
	 * directory.
	 */
	String remoteDir = "";

	public UploadTestToServer() {
	}

	public UploadTestToServer(String remoteDir) {
		this.remoteDir = remoteDir;
	}

	@Override
	protected void onPostExecute(String results) {
		if (dialog != null)
			dialog.dismiss();
		Toast.makeText(Globals.myContext, messageResults, Toast.LENGTH_LONG)
				.show();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = ProgressDialog
				.show(Globals.myContext,
						Globals.myContext
								.getString(R.string.dialog_uploading_test_to_torvelix_cloud),
						Globals.myContext
								.getString(R.string.dialog_please_wait), true);
	}

	/**
	 * Callbacks from the ftp4j upload; each one rewrites messageResults, so after a normal upload
	 * the completed text replaces the started and transferred texts.
	 */
	class MyTransferListener implements FTPDataTransferListener {

		public void started() {
			messageResults = Globals.myContext
					.getString(R.string.dialog_test_upload_has_started);
		}

		/**
		 * The length passed here is appended as a raw number after the localized label, so the
		 * text reflects only the most recent chunk reported.
		 */
		public void transferred(int length) {
			messageResults = Globals.myContext
					.getString(R.string.dialog_test_transferred) + " " + length;
		}

		public void completed() {
			messageResults = Globals.myContext
					.getString(R.string.dialog_test_successfully_uploaded);

			// Transfer completed
		}

		public void aborted() {
			messageResults = Globals.myContext
					.getString(R.string.dialog_test_upload_has_aborted);
			// Transfer aborted
		}

		public void failed() {
			messageResults = Globals.myContext
					.getString(R.string.dialog_test_failed_to_upload);
			// Transfer failed
		}

	}

	/**
	 * Runs on the worker thread; the type string must be one of the three cases, any other value
	 * does nothing and still returns "Success", so the result string carries no status.
	 */
	@Override
	protected String doInBackground(Object... values) {
		String type = (String) values[0];
		switch (type) {
		case "PDF":
			uploadFile(type, remoteDir);
			break;
		case "ZIP":
			// Order matters: the .bin file must exist before generateXmlTag zips it, and the zip
			// must exist before uploadFile looks for it.
			generateRawDataFile();
			generateXmlTag();
			uploadFile(type, remoteDir);

			break;
		case "MFER":
			uploadFile(type, remoteDir);
			break;
		}
		return "Success";
	}

	/**
	 * Returns true whenever no exception occurs, including when no entry in /Measurements/ matches
	 * fileName, so true does not prove a file arrived; a match is saved under the same name in
	 * Globals.StoragePath.
	 */
	public boolean downloadFile(String fileName)
	{
		FTPClient client = new FTPClient();

		try {
			String source = fileName;
			String dest = Globals.StoragePath + "/" + source;
			String ftp_host = Globals.sharedPref.getString("ftp_host", "");
			String ftp_user = Globals.sharedPref.getString("ftp_user", "");
			String ftp_password = Globals.sharedPref.getString("ftp_password",
					"");
			String ftp_port = Globals.sharedPref.getString("ftp_port", "21");
			Boolean isFtps = Globals.sharedPref.getBoolean("enable_ftps", false);
			// A non-numeric port preference throws here and lands in the catch, giving the
			// download-failed message and a false result.
			int port_num = Integer.parseInt(ftp_port);

			if (isFtps) {
				System.setProperty("https.protocols",
						"TLSv1,TLSv1.1,TLSv1.2");
				SSLContext sc = null;
				try {
					sc = SSLContext.getInstance("SSL");
					sc.init(null, null, new SecureRandom());
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (KeyManagementException e) {
					e.printStackTrace();
				}

				client.setSSLSocketFactory(sc.getSocketFactory());

				// FTPES means explicit TLS on the normal control port, so the default port 21
				// still applies.
				client.setSecurity(FTPClient.SECURITY_FTPES);
			} else {
				client.setType(FTPClient.TYPE_AUTO);
			}

			client.connect(ftp_host, port_num);
			client.login(ftp_user, ftp_password);
			client.changeDirectory("/Measurements/");
			FTPFile[] list = client.list();

			for (FTPFile ftpFile : list) {
				if (ftpFile.getName().equals(fileName)) {

					File downloadedFile = new File(dest);
					client.download(ftpFile.getName(), downloadedFile);

				}
			}
		} catch (Exception e) {
			messageResults = Globals.myContext
					.getString(R.string.dialog_file_failed_to_download);

			e.printStackTrace();
			try {
				client.disconnect(true);
				return false;
			} catch (Exception e1) {
				e1.printStackTrace();
				return false;
			}
		} finally {
			// Runs after either branch, so the client is disconnected even when a return happens
			// in the catch; errors from this second disconnect are only printed.
			try {
				client.disconnect(true);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

		}
		return true;

	}

	/**
	 * Reads a text measurements file line by line and returns two strings: index 0 holds selected
	 * measurement lines joined with newlines, index 1 holds the interpretation lines run together
	 * with no separator.
	 */
	public String[] ExtractDataFromMeasurementsFile(String path) {
		String[] measurementsArr = new String[2];

		try {
			FileInputStream fstream = new FileInputStream(path);

			BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
			StringBuilder packet = new StringBuilder();
			StringBuilder interpretation = new StringBuilder();
			String strLine;
			String[] arr = new String[9];
			// The first line is consumed as the header before the loop, so starting at 2 makes
			// counter equal the 1-based line number of each line read.
			int counter = 2;
			String headerLine = "";
			String firstLine = br.readLine();
			if (firstLine != null) {
				headerLine = firstLine.trim();
			}
			// Files whose header matches this literal use a wider layout with 13 slots; all others
			// use 9 slots.
			if (headerLine.trim().equals("NV: 2612")) {
				arr = new String[13];
			}
			while ((strLine = br.readLine()) != null) {
				if (headerLine.trim().equals("NV: 2612")) {
					if (counter == 21)
						arr[0] = strLine;
					if (counter == 22)
						arr[1] = strLine;
					if (counter == 20)
						arr[2] = strLine;
					if (counter == 23)
						arr[3] = strLine;
					if (counter == 24)
						arr[4] = strLine;
					if (counter == 25)
						arr[5] = strLine;
					if (counter == 26)
						arr[6] = strLine;
					if (counter == 27)
						arr[7] = strLine;
					if (counter == 18)
						arr[8] = strLine;
					if (counter == 17)
						arr[9] = strLine;
					if (counter == 19)
						arr[10] = strLine;
					if (counter == 28)
						arr[11] = strLine;
					if (counter == 29)
						arr[12] = strLine;

					if (counter >= 30) {
						interpretation.append(strLine);
					}
				} else {
					if (counter == 20)
						arr[0] = strLine;
					if (counter == 21)
						arr[1] = strLine;
					if (counter == 19)
						arr[2] = strLine;
					if (counter == 22)
						arr[3] = strLine;
					if (counter == 17)
						arr[4] = strLine;
					if (counter == 16)
						arr[5] = strLine;
					if (counter == 18)
						arr[6] = strLine;
					if (counter == 23)
						arr[7] = strLine;
					if (counter == 24)
						arr[8] = strLine;

					if (counter >= 25) {
						interpretation.append(strLine);
					}
				}
				counter++;
			}
			if (headerLine.trim().equals("NV: 2612")) {
				String[] parsed = new String[arr.length];
				System.arraycopy(arr, 0, parsed, 0, arr.length);

				String bazett = parsed[4];
				String fridericia = parsed[5];
				String framingham = parsed[6];
				String hodges = parsed[7];

				// first calculation
				switch (Globals.report.firstCalcMethod) {
				case Bazett:
					arr[4] = bazett;
					break;
				case Fridericia:
					arr[4] = fridericia;
					break;
				case Framingham:
					arr[4] = framingham;
					break;
				case Hodges:
					arr[4] = hodges;
					break;
				}

				// second calculation
				switch (Globals.report.secondCalcMethod) {
				case Bazett:
					arr[5] = bazett;
					break;
				case Fridericia:
					arr[5] = fridericia;
					break;
				case Framingham:
					arr[5] = framingham;
					break;
				case Hodges:
					arr[5] = hodges;
					break;
				}

				// Clearing slots 6 and 7 drops them from the packet, since the loop below skips
				// null slots.
				arr[6] = null;
				arr[7] = null;
			}

			// Slots whose lines never appeared, as in a short file, stay null and are skipped
			// rather than printed.
			for (int i = 0; i < arr.length; i++) {
				if (arr[i] != null) {
					packet.append(arr[i]);
					packet.append("\n");
				}
			}

			br.close();
			measurementsArr[0] = packet.toString();
			measurementsArr[1] = interpretation.toString();
			return measurementsArr;
		} catch (Exception e) {// Catch exception if any
			// On any failure the array is returned with whatever it held, normally two nulls.
			Log.e("Download Measurements", e.getMessage());
		}
		return measurementsArr;
	}

	/**
	 * Connects with the same preference-driven settings as downloadFile, then uploads one file
	 * chosen by type; any exception, including a bad port or failed login, becomes the
	 * failed-upload message plus the exception text.
	 */
	public void uploadFile(String type, String remoteDir) {
		FTPClient client = new FTPClient();
		try {

			String ftp_host = Globals.sharedPref.getString("ftp_host", "");
			String ftp_user = Globals.sharedPref.getString("ftp_user", "");
			String ftp_password = Globals.sharedPref.getString("ftp_password",
					"");
			String ftp_port = Globals.sharedPref.getString("ftp_port", "21");
			Boolean isFtps = Globals.sharedPref.getBoolean("enable_ftps", false);
			int port_num = Integer.parseInt(ftp_port);

			if (isFtps) {
				System.setProperty("https.protocols",
						"TLSv1,TLSv1.1,TLSv1.2");
				SSLContext sc = null;
				try {
					sc = SSLContext.getInstance("SSL");
					sc.init(null, null, new SecureRandom());
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (KeyManagementException e) {
					e.printStackTrace();
				}

				client.setSSLSocketFactory(sc.getSocketFactory());

				client.setSecurity(FTPClient.SECURITY_FTPES);
			} else {
				client.setType(FTPClient.TYPE_AUTO);
			}

			client.connect(ftp_host, port_num);
			client.login(ftp_user, ftp_password);
			// if a remote folder was specified
			if (remoteDir.trim().length() > 0) {
				client.changeDirectory(remoteDir);
			}

			File file = null;
			switch (type) {
			// The zip is expected where generateXmlTag writes it, StoragePath/FileName.zip.
			case "ZIP": {
				String zipPath = Globals.StoragePath + "/"
						+ Globals.report.FileName + ".zip";
				file = new File(zipPath);
				// This runs on the worker thread, so onPostExecute shows the message.
				if (file.exists())
					client.upload(file, new MyTransferListener());
				else
					messageResults = "Zip file error.";
				break;
			}
			case "MFER": {
				// The MFER file is first written as StoragePath/_LastName_FileName.mwf and renamed
				// before upload, so the server receives the stamped name.
				String tmpPath = Globals.StoragePath + "/_"
						+ Globals.report.LastName + "_"
						+ Globals.report.FileName + ".mwf";
				File tmpFile = new File(tmpPath);

				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
				Date d = Globals.report.TestDate;
				// The pattern yields a 14-digit timestamp, so device D1 and clinic C1 give a name
				// like the stamp followed by _D1_C1.mwf.
				String testDate = df.format(d.getTime());
				// rename to specific format - yyyyMMddHHmmss_deviceName_clinicName
				String toPath = Globals.StoragePath + "/" + testDate + "_"
						+ Globals.report.ECG_DEVICE + "_"
						+ Globals.report.ClinicName + ".mwf";
				File toFile = new File(toPath);
				// The rename result is not checked; the exists test below decides between upload
				// and the error message.
				tmpFile.renameTo(toFile);
				if (toFile.exists()) {
					client.upload(toFile, new MyTransferListener());
				} else {
					messageResults = "MFER file error.";
				}

				break;
			}
			case "PDF": {
				String tmpPath = Globals.StoragePath + "/_"
						+ Globals.report.LastName + "_"
						+ Globals.report.FileName + ".pdf";
				File tmpFile = new File(tmpPath);

				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
				Date d = Globals.report.TestDate;
				String testDate = df.format(d.getTime());
				// rename to specific format - yyyyMMddHHmmss_deviceName_clinicName
				String toPath = Globals.StoragePath + "/" + testDate + "_"
						+ Globals.report.ECG_DEVICE + "_"
						+ Globals.report.ClinicName + ".PDF";
				File toFile = new File(toPath);
				tmpFile.renameTo(toFile);
				if (toFile.exists()) {
					client.upload(toFile, new MyTransferListener());
				} else {
					messageResults = "PDF file error.";
				}

				break;
			}

			}

		} catch (Exception e) {
			messageResults = Globals.myContext
					.getString(R.string.dialog_test_failed_to_upload)
					+ "\r\n"
					+ e.getMessage();

			Log.e("Upload Error", String.valueOf(e.getMessage()));

		} finally {
			try {
				client.disconnect(true);
			} catch (Exception e1) {
				e1.printStackTrace();

			}

		}
	}

	/**
	 * Writes the database's raw channels for the current report to StoragePath/_FileName.bin;
	 * failures are swallowed, so a missing .bin only shows up later when the zip step finds a file
	 * absent.
	 */
	public void generateRawDataFile() {
		try {
			String rawPath = Globals.StoragePath + "/_"
					+ Globals.report.FileName + ".bin";
			BinaryFile.writeEcgWaves(Globals.dbHelper
					.getRawDataChannels(Globals.report.FileName), rawPath);
		} catch (Exception e) {
			Log.e("", "");
		}
	}

	/**
	 * Writes FileName.xml and FileName.review, then packs them with the temporary PDF and the .bin
	 * file into FileName.zip for the ZIP upload.
	 */
	public void generateXmlTag() {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		SimpleDateFormat df2 = new SimpleDateFormat("yyyyMMdd");

		// Text fields pass through escapeXml so characters like & or < cannot break the document;
		// dates are formatted directly, and Sex maps Female to 0, Male to 1 and anything else to
		// 2.
		String xmlTag = String
				.format("<?xml version='1.0' encoding='UTF-8'?><ReportTag xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
						+ "<ReportFileName>%s</ReportFileName>"
						+ "<Patient PatientID=\"%s\">"
						+ "<LastName>%s</LastName>"
						+ "<FirstName>%s</FirstName>"
						+ "<DOB>%s</DOB>"
						+ "<Sex>%s</Sex>"
						+ "<PatientPhone/>"
						+ "</Patient>"
						+ "<Examination TestType=\"Rest\">"
						+ "<TestDate>%s</TestDate>"
						+ "<HospitalName>%s</HospitalName>"
						+ "<SupervisingPhysician>%s</SupervisingPhysician>"
						+ "<CustomerID>%s</CustomerID>"
						+ "<SampleRate>%s</SampleRate>"
						+ "<ECGInterpretation>%s</ECGInterpretation>"
						+ "<ECGMeasurements>%s</ECGMeasurements>"
						+ "<ExtMeasurements>"
						+ "<BPSys>%s</BPSys>"
						+ "<BPDia>%s</BPDia>"
						+ "<SPO2>%s</SPO2>"
						+ "<Temp>%s</Temp>"
						+ "<GLU>%s</GLU>"
						+ "<RER>%s</RER>"
						+ "<ETCO2>%s</ETCO2></ExtMeasurements>"
						+ "</Examination></ReportTag>",
						escapeXml(Globals.report.FileName + ".review"),
						escapeXml(Globals.report.PatientID),
						escapeXml(Globals.report.LastName),
						escapeXml(Globals.report.FirstName),
						df2.format(Globals.report.BirthDate),
						(Globals.report.Sex.equals("Female") ? "0" : (Globals.report.Sex
								.equals("Male") ? "1" : "2")),
						df.format(Globals.report.TestDate),
						escapeXml(Globals.report.ClinicName),
						escapeXml(Globals.report.DoctorName),
						"0",
						escapeXml(Globals.report.SampleRate),
						escapeXml(Globals.report.Remarks),
						escapeXml(Globals.report.Measurements),
						escapeXml(Globals.report.Bp_high),
						escapeXml(Globals.report.Bp_low),
						escapeXml(Globals.report.Spo2),
						escapeXml(Globals.report.Temp),
						escapeXml(Globals.report.Glu),
						escapeXml(Globals.report.RR),
						escapeXml(Globals.report.ETCO2));
		File xmlFile = new File(Globals.StoragePath, Globals.report.FileName
				+ ".xml");
		File reviewFile = new File(Globals.StoragePath,
				Globals.report.FileName + ".review");
		FileWriter xmlWriter = null;
		FileWriter reviewWriter = null;
		try {
			xmlWriter = new FileWriter(xmlFile);
			xmlWriter.append(xmlTag);
			reviewWriter = new FileWriter(reviewFile);
			// The review file gets the raw remarks text, unescaped, while the same remarks appear
			// escaped inside ECGInterpretation in the XML.
			reviewWriter.append(Globals.report.Remarks);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (xmlWriter != null) {
					xmlWriter.flush();
					xmlWriter.close();
				}
				if (reviewWriter != null) {
					reviewWriter.flush();
					reviewWriter.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		String zipPath = Globals.StoragePath + "/"
				+ Globals.report.FileName + ".zip";
		String xmlPath = Globals.StoragePath + "/"
				+ Globals.report.FileName + ".xml";
		String reviewPath = Globals.StoragePath + "/"
				+ Globals.report.FileName + ".review";
		String pdfPath = Globals.StoragePath + "/_"
				+ Globals.report.LastName + "_" + Globals.report.FileName
				+ ".pdf";
		String rawPath = Globals.StoragePath + "/_"
				+ Globals.report.FileName + ".bin";

		// The archive is assembled in memory and written to disk only after all entries succeed.
		try {
			ByteArrayOutputStream dest = new ByteArrayOutputStream();

			ZipOutputStream out = new ZipOutputStream(
					new BufferedOutputStream(dest));

			byte data[] = new byte[1024];

			File files[] = new File[4];
			files[0] = new File(xmlPath);
			files[1] = new File(reviewPath);
			files[2] = new File(pdfPath);
			files[3] = new File(rawPath);

			// All four inputs must exist; if any is missing, no zip is written and uploadFile
			// later reports the zip file error.
			if (files[0].exists() && files[1].exists() && files[2].exists()
					&& files[3].exists()) {
				for (int i = 0; i < files.length; i++) {
					System.out.println("Adding file: "
							+ files[i].getName());

					FileInputStream fi = new FileInputStream(files[i]);
					// Entries use bare file names, so the archive has no folders.
					ZipEntry entry = new ZipEntry(files[i].getName());
					out.putNextEntry(entry);
					int count;
					while ((count = fi.read(data)) > 0) {
						out.write(data, 0, count);
					}
					out.closeEntry();
					fi.close();
				}
				out.close();
				byte[] bytes = dest.toByteArray();
				FileOutputStream fos = new FileOutputStream(zipPath);
				fos.write(bytes, 0, bytes.length);

				fos.close();
			} else {
				Toast.makeText(
						Globals.myContext,
						Globals.myContext
								.getString(R.string.dialog_one_of_the_zip_files_is_missing),
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the five XML special characters with entities, e.g. a<b becomes a&lt;b; a null
	 * value becomes the text "null" through String.valueOf.
	 */
	static String escapeXml(Object value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
		dialog.setMessage(messageResults);
	}
}
