/*
 * Holds app-wide static state (the current report, context, database helper, Bluetooth and NFC
 * handles, listeners) together with helpers for a manual vital-signs dialog, sound playback, age
 * and screen-size checks, locale changes and MFER export. The static helpers read and write the
 * shared report and call the static dbHelper rather than this instance, so myContext and dbHelper
 * must be assigned before the dialog is shown. The dialog writes the edited values through
 * dbHelper, reloads them, and then notifies the two manual-measurement listeners and the report
 * viewer, if each is set.
 */
package com.torvelix.BlueMobile;

import LorreLor.DataStream;
import LorreLor.LittleEndianOutputStream;
import LorreLor.MferEncoder;
import LorreLor.MferEncoderParams;
import LorreLor.Patient;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Locale;

import torvelix.device.nr.Commands;
import torvelix.devices.nfc.NfcHelper;

public class Globals extends DBHelper implements IOnSaveDialog {
	/**
	 * One shared report: its fields fill the manual-measurement dialog and the MFER header and
	 * patient block.
	 */
	public static ReportDetails report = new ReportDetails();
	public static boolean flgStartNewTest = false;
	/**
	 * Read directly by playSound and by the dialog's button labels, so it must be set even when
	 * another context is passed to the dialog.
	 */
	public static Context myContext;
	public static boolean enableQrsSound= false;
	public static boolean resetAutoID = false;
	public static String StoragePath;
	public static NfcHelper nfcHelper = null;
	public static WKDeviceInfo wkHelper = null;
	public static ReportViewer repviewer = null;
	public static boolean isEcgRunning = false;
	public static boolean flgRunOneTime; //first time starting the app
	public static String  RemoteAppName;

	/**
	 * Chooses which field gets focus in showManualRemarkDialog; HR has no matching case there, so
	 * no field is focused.
	 */
	public enum ExternalMeasurements
	{
		DEFAULT,
		HR,
		BP,
		SPO2,
		GLOCUSE,
		RR,
		TEMP,
		ETCO2
	}
	

	
	/**
	 * Shared preferences for app settings.
	 * */
	public static SharedPreferences  sharedPref;
	
	

	public enum AndroidDeviceType {
		SmartPhone,
		Tablet,
	}
	public static SQLiteDatabase db ;
	public static DBHelper dbHelper ;



	public enum CalcMethod {

		Bazett,
		Fridericia,
		Framingham,
		Hodges,
		;

		/**
		 * Any name that is not an exact constant, including null (valueOf then throws a
		 * NullPointerException), falls back to Bazett.
		 */
		public static CalcMethod toCalcMethod(String aString) {
			try {
				return valueOf(aString);
			} catch (Exception e) {
				return Bazett;
			}
		}
	}

	
	public enum AppScreen {
		MainScreen,
		PatientDetailsScreen,
		LiveEcgScreen,
		ReportViewScreen,
		TestArchiveScreen,
		SettingsScreen,
		None,
	}
	
	/*
	 Single and multi-channel ECG
	 */
	public enum ecgmode{
		ecg,
		ecgplus,
	}
	
	
	public static AppScreen currentScreen;

	/*
	 * Bluetooth globals
	 */
	public static BluetoothAdapter mBluetoothAdapter = null;
	public static BluetoothChatService mChatService = null;

	public static Commands commands = new Commands();
	public static Commands.OnCommandEventListener commandEventListener = null;

	public static boolean flgWaitForConnection = false;
	public static boolean isDevicePaired = false;	
	public static DeviceInfo.DeviceModeType deviceWorkingMode = DeviceInfo.DeviceModeType.Ecg;

	
	/**
	 * Whether the device is a smartphone or a tablet
	 * */
	public enum MobileDeviceType {
		Smartphone,
		Tablet,
	}
	

	
	/**
	 * Builds the dialog from the report's current values; nothing is written until Save is
	 * pressed, and Cancel discards the edits.
	 */
	public static void showManualRemarkDialog(Context context, ExternalMeasurements em) {
		LayoutInflater inflater = LayoutInflater.from(context);		
		final View view = inflater.inflate(R.layout.life_measurements, null);		
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setView(view);
        
    	// Runs before any field is filled from report, and is repeated after saving so the reload
    	// follows the writes.
    	dbHelper.GetExternalMeasurements(report.FileName);

		final EditText txt_bp_high = view.findViewById(R.id.txtManuallBPH);
		// The filter tests the whole resulting text, so with 1..300 typing "3","0","1" stops at
		// "30".
		txt_bp_high.setFilters(new InputFilter[]{new InputFilterMinMax("1", "300")});
		txt_bp_high.setText(report.Bp_high);

		final EditText txt_bp_low= view.findViewById(R.id.txtManuallBPL);
		txt_bp_low.setFilters(new InputFilter[]{new InputFilterMinMax("1", "300")});
		txt_bp_low.setText(report.Bp_low);

		final EditText txt_temp= view.findViewById(R.id.txtManuallTemp);
		txt_temp.setText(report.Temp);

		final EditText txt_glu= view.findViewById(R.id.txtManuallGlu);
		txt_glu.setText(report.Glu);

		final EditText txt_spo2= view.findViewById(R.id.txtManuallSPO2);
		txt_spo2.setFilters(new InputFilter[]{new InputFilterMinMax("1", "100")});
		txt_spo2.setText(report.Spo2);



		final EditText txt_RR = view.findViewById(R.id.txtManuallRR);
		txt_RR.setFilters(new InputFilter[]{new InputFilterMinMax("1", "99")});
		txt_RR.setText(report.RR);

		final EditText txt_ETCO2 = view.findViewById(R.id.txtManuallETCO2);
		txt_ETCO2.setFilters(new InputFilter[]{new InputFilterMinMax("1", "99")});
		txt_ETCO2.setText(report.ETCO2);

		ImageButton btnDeleteBp = view.findViewById(R.id.btnDeleteBP);
		ImageButton btnDeleteTemp = view.findViewById(R.id.btnDeleteTemp);
		ImageButton btnDeleteGlu = view.findViewById(R.id.btnDeleteGLU);
		ImageButton btnDeleteSpo2 = view.findViewById(R.id.btnDeleteSpo2);
		ImageButton btnDeleteRR = view.findViewById(R.id.btnDeleteRR);
		ImageButton btnDeleteETCO2 = view.findViewById(R.id.btnDeleteRTCO2);

		btnDeleteBp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				txt_bp_high.setText("");
				txt_bp_low.setText("");
			}
		});

		btnDeleteTemp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				txt_temp.setText("");
			}
		});

		btnDeleteGlu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				txt_glu.setText("");
			}
		});

		btnDeleteSpo2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				txt_spo2.setText("");
			}
		});

		btnDeleteRR.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				txt_RR.setText("");
			}
		});

		btnDeleteETCO2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				txt_ETCO2.setText("");
			}
		});

		/*
		ETCO2 and RR are editable on tablets only
		 */
		if(Globals.getAndroidDeviceType() == Globals.AndroidDeviceType.SmartPhone){
			txt_ETCO2.setEnabled(false);
			txt_RR.setEnabled(false);

	}

        // Uses myContext rather than the context argument.
        String saveString =  myContext.getResources().getString(R.string.dialog_button_save);
        
        DialogInterface.OnClickListener onSaveListener = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	try {
						// All seven fields are written on every save, and a cleared field is
						// written as an empty string.
						dbHelper.updateExternalMeasurements(externalMeasurementField.BP_HIGH, report.FileName, txt_bp_high.getText().toString());
						dbHelper.updateExternalMeasurements(externalMeasurementField.BP_LOW, report.FileName, txt_bp_low.getText().toString());
						dbHelper.updateExternalMeasurements(externalMeasurementField.TEMP, report.FileName, txt_temp.getText().toString());
						dbHelper.updateExternalMeasurements(externalMeasurementField.GLU, report.FileName, txt_glu.getText().toString());
						dbHelper.updateExternalMeasurements(externalMeasurementField.SPO2, report.FileName, txt_spo2.getText().toString());
						dbHelper.updateExternalMeasurements(DBHelper.externalMeasurementField.RR,report.FileName,txt_RR.getText().toString());
						dbHelper.updateExternalMeasurements(DBHelper.externalMeasurementField.ETCO2,report.FileName,txt_ETCO2.getText().toString());

						// Re-read after all seven writes and before any listener or the viewer is
						// told, so they run after the update.
						dbHelper.GetExternalMeasurements(report.FileName);
						if (manualNfcListener != null)
							manualNfcListener.onManualNfcEvent();
                        if (manualMeasurementsUpdateListener != null)
                            manualMeasurementsUpdateListener.onManualEventUpdate();
                        if (repviewer != null)
                        	repviewer.refreshReport();
		    	} catch (Exception e) {
					Log.e("", e.getMessage());
				}
		    }
		        };
		
		        String cancelString = myContext.getResources().getString(R.string.dialog_button_cancel);
		            DialogInterface.OnClickListener onCancelListener = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    dialog.cancel();
		    }
		        };
		        
		        builder.setPositiveButton(saveString,onSaveListener);
        builder.setNegativeButton(cancelString,onCancelListener);
        android.app.AlertDialog dialog = builder.create();


		// Only sets the initial focus; DEFAULT and BP both start on the systolic field.
		switch (em)
		{
		case SPO2:
			txt_spo2.requestFocus();
			break;
		case RR:
			txt_RR.requestFocus();
			break;
		case BP:
			txt_bp_high.requestFocus();
			break;

		case GLOCUSE:
			txt_glu.requestFocus();
			break;

		case DEFAULT:
			txt_bp_high.requestFocus();
			break;

		case TEMP:
			txt_temp.requestFocus();
			break;
		case ETCO2:
			txt_ETCO2.requestFocus();
			break;
            default:
		}



		dialog.show();
	}

	/**
	 * Raises the music stream to its maximum for the clip; the earlier volume is restored only in
	 * the completion callback.
	 */
	public static void playSound(int soundfile){
		try
		{
			final AudioManager audioManager = (AudioManager) Globals.myContext.getSystemService(Context.AUDIO_SERVICE);
			final int originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

			MediaPlayer mediaPlayer = MediaPlayer.create(Globals.myContext,soundfile);
			mediaPlayer.setVolume(1,1);
			mediaPlayer.start();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,originalVolume,0);
				}
			});
		}catch (Exception e){
			Log.e("Beep", e.getMessage());

		}
	}

	/**
	 * Each listener slot holds one listener, so a new one replaces the previous; null is allowed
	 * because the save handler checks before calling.
	 */
	public static void setCustomManualEventListener(ManualNFCListener listener){
		manualNfcListener = listener;
	}
	public static void setCustomManualEventUpdateListener(ManualMeasurementsUpdateListener listener){
		manualMeasurementsUpdateListener = listener;
	}

	public static ManualNFCListener manualNfcListener;
	public static ManualMeasurementsUpdateListener manualMeasurementsUpdateListener;
	public interface ManualNFCListener {
		public void onManualNfcEvent();
	}
    public interface ManualMeasurementsUpdateListener{
        public void onManualEventUpdate();
    }

	/**
	 * month is Calendar's zero-based month, and year is counted from 1900: born year 85, in 2024
	 * gives 2024-85-1900 = 39, then 38 if today's day-of-year is still before the birth
	 * day-of-year.
	 */
	public static int getAge(int year, int month, int day)
	{
		Calendar today = Calendar.getInstance();
		Calendar dob = Calendar.getInstance();

		dob.set(year, month, day);
		/*
		 * 1900 is subtracted to compensate for a birth year counted from 1900
		 */
		int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR)-1900;


		if (today.get(Calendar.DAY_OF_YEAR) < dob.get(Calendar.DAY_OF_YEAR)){
			age--;
		}

		return age;
	}
	
	/**
	 * Diagonal in inches from pixels over dpi: 1080x2340 px at 400 dpi gives 2.7 and 5.85 in,
	 * about 6.44 in, so Smartphone.
	 */
	public MobileDeviceType getMobileDeviceType(Activity activity){
        MobileDeviceType devicetype = MobileDeviceType.Tablet;
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels ;
        int screenWidth = dm.widthPixels;
        // int divided by float gives float division, so fractional inches are kept.
        float dWidth = screenWidth/dm.xdpi;
        float dHeight = screenHeight/dm.ydpi;
        double screenIn = Math.sqrt((dWidth*dWidth) + (dHeight*dHeight));

		/*
		 * Screens with a diagonal below 7 inch count as smartphones
		 * */
        if(screenIn >= 7){

			devicetype = MobileDeviceType.Tablet;
		}else{
			devicetype = MobileDeviceType.Smartphone;
		}
        return devicetype;
    }
	

	/**
	 * Sets the locale on the given Resources' configuration and applies it with
	 * updateConfiguration.
	 */
	public static void setLocale(String lang,Resources res) {
		Locale myLocale = new Locale(lang);

		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = myLocale;
		res.updateConfiguration(conf, dm);
	}

	/**
	 * Writes one 12-channel record, with device, app version and patient taken from report and
	 * height, weight and address cleared. Any exception is only printed, so a file may be left
	 * empty or partly written.
	 */
	public static void GenerateMFER(String FileName, short[][] data) {
		try (FileOutputStream outputStream = new FileOutputStream(FileName)) {
			//1. Create LittleEndianOutputStream
			LittleEndianOutputStream littleEndianOutputStream = new LittleEndianOutputStream(outputStream);

			//2. Create MferEncoder
			MferEncoder encoder = new MferEncoder(littleEndianOutputStream, true);

			//3. fill params
			MferEncoderParams params = new MferEncoderParams();

			params.RecorderName = Globals.report.ECG_DEVICE;
			params.RecorderSerial = Globals.report.ECG_DEVICE;
			params.ProductInfo = "Torvelix Mobile ECG";
			params.VersionString = Globals.report.APP_VERSION;

			Patient pt = new Patient();
			pt.FirstName = Globals.report.FirstName;
			pt.LastName = Globals.report.LastName;
			pt.BirthDate = Globals.report.BirthDate;


			// Exact, case-sensitive match; any other text maps to Unspecified, and a null Sex
			// throws after the file has been opened.
			pt.Gender = Globals.report.Sex.equals("Male") ? Patient.EGender.Male :
					Globals.report.Sex.equals("Female") ? Patient.EGender.Female : Patient.EGender.Unspecified;

			pt.Height = 0;
			pt.Weight = 0;
			pt.Address = "";

			params.Patient = pt;

			//4. Create and fill ECG data
			DataStream<Short> ecgDataStream = new DataStream<>();
			ecgDataStream.NumChannels =12;
            ecgDataStream.SampleRate = Globals.report.SampleRate;
			ecgDataStream.Resolution = 2441;
			// The sample count comes from the first row, so an empty outer array throws and
			// nothing is encoded.
			ecgDataStream.NumSamples = data[0].length;
			ecgDataStream.Data = data;

			//5. Write data to stream
			//must be called once before adding data
			encoder.WriteRecordInfo(params);
			encoder.WriteEcgData(ecgDataStream, false, 0, ecgDataStream.NumSamples);

			littleEndianOutputStream.close();
		}catch (Exception e){
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
	}



	/**
	 * Each value is cast to short, which truncates toward zero through int, so -3.9 becomes -3 and
	 * 40000.7 becomes 40000 and wraps to -25536. All rows are sized from row 0, so a shorter row
	 * throws and extra values in a longer row are dropped.
	 */
	public static short[][] convertFloatArrayToShortArray(float[][] floats) {
		short[][] shorts = new short[floats.length][floats[0].length];
		for (int i=0;i<floats.length;i=i+1)
		{
			for (int j=0;j<floats[0].length;j=j+1)
			{
				shorts[i][j] = (short)floats[i][j];
			}
		}
		return shorts;
	}

	/**
	 * Static and needs no Activity, since it reads the system display metrics; 6.7 inches or more
	 * counts as Tablet.
	 */
	public static AndroidDeviceType getAndroidDeviceType(){
		AndroidDeviceType devicetype = AndroidDeviceType.Tablet;
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		int screenHeight = dm.heightPixels ;
		int screenWidth = dm.widthPixels;
		float dWidth = screenWidth/dm.xdpi;
		float dHeight = screenHeight/dm.ydpi;
		double screenIn = Math.sqrt((dWidth*dWidth) + (dHeight*dHeight));
		/*
		Screen diagonal in inches; 6.7 and above counts as a tablet
		 */
		if(screenIn >= 6.7){
			devicetype = AndroidDeviceType.Tablet;
		}else{
			devicetype = AndroidDeviceType.SmartPhone;
		}
		return devicetype;
	}

	/**
	 * Empty implementation of IOnSaveDialog.
	 */
	@Override
	public void onSaveDialog() {
	}
}
