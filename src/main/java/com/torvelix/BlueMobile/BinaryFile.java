/*
 * Static helpers move ECG wave bytes and serialized Java objects between memory and storage. Wave
 * bytes are written to a file path, but they are read back from the app's bundled assets through
 * Globals.myContext, which must be set first. Single objects are stored and loaded with Java
 * serialization over a RandomAccessFile's descriptor. Every method catches its own exceptions, so
 * callers never see one; the read methods return null instead.
 */
package com.torvelix.BlueMobile;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;

public class BinaryFile {

    public static void writeEcgWaves(byte[] data, String strFileName) {

        RandomAccessFile rafile = null;
        FileOutputStream fOut = null;

        try {
            rafile = new RandomAccessFile(strFileName, "rw");
            // "rw" keeps an existing file's bytes, so a longer earlier file is cut to the new data.
            rafile.setLength(0);
            // The output stream shares the RandomAccessFile's descriptor, so its writes start at
            // position zero of the file just truncated.
            fOut = new FileOutputStream(rafile.getFD());
            for (int i = 0; i < data.length; i++) {
                fOut.write(data[i]);
            }
        }catch (Exception e) {

        } finally { //After completely finish closing the file
            try {
                if (rafile != null) rafile.close();
                if (fOut != null) fOut.close();
            }
            catch (IOException e) {
                Log.e("", e.getMessage());
            }
        }
    }


    /**
     * strFileName names an asset, not a file path. The first stream only measures the size with
     * available(), and a fresh stream then fills the buffer with readFully, which throws if fewer
     * bytes arrive, giving null.
     */
    public static byte[] readEcgWaves(String strFileName) {
        byte[] res = null;
        DataInputStream f = null;
        try {
            AssetManager am = Globals.myContext.getAssets();

            f = new DataInputStream(am.open(strFileName));
            res = new byte[f.available()];
            f.close();
            f = new DataInputStream(am.open(strFileName));
            f.readFully(res);
        } catch (Exception e) {
            res = null;
        }finally{
            try {
                f.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Writes obj through an ObjectOutputStream over the file's descriptor; obj must be
     * Serializable, or writeObject throws and the exception is swallowed.
     */
    public static void saveObjectToFile(Context activity, Object obj,String strFileName){

        FileOutputStream fOut = null;
        RandomAccessFile rafile = null;
        ObjectOutputStream oos = null;
        try {
            rafile = new RandomAccessFile(strFileName, "rw");
            fOut = new FileOutputStream(rafile.getFD());
            oos = new ObjectOutputStream(fOut);
            oos.writeObject(obj);

        } catch (Exception e) {

        } finally { //After completely finish closing the file
            try {
                rafile.close();
                oos.close();
                fOut.close();
            }
            catch (IOException e) {
                Log.e("", e.getMessage());
            }
        }

    }

    public static Object readObjectFromFile(Context activity,String strFileName){

        ObjectInputStream ois = null;
        Object obj = null;
        RandomAccessFile rafile = null;
        FileInputStream fIn = null;

        try {
            float[][] data = Globals.dbHelper.getRawData(Globals.report.FileName);
            rafile = new RandomAccessFile(strFileName, "r");
            fIn = new FileInputStream(rafile.getFD());
            ois = new ObjectInputStream(fIn);
            // Returns the first object in the file, which the caller must cast to the type that
            // was saved.
            obj = ois.readObject();
            return obj;

        } catch (Exception e) {
            // Any failure, such as a missing file or an unknown class, gives null.
            return null;
        } finally { //After completely finish closing the file
            try {
                if (rafile != null) rafile.close();
                if (ois != null) ois.close();
                if (fIn != null) fIn.close();
            }
            catch (IOException e) {
            }
        }



    }

}
