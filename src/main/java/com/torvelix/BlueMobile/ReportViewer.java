/*
 * Builds, shows, shares, uploads and prints the ECG report for the test in Globals.report. On
 * creation it reads the attachment and report-type preferences, then calls generateAndViewPDF,
 * which stores the test, turns each stored data block into a report view, writes the PDF (and an
 * MFER file when enabled) under Globals.StoragePath, and loads the PDF into the on-screen viewer.
 * The native MEANS routines in the "means-bridge" library turn the raw samples into measurements
 * and an interpretation. Those results, the remark dialog and the downloaded analysis file all
 * write into Globals.report and the database and then regenerate the PDF. Sharing resolves the
 * report files on disk by name and hands them to a chosen app through FileProvider URIs.
 */
package com.torvelix.BlueMobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.github.barteksc.pdfviewer.PDFView;
import com.torvelix.BlueMobile.DeviceInfo.DeviceModeType;
import com.torvelix.BlueMobile.Globals.ExternalMeasurements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import nl.erasmusmc.means.Means;

import torvelix.MeansResultData;
import torvelix.device.nr.Commands;
import torvelix.device.nr.Commands.nr_command;

import org.json.JSONObject;

public class ReportViewer extends Activity {
	static{
        // Loads the native library behind runMeansWithData and runPedMeansWithData; it runs once,
        // when the class is initialised, before any instance can call them.
        System.loadLibrary("means-bridge");
	}
	/**
	 * Round-trips a bitmap through compression: it encodes src in the given format and quality
	 * into memory and decodes the bytes back into a new Bitmap, so the result carries any loss the
	 * format adds.
	 */
	private static Bitmap codec(Bitmap src, Bitmap.CompressFormat format,
			int quality) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		src.compress(format, quality, os);

		byte[] array = os.toByteArray();
		return BitmapFactory.decodeByteArray(array, 0, array.length);
	}
	/**
	 * Renders a view onto a fixed 7332 x 5178 pixel RGB_565 canvas with a white background, then
	 * halves both sides to 3666 x 2589. Any exception, such as failing to allocate the bitmap,
	 * yields null instead of throwing.
	 */
	public static Bitmap getBitmapFromView(View view) {
		Bitmap returnedBitmap = null;
		try {

			final int a4Width = 12 * 611;
			final int a4Height = 5178;

			returnedBitmap = Bitmap
					.createBitmap(a4Width, a4Height, Bitmap.Config.RGB_565);

			// Bind a canvas to it
			Canvas canvas = new Canvas(returnedBitmap);
			// RGB_565 has no alpha, so the white fill is what shows wherever the view draws
			// nothing.
			canvas.drawColor(Color.WHITE);
			// draw the view on the canvas
			view.draw(canvas);

			// Scaling by 0.5 truncates through the int casts, so 7332 becomes 3666 and 5178
			// becomes 2589.
			returnedBitmap = Bitmap.createScaledBitmap(returnedBitmap,
					(int) (returnedBitmap.getWidth() * 0.5), (int) (returnedBitmap.getHeight() * 0.5), true);

		} catch (Exception e) {
			returnedBitmap = null;
		}
		return returnedBitmap;
	}

	/**
	 * Report view most recently built; generateAndViewPDF, refreshReport, updateReportWithMeans
	 * and the remark dialog all replace it.
	 */
	View reportView;
	LinearLayout preview;
	ImageView mImageView;

	float onemillimeter;
	LinearLayout layout = null;
	ViewGroup.LayoutParams params = null;
	/**
	 * Separate DBHelper used only to save the test's ECG data at the start of generateAndViewPDF;
	 * reads go through Globals.dbHelper.
	 */
	DBHelper imageHelper = new DBHelper();
	ImageButton btnEditRemark;
	ImageButton btnEditManualMeasurements;
	ImageButton btnShareEcg;
	ImageButton btnNewTest;
	ImageButton btnBackToECG;
	ImageButton btnExitApp;
	ImageButton btnGetMeasurements;
	ImageButton btnUploadTest;
	ImageButton btnPrint;
	ImageButton btnRecalcMeans;
	/**
	 * Native adult analysis; rawData holds one row per sample and one column per kept lead, and a
	 * null result means nothing is updated.
	 */
	public native MeansResultData runMeansWithData(int[][] rawData, int age, int gender, String guideline, String id, int sampleRate);

	/**
	 * Cleared after PDF generation, after the analysis download and on the remark dialog's OK.
	 */
	boolean flgRunOnce = false;
	boolean flgFinishToLoad = false;
	/**
	 * Never assigned here, so every report view built in this class receives a null callback.
	 */
	ICallback cb = null;
	/**
	 * Storage folder and the three file names below are fixed when the activity object is
	 * constructed, from Globals.report at that moment; prepareEmail rebuilds the names itself.
	 */
	String path = Globals.StoragePath;
	String imagename = "_" + Globals.report.LastName + "_"
			+ Globals.report.FileName + ".jpg";
	String pdfname = "_" + Globals.report.LastName + "_"
			+ Globals.report.FileName + ".pdf";
	String mfername = "_" + Globals.report.LastName + "_"
			+ Globals.report.FileName + ".mwf";
	/**
	 * Set from the CALLER_SCREEN extra in onStart; the value "BTC" triggers analysis on start and
	 * changes back navigation.
	 */
	String callerScreen = "";
	String ftpModeType;
	ShareIntentListAdapter objShareIntentListAdapter = null;
	/**
	 * Loaded in onCreate from the one-time-selection preference; when true, every share opens the
	 * app chooser.
	 */
	boolean showAppChooserAlways = true;
	/**
	 * Set by onRestart so that onStart repeats its intent handling only for the first start of
	 * this activity.
	 */
	boolean flgExitFromApp = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// A failed MEANS setup is only logged; the screen still builds and later analysis calls go
		// ahead.
		if (!Means.initialize(this)) {
			Log.e("MEANS", "error setting up Means");
		}

		// Maps the attachment preference onto the MFER and JPG flags that generateAndViewPDF and
		// prepareEmail read; a value outside the five cases leaves both flags as they were.
		Globals.report.AttachedFileType = Globals.sharedPref.getString("attached_file_type", "PDF");

		switch (Globals.report.AttachedFileType) {
		case "PDF":
			// Plain PDF needs neither extra file, so both flags are cleared.
			Globals.report.isMferEnabled = false;
			Globals.report.isJpgEnabled = false;
			break;
		case "JPG":
			Globals.report.isJpgEnabled = true;
			Globals.report.isMferEnabled = false;
			break;
		case "MFER":
			Globals.report.isMferEnabled = true;
			Globals.report.isJpgEnabled = false;
			break;
		case "PDFMFER":
			Globals.report.isMferEnabled = true;
			Globals.report.isJpgEnabled = false;
			break;
		case "JPGMFER":
			Globals.report.isMferEnabled = true;
			Globals.report.isJpgEnabled = true;
			break;
		}
		// Registers this activity as the current screen, report viewer and context in Globals so
		// other classes can reach it.
		Globals.currentScreen = Globals.AppScreen.ReportViewScreen;
		Globals.repviewer = this;
		showAppChooserAlways = Globals.sharedPref.getBoolean("enable_one_time_app_selection", true);
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(this);
		String lang = sharedPref.getString("key_language", "en");
		Globals.setLocale(lang, this.getResources());

		setContentView(R.layout.report_view);
		Globals.myContext = this;

		Globals.report.EmailTo = Globals.sharedPref.getString("email_to", "");
		// The report type is stored as text, so "2" here selects the 12-lead layout in
		// generateAndViewPDF.
		Globals.report.ReportType = Integer.parseInt(Globals.sharedPref
				.getString("key_report_type", "0"));
		ftpModeType = Globals.sharedPref.getString("key_ftpmode", "PDF");

		preview = findViewById(R.id.docpreview);
		try {
			btnEditRemark = findViewById(R.id.btnRemark);
			btnEditManualMeasurements = findViewById(R.id.btnSetManualMeasurements);
			btnShareEcg = findViewById(R.id.btnShare);
			btnNewTest = findViewById(R.id.btnNewTest);
			btnUploadTest = findViewById(R.id.btnUpload);
			btnBackToECG = findViewById(R.id.btnBackoECG);
			btnExitApp = findViewById(R.id.btnQuitApp);
			btnRecalcMeans = findViewById(R.id.btnRecalcMeans);
			btnPrint = findViewById(R.id.btnPrint);
			btnGetMeasurements = findViewById(R.id.btnGetMeasurements);

			// Runs synchronously on the main thread during onCreate, so the PDF is written and
			// loaded before the buttons get their listeners.
			generateAndViewPDF();
			// In EcgPlus mode the back-to-ECG button gets an animated background and its frame
			// animation starts; other modes get a static drawable.
			if (Globals.deviceWorkingMode == DeviceModeType.EcgPlus) {
				btnBackToECG.setBackgroundResource(R.drawable.ecganim);
				AnimationDrawable frameAnimation = (AnimationDrawable) btnBackToECG
						.getBackground();
				frameAnimation.start();
			} else {
				btnBackToECG.setBackgroundResource(R.drawable.button_bactoecg);
			}

			// Each listener wraps its work in try/catch and only logs failures, so a failing
			// action leaves the screen open.
			btnEditRemark.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						showRemarkDialog();
					} catch (Exception e) {
						Log.e("", e.getMessage());
					}
				}
			});

			btnEditManualMeasurements
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								Globals.showManualRemarkDialog(
										ReportViewer.this,
										ExternalMeasurements.DEFAULT);
							} catch (Exception e) {
								Log.e("", e.getMessage());
							}
						}
					});

			btnShareEcg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						customizedShare();
					} catch (Exception ex) {
						Log.e("", "");
					}
				}
			});

			btnNewTest.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Marks that a new test is wanted and leaves this screen; devices whose name
					// starts with "NR" are then told to pause (EcgPlus mode) or stop their signal
					// stream.
					Globals.flgStartNewTest = true;
					ReportViewer.this.onBackPressed();
					if (Globals.report.ECG_DEVICE.startsWith("NR")) {
						Log.d("COMMAND", "btnNewTest");
						if (Globals.deviceWorkingMode == DeviceModeType.EcgPlus) {
							Globals.mChatService.write(Commands
									.getCommandBytes(nr_command.PauseEcgPlus));
						} else {
							Globals.mChatService.write(Commands
									.getCommandBytes(nr_command.StopSignalStream));
						}
					}
				}
			});

			btnUploadTest.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uploads in the background to the remote folder from preferences, passing the
					// FTP mode read in onCreate as the task's parameter.
					UploadTestToServer objUploadTest = new UploadTestToServer(
							PreferenceManager.getDefaultSharedPreferences(
									ReportViewer.this).getString(
									"ftp_remotedir", ""));
					objUploadTest.execute(ftpModeType);
				}
			});

			btnBackToECG.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Leaves this screen and restarts acquisition for the same patient by handing
					// PatientDetails the patient fields and the StartECG flag.
					Globals.flgStartNewTest = true;
					ReportViewer.this.onBackPressed();
					Intent i = new Intent(ReportViewer.this,
							PatientDetails.class);
					i.putExtra("StartECG", "Yes");
					i.putExtra("FirstName", Globals.report.FirstName);
					i.putExtra("LastName", Globals.report.LastName);
					i.putExtra("PatientID", Globals.report.PatientID);
					i.putExtra("Gender", Globals.report.Sex);
					i.putExtra("EXM-BP-HIGH", Globals.report.Bp_high);
					i.putExtra("EXM-BP-LOW", Globals.report.Bp_low);
					i.putExtra("EXM-GLUCOSE", Globals.report.Glu);
					i.putExtra("EXM-TEMP", Globals.report.Temp);
					i.putExtra("EXM-SPO2", Globals.report.Spo2);
					i.putExtra("EXM-RR", Globals.report.RR);
					i.putExtra("EXM-ETCO2", Globals.report.ETCO2);

					SimpleDateFormat mDateFormatter = null;

					// Birth date text follows the report's format type: 0 gives "03/14/1980", 1
					// gives "14/03/1980" and 2 gives "1980/03/14" for the same date.
					switch (Globals.report.dateFormatType) {
					case 0:
						mDateFormatter = new SimpleDateFormat("MM/dd/yyyy");
						break;
					case 1:
						mDateFormatter = new SimpleDateFormat("dd/MM/yyyy");
						break;
					case 2:
						mDateFormatter = new SimpleDateFormat("yyyy/MM/dd");
						break;
					}
					i.putExtra("BirthDate", mDateFormatter.format(Globals.report.BirthDate));
					startActivity(i);
				}
			});

			btnExitApp.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ReportViewer.this);
					builder.setTitle("Exit Application?");
					builder.setMessage("Are you sure that you want to exit?")
							.setCancelable(false)
							.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// Goes back to BluetoothChatHome with CLEAR_TOP and
											// the EXIT extra, which removes the activities above
											// it from the stack.
											Intent intent = new Intent(
													ReportViewer.this,
													BluetoothChatHome.class);
											intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											intent.putExtra("EXIT", true);
											startActivity(intent);
											if (Globals.report.ECG_DEVICE
													.startsWith("NR")) {
												Log.d("COMMAND",
														"Exit Application");
												// For NR devices the pause command goes first, then
												// a one-second wait on the main thread, then the
												// stop-stream command.
												Globals.mChatService
														.write(Commands
																.getCommandBytes(nr_command.PauseEcgPlus));
												SystemClock.sleep(1000);
												Globals.mChatService
														.write(Commands
																.getCommandBytes(nr_command.StopSignalStream));
											}
										}
									})
							.setNegativeButton("No",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});

			btnRecalcMeans.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reruns the native analysis on the stored samples and rebuilds the PDF with
					// the new results.
					updateReportWithMeans();
				}
			});
			
			btnGetMeasurements.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					getMeasurementsAndAnalysis();
				}
			});

			btnPrint.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				    // Printing is offered only when the PDF from generateAndViewPDF is present on
				    // disk; otherwise the click does nothing.
				    String pdfPath = path + "/" + pdfname;
				    File pdf = new File(pdfPath);
				    if(pdf.exists()) {
				        ReportViewer.this.PrintPDF(pdfPath);
				    }
				}
			});
		} catch (Exception ex) {
			Log.e("", ex.getMessage());
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		flgExitFromApp = true;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// For the "BTC" caller the activity also calls finish while being destroyed; any
			// exception here is swallowed.
			if (callerScreen.equals("BTC")) {
				finish();
			}
			super.onDestroy();
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs only before the first restart; the extras decide whether analysis starts at once,
		// as it does when the caller is "BTC".
		if (flgExitFromApp == false) {
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			if (extras != null) {
				callerScreen = extras.getString("CALLER_SCREEN");
				if (callerScreen.equals("BTC")) {
					updateReportWithMeans();
				}
			}
		}
	}

	private void customizedShare() {
		// Opens the chooser when every share must ask, or when no earlier choice was saved;
		// otherwise it reuses the saved package and activity.
		if (showAppChooserAlways) {
			showAvailableIntentsDialog();
		} else {
			String appPackageName = Globals.sharedPref.getString(
					"LastSelectedpackageName", "");
			String appActivityInfo = Globals.sharedPref.getString(
					"LastSelectedActivityInfo", "");
			if (appPackageName.equals("") && appActivityInfo.equals("")) {
				showAvailableIntentsDialog();
			} else {
				prepareEmail(appPackageName, appActivityInfo);
			}
		}
	}

	// Show the available share targets so the user can pick one
	private void showAvailableIntentsDialog() {

		// Lists every activity that accepts a plain-text ACTION_SEND; the chosen one is saved so
		// the next share can skip this dialog.
		Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		List<ResolveInfo> activities = getPackageManager()
				.queryIntentActivities(sendIntent, 0);
		objShareIntentListAdapter = new ShareIntentListAdapter(
				ReportViewer.this, activities.toArray());

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Share via");
		builder.setAdapter(objShareIntentListAdapter,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ResolveInfo resolveInfoObj = (ResolveInfo) objShareIntentListAdapter
								.getItem(which);
						prepareEmail(resolveInfoObj.activityInfo.packageName,
								resolveInfoObj.activityInfo.name);
						// Package and activity name go in two separate commits; customizedShare
						// reuses them only when at least one of the two is non-empty.
						Globals.sharedPref
								.edit()
								.putString("LastSelectedpackageName",
										resolveInfoObj.activityInfo.packageName)
								.commit();
						Globals.sharedPref
								.edit()
								.putString("LastSelectedActivityInfo",
										resolveInfoObj.activityInfo.name)
								.commit();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Builds a multi-file send to the given app: picks the files for the attachment type, resolves
	 * them on disk, fills the body with patient data and external measurements, and starts the
	 * app. Any exception is shown as a long toast.
	 */
	private void prepareEmail(String appPackageName, String appActivityInfo) {
		try {
			Intent emailIntent = new Intent(
					android.content.Intent.ACTION_SEND_MULTIPLE);
			emailIntent.setClassName(appPackageName, appActivityInfo);
			String imagename = "_" + Globals.report.LastName + "_"
					+ Globals.report.FileName + ".jpg";
			String pdfname = "_" + Globals.report.LastName + "_"
					+ Globals.report.FileName + ".pdf";
			String mfername = "_" + Globals.report.LastName + "_"
					+ Globals.report.FileName + ".mwf";
			String to[] = { Globals.report.EmailTo };
			String[] arrFileList;
			// Same type-to-flag mapping as onCreate, plus the list of file names to attach; an
			// unknown type gives a null list, and isFilesExists then returns an empty one, so
			// nothing is sent.
			switch (Globals.report.AttachedFileType) {
			case "PDF":
				arrFileList = new String[] { pdfname };
				Globals.report.isMferEnabled = false;
				Globals.report.isJpgEnabled = false;
				break;
			case "JPG":
				arrFileList = new String[] { imagename };
				Globals.report.isJpgEnabled = true;
				Globals.report.isMferEnabled = false;
				break;
			case "MFER":
				arrFileList = new String[] { mfername };
				Globals.report.isMferEnabled = true;
				Globals.report.isJpgEnabled = false;
				break;
			case "PDFMFER":
				arrFileList = new String[] { pdfname, mfername };
				Globals.report.isMferEnabled = true;
				Globals.report.isJpgEnabled = false;
				break;
			case "JPGMFER":
				arrFileList = new String[] { imagename, mfername };
				Globals.report.isMferEnabled = true;
				Globals.report.isJpgEnabled = true;
				break;
			default:
				arrFileList = null;
				break;
			}
			// Returns full paths; an empty list means no matching file exists and the share is
			// skipped.
			List<String> fileList = isFilesExists(arrFileList);
			if (fileList.size() > 0) {
				// Reloads the external measurements before the message is built; any still null
				// below become empty so the text never shows "null".
				Globals.dbHelper.GetExternalMeasurements(Globals.report.FileName);
				if (Globals.report.Bp_high == null) {
					Globals.report.Bp_high = "";
				}
				if (Globals.report.Bp_low == null) {
					Globals.report.Bp_low = "";
				}
				if (Globals.report.Spo2 == null) {
					Globals.report.Spo2 = "";
				}
				if (Globals.report.Temp == null) {
					Globals.report.Temp = "";
				}
				if (Globals.report.Glu == null) {
					Globals.report.Glu = "";
				}
				if (Globals.report.RR == null) {
					Globals.report.RR = "";
				}
				if (Globals.report.ETCO2 == null) {
					Globals.report.ETCO2 = "";
				}

				// Each %Ns has a minimum width of N, so short values are left-padded; BP joins
				// high and low, so "120" and "80" print as "120/80" and two empty values as "/".
				String externalMeasurements = String
						.format("HR : %1s    BP:%2s    SpO2:%3s    T:%4s    GLU:%5s    RR:%6s    EtCO2:%7s",
								Globals.report.HeartRate,
								Globals.report.Bp_high + "/"
										+ Globals.report.Bp_low,
								Globals.report.Spo2, Globals.report.Temp,
								Globals.report.Glu, Globals.report.RR,
								Globals.report.ETCO2);

				String msgBody = getResources()
						.getString(R.string.title_clinic_name)
						+ ": "
						+ Globals.report.ClinicName
						+ "\r\n"
						+ getResources().getString(R.string.title_name)
						+ Globals.report.LastName
						+ "\r\n"
						+ getResources().getString(R.string.lbl_patient_id)
						+ ": "
						+ Globals.report.PatientID
						+ "\r\n"
						+ getResources().getString(
								R.string.title_physician_name)
						+ Globals.report.DoctorName
						+ "\r\n"
						+ getResources().getString(
								R.string.lbl_external_measurements)
						+ ": " + externalMeasurements + "\r\n";
				// The remark text is appended to the body unless the attach-diagnosis preference
				// is off; it defaults to on.
				if (Globals.sharedPref
						.getBoolean("attach_diagnosis_key", true)) {
					msgBody += Globals.report.Remarks + "\r\n";
				}

				ArrayList<Uri> uris = new ArrayList<Uri>();
				for (int i = 0; i < fileList.size(); i++) {
					String selectedFileName = fileList.get(i);
					File file = new File(selectedFileName);
					if (file.exists()) {
						// Files are exposed through the app's FileProvider authority, so the
						// target app gets content URIs instead of raw paths.
						Uri myUri = FileProvider.getUriForFile(
								this,
								"com.torvelix.BlueMobile.fileprovider", file);
						uris.add(myUri);
					}
				}
				// allow file URIs to be shared on API 24 and later
				if (Build.VERSION.SDK_INT >= 24) {
					try {
						// Looks up the StrictMode method by reflection and invokes it statically;
						// any failure is printed and sharing continues.
						Method m = StrictMode.class.getMethod(
								"disableDeathOnFileUriExposure");
						m.invoke(null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
                // the JOIN app gets only the first PDF attachment
                if(emailIntent.getComponent().getPackageName().equals("jp.co.skillupjapan.join")) {
                    // For this app only PDF URIs are kept, and only the first one is sent as a
                    // single stream with a PDF type; the list loop steps i back after each removal
                    // so it does not skip the next entry.
                    Intent joinIntent = new Intent(Intent.ACTION_SEND);
                    joinIntent.setType("application/pdf");
                    for(int i=0;i<uris.size();i++) {
                        if(!uris.get(i).toString().contains("pdf")){
                            uris.remove(i);
                            i--;
                        }
                    }
                    if(uris.size() > 0) {
                        joinIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                        // Starts only when the chosen package has a launch entry; joinIntent names
                        // no component, so the system resolves it by its PDF type.
                        if(getPackageManager().getLaunchIntentForPackage(appPackageName) != null) {
                        	startActivity(joinIntent);
                        }
                    }
                }
                else {
					// Every other app receives all URIs plus subject, body and recipient, and is
					// started only if its package has a launch entry.
					emailIntent.putParcelableArrayListExtra(
							android.content.Intent.EXTRA_STREAM, uris);
					emailIntent.setType("plain/text");
					emailIntent.putExtra(
							android.content.Intent.EXTRA_TEXT, msgBody);
					emailIntent
							.putExtra(
									android.content.Intent.EXTRA_SUBJECT,
									getResources().getString(
											R.string.title_clinic_name)
											+ ": "
											+ Globals.report.ClinicName
											+ ", Name :"
											+ Globals.report.FirstName
											+ " "
											+ Globals.report.LastName
											+ ", "
											+ getResources()
													.getString(
															R.string.title_identification)
											+ Globals.report.PatientID);
					emailIntent.putExtra(
							android.content.Intent.EXTRA_EMAIL, to);
					if(getPackageManager().getLaunchIntentForPackage(appPackageName) != null) {
						startActivity(emailIntent);
					}
              }
			}
		} catch (Exception er) {
			Toast.makeText(getApplicationContext(), er.getMessage(),Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the default back handling, a "BTC" caller is sent to PatientDetails with CLEAR_TOP
		// and this activity finishes.
		if (callerScreen.equals("BTC")) {
			Intent intent = new Intent(this, PatientDetails.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Scans the storage folder once and, for each wanted name, collects full paths of the files
	 * that match it. A file matching several wanted names is added once for each match. A missing
	 * folder, or a name without a dot, ends the scan through the catch and returns what was
	 * collected so far.
	 */
	public List<String> isFilesExists(String[] files) {
		List<String> fileNames = new ArrayList<String>();
		try {
			String path = Globals.StoragePath;
			File f = new File(path);
			File[] paths = f.listFiles();
			for (int i = 0; i < paths.length; i++) {
				for (int j = 0; j < files.length; j++) {
					String fileName = files[j];
					// Spaces are removed from the wanted name before its extension is cut off,
					// while ext is taken from the untouched name.
					fileName = fileName.trim().replace(" ", "");
					int pos = fileName.lastIndexOf('.');
					String filename = fileName.substring(0, pos);
					String ext="";
					pos = files[j].lastIndexOf('.');
					if (pos > 0) {
						ext = files[j].substring(pos + 1);
					}
					Log.d("Files Compare :", paths[i].getName().replace("_", "") + " Contains : " + filename.replace("_", ""));

					// Matching ignores spaces and takes the files named this report's name followed
					// by "." or "_", so "_LN_42.pdf" matches "_LN_42.pdf" and the JPG pages
					// "_LN_42_0.jpg", but not another report's "_XLN_42.pdf" or "_LN_420.pdf".
					String name = paths[i].getName().replace(" ", "");
					if (name.startsWith(filename + ".") || name.startsWith(filename + "_")) {
						// The extension test is a plain substring check anywhere in the file name,
						// not only at its end.
						if(paths[i].getName().contains(ext)) {
							fileNames.add(path + "/" + paths[i].getName());
							Log.d("Files Found", path + "/" + paths[i].getName());
						}
					}
				}
			}
		} catch (Exception er) {
			Log.e("isFilesExists", er.getMessage());
		}
		return fileNames;
	}

	/**
	 * Builds one 12-lead report view for a single data block; if construction throws, the error is
	 * logged and null is returned.
	 */
	public View generateSinglePDF(EcgDataInfo ecgDataObj, Context ctx) {
		View view = null;
		try {
			ReportView12LeadsTest report12Leads = new ReportView12LeadsTest(
					ctx, cb, ecgDataObj);
			report12Leads.invalidate();
			view = report12Leads;
		} catch (Exception ex) {
			Log.e("generateSinglePDF", ex.getMessage());
		}
		return view;
	}

	/**
	 * Runs PDF generation behind a modal progress dialog and marks loading as finished when it
	 * ends.
	 */
	public class GeneratePdfAction extends AsyncTask<String, Void, String> {
		ProgressDialog pd;
		public Context context;

		public GeneratePdfAction(Context ctx) {
			this.context = ctx;
			// This dialog is only a placeholder; onPreExecute replaces it with the one it shows.
			pd = new ProgressDialog(this.context);
		}

		protected void onPreExecute() {
			super.onPreExecute();

			pd = ProgressDialog.show(
					this.context,
					getResources()
							.getString(
									R.string.title_please_wait_while_generating_ecg_report),
					getResources().getString(R.string.dialog_please_wait),
					true);
			pd.show();
		}

		protected String doInBackground(String... param) {
			generateAndViewPDF();
			return null;
		}

		/**
		 * Runs on the main thread after generation: it clears the run-once flag, dismisses the
		 * dialog if it is still showing and sets flgFinishToLoad.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			flgRunOnce = false;
			if (pd.isShowing()) {
				pd.dismiss();
			}
			flgFinishToLoad = true;
		}
	}

	/**
	 * Saves the current test, then builds one report view per stored data block using the layout
	 * picked by ReportType. It writes all views into a single PDF, loads that PDF into the viewer
	 * and, in API mode, broadcasts it to the remote app. Any exception stops the remaining steps
	 * and is only logged.
	 */
	public void generateAndViewPDF() {

		try {
			imageHelper.saveEcgData(Globals.report);
			List<EcgDataInfo> rawDataArr = Globals.dbHelper
					.getRawDataArr(Globals.report.FileName);
			View views[] = new View[rawDataArr.size()];
			int nDataBlock = 0;
			int totalBytesForLead = 0;
            int presetCount = 0;
			float lead[][] = null;
            // A4 unless a block uses report type 3, which switches the whole document to the ECG
            // roll paper.
            ImageToPdf.PaperType paperType = ImageToPdf.PaperType.A4;
			for (EcgDataInfo ecgDataObj : rawDataArr) {
				// A ReportType outside 0 to 3 keeps the previous reportView, so the same view
				// object is stored for this block.
				switch (Globals.report.ReportType) {
				case 0:
					reportView = new ReportViewTest(this, cb, ecgDataObj);
					break;
				case 1:
						reportView = new ReportViewTwoOnSixTest(
								this, cb, ecgDataObj);
					break;
				case 2:
						reportView = new ReportView12LeadsTest(
								this, cb, ecgDataObj);
					break;
				case 3:
					reportView = new ReportViewNarrow(this, cb, ecgDataObj);
					paperType = ImageToPdf.PaperType.ECGRoll;
					break;
				}
				ecgDataObj.reportview = reportView;
				views[nDataBlock++] = reportView;
				reportView.invalidate();
				// Each data block records how many blocks the report has, for use by its view.
				ecgDataObj.totalViews = rawDataArr.size();
                // collect all data blocks into one lead array for the MFER file
                if (Globals.report.isMferEnabled) {
					// Room for ten seconds per block on every lead: 3 blocks at 500 Hz give 15000
					// samples per lead.
					totalBytesForLead = rawDataArr.size() * Globals.report.SampleRate * 10;
                    // Allocated once, for 12 leads, on the first block; a block with more than 12
                    // leads or more samples than its slot throws, and the catch below stops the
                    // PDF too.
                    if (lead == null) {
                        lead = new float[12][totalBytesForLead];
                    }

                    for (int i = 0; i < ecgDataObj.rawdata.length; i++) {
                        for (int j = 0; j < ecgDataObj.rawdata[0].length; j++) {
                            lead[i][j + presetCount] = ecgDataObj.rawdata[i][j];

                        }
                    }
                    // The next block starts one ten-second slot later, so with 500 Hz the blocks
                    // begin at offsets 0, 5000 and 10000.
                    presetCount += Globals.report.SampleRate * 10;

                }
			}
            if (Globals.report.isMferEnabled) {
                // Converts the concatenated leads to shorts before writing the MFER file beside
                // the PDF.
                Globals.GenerateMFER(path + "/" + mfername, Globals.convertFloatArrayToShortArray(lead));
            }
			// Try-with-resources closes the stream after ImageToPdf has written all the views,
			// before the viewer opens the file.
			try (FileOutputStream fileOutputStream = new FileOutputStream(path
					+ "/" + pdfname)) {
				ImageToPdf.createPDF(views, fileOutputStream, this, paperType);
			}
			PDFView pdfView = findViewById(R.id.pdfview);
			pdfView.useBestQuality(true);
			// Shows the file just written, starting at page index 1, with horizontal swiping and
			// double-tap zoom.
			pdfView.fromFile(new File(path + "/" + pdfname))
					.defaultPage(1)
					.showMinimap(false)
					.enableDoubletap(true).swipeVertical(false).enableSwipe(true)
					.load();

			// API mode hands the finished report to the remote app and then returns to the home
			// screen.
			if(Globals.sharedPref.getBoolean("key_api_mode", false))
			{
				File pdfFile = new File(path + "/" + pdfname);
				if (pdfFile.exists())
				{
					// send broadcast with the report and its fields
					Intent intent = new Intent(Globals.RemoteAppName + ".SendReport");
					intent.setPackage(Globals.RemoteAppName);

					try {
						// JSON fields use fixed formats: birth date as yyyyMMdd, test date as
						// yyyyMMddHHmmss, filters as "50Hz"/"60Hz" and "ON"/"OFF".
						JSONObject json = new JSONObject();
						json.put("MessageType", "Report");
						json.put("PdfFileLocation", pdfFile.toString());
						json.put("PatientID", Globals.report.PatientID);
						json.put("FirstName", Globals.report.FirstName);
						json.put("LastName", Globals.report.LastName);
						json.put("Sex", Globals.report.Sex);
						SimpleDateFormat bdFormatter = new SimpleDateFormat("yyyyMMdd");
						json.put("BirthDate", bdFormatter.format(Globals.report.BirthDate));
						SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
						json.put("TestDate", formatter.format(Globals.report.TestDate));
						json.put("ClinicName", Globals.report.ClinicName);
						json.put("ClinicAddress", Globals.report.ClinicAddress);
						json.put("Physician", Globals.report.DoctorName);
						json.put("Measurements", Globals.report.Measurements);
						json.put("Interpretation", Globals.report.Remarks);
						json.put("HeartRate", Globals.report.HeartRate);
						json.put("BloodPressure", Globals.report.Bp_high + "/" + Globals.report.Bp_low);
						json.put("Glucose", Globals.report.Glu);
						json.put("Spo2", Globals.report.Spo2);
						json.put("BodyTemp", Globals.report.Temp);
						json.put("SampleRate", Globals.report.SampleRate);
						json.put("HorizontalScale", Globals.report.HorizontalScale);
						json.put("VerticalScale", Globals.report.VerticalScale);
						json.put("PowerLineFilter", Globals.report._50HzFilter?"50Hz":"60Hz");
						json.put("EmgFilter", Globals.report._EMGFilter?"ON":"OFF");
						json.put("EmgFilterFrq", Globals.report._EMGFilterEx);
						json.put("BaseLine", Globals.report._BLFilter?"ON":"OFF");
						json.put("EcgDeviceName", Globals.report.ECG_DEVICE);
						json.put("AppVersion", Globals.report.APP_VERSION);

						intent.putExtra(Globals.RemoteAppName + ".SendReportDetails", json.toString());
						// This extra carries the raw file bytes from pdfToBytes, not Base64 text.
						// Below API 26 it is null.
						intent.putExtra("Base64PDF", pdfToBytes(pdfFile.toString()));

						sendBroadcast(intent);

						// Waits one second on the calling thread before returning to
						// BluetoothChatHome with CLEAR_TOP and EXIT.
						Thread.sleep(1000);

						Intent i = new Intent(this, BluetoothChatHome.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.putExtra("EXIT", true);
						startActivity(i);
					}
						catch (Exception ex)
						{
							Log.e("key_api_mode", ex.getMessage());
						}
				}
			}
		} catch (Exception ex) {
			Log.e("generateAndViewPDF", ex.getMessage());
		}
	}

	/**
	 * Reads a whole file and returns its Base64 text on API 26 and later; on older versions, or on
	 * a read error, it returns null.
	 */
	private String convertBytesToBase64(String path) {
		String base64String = null;
		try {
			if (Build.VERSION.SDK_INT >= 26) 
			{
				byte[] bytes = Files.readAllBytes(Paths.get(path));
				byte[] encoded = java.util.Base64.getEncoder().encode(bytes);
				base64String = new String(encoded);
			}
		} catch (Exception e) {
			Log.e("convertBytesToBase64", e.getMessage());
		}
		return base64String;
	}


	/**
	 * Reads a whole file into memory with java.nio on API 26 and later; otherwise, or on a read
	 * error, the result is null.
	 */
	private byte[] pdfToBytes(String path) {
		byte[] bytes = null;
		try {
			if (Build.VERSION.SDK_INT >= 26) 
			{
				bytes = Files.readAllBytes(Paths.get(path));
			}
		} catch (Exception e) {
			Log.e("pdfToBytes", e.getMessage());
		}
		return bytes;
	}
	
	/**
	 * Copies row nLead into a new array of lead[0].length * totalViews values, starting at offset
	 * totalBytesPerLead and leaving the rest zero. An offset plus row length larger than the array
	 * throws.
	 */
	private float[] getFloatValuesFromLead(int nLead, float lead[][], int totalViews, int totalBytesPerLead) {
		float[] values = new float[lead[0].length * totalViews];
		for (int j = 0; j < lead[0].length; j++) {
			values[totalBytesPerLead++] = lead[nLead][j];
		}
		return values;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Starts the download task and clears flgRunOnce at once, without waiting for the task to
	 * finish.
	 */
	public void getMeasurementsAndAnalysis() {
		GetAnalysisFile objGetAnaFile = new GetAnalysisFile();
		objGetAnaFile.execute();
		flgRunOnce = false;
	}

	/**
	 * Downloads the server's analysis text for this test, stores its measurements and
	 * interpretation, and then opens the remark dialog.
	 */
	public class GetAnalysisFile extends AsyncTask<String, Void, String> {
		ProgressDialog pd = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Uses Globals.myContext, which onCreate sets to this activity, as the owner of the
			// progress dialog.
			pd = ProgressDialog
					.show(Globals.myContext,
							getResources()
									.getString(
											R.string.title_gettings_test_measurements_and_interpretation),
							getResources().getString(R.string.dialog_please_wait),
							true);
		}

		@Override
		protected String doInBackground(String... sParam) {

			String ftpDir = PreferenceManager.getDefaultSharedPreferences(
					ReportViewer.this).getString("ftp_remotedir", "");
			UploadTestToServer objUploadTest = new UploadTestToServer(ftpDir);
			// The analysis file is named after the test's FileName with ".txt" added and is saved
			// to the storage folder.
			String analysisFileName = Globals.report.FileName + ".txt";
			String path = Globals.StoragePath + "/" + analysisFileName;
			if (objUploadTest.downloadFile(analysisFileName)) {
				// Element 0 holds the measurements and element 1 the interpretation; a null result
				// leaves the database and report unchanged.
				String strMeasurementInterpretation[] = objUploadTest
						.ExtractDataFromMeasurementsFile(path);
				if (strMeasurementInterpretation != null) {
					Globals.dbHelper.updateMeasurementsAndAnalysis(
							Globals.report.FileName,
							strMeasurementInterpretation[0],
							strMeasurementInterpretation[1]);
					Globals.report.Measurements = strMeasurementInterpretation[0];
					Globals.report.Diagnosis = strMeasurementInterpretation[1];
					// The interpretation also becomes the remark, so the dialog opened afterwards
					// shows it for editing.
					Globals.report.Remarks = strMeasurementInterpretation[1];
				}
				Log.e("", "");
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			flgRunOnce = false;
			if (pd != null) {
				pd.dismiss();
			}
			// The dialog opens even when the download failed, showing the current remark.
			showRemarkDialog();
		}
	}

	/**
	 * Asks the system to open the given URI as a PDF; a missing viewer or other error is only
	 * logged.
	 */
	public void openPDF(Context ctx, Uri fileURL) {
		try {
			Intent target = new Intent(Intent.ACTION_VIEW);
			target.setDataAndType(fileURL, "application/pdf");
			ctx.startActivity(target);
		} catch (Exception er) {
			Log.e("openPDF", er.getMessage());
		}
	}

	/**
	 * Lets the user edit the remark, appending canned phrases from the database, then saves it,
	 * rebuilds the PDF and refreshes the report view.
	 */
	private void showRemarkDialog() {
		View physicianRemark = LayoutInflater.from(ReportViewer.this).inflate(
				R.layout.doctor_remark, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(ReportViewer.this);
		builder.setView(physicianRemark);
		final EditText userInput = (EditText) physicianRemark
				.findViewById(R.id.txtDocRemark);
		final Spinner dropdown = (Spinner) physicianRemark
				.findViewById(R.id.comboBoxRemarks);
		Button btnClearRemark = (Button) physicianRemark
				.findViewById(R.id.btnClearText);

		if (Globals.report.Remarks == null)
			Globals.report.Remarks = "";
		// Line breaks in the stored remark become spaces so the text fits the single edit box.
		userInput
				.setText(Globals.report.Remarks.toString().trim().replace("\n", " ").replace("\r", " "));
		List<String> physicianRemarks = Globals.dbHelper.getPhysicianRemarks();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				ReportViewer.this, android.R.layout.simple_spinner_item,
				physicianRemarks);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dropdown.setAdapter(adapter);

		btnClearRemark.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				userInput.setText("");
			}
		});

		// The listener is attached in a posted runnable, so it is set only after show() and the
		// setSelection(0, false) call below have run.
		dropdown.post(new Runnable() {
			@Override
			public void run() {
				dropdown.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						String text = parent.getItemAtPosition(position).toString()
								.trim();
						// Each pick appends a space, the phrase and a comma, so picking "Sinus
						// rhythm" turns "Normal" into "Normal Sinus rhythm,".
						userInput.append(" " + text + ",");
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
			}
		});
		builder.setCancelable(false).setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
                            ReportViewer.this.flgRunOnce = false;
                            // The edited text becomes the remark before the PDF is rebuilt, so the
                            // new PDF carries it; it is then written to the database.
                            Globals.report.Remarks = userInput.getText()
                                    .toString();
                            generateAndViewPDF();

                            switch (Globals.report.ReportType) {
                                case 0:
                                    reportView = new ReportView(
                                            getApplicationContext(), cb);
                                    break;
                                case 1:
                                    reportView = new ReportViewTwoOnSix(
                                            getApplicationContext(), cb);
                                    break;
                                case 2:
                                    reportView = new ReportView12LeadsTest(
                                            getApplicationContext(), cb);
                                    break;
                                case 3:
                                    reportView = new ReportViewNarrow(
                                            getApplicationContext(), cb);
                                    break;
                            }
                            Globals.dbHelper.updateRemark(Globals.report.FileName, Globals.report.Remarks);
							reportView.invalidate();
                        } catch (Exception ex) {
                            Log.e("", ex.getMessage());
                        }
                    }
				}).setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		// Selects the first entry without animation once the dialog is showing.
		dropdown.setSelection(0, false);
	}

	public void fillRemarks() {
	}

	/**
	 * Regenerates the PDF, then builds a fresh view for the current layout and invalidates it; a
	 * type outside 0 to 3 keeps the view from generation.
	 */
	public void refreshReport() {
		generateAndViewPDF();
		switch (Globals.report.ReportType) {
		case 0:
			reportView = new ReportView(getApplicationContext(), cb);
			break;
		case 1:
			reportView = new ReportViewTwoOnSix(getApplicationContext(), cb);
			break;
		case 2:
			reportView = new ReportView12LeadsTest(getApplicationContext(), cb);
			break;
		case 3:
			reportView = new ReportViewNarrow(getApplicationContext(), cb);
			break;
		}
		reportView.invalidate();
	}

	/**
	 * Pixel size is the given value times the display's xdpi or ydpi, rounded; 2 with an xdpi of
	 * 320 gives 640 pixels wide.
	 */
	public void setViewInMM(float mmWidth, float mmHeight, View view) {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int pixelsWidth = Math.round(mmWidth * metrics.xdpi);
		int pixelsHeight = Math.round(mmHeight * metrics.ydpi);

		view.setLayoutParams(new LinearLayout.LayoutParams(pixelsWidth,
				pixelsHeight));
		view.requestLayout();

	}

	/**
	 * Feeds the stored samples to the native analysis, turns its results into measurement text and
	 * an interpretation, saves both, and rebuilds the PDF. Nothing changes if no data is stored or
	 * the analysis returns null.
	 */
	private void updateReportWithMeans() {
		try {
			List<EcgDataInfo> rawDataArr = Globals.dbHelper.getRawDataArr(Globals.report.FileName);
			if(!rawDataArr.isEmpty()) {
                // Ten seconds of samples: 500 Hz gives 5000 rows. A longer block throws and is
                // only logged.
                int totalSamples = Globals.report.SampleRate * 10;
                // Every block writes the same rows from index 0, so with several blocks the array
                // ends up holding the last block's samples.
                int [][]rawData = new int[totalSamples][8];
                for (EcgDataInfo ecgDataObj : rawDataArr) {
                    // keep leads I, II and V1-V6 for the analysis
                    for (int j = 0; j < ecgDataObj.rawdata[0].length; j++) {
                        int column = 0;
                        for (int i = 0; i < ecgDataObj.rawdata.length; i++) {
                            // Lead indices 0, 1 and 6 to 11 fill columns 0 to 7 in order; the
                            // float samples are truncated to int.
                            if (i == 0 || i == 1 || i >= 6) {
                                rawData[j][column] = (int) ecgDataObj.rawdata[i][j];
                                column++;
                            }
                        }
                    }
                }

                int gender = 0;
                // java.util.Date counts getYear from 1900 and getMonth from 0, and getDate returns
                // the day of the month. Globals.getAge receives these values unchanged.
                int age = Globals.getAge(Globals.report.BirthDate.getYear(), Globals.report.BirthDate.getMonth(), Globals.report.BirthDate.getDate());
                // The gender code is 1 for "Male", 2 for "Female" and 0 for any other text.
                if (Globals.report.Sex.equals("Male")) {
                    gender = 1;
                } else if (Globals.report.Sex.equals("Female")) {
                    gender = 2;
                }

                MeansResultData means_data = null;

                String guideline = Globals.sharedPref.getString("key_auto_diagnosis_language", "US");
                // Ages above 16 go to runMeansWithData; 16 and below go to runPedMeansWithData
                // with the same arguments.
                if (age > 16) {
                    means_data = runMeansWithData(rawData, age, gender, guideline, Globals.report.PatientID, Globals.report.SampleRate);
                } else {
                    means_data = runPedMeansWithData(rawData, age, gender, guideline, Globals.report.PatientID, Globals.report.SampleRate);
                }

                if (means_data != null) {
                    Log.d("MEANS", "interpretation:\n " + means_data.interpretation);
                    Log.d("Means", "RR: " + means_data.RR);
                    Log.d("Means", "P: " + means_data.P);
                    Log.d("Means", "PR: " + means_data.PR);
                    Log.d("Means", "QRS: " + means_data.QRS);
                    Log.d("Means", "QT: " + means_data.QT);
                    Log.d("Means", "Pax: " + means_data.Pax);
                    Log.d("Means", "QRSax: " + means_data.QRSax);
                    Log.d("Means", "Tax: " + means_data.Tax);

                    StringBuilder measurement = new StringBuilder();
                    // Each line is a label and a value, such as "PR(ms) = 160"; zero or negative
                    // values print as "-".
                    measurement.append(String.format("P(ms) = %s\n", minusInsteadOfZero(means_data.P)));
                    measurement.append(String.format("PR(ms) = %s\n", minusInsteadOfZero(means_data.PR)));
                    measurement.append(String.format("QRS(ms) = %s\n", minusInsteadOfZero(means_data.QRS)));
                    measurement.append(String.format("QT(ms) = %s\n", minusInsteadOfZero(means_data.QT)));
                    measurement.append(String.format("P Axis = %s\n", minusInsteadOfZero(means_data.Pax)));
                    measurement.append(String.format("QRS Axis = %s\n", minusInsteadOfZero(means_data.QRSax)));
                    measurement.append(String.format("T Axis = %s\n", minusInsteadOfZero(means_data.Tax)));
                    measurement.append(String.format("R-R(ms) = %s\n", minusInsteadOfZero(means_data.RR)));

                    String diagnosis = means_data.interpretation;
                    // The database gets the interpretation without line breaks, while Diagnosis
                    // and Remarks below keep the original text.
                    diagnosis = diagnosis.replace("\n", "").replace("\r", "");

                    Globals.dbHelper.updateMeasurementsAndAnalysis(Globals.report.FileName, measurement.toString(), diagnosis);
                    Globals.report.Measurements = measurement.toString();
                    // With the auto-diagnosis preference off, the interpretation is still stored
                    // in the database but the report's diagnosis and remark are blanked.
                    if (Globals.sharedPref.getBoolean("enable_auto_diagnosis_language", true)) {
                        Globals.report.Diagnosis = means_data.interpretation;
                        Globals.report.Remarks = means_data.interpretation;
                    } else {
                        Globals.report.Diagnosis = "";
                        Globals.report.Remarks = "";
                    }
                    generateAndViewPDF();

                    // Only types 0 to 2 get a fresh view here; for type 3 reportView stays the one
                    // built during generation.
                    switch (Globals.report.ReportType) {
                        case 0:
                            reportView = new ReportView(
                                    getApplicationContext(), cb);
                            break;
                        case 1:
                            reportView = new ReportViewTwoOnSix(
                                    getApplicationContext(), cb);
                            break;
                        case 2:
                            reportView = new ReportView12LeadsTest(
                                    getApplicationContext(), cb);
                            break;
                    }
                    reportView.invalidate();
                }
            }

		} catch (Exception ex) {
			Log.e("updateReportWithMeans", ex.getMessage());
		}
	}

    /**
     * Prints the PDF through the system print service in monochrome on landscape ISO C7 with no
     * margins; errors are only logged.
     */
    private void PrintPDF(String path) {
        PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);
        try {
            PrintAttributes attr = new PrintAttributes.Builder()
                    .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                    .setMediaSize(PrintAttributes.MediaSize.ISO_C7.asLandscape())
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
            PrintDocumentAdapter pda = new PdfDocumentAdapter(ReportViewer.this, path);
            printManager.print("Document", pda, attr);
        } catch (Exception ex) {
            Log.e("PrintPDF",ex.getMessage());
        }
    }
    /**
     * Formats a measurement for the report: positive values as digits, so 96 gives "96", and zero
     * or any negative value gives "-".
     */
    private String minusInsteadOfZero(int value){
        if(value > 0) {
            return String.valueOf(value);
        }
        return "-";
	}

	/**
	 * Native analysis with the same inputs and result type as runMeansWithData, chosen for ages of
	 * 16 and below.
	 */
	public native MeansResultData runPedMeansWithData(int[][] rawData, int age, int gender, String guideline, String id, int sampleRate);

	/**
	 * Three back-to-ECG button drawables kept as resource ids.
	 */
	private int[] animatedEcgArr = { R.drawable.button_bactoecg, R.drawable.button_bactoecg_1, R.drawable.button_bactoecg_2};
}
