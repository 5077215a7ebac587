/*
 * Packs a patient record into fixed-size binary fields. setVisibleData turns date of birth, code
 * page, gender, weight, height and test start time into big-endian byte arrays. setEncryptedData
 * joins the identifying text fields into one fixed-width block, encrypts it and keeps the
 * ciphertext with the encryptor's IV. setVisibleData also resets IV, so calling it after
 * setEncryptedData replaces the IV that encryption produced. convertToBytes turns any serializable
 * object, such as a filled block, into Java serialization bytes.
 */
package com.torvelix.BlueMobile;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class UserInfoBlock implements Serializable
{
    /**
     * ByteBuffer writes big-endian, so CodePage, Weight and BirthDate hold 2 bytes high byte
     * first, and TestStartTime holds 4; Gender and Height are single bytes.
     */
    public byte FormatVersion;
    public byte[] IV;
    /**
     * Ciphertext of the 192-byte plain block; it keeps its previous value if encryption throws.
     */
    public byte[] EncryptedData;
    public byte[] CodePage;
    public byte[] TestStartTime;
    public byte   Gender;
    public byte[] Weight;
    public byte   Height;
    public byte[] BirthDate;

    public void setVisibleData(byte FormatVersion,
                               char CodePage,
                               char Gender,
                               short Weight,
                               byte Height,
                               Calendar DOB,
                               Calendar nibpTestStartTime)
    {
        this.FormatVersion=FormatVersion;
        this.IV = new byte[] { 0, 0, 0, 0, 0, 0,0,0,0,0,0,0,0,0,0,0};
        Calendar c2 = new GregorianCalendar();
        // Only year, month and day are copied and the time is zeroed, so the formatted string
        // depends on the calendar date alone.
        c2.set(DOB.get(Calendar.YEAR), DOB.get(Calendar.MONTH), DOB.get(Calendar.DAY_OF_MONTH), 0, 0, 0); // c2= date of birth
        SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd");            // sql format for date
        String fromDate =fm.format(c2.getTime());
        String toDate ="1899-12-31";

        int d0=Globals.dbHelper.getDaysBetweenTwoDates(toDate,fromDate);                  // d0= number of days between 31/12/1899 and date of birth

        // Only the low 16 bits of the day count are kept: 40000 days becomes 0x9C40, bytes 0x9C
        // 0x40, and counts above 65535 wrap.
        byte[] d0Bytes = ByteBuffer.allocate(2).putShort((short)(d0&0xffff)).array();
        this.BirthDate=d0Bytes;

        byte[] codePageBytes = ByteBuffer.allocate(2).putChar(CodePage).array();
        this.CodePage=codePageBytes;

        // The char is narrowed to its low 8 bits, so 'M' is stored as 0x4D.
        this.Gender=(byte)Gender;

        byte[] weightBytes= ByteBuffer.allocate(2).putShort(Weight).array();
        this.Weight=weightBytes;

        this.Height=Height;

        Calendar date1 = new GregorianCalendar();
        Calendar date2 = new GregorianCalendar();
        TimeZone utcZone = TimeZone.getTimeZone("UTC");
        date1.set(2018, 0, 1, 0, 0, 0);                                       // reference date 01/01/2018
        date2.set(nibpTestStartTime.get(Calendar.YEAR),
                nibpTestStartTime.get(Calendar.MONTH),
                nibpTestStartTime.get(Calendar.DAY_OF_MONTH),
                nibpTestStartTime.get(Calendar.HOUR_OF_DAY),
                nibpTestStartTime.get(Calendar.MINUTE),
                nibpTestStartTime.get(Calendar.SECOND)); // date2 = test start time

        // Both calendars get the same zone before getTime is called, so the two instants are
        // measured alike.
        date1.setTimeZone(utcZone);
        date2.setTimeZone(utcZone);
        int seconds=secondsBetween(date1.getTime(),date2.getTime());

        // A start one day and ten seconds after the reference gives 86410 seconds, stored as bytes
        // 00 01 51 8A.
        byte[] testST= ByteBuffer.allocate(4).putInt(seconds).array();
        this.TestStartTime=testST;
    }

    public void setEncryptedData(String PatientID,
                                 String name1,
                                 String name2,
                                 String name3,
                                 String facility,
                                 String campaign,
                                 String category,
                                 String group)

    {
        // Any exception, including a NullPointerException from a null argument in stringToBytes,
        // is only logged, and EncryptedData and IV keep their earlier values.
        try{
            byte[] b1=stringToBytes(PatientID,20);    // patient id (string 20)
            byte[] b2=stringToBytes(name1,24);        // name 1 (string 24)
            byte[] b3=stringToBytes(name2,24);        // name 2 (string 24)
            byte[] b4=stringToBytes(name3,24);        // name 3 (string 24)
            byte[] b6=stringToBytes(facility,20);     // facility (string 20)
            byte[] b7=stringToBytes(campaign,20);     // campaign (string 20)
            byte[] b8=stringToBytes(category,20);     // category (string 20)
            byte[] b9=stringToBytes(group,40);        //group (string 40)

            // Fixed widths in a fixed order, 20+24+24+24+20+20+20+40 = 192 bytes, put each field
            // at a known offset.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );

            outputStream.write(b1);                   //write to the global output stream
            outputStream.write(b2);
            outputStream.write(b3);
            outputStream.write(b4);

            outputStream.write(b6);
            outputStream.write(b7);
            outputStream.write(b8);
            outputStream.write(b9);


            byte plainData[] = outputStream.toByteArray( );

            byte[] key = new byte[32]; // placeholder: 32-byte encryption key

            Encryptor encryptor = new Encryptor(key);
            byte[] encodeddata = encryptor.encrypt(plainData);
            this.IV=encryptor.getIV();

            String encodedtext = new String(encodeddata);

            Log.d("ENCODED",encodedtext);

            this.EncryptedData=encodeddata;
        }catch(Exception e)
        {
            Log.e("ERROR ENC",e.getMessage());
        }
    }

    // copies the string bytes into a zero-padded array of fixed length
    private byte[] stringToBytes( String s,int max ) {
        // getBytes uses the platform default charset; input longer than max is cut at max bytes,
        // so "AB" with max 4 gives 41 42 00 00.
        byte[] b = s.getBytes();
        byte[] padded=new byte[max];
        for(int i=0;i<b.length && i<max;i++)
        {
            padded[i]=b[i];
        }
        return padded;
    }

    private int daysBetween(Date startDate, Date endDate) {
        long end = endDate.getTime();
        long start = startDate.getTime();
        // The millisecond difference is divided by one day and truncated toward zero, so 36 hours
        // counts as 1 day and an end before the start gives a negative result.
        return (int) ((end - start) / 86400000L);
    }
    private int secondsBetween(Date startDate, Date endDate) {
        long end = endDate.getTime();
        long start = startDate.getTime();
        // Truncates to whole seconds; spans beyond about 68 years exceed int range and wrap in the
        // cast.
        return (int) ((end - start) / 1000);
    }

    public static byte[] convertToBytes(Object object) throws IOException {
        // try-with-resources closes both streams; an object that is not serializable makes
        // writeObject throw NotSerializableException.
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             ObjectOutput out = new ObjectOutputStream(bos)) {
            out.writeObject(object);
            return bos.toByteArray();
        }
    }



}
