/*
 * Decodes a device packet into status text, SpO2, blood pressure, heart rate and a timestamp. At
 * most once every two seconds it also copies the readings into the shared report, stores them
 * through the database helper and notifies the WKListener. updateWKDeviceInfo is the entry point,
 * and setCustomEventListener must be called before its first throttled report runs.
 */
package com.torvelix.BlueMobile;

import java.util.Calendar;

public class WKDeviceInfo {
    public String deviceStatus;
    public Calendar sampleTimeStamp;
    public int spO2;
    public int hr;
    public int systolic;
    public int diastolic;

    /**
     * Set at construction, so the first report waits at least two seconds after this object is
     * created.
     */
    long lastTest = System.currentTimeMillis();

    WKListener wkListener;
    public void setCustomEventListener(WKListener eventListener) {
        this.wkListener = eventListener;
    }
    /**
     * Needs at least 17 bytes: status at 9, SpO2 at 10, timestamp at 11-12, systolic high bit at
     * 13, systolic low byte at 14, diastolic at 15, heart rate at 16. Every packet updates the
     * public fields; only the report step is throttled.
     */
    public void updateWKDeviceInfo(byte[] buffer){
        deviceStatus=GetDeviceStatus(buffer[9]);
        sampleTimeStamp=convertTimeStampFromBytes(buffer[11],buffer[12]);
        spO2=buffer[10]&0xff;
        systolic=buffer[14]&0xff;
        // Bit 7 of byte 13 is the ninth systolic bit: 0x80 with byte 14 = 0x0A gives 266.
        if((buffer[13]&0x80)!=0){
          systolic+=256;
        }
        diastolic=buffer[15]&0xff;
        hr=buffer[16]&0xff;

        if (System.currentTimeMillis() >= lastTest+2000) {
            // A zero systolic or diastolic keeps the previous report value, while a zero SpO2 is
            // written as "-".
            if (systolic > 0) {
                Globals.report.Bp_high = Integer.toString(systolic);
            }
            if (diastolic > 0) {
                Globals.report.Bp_low= Integer.toString(diastolic);
            }
            if (spO2 > 0) {
                Globals.report.Spo2= Integer.toString(spO2);
            }else{
                Globals.report.Spo2="-";
            }
            Globals.dbHelper.updateExternalMeasurements(DBHelper.externalMeasurementField.BP_HIGH,Globals.report.FileName,Globals.report.Bp_high);
            Globals.dbHelper.updateExternalMeasurements(DBHelper.externalMeasurementField.BP_LOW,Globals.report.FileName,Globals.report.Bp_low);
            Globals.dbHelper.updateExternalMeasurements(DBHelper.externalMeasurementField.SPO2,Globals.report.FileName,Globals.report.Spo2);
            wkListener.onWKEvent();
            lastTest=System.currentTimeMillis();
        }

    }


    public Calendar convertTimeStampFromBytes(byte highByte, byte lowByte) {
         Calendar startDate = Calendar.getInstance();
         startDate.clear();
         startDate.set(Calendar.YEAR, 2001);
        startDate.set(Calendar.MONTH, Calendar.FEBRUARY);
        startDate.set(Calendar.DAY_OF_MONTH, 1);
        // Big-endian seconds from 0 to 65535 are added to midnight of the base date in the default
        // zone; clear() leaves milliseconds at zero. Bytes 0x01 0x2C give 300 seconds, so
        // 00:05:00.
        int value = ((highByte&0xff) << 8) + (lowByte&0xff);
        startDate.add(Calendar.SECOND, value);
        return startDate;
    }
    /**
     * Bits 0-2 give the machine state, where 5 to 7 add no text; bit 3 is ECG, bits 4-5 SpO2, bit
     * 6 wireless, and bit 7 is ignored. 0x59 gives "idle;ECG detected;SpO2 detected;wireless
     * connection detected;".
     */
    public String GetDeviceStatus(byte statusByte){
        StringBuilder status=new StringBuilder();
 // Set StateMachine value
        int val = statusByte & 0x07;
 // mask to keep only lower 3 bits
        switch (val)
        {
            case 0:
                status.append("initializing;");
                break;

            case 1:
                status.append("idle;");
                break;

            case 2:
                status.append("BP in progress;");
                break;

            case 3:
                status.append("WK Error;");
                break;

            case 4:
                status.append("New BP result available;");
                break;

            default:
                break;
        }
// Set ECG connection status
        val = getBit(3, statusByte) ? 1 : 0;
        switch (val)
        {
            case 0:
                status.append("ECG not detected;");
                break;

            case 1:
                status.append("ECG detected;");
                break;
        }
// Set SPO2 connection status
        val = (statusByte & 0x30) >> 4; // mask and shift to keep only the 2 spo2 bits
        switch (val)
        {
            case 0:
                status.append("SpO2 not detected;");
                break;

            case 1:
                status.append("SpO2 detected;");
                break;

            case 2:
                status.append("SpO2 error;");
                break;

            case 3:
                status.append("SpO2 and patient detected;");
                break;
        }
// Wireless connection status
        val = getBit(6, statusByte) ? 1 : 0;
        switch (val)
        {
            case 0:
                status.append("No wireless connection detected;");
                break;

            case 1:
                status.append("wireless connection detected;");
                break;
        }
        return status.toString();
    }
    public boolean getBit(int position, byte value) {

        // The byte is sign-extended to long, which leaves bits 0-7 unchanged, so positions 0-7
        // test the byte's own bits.
        return (value&(1l << position)) != 0;

    }


}
