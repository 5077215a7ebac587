/*
 * Holds one ECG report as plain public fields: patient identity, test settings, filter flags,
 * optional vital-sign strings and the UserInfoBlock built for the device. The constructor sets
 * identity and text fields to empty strings and picks Bazett and then Fridericia as the two
 * calculation methods. Every other field keeps the Java default of null, 0 or false.
 */
package com.torvelix.BlueMobile;

import java.util.Date;

public class ReportDetails {
	
	/**
	 * Empty strings let callers trim or compare these fields without a null check; FileName,
	 * RawData, the vitals and both dates start as null.
	 */
	public ReportDetails()
	{
		ClinicName = "";
		ClinicAddress = "";
		DoctorName = "";
		PatientID = "";
		LastName = "";
		FirstName = "";
		Sex = "";
		Remarks = "";
		Measurements = "";
		Diagnosis = "";
		
		firstCalcMethod = Globals.CalcMethod.Bazett;
		secondCalcMethod = Globals.CalcMethod.Fridericia;
	}
	public int rawDataID;
	public boolean _50HzFilter;
	public boolean _BLFilter;
	public boolean _EMGFilter;
	public String FileName;
	public boolean isJpgEnabled;
	public boolean isMferEnabled;
	public String RawData;
	public int SampleRate;
	public float HorizontalScale;
	public float VerticalScale;
	public int HeartRate;
	public int SID;
	public int ScreenRotation;
	public int SidGroup;
	public int recordingType;
	public Date TestDate;

	public String _5060FilterEx;
	public String _EMGFilterEx;
	public String ECG_DEVICE;
	public String APP_VERSION;
	public boolean checkedToDelete;
	public String ClinicName;
	public String ClinicAddress;
	public String DoctorName;
	public String PatientID;
	public String LastName;
	public String FirstName;
	public String Sex;
	public String Remarks;
	public String Measurements;
	public String Diagnosis;
	public Date BirthDate;

	/**
	 * In PatientDetails, 0, 1 and 2 select month/day/year, day/month/year and year/month/day; any
	 * other value leaves its defaults.
	 */
	public int dateFormatType; 

	public String EmailTo;
	public int ReportType;
	public String AttachedFileType;
	
	/**
	 * Vital signs are kept as text; PatientDetails clears them to null before each patient, so
	 * null means not supplied.
	 */
	public String Bp_high;
	public String Bp_low;
	public String Glu;
	public String Temp;
	public String Spo2;
	public String RR;
	public String ETCO2;

	public boolean sensor_blood_pressure_enabled;
	public boolean sensor_blood_glucose_enabled;
	public boolean sensor_body_temp_enabled;
	public boolean sensor_spo2_enabled;
	public boolean sensor_rr_enabled;
	public boolean sensor_etco2_enabled;
	public boolean patient_details_enabled;

	public Date rawTimeStamp;

	public Globals.CalcMethod firstCalcMethod;
	public Globals.CalcMethod secondCalcMethod;

	public UserInfoBlock userInfoBlock;

}
