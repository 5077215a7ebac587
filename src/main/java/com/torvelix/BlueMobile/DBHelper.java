/*
 * Stores ECG recordings, per-test patient details and a list of physician remarks in the SQLite
 * database held in Globals.db. It reads settings from Globals.sharedPref. createDB builds three
 * tables: remarks, ecgData and Tests. saveRawData appends each chunk of samples to ecgData under a
 * file name, in two encodings, and saveEcgData inserts or updates the matching Tests row. Readers
 * get Tests fields by column position, so the column order in createDB must stay fixed.
 * saveEcgData and GetExternalMeasurements also read and write the shared Globals.report and
 * Globals.resetAutoID. Most methods catch exceptions and return false, null or 0 instead of
 * throwing.
 */
package com.torvelix.BlueMobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DBHelper {
    /**
     * Chooses the Tests column that updateExternalMeasurements writes; each constant has a column
     * of the same name.
     */
    public enum externalMeasurementField {
        BP_HIGH,
        BP_LOW,
        SPO2,
        GLU,
        TEMP,
        RR,
        ETCO2
    }

    String imgPath = null;
    /**
     * Parses BirthDate and TestDate in getReportDetails and readEcgData; its pattern matches the
     * one saveEcgData writes with, so the stored strings parse back.
     */
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Creates and seeds the tables only while the "firstrun" preference is true, and it is true
     * when the key is absent. CREATE IF NOT EXISTS lets the table statements run again without
     * error, but every call made while the flag is true runs the fifteen seed inserts again.
     */
    public void createDB() {
        try {

            SharedPreferences prefs = Globals.sharedPref;
            Boolean firstrun = prefs.getBoolean("firstrun", true);

            if (firstrun) {
                Globals.db.execSQL("CREATE TABLE IF NOT EXISTS remarks " +
                        "(id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                        "remark TEXT)");

                // Holds one row per saved chunk; RawIndex orders the chunks of one FileName, and
                // Timestamp gets the local time of the insert, which getRawDataArr reads back.
                Globals.db.execSQL("CREATE TABLE IF NOT EXISTS ecgData(" +
                        "FileName TEXT," +
                        "RawData BLOB," +
                        "RawDataChannels BLOB," +
                        "RawIndex INTEGER, " +
                        "Timestamp DEFAULT (DATETIME(CURRENT_TIMESTAMP, 'LOCALTIME')))");

                // Readers use positions: 0 FileName through 19 Analysis, 20 HR, 21 BP_HIGH, 22
                // BP_LOW, 23 SPO2, 24 TEMP, 25 GLU, 26 SID, 27 SidGroup, 28 RR, 29 ETCO2. Adding
                // or reordering columns shifts these and breaks saveEcgData,
                // GetExternalMeasurements, getReportDetails and readEcgData.
                Globals.db.execSQL("CREATE TABLE IF NOT EXISTS  Tests(" +
                        "FileName\t\t\tTEXT," +
                        "PatientID\t\tTEXT," +
                        "FirstName\t\tTEXT," +
                        "LastName\t\t\tINTEGER," +
                        "BirthDate\t\tTEXT," +
                        "TestDate\t\t\tTEXT," +
                        "HeartRate\t\tNUMERIC," +
                        "Sex\t\t\t\tTEXT," +
                        "Remarks\t\t\tTEXT," +
                        "SampleRate\t\tINTEGER," +
                        "_50HzFilter\t\tTEXT," +
                        "_BLFilter\t\tTEXT," +
                        "_EMGFilter\t\tTEXT," +
                        "ECG_DEVICE\t\tTEXT," +
                        "APP_VER\t\t\tTEXT," +
                        "_5060HzFilterEx  TEXT," +
                        "_EMGFilterEx \tTEXT," +
                        "DoctorName\t \tTEXT," +
                        "Measurements\t \tTEXT," +
                        "Analysis\t\t \tTEXT," +
                        "HR\t\t \t    TEXT," +
                        "BP_HIGH\t \t    TEXT," +
                        "BP_LOW\t \t    TEXT," +
                        "SPO2\t\t \t    TEXT," +
                        "TEMP\t\t \t    TEXT," +
                        "GLU\t\t \t    TEXT," +
                        "SID\t\t \t    INTEGER," +
                        "SidGroup\t \t    INTEGER," +
                        "RR\t\t \t    TEXT," +
                        "ETCO2\t\t \t    TEXT," +
                        "PRIMARY \t\tKEY(FileName))");

                // On a freshly created table this blank entry gets the lowest id, so lists ordered
                // by id start with an empty choice.
                Globals.db.execSQL("insert into remarks (remark) values ('')");
                Globals.db.execSQL("insert into remarks (remark) values ('normal')");
                Globals.db.execSQL("insert into remarks (remark) values ('abnormal')");
                Globals.db.execSQL("insert into remarks (remark) values ('anterior Q waves')");
                Globals.db.execSQL("insert into remarks (remark) values ('inferior Q waves')");
                Globals.db.execSQL("insert into remarks (remark) values ('lateral Q waves')");
                Globals.db.execSQL("insert into remarks (remark) values ('septal Q waves')");
                Globals.db.execSQL("insert into remarks (remark) values ('left bundle branch block')");
                Globals.db.execSQL("insert into remarks (remark) values ('right bundle branch block')");
                Globals.db.execSQL("insert into remarks (remark) values ('intraventricular condition delay')");
                Globals.db.execSQL("insert into remarks (remark) values ('T wave inversion')");
                Globals.db.execSQL("insert into remarks (remark) values ('left ventricular hypertrophy')");
                Globals.db.execSQL("insert into remarks (remark) values ('ventricular premature beats')");
                Globals.db.execSQL("insert into remarks (remark) values ('atrial fibrillation')");
                Globals.db.execSQL("insert into remarks (remark) values ('ST depression')");
            }
        } catch (Exception ex) {
            Log.e("", ex.getMessage());
        }
    }

    /**
     * Drops all three tables; createDB recreates them only while the firstrun preference is true.
     */
    public boolean clearDB() {
        try {
            Globals.db.execSQL("DROP TABLE IF EXISTS ecgData");
            Globals.db.execSQL("DROP TABLE IF EXISTS Tests");
            Globals.db.execSQL("DROP TABLE IF EXISTS remarks");
            return true;
        } catch (Exception ex) {
            Log.e("", ex.getMessage());
            return false;
        }
    }

    public void setImagePath(String path) {
        try {
            this.imgPath = path;
        } catch (Exception ex) {
            Log.e("", ex.getMessage());
        }
    }

    /**
     * Math.round rounds halves upward (2.5f gives 3, -2.5f gives -2), and the cast keeps only the
     * low 16 bits, so 40000.0f becomes -25536.
     */
    public short floatToShort(float value) {
        return (short) Math.round(value);
    }

    /**
     * MAX always returns one row, so the fallback 0 is reached only when the query throws.
     */
    public int getLastSidGroup() {
        try {
            Cursor cursor = Globals.db.rawQuery("SELECT MAX(SidGroup) FROM tests", null);
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Exception ex) {
            Log.e("SidGroup : ", ex.getMessage());
        }
        return 0;
    }

    /**
     * Gives the next free SID in a group: if the highest SID in group 3 is 41, this returns 42.
     */
    public int getMaxSIDForTest(int sidGroup) {
        try {
            Cursor cursor = Globals.db.rawQuery("SELECT MAX(SID) FROM tests where SidGroup=" + sidGroup, null);
            if (cursor.moveToFirst()) {
                return cursor.getInt(0) + 1;
            }
        } catch (Exception ex) {
            Log.e("SID : ", ex.getMessage());
        }
        return 0;
    }

    /**
     * Gives the RawIndex for the next chunk of a file: with chunks 0 to 3 stored, it returns 4.
     */
    public int getMaxID(String fileName) {
        try {
            Cursor cursor = Globals.db.rawQuery("SELECT MAX(RawIndex) FROM ecgData WHERE FileName=?", new String[]{fileName});
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(0) + 1;
                cursor.close();
                return id;
            }
        } catch (Exception ex) {
            Log.e("getMaxID for " + fileName, ex.getMessage());
        }
        return 0;
    }

    /**
     * Expects at least 12 leads in data, each as long as data[0], and 0 <= ecgSampleIndex <= that
     * length; otherwise the copies throw and the method returns false.
     */
    public boolean saveRawData(float[][] data, int ecgSampleIndex, String filename) {
        try {

            float[][] localdata = null;

            synchronized (data) {
                // Arrays.copyOf copies only the outer array, so the lead arrays read below are the
                // same objects the caller holds.
                localdata = Arrays.copyOf(data, data.length);
            }

            Log.d("ecgSampleIndex", ecgSampleIndex + "");
            // Only the first 12 leads are kept, whatever data.length is.
            float[][] shiftedData = new float[12][data[0].length];

            // rotate each lead so that the sample at ecgSampleIndex comes first
            for (int i = 0; i < 12; i++) {
                // For lead [a,b,c,d,e] and index 2, the first copy writes c,d,e at 0 and the
                // second writes a,b at 3, giving [c,d,e,a,b].
                System.arraycopy(localdata[i], ecgSampleIndex, shiftedData[i], 0, localdata[i].length - ecgSampleIndex);
                System.arraycopy(localdata[i], 0, shiftedData[i], localdata[i].length - ecgSampleIndex, ecgSampleIndex);
            }

            // RawData keeps Java-serialized floats for getRawData and getRawDataArr.
            byte[] bytedata = serialize(shiftedData);

            // RawDataChannels gets the rounded samples in lead order, all of lead 0 and then lead
            // 1 and so on, two bytes each, for getRawDataChannels.
            ArrayList<Short> samples = new ArrayList<Short>();
            for (int i = 0; i < shiftedData.length; i++) {
                for (int j = 0; j < shiftedData[i].length; j++) {
                    samples.add(floatToShort(shiftedData[i][j]));
                }
            }
            byte[] dataChannels = shortsToBytes(samples.toArray(new Short[0]));

            SQLiteStatement p = Globals.db.compileStatement("insert into ecgData(FileName, RawData,RawDataChannels,RawIndex) values(?, ?, ?, ?)");
            p.bindString(1, filename);
            p.bindBlob(2, bytedata);
            p.bindBlob(3, dataChannels);
            // The index is read before the insert, so this chunk gets one more than the highest
            // index already stored for the file.
            p.bindLong(4, getMaxID(filename));

            p.execute();
            p.close();

            return true;

        } catch (Exception e) {
            // Any failure, including a bad index or lead length, returns false without logging.
            return false;
        }
    }

    private String getDateTime() {
        SimpleDateFormat df = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss",
                Locale.getDefault()
        );
        return df.format(new Date());
    }

    /**
     * ByteBuffer writes big-endian, so 300 (0x012C) becomes bytes 0x01, 0x2C; the result is always
     * twice the input length, and a null element throws when unboxed.
     */
    public static byte[] shortsToBytes(Short[] input) {
        int index;
        int iterations = input.length;
        ByteBuffer bb = ByteBuffer.allocate(input.length * 2);
        for (index = 0; index != iterations; ++index) {
            bb.putShort(input[index]);
        }
        return bb.array();
    }


    /**
     * Uses Java object serialization, so the stored blobs can only be read back through
     * deserialize and a matching Java type.
     */
    public static byte[] serialize(Object obj) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(out);
        os.writeObject(obj);
        return out.toByteArray();
    }

    /**
     * Callers cast the result to float[][], the type saveRawData serializes.
     */
    public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        ObjectInputStream is = new ObjectInputStream(in);
        return is.readObject();
    }

    /**
     * Returns only the chunk with the highest RawIndex, because the rows are sorted descending; it
     * returns null when the file has no chunks or anything fails.
     */
    public float[][] getRawData(String filename) {

        try {
            Cursor cursor = Globals.db.rawQuery("SELECT * FROM ecgData WHERE FileName=? order by RawIndex desc", new String[]{filename});
            if (cursor.moveToFirst()) {
                return (float[][]) deserialize(cursor.getBlob(cursor.getColumnIndex("RawData")));
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Returns the remark texts from column 1 in id order, an empty list when the table is empty,
     * and null on error.
     */
    public List<String> getPhysicianRemarks() {
        List<String> remarks = new ArrayList<String>();
        try {

            Cursor cursor = Globals.db.rawQuery("SELECT * FROM remarks order by id", null);

            // The count check keeps the do-while from reading a row from an empty cursor.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    remarks.add(cursor.getString(1));
                }
                while (cursor.moveToNext());
                cursor.close();
            }
        } catch (Exception ex) {
            Log.e("getPhysicianRemarks", ex.getMessage());
            return null;
        }
        return remarks;
    }

    /**
     * Pairs each id with its text so callers can pass the id to deleteRemark or updateRemark.
     */
    public List<RemarkItemData> getPhysicianRemarksDic() {
        List<RemarkItemData> remarks = new ArrayList<RemarkItemData>();
        try {
            Cursor cursor = Globals.db.rawQuery("SELECT * FROM remarks order by id", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    remarks.add(new RemarkItemData(cursor.getInt(0), cursor.getString(1)));
                }
                while (cursor.moveToNext());
                cursor.close();
            }
        } catch (Exception ex) {
            Log.e("getPhysicianRemarks", ex.getMessage());
            return null;
        }
        return remarks;
    }

    public boolean deleteRemark(int id) {
        try {
            String strSQL = "delete from remarks  where id=" + id;
            Globals.db.execSQL(strSQL);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Changes a row of the remarks list; the overload taking a file name writes the Remarks column
     * of Tests instead.
     */
    public boolean updateRemark(int id, String newRemark) {
        try {
            String strSQL = "update remarks set remark=? where id=" + id;
            Globals.db.execSQL(strSQL, new Object[]{newRemark});
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean addRemark(String newRemark) {
        try {
            String strSQL = "insert into remarks(remark) values(?)";
            Globals.db.execSQL(strSQL, new Object[]{newRemark});
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns every chunk of a file in ascending RawIndex, with column 3 as the index and column 4
     * as the insert time.
     */
    public List<EcgDataInfo> getRawDataArr(String filename) {
        List<EcgDataInfo> rawDataArr = new ArrayList<EcgDataInfo>();
        try {
            Log.d("getRawDataArr=>FileName", filename);
            Log.d("getRawDataArr=>db", Globals.db == null ? "True" : "False");
            Cursor cursor = Globals.db.rawQuery("SELECT * FROM ecgData WHERE FileName=? order by RawIndex", new String[]{filename});
            Log.d("getRawDataArr=>Cursor", Integer.toString(cursor.getCount()));
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    EcgDataInfo chunk = new EcgDataInfo();
                    chunk.rawdata = (float[][]) deserialize(cursor.getBlob(cursor.getColumnIndex("RawData")));
                    chunk.index = cursor.getInt(3);
                    // Timestamp.valueOf accepts the yyyy-mm-dd hh:mm:ss text that DATETIME stores
                    // and throws on anything else.
                    chunk.timestamp = Timestamp.valueOf(cursor.getString(4));
                    rawDataArr.add(chunk);
                }
                while (cursor.moveToNext());
                cursor.close();
            }
        } catch (Exception ex) {
            Log.e("getRawData", ex.getMessage());
            // One bad row discards the whole list, not just that chunk.
            return null;
        }

        return rawDataArr;
    }

    /**
     * Joins the RawDataChannels blobs in RawIndex order, so the output is chunk 0 with its 12
     * leads, then chunk 1 with its 12 leads, and so on. It returns an empty array when the file
     * has no chunks and null on failure.
     */
    public byte[] getRawDataChannels(String filename) {
        try {

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            Cursor cursor = Globals.db.rawQuery("SELECT * FROM ecgData WHERE FileName=? order by RawIndex", new String[]{filename});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    outputStream.write(cursor.getBlob(cursor.getColumnIndex("RawDataChannels")));
                    cursor.moveToNext();
                }
            }
            return outputStream.toByteArray();
        } catch (Exception ex) {
        }
        return null;
    }

    public boolean updateExternalMeasurements(externalMeasurementField field, String filename, String value) {
        try {
            String strSQL = "";
            Object columnValue;

            // an empty or missing value clears the column
            columnValue = ((value == null) || (value.length() == 0)) ? null : value;

            switch (field) {
                case BP_HIGH:
                    strSQL = "update tests set BP_HIGH=? where filename=?";
                    break;
                case BP_LOW:
                    strSQL = "update tests set BP_LOW=? where filename=?";
                    break;
                case SPO2:
                    strSQL = "update tests set SPO2=? where filename=?";
                    break;
                case GLU:
                    strSQL = "update tests set GLU=? where filename=?";
                    break;
                case TEMP:
                    strSQL = "update tests set TEMP=? where filename=?";
                    break;
                case RR:
                    strSQL = "update tests set RR=? where filename=?";
                    break;
                case ETCO2:
                    strSQL = "update tests set ETCO2=? where filename=?";
                    break;
            }
            // Only the value and file name are bound; the column name comes from the fixed strings
            // above.
            Globals.db.execSQL(strSQL, new Object[]{columnValue, filename});
            return true;
        } catch (Exception ex) {
            Log.e("Update Ex Measurements", ex.getMessage());
            return false;
        }
    }

    /**
     * Inserts or updates the Tests row keyed by report.FileName and returns false on any failure.
     * The update leaves Measurements, Analysis, HR and the vital-sign columns untouched. Both
     * paths remove apostrophes from Remarks; only the insert trims Sex.
     */
    public boolean saveEcgData(ReportDetails report) {
        try {

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String strCheck = "SELECT * FROM Tests where FileName=?";
            Cursor cursor = Globals.db.rawQuery(strCheck, new String[]{report.FileName});
            // Patients whose ID does not start with "ID-" are inserted with SID and SidGroup -1.
            int SID = -1, SidGroup = -1;
            String strSQL;

            if (cursor.moveToFirst()) {
                // an existing test keeps its SID and SidGroup
                SID = cursor.getInt(26);
                SidGroup = cursor.getInt(27);

                strSQL = "update Tests set " +
								"PatientID=?,FirstName=?,LastName=?, BirthDate=?, "+
								"TestDate=?, HeartRate=?, Sex=?, Remarks=?, SampleRate=?, " +
								"_50HzFilter=?, _BLFilter=?, _EMGFilter=?, ECG_DEVICE=?, APP_VER=?,"+
								"_5060HzFilterEx=?, _EMGFilterEx=?, DoctorName=?,SID=?,SidGroup=? " +
								"Where filename=?";

                Globals.db.execSQL(strSQL, new Object[]{
                        report.PatientID, report.FirstName, report.LastName,
                        format.format(report.BirthDate), format.format(report.TestDate),
                        report.HeartRate, report.Sex,
                        report.Remarks.trim().replace("'", ""),
                        String.valueOf(report.SampleRate), String.valueOf(report._50HzFilter), String.valueOf(report._BLFilter),
                        String.valueOf(report._EMGFilter), report.ECG_DEVICE, report.APP_VERSION, report._5060FilterEx,
                        report._EMGFilterEx, report.DoctorName, SID, SidGroup,
                        report.FileName});

            } else {

                // automatic patient IDs are numbered per group and start a new group after 999
                if(Globals.report.PatientID.startsWith("ID-")){
                    // Example: if the last group is 3 and its highest SID is 999, the next SID is
                    // 1000. That starts group 4 with SID 1 and patient ID "ID-001".
                    SidGroup=getLastSidGroup();
                    SID=getMaxSIDForTest(SidGroup);
                    if(SID>999){
                        SidGroup++;
                        SID=1;
                        // The check and this rewrite use Globals.report.PatientID, while the
                        // insert below binds report.PatientID. The new ID reaches the row only
                        // when report is that same object.
                        Globals.report.PatientID=String.format("ID-%1$03d", SID);
                        Globals.resetAutoID=false;
                    }
                    else if(Globals.resetAutoID){
                        SID=1;
                        SidGroup++;
                        Globals.report.PatientID=String.format("ID-%1$03d", SID);
                        Globals.resetAutoID=false;
                    }
                }


                strSQL = "insert into Tests(FileName,PatientID,FirstName,LastName,BirthDate,TestDate,HeartRate,Sex,Remarks,SampleRate," +
						 "_50HzFilter,_BLFilter,_EMGFilter,ECG_DEVICE,APP_VER,_5060HzFilterEx,_EMGFilterEx,DoctorName,SID,SidGroup) " +
						 "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

                Globals.db.execSQL(strSQL, new Object[]{
                        report.FileName, report.PatientID, report.FirstName, report.LastName,
                        format.format(report.BirthDate), format.format(report.TestDate),
                        report.HeartRate, report.Sex.trim(), report.Remarks.trim().replace("'", ""),
                        String.valueOf(report.SampleRate), String.valueOf(report._50HzFilter), String.valueOf(report._BLFilter),
                        String.valueOf(report._EMGFilter), report.ECG_DEVICE, report.APP_VERSION, report._5060FilterEx,
                        report._EMGFilterEx, report.DoctorName, SID, SidGroup});
            }

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * The two deletes run as separate statements, so if the second fails, the Tests row is already
     * gone and false is returned.
     */
    public boolean deleteTest(String filename) {
        try {
            String strSQL = "delete from tests where fileName = ?";
            String strSQL1 = "delete from ecgData where fileName = ?";
            Globals.db.execSQL(strSQL, new Object[]{filename});
            Globals.db.execSQL(strSQL1, new Object[]{filename});
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Deletes Tests rows whose FileName has no chunk in ecgData; any failure returns false.
     */
    public boolean deleteEmptyDataRows() {
        try {
            String strSQL = "delete from tests  where FileName = (select FileName from tests where  not exists (select * from ecgData where tests.filename=ecgData.filename))";
            Globals.db.execSQL(strSQL);
            return true;
        } catch (Exception ex) {
            return false;
        }

    }

    /**
     * Copies the vital-sign columns of one test into Globals.report. If no row matches, the loop
     * body never runs and Globals.report keeps its previous values.
     */
    public void GetExternalMeasurements(String fileName) {
        String strSQL = "SELECT * FROM Tests where FileName=?";
        Cursor cursor = Globals.db.rawQuery(strSQL, new String[]{fileName});

        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            try {
                Globals.report.Bp_high = cursor.getString(21);
                Globals.report.Bp_low = cursor.getString(22);
                Globals.report.Spo2 = cursor.getString(23);
                Globals.report.Temp = cursor.getString(24);
                Globals.report.Glu = cursor.getString(25);
                Globals.report.RR = cursor.getString(28);
                Globals.report.ETCO2 = cursor.getString(29);
            } catch (Exception ex) {
                Log.e("", ex.getMessage());
            }
        }
    }

    /**
     * Search rules: a keyword shorter than 2 lists every test. A longer one matches first name and
     * last name joined by a space, so "Ann" finds "%Ann%". A keyword of two or more digits, or one
     * starting with "ID-", matches PatientID instead, so "12" finds "%12%". A null keyword throws.
     */
    public List<ReportDetails> getReportDetails(String keyword) {
        List<ReportDetails> reportlist = new ArrayList<ReportDetails>();
        String strSQL = "";
        String[] args = null;

        if (keyword.contains("[a-zA-Z]+") || keyword.length() < 2) {
            strSQL = "SELECT * FROM Tests Order by TestDate Desc";
        } else {
            // The extra FullName column comes after all table columns, so the positional reads
            // below keep their indexes.
            strSQL = "SELECT *,FirstName || ' ' || LastName as FullName FROM Tests Where FullName like ? Order by TestDate Desc";
            args = new String[]{"%" + keyword + "%"};
        }
        // Runs after the name check and replaces its query, so digit keywords never search names.
        if ((keyword.matches("[0-9]+") && keyword.length() >= 2) || (keyword.startsWith("ID-"))) {
            strSQL = "SELECT * FROM Tests Where PatientID like ? Order by TestDate Desc";
            args = new String[]{"%" + keyword + "%"};
        }

        Cursor cursor = Globals.db.rawQuery(strSQL, args);

        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            try {
                ReportDetails report = new ReportDetails();
                report.FileName = cursor.getString(0);
                report.PatientID = cursor.getString(1);
                report.FirstName = cursor.getString(2);
                report.LastName = cursor.getString(3);
                report.BirthDate = format.parse(cursor.getString(4));
                report.TestDate = format.parse(cursor.getString(5));
                report.HeartRate = cursor.getInt(6);
                report.Sex = cursor.getString(7);
                report.Remarks = cursor.getString(8);
                report.SampleRate = cursor.getInt(9);
                report._50HzFilter = Boolean.parseBoolean(cursor.getString(10));
                report._BLFilter = Boolean.parseBoolean(cursor.getString(11));
                report._EMGFilter = Boolean.parseBoolean(cursor.getString(12));
                report.ECG_DEVICE = cursor.getString(13);
                report.APP_VERSION = cursor.getString(14);
                report._5060FilterEx = cursor.getString(15);
                report._EMGFilterEx = cursor.getString(16);
                report.DoctorName = cursor.getString(17);
                report.Measurements = cursor.getString(18);
                report.Diagnosis = cursor.getString(19);
                report.Bp_high = cursor.getString(21);
                report.Bp_low = cursor.getString(22);
                report.Spo2 = cursor.getString(23);
                report.Temp = cursor.getString(24);
                report.Glu = cursor.getString(25);
                report.RR = cursor.getString(28);
                report.ETCO2 = cursor.getString(29);
                reportlist.add(report);
            } catch (Exception ex) {
                Log.e("", ex.getMessage());
            }
        }
        return reportlist;
    }

    /**
     * Writes the Remarks column of one test and logs SQL errors instead of returning a status.
     */
    public void updateRemark(String filename, String remark) {
        try {
            String strSQL = "Update Tests Set Remarks=? where FileName=?";
            Globals.db.execSQL(strSQL, new Object[]{remark, filename});
        } catch (SQLException e) {
            Log.e("", e.getMessage());
        }
    }

    /**
     * The analysis text is written to both Remarks and Analysis. Each value is trimmed, loses its
     * apostrophes, and becomes "" when null.
     */
    public void updateMeasurementsAndAnalysis(String filename, String measurements, String analysis) {
        try {
			String strSQL = "Update Tests Set "+
							"Remarks=?,"+
							"Measurements=? , "+
							"Analysis=? "+
							"where FileName=?";

            Globals.db.execSQL(strSQL, new Object[]{
                    removeInvertedComma(analysis),
                    removeInvertedComma(measurements),
                    removeInvertedComma(analysis),
                    filename});
        } catch (SQLException e) {
            Log.e("", e.getMessage());
        }
    }

    /**
     * Example: " it's ok " becomes "its ok".
     */
    private String removeInvertedComma(String text){
		if(text !=null)
			return text.trim().replace("'","");
		else
			return "";
	}

    /**
     * Returns an empty ReportDetails when no row matches and null when parsing fails. It fills
     * columns 0 to 19 only, so vital signs come from GetExternalMeasurements.
     */
    public ReportDetails readEcgData(String filename) {
        ReportDetails report = null;
        try {
            report = new ReportDetails();
            String strSQL = "SELECT * FROM Tests WHERE FileName=?";
            Cursor cursor = Globals.db.rawQuery(strSQL, new String[]{filename});
            if (cursor.moveToFirst()) {
                report.FileName = cursor.getString(0);
                report.PatientID = cursor.getString(1);
                report.FirstName = cursor.getString(2);
                report.LastName = cursor.getString(3);
                report.BirthDate = format.parse(cursor.getString(4));
                report.TestDate = format.parse(cursor.getString(5));
                report.HeartRate = cursor.getInt(6);
                report.Sex = cursor.getString(7);
                report.Remarks = cursor.getString(8);
                report.SampleRate = cursor.getInt(9);
                report._50HzFilter = Boolean.parseBoolean(cursor.getString(10));
                report._BLFilter = Boolean.parseBoolean(cursor.getString(11));
                report._EMGFilter = Boolean.parseBoolean(cursor.getString(12));
                report.ECG_DEVICE = cursor.getString(13);
                report.APP_VERSION = cursor.getString(14);
                report._5060FilterEx = cursor.getString(15);
                report._EMGFilterEx = cursor.getString(16);
                report.DoctorName = cursor.getString(17);
                report.Measurements = cursor.getString(18);
                report.Diagnosis = cursor.getString(19);
            }
        } catch (Exception ex) {
            return null;
        }
        return report;
    }

    /**
     * Copies the TorvelixEcgDB database file to TorvelixMedical/TorvelixEcgDB_Backup.db under
     * external storage. It does nothing when the target cannot be written or the database file is
     * absent. Only IOException is caught, so other exceptions reach the caller.
     */
    public void writeToSD(Context context) {
        try {
            File sdCard = Environment.getExternalStorageDirectory();

            // From Android Q on, the app-specific external directory replaces the shared storage
            // root.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                sdCard = context.getExternalFilesDir(null);
            }

            if (sdCard.canWrite()) {

                // FileOutputStream does not create parent directories, so TorvelixMedical must
                // already exist under sdCard or the copy throws.
                File destination = new File(sdCard, "TorvelixMedical/TorvelixEcgDB_Backup.db");

                // Derives the databases directory from the files directory by text replacement:
                // ".../files" becomes ".../databases/". String.replace changes every "files" in
                // the path.
                String currentDBPath = context.getFilesDir().getAbsolutePath().replace("files", "databases") + File.separator;
                File currentDB = new File(currentDBPath, "TorvelixEcgDB");

                if (currentDB.exists()) {
                    // try-with-resources closes both channels, and their streams, even if the
                    // transfer throws.
                    try (FileChannel src = new FileInputStream(currentDB).getChannel();
                         FileChannel dst = new FileOutputStream(destination).getChannel()) {
                        dst.transferFrom(src, 0, src.size());
                    }
                }
            }
        } catch (IOException e) {
            Log.e("", e.getMessage());
        }
    }

    /**
     * return no of days between two dates
     */


    public int getDaysBetweenTwoDates(String startdate, String enddate) {
        // -1 means no row came back and -2 means the query threw, but a start after the end also
        // yields a negative count, so callers cannot always tell these apart.
        int days = -1;

        try {
            String strSql = "SELECT julianday(?) - julianday(?) ";

            // julianday gives fractional days and getInt drops the fraction: an end 36 hours after
            // the start gives 1.5, returned as 1.
            Cursor cursor = Globals.db.rawQuery(strSql, new String[]{enddate, startdate});

            if (cursor.moveToFirst()) {
                days = cursor.getInt(0);
            }

        } catch (Exception e) {
            days = -2;
        }

        return days;

    }
}
