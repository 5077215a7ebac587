/*
 * Holds a recorder's settings and status as plain public fields, with the enums that type them.
 * The class has no methods or constructor logic, so every field keeps its Java default (0, false
 * or null) until other code assigns it, and readers must allow for those defaults.
 */
package com.torvelix.BlueMobile;

import java.util.Calendar;

public class DeviceInfo {

	public  int  SerialNumber;
	public RecorderModelType   RecorderModel;
    public int  MainsFrequency;
    public  BatteryTypeModel BatteryType;
    public  int AutoDST;
    public  int DateFormat;
    public  int TimeFormat;
    public  Language SystemLanguage;
    public  boolean PaceMakerDetection;
    public DeviceModeType DeviceMode;
    public int  DefinedRecordTime;
    public long RecordTimeLeft;
    public long RecordFileSize;

	public  String RecorderFirmwareVersionBoot;
	public  String RecorderFirmwareVersionApplication;

    //  user data
    public  int UserDataSize;
    /**
     * Typed as Object, so readers must cast it; UserDataSize is a separate int and nothing here
     * keeps the two consistent.
     */
    public Object UserData;

    //access information
    public String CurrentUUID;
    public int CurrentUUIDCount;
    /**
     * Calendar is mutable, so an instance stored here and shared elsewhere changes for every
     * holder at once.
     */
    public Calendar CurrentUUIDTime;


    //ecg data
    public CableType EcgCableType;
    public CableElectrodeCoding EcgCableElectrodeCoding;
    public  int  EcgSampleRate;
    public int EcgNumberOfChannels;
	public  int AccelerometerNumberOfChannels;
    //Battery info:
    public float BatteryVoltage;


	/**
	 * Also a mutable Calendar; copy it before changing it if the stored value must stay as read.
	 */
	public Calendar RealTimeClock;

    public  int EcgSampleCounter; 

	public int CommandErrorNumber;

	public BTState BluetoothConnectionState; 

	//last record
		public String LastRecord_PatientID;
		public String LastRecord_FirstName;
		public String LastRecord_LastName;
 
	public boolean RespirationSignal;

	    public long TotalSDCardSize;

	 public Diary DiaryType;





	//all the enums
	  public enum  RecorderModelType
	{
		NR302,
		NR307,
		NR314,
		NR1207,
		Unspecified
	};

	/**
	 * Kept apart from RecorderModelType and not matched one to one with it: it has variants such
	 * as NR12073 and NR314T with no model constant, and lacks NR307.
	 */
	public enum FirmwareVersionNRType
	{
		NR302,
		NR314,
		NR1207,
		NR12073,
		NR1207E,
		NR314T,		
	};

	
	public enum  BatteryTypeModel
	{
		Alkaline,
		Lithium,
		NiMh,
		Unspecified
	};
	
	public  enum DeviceModeType
	{
		Holter,
		HolterPlus,
		Ecg,
		EcgPlus
	};

	public  enum  CableElectrodeCoding
	{
		AHA,
		IEC
	};

	/**
	 * Declaration order fixes each constant's ordinal; any code that maps numbers with values()[n]
	 * or ordinal() would change meaning if constants were reordered or inserted, so new ones
	 * belong at the end.
	 */
	public  enum CableType
	{
		USB_Cable,
		Reserved,
		ECG_4L_Cable,
		ECG_10L_Cable,
		ECG_3L_Cable,
		ECG_5L_Cable,
		ECG_7L_Cable,
		NO_Cable,
		Error
	};

	public  enum Language
	{
		English,
		Spanish,
		German,
		French,
		Italian,
		Portuguese,
		Swedish,
		Dutch,
		Finnish,
		Danish,
		Polish,
		Russian,
		Hebrew,
		Greek,
		Turkish,
		Latvian
	};

	public enum Diary
	{
		OFF,
		General,
		List,
		Voice
	}

	/**
	 * Each constant joins a mode (setup or Holter recording) with whether ECG is transmitted and,
	 * for setup, whether it is paused.
	 */
	public  enum BTState
	{
		SetupAndBT_NO_ECG_TRANSMIT,
		SetupAndBT_ECG_TRANSMIT,
		SetupAndBT_NO_ECG_TRANSMIT_PAUSED,
		SetupAndBT_ECG_TRANSMIT_PAUSED,
		HolterRecordAndBT_NO_ECG_TRANSMIT_Recording,
		HolterRecordAndBT_ECG_TRANSMIT_Recording



	}

	
	
	

	
}
