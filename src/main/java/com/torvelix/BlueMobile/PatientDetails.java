/*
 * Collects patient identity before an ECG test and hands it to the live test screen. onCreate
 * clears the vital-sign fields of the shared Globals.report and picks a date pattern from the
 * key_dateformat preference. It then pre-fills the form from a PATIENT_INFO_JSON extra or from
 * loose string extras, and Enter in the ID field fills it from a stored report. startTest copies
 * the form into Globals.report, builds its UserInfoBlock, saves it through Globals.dbHelper and
 * opens BluetoothChat; the start button, the JSON extra and StartECG=Yes each run it. While the
 * activity is started, a broadcast receiver watches ACL disconnects and stops and drops the shared
 * chat service.
 */
package com.torvelix.BlueMobile;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import torvelix.device.nr.Commands;

import org.json.JSONObject;

/**
 * Uses Globals.report, Globals.dbHelper and Globals.sharedPref as state shared with other screens,
 * and expects Globals.report and Globals.dbHelper to be set before onCreate runs; the fields here
 * hold only view references and the chosen date pattern.
 */
public class PatientDetails extends Activity {

	private EditText mFirstName;
	private EditText mLastName;
	private EditText mPatientID;
    
    private TextView mDateDisplay;
    private Button mPickDate;
    /**
     * Date parts read by updateDisplay; mMonth is zero-based, which is why updateDisplay prints
     * mMonth + 1.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    /**
     * Parses the date-of-birth text in startTest. onCreate replaces it to match key_dateformat,
     * and again with yyyy/MM/dd when patient JSON arrives, so the displayed text and this pattern
     * must stay in step. Example: format type 0 sets MM/dd/yyyy, so the text "12/31/1970" parses
     * to 31 December 1970.
     */
    private SimpleDateFormat formatter =new SimpleDateFormat ("dd/MM/yyyy"); 
    
    private BluetoothDevice btDevice = null;

    private AsyncTask<String, Void, String> wfcTask;

	static final int DATE_DIALOG_ID = 0;


	@Override
	protected void onStart() {
		super.onStart();

		// Paired with the unregister in onStop. The catch there covers a receiver that is not
		// currently registered.
		registerReceiver(pairingRequest, filter2);
		
		// With the simulator enabled, any running simulator task in BluetoothChat is cancelled
		// each time this screen becomes visible; a failing cancel is caught and logged.
		if (BluetoothChat.simulatorEnabled)
		{
			try {
				if (BluetoothChat.mSimulatorTask != null)
					BluetoothChat.mSimulatorTask.cancel(true);
			}
			catch (Exception e) {
				Log.e("", "");
			}
		}
	}

	
    /**
     * Filled in the constructor, which runs before onStart, so all four actions are in place when
     * the receiver is registered.
     */
    IntentFilter filter2 = new IntentFilter();

    public PatientDetails() {
        filter2.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        filter2.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter2.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter2.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    }
    
	/**
	 * Only the disconnect branch changes state: it clears Globals.isDevicePaired and stops and
	 * drops the shared chat service and adapter, so a later startTest skips the EcgPlus write.
	 * Connect and disconnect-request events are only logged.
	 */
	private final BroadcastReceiver pairingRequest = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {

				
			} 			
			else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				Log.d("STATUS1", "CONNECTED To DEVICE");
				
			}
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {								

				
			}
			else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
				Log.d("STATUS1", "ACTION_ACL_DISCONNECT_REQUESTED");
				
			}
			else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)
					) {

				Log.d("STATUS1", "DISCONNECTED From DEVICE");
					try
					{
						// Cleared first so the paired flag drops even if stopping the service
						// throws.
						Globals.isDevicePaired = false;
						// Stop the Bluetooth services
						Globals.mChatService.stop();
						Globals.mChatService = null;
						Globals.mBluetoothAdapter = null;
					}
					catch (Exception ex)
					{
						Log.e("Error", ex.getMessage());
					}

			}
		}
	};

    @Override
	protected void onStop() {
		super.onStop();
		// Unregister broadcast listeners
		try
		{
			unregisterReceiver(pairingRequest);
		}
		catch(IllegalArgumentException e)
		{
			Log.e("STATUS", e.getMessage());
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Vitals from an earlier patient are cleared here; they are refilled only from the EXM-*
        // extras read below.
        Globals.report.Glu = null;
        Globals.report.Bp_high = null;
        Globals.report.Bp_low = null;
        Globals.report.Temp = null;
        Globals.report.Spo2 = null;
        Globals.report.RR = null;
        Globals.report.ETCO2 = null;
        Globals.currentScreen = Globals.AppScreen.PatientDetailsScreen;
        
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String language = sharedPref.getString("key_language", "en");
        // setLocale runs before setContentView, so any resource change it makes is in place when
        // the layout is inflated.
        Globals.setLocale(language, getResources());
        setContentView(R.layout.patient_details);
        
       	Globals.sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored value must be numeric or Integer.parseInt throws; the default "0" selects
        // month/day/year.
        Globals.report.dateFormatType = Integer.parseInt(Globals.sharedPref.getString("key_dateformat", "0"));
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        mFirstName = findViewById(R.id.txtFirstName);
        mLastName = findViewById(R.id.txtLastName);
        mPatientID = findViewById(R.id.txtID);
        mDateDisplay = (TextView)(findViewById(R.id.txtDOB));
        
        rbM = findViewById(R.id.radioButton1);
        rbF = findViewById(R.id.radioButton2);
        rbU = findViewById(R.id.radioButton3);

        LinearLayout panelGender = findViewById(R.id.pnl_gender);
        LinearLayout panelBirthDate = findViewById(R.id.pnl_BirthDate);
        // Gender and birth-date panels are hidden unless show_personalinfo_key is set. Hidden
        // views are still read by startTest, so with the panels hidden the Unknown gender and the
        // 1970 default date are what gets saved.
        boolean personalInfoOptionIsOn = Globals.sharedPref.getBoolean("show_personalinfo_key", false);
        if (personalInfoOptionIsOn) {
	        panelGender.setVisibility(LinearLayout.VISIBLE);
	        panelBirthDate.setVisibility(LinearLayout.VISIBLE);
        }
        else
        {
        	panelGender.setVisibility(LinearLayout.GONE);
        	panelBirthDate.setVisibility(LinearLayout.GONE);
        }
        
        // Unknown is the default gender; the JSON, the intent extras or a stored report may
        // override it.
        rbU.setChecked(true);
		
		EditText txtID = findViewById(R.id.txtID);
		// Each case sets both the parse pattern and a matching default date, so startTest can
		// parse the untouched default. Any other value keeps the dd/MM/yyyy pattern set on the
		// field and leaves the date text as the layout sets it.
		switch (Globals.report.dateFormatType) {
		case 0: // month/day/year
			formatter = new SimpleDateFormat("MM/dd/yyyy");
			mDateDisplay.setText("12/31/1970");		
			break;
		case 1: //day/month/year
			formatter = new SimpleDateFormat("dd/MM/yyyy");
			mDateDisplay.setText("31/12/1970");			
			break;
		case 2: // year/month/day
			formatter = new SimpleDateFormat("yyyy/MM/dd");
			mDateDisplay.setText("1970/12/31");			
			break;
		default:
			break;
		}
		
		// get the patient data sent by the caller
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            try {
    			// The JSON must carry PID, FName, LName, DOB and Sex; JSONObject.get throws on any
    			// missing key.
    			String patientJson = bundle.getString("PATIENT_INFO_JSON");
    			if (patientJson != null) {
	    			JSONObject patientData = new JSONObject(patientJson);
	    			mPatientID.setText(patientData.get("PID").toString());
	    			mFirstName.setText(patientData.get("FName").toString());
	    			mLastName.setText(patientData.get("LName").toString());
	    			mDateDisplay.setText(patientData.get("DOB").toString());

	    			// The DOB from JSON is read as year/month/day whatever key_dateformat says, so
	    			// the pattern switches to match; a DOB such as "1985/04/23" then parses in
	    			// startTest.
	    			formatter = new SimpleDateFormat("yyyy/MM/dd");	    			
					
	    			// Any Sex value other than these three leaves the Unknown default in place.
	    			switch (patientData.get("Sex").toString()) {
	    			case "Male":
	    				rbM.setChecked(true);	
						break;
	    			case "Female":
		    			rbF.setChecked(true);
						break;
	    			case "Unknown":
	    				rbU.setChecked(true);
	    				break;
					}	    			
    			}				
		    	// Read whether or not JSON was sent; Bundle.getString gives null for an absent
		    	// key, so a missing vital stays null.
		    	Globals.report.Bp_high = bundle.getString("EXM-BP-HIGH");	    			
		    	Globals.report.Bp_low = bundle.getString("EXM-BP-LOW");
		    	Globals.report.Glu = bundle.getString("EXM-GLUCOSE");
		    	Globals.report.Temp = bundle.getString("EXM-TEMP");
		    	Globals.report.Spo2 = bundle.getString("EXM-SPO2");
		    	Globals.report.RR = bundle.getString("EXM-RR");
		    	Globals.report.ETCO2 = bundle.getString("EXM-ETCO2");
    			// Patient JSON starts the test at once; StartECG=Yes starts it below. Any exception,
    			// including a missing JSON key, is swallowed, so fields may be partly filled and no
    			// test started.
    			if (patientJson != null) startTest();
			} catch (Exception e) {
			}
        }
        
		// look up a stored patient by ID when Enter is pressed
		txtID.setOnKeyListener(new View.OnKeyListener() {
			// Only Enter on key-down is consumed; every other key returns false so the EditText
			// still handles it.
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						// Only the first matching report is used; with no match the form keeps
						// what it already shows.
						List<ReportDetails> reports = Globals.dbHelper.getReportDetails(txtID.getText().toString());
						if (reports.size() > 0) {
							ReportDetails storedReport = reports.get(0);
			    			mFirstName.setText(storedReport.FirstName);
			    			mLastName.setText(storedReport.LastName);
	
			    			if (storedReport != null) {
				    			if (storedReport.Sex.trim().equals("Male"))
				    				rbM.setChecked(true);
				    			else if (storedReport.Sex.trim().equals("Female"))
					    			rbF.setChecked(true);
				    			else 
					    			rbU.setChecked(true);
			    			}
	
			    			// Calendar.MONTH is zero-based, hence the + 1. Parts are not
			    			// zero-padded, so 5 March 1980 in format 0 becomes "3/5/1980", which
			    			// the MM/dd/yyyy pattern still parses.
			    			Calendar calendar = Calendar.getInstance();
			    			calendar.setTime(storedReport.BirthDate);
		    				int year = calendar.get(Calendar.YEAR);
		    				int month = calendar.get(Calendar.MONTH) + 1;
		    				int day = calendar.get(Calendar.DAY_OF_MONTH);
		    				switch (Globals.report.dateFormatType) {
							case 0: // month/day/year
				    			mDateDisplay.setText(month + "/" + day + "/" + year);
								break;
							case 1: //day/month/year
				    			mDateDisplay.setText(day + "/" + month + "/" + year);
								break;
							case 2: // year/month/day
				    			mDateDisplay.setText(year + "/" + month + "/" + day);
								break;
							default:
								break;
							}
						
							// Runs only when the lookup for a blank ID returned rows; it restores
							// the defaults set in onCreate.
							if (txtID.getText().toString().trim().length() == 0)
							{
				    			// Patient Details
				    			mFirstName.setText("");
				    			mLastName.setText("");
				    			rbU.setChecked(true);
				    			// Date of Birth
				    			switch (Globals.report.dateFormatType) {
								case 0: // month/day/year
									mDateDisplay.setText("12/31/1970");					
									break;
								case 1: //day/month/year
									mDateDisplay.setText("31/12/1970");					
									break;
								case 2: // year/month/day
									mDateDisplay.setText("1970/12/31");					
									break;
								default:
									break;
								}
							}
						}
						// Enter is consumed whether or not a report matched.
						return true;
					}
				}
				return false;
			}
		});
		
		// add a click listener to the date field
		mDateDisplay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	    	    DatePickerFragment newFragment = new DatePickerFragment();
	    	    newFragment.show(getFragmentManager(), "datePicker");
			}
		});

		Button button = findViewById(R.id.btnStartTest);

		// add a click listener to the button
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startTest();
			}
		});
		
	    // These extras are applied after the JSON branch, so any that are present override the
	    // JSON values.
	    Intent intent = getIntent();
	    String firstName = intent.getStringExtra("FirstName");
	    String lastName = intent.getStringExtra("LastName");
	    String patientId = intent.getStringExtra("PatientID");
	    String birthDate = intent.getStringExtra("BirthDate");
	    String gender = intent.getStringExtra("Gender");
	    String startEcg = intent.getStringExtra("StartECG");
	    
	    if (firstName != null) mFirstName.setText(firstName);
	    if (lastName != null) mLastName.setText(lastName);
	    if (patientId != null) mPatientID.setText(patientId);
	    // The birthDate text must match the current formatter pattern, or parsing in startTest
	    // fails.
	    if (birthDate != null) mDateDisplay.setText(birthDate);
	    // Any value other than Male or Female selects Unknown; a missing extra keeps the current
	    // choice.
	    if (gender != null){
		    if (gender.equals("Male")) rbM.setChecked(true);
		    else
		    	if (gender.equals("Female")) rbF.setChecked(true);
		    	else 
		    		rbU.setChecked(true);
	    }

	    // Runs after every extra has been applied, so the test uses the final form values.
	    if (startEcg != null && startEcg.equals("Yes")) startTest();
	}

	
	/**
	 * Copies the visible form into the shared Globals.report, saves it, and opens BluetoothChat.
	 */
	private void startTest()
	{
		Globals.flgStartNewTest = false;
		Globals.dbHelper.deleteEmptyDataRows();
		// setting the file name based on the date & time
		SimpleDateFormat df = new SimpleDateFormat("ddMMyyyyHHmmss");
		// The pattern gives 14 digits: two-digit day, two-digit month, four-digit year, then hour
		// (00-23), minute and second. Two starts within the same second get the same name.
		Globals.report.FileName = df.format(Calendar.getInstance().getTime());
		Globals.report.Measurements = "";
		Globals.report.Diagnosis = "";
		Globals.report.FirstName = mFirstName.getText().toString().trim();
		Globals.report.LastName = mLastName.getText().toString().trim();
		Globals.report.PatientID = mPatientID.getText().toString().trim();
		final Calendar now = Calendar.getInstance();
        Globals.report.TestDate = now.getTime();		
		try {
			// On a parse failure, BirthDate keeps whatever the shared report held before, and that
			// value is what goes into toCalendar below.
			Globals.report.BirthDate = formatter.parse(mDateDisplay.getText().toString());
		} catch (Exception e) {			
			Log.e("", e.getMessage());
		}
				
		// Sex comes from the checked button's tag, not its label; the mapping below turns anything
		// but Male or Female into U.
		rbGroupGender = findViewById(R.id.rbGroupGender);
		 int selectedId = rbGroupGender.getCheckedRadioButtonId();
		 // find the radiobutton by returned id
		 rbGenderButton = findViewById(selectedId);
		 Globals.report.Sex = rbGenderButton.getTag().toString();
		 // A blank ID is replaced by the SID that getMaxSIDForTest returns for the last SID group,
		 // zero-padded to at least three digits: 7 gives "ID-007", 1234 gives "ID-1234".
		 if (Globals.report.PatientID.length() == 0)
		 {
			 int SIDGroup = Globals.dbHelper.getLastSidGroup();
			 int SID = Globals.dbHelper.getMaxSIDForTest(SIDGroup);
			 Globals.report.PatientID =  String.format("ID-%1$03d", SID);			 
		 }
		 
		 // Simulator mode replaces any ID, including one just generated above.
		 if (Globals.sharedPref.getBoolean("enable_simulator_key", false)) {
			 Globals.report.PatientID = "SIMULATOR";
		 }
		 
		 UserInfoBlock userInfoBlock = new UserInfoBlock(); 
		 Calendar birthDate = toCalendar(Globals.report.BirthDate);
		 birthDate.set(birthDate.get(Calendar.YEAR), birthDate.get(Calendar.MONTH), birthDate.get(Calendar.DAY_OF_MONTH));
		 Calendar testStartTime = Calendar.getInstance();
		 // Sex is reduced to one character: Male gives M, Female gives F, anything else U.
		 userInfoBlock.setVisibleData(
				 (byte) 1,
				 '\ufde9',
				 (Globals.report.Sex.equals("Male") ? 'M' : (Globals.report.Sex.equals("Female") ? 'F': 'U')),

				 (short) 0,
				 (byte) 0,
				 birthDate, testStartTime
				 );

		 // DoctorName and ClinicName come from whatever Globals.report already holds, since this
		 // method does not set them.
		 userInfoBlock.setEncryptedData(
				 	Globals.report.PatientID,
				 	"",
				 	Globals.report.FirstName, 
				 	Globals.report.LastName, 
				 	"",
				 	Globals.report.DoctorName,	// doctorName
					"Def Technician",			// TechnicianName
				 	Globals.report.ClinicName// InstituteName
				 );
		 Globals.report.userInfoBlock = userInfoBlock;
		 
		 // Saved before the chat screen opens, with the empty Measurements and Diagnosis set
		 // above.
		 Globals.dbHelper.saveEcgData(Globals.report);
		 
		 BluetoothChatService.flgStart = true;
		 
		// Code for Ecg plus mode. After a disconnect there is no chat service; the live screen
		// sends the command once it has connected again.
		if (Globals.deviceWorkingMode == DeviceInfo.DeviceModeType.EcgPlus && Globals.mChatService != null)
			Globals.mChatService.write(Commands.getCommandBytes(Commands.nr_command.NewPatienEcgPlus));
		 
		 Intent intent = new Intent(this, com.torvelix.BlueMobile.BluetoothChat.class);
		 startActivity(intent);
	}
	
    /**
     * Returns a new Calendar for the default time zone and locale, set to the given instant.
     */
    public static Calendar toCalendar(Date date){ 
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
      }
	
	/**
	 * Writes mYear, mMonth and mDay in the current format with no zero padding and a trailing
	 * space; for example, format 1 with mYear 1985, mMonth 3 and mDay 9 gives "9/4/1985 ".
	 */
	private void updateDisplay() {
		switch (Globals.report.dateFormatType) {
		case 0: // month/day/year
    		mDateDisplay.setText(new StringBuilder().append(mMonth + 1).append("/").append(mDay).append("/").append(mYear).append(" "));
			break;
		case 1: //day/month/year
    		mDateDisplay.setText(new StringBuilder().append(mDay).append("/").append(mMonth + 1).append("/").append(mYear).append(" "));
			break;
		case 2: // year/month/day
    		mDateDisplay.setText(new StringBuilder().append(mYear).append("/").append(mMonth + 1).append("/").append(mDay).append(" "));
			break;
		default:
			break;
		}
        
    }

	/**
	 * Looked up again on each startTest call; the three radio buttons are bound in onCreate.
	 */
	private RadioGroup rbGroupGender;
	private RadioButton rbGenderButton, rbM, rbF, rbU;


}
