/*
 * Home screen activity that sets the app up. It loads and initializes the native Means and
 * PedMeans bridges, applies the saved language and asks for runtime permissions. init runs only
 * when the first requested permission is granted. It opens the database, resets the storage
 * folder, starts a background copy into that folder, loads preferences into Globals.report and
 * wires the three home buttons to the patient, settings and files screens. Later screens read this
 * shared state from Globals, so they depend on init having run. A plain-text share carrying JSON
 * can open patient details or close the app.
 */
package com.torvelix.BlueMobile;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.ContentValues.TAG;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import nl.erasmusmc.means.Means;
import nl.erasmusmc.pedmeans.PedMeans;

import org.json.JSONObject;

public class BluetoothChatHome extends Activity {

    static {
        // Loaded once when the class initializes, before any instance exists, so both bridge
        // libraries are present before onCreate initializes Means and PedMeans.
        System.loadLibrary("means-bridge");
        System.loadLibrary("pedmeans-bridge");
    }

    /**
     * Registered in init only in API mode, to receive the remote app's GetPatientDetails
     * broadcast.
     */
    BroadcastReceiverHelper broadcastReceiverHelper = new BroadcastReceiverHelper();
	Locale myLocale;

    int LAUNCH_SECOND_ACTIVITY = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        try {
            // A failed initialize is only logged, and startup continues.
            if (!Means.initialize(this)) {
                Log.e("MEANS", "error setting up Means");
            }
            if (!PedMeans.initialize(this)) {
                Log.e("MEANS", "error setting up PedMeans");
            }

            final Intent intent = getIntent();
            final String action = intent.getAction();
            final String type = intent.getType();
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(this);
            // The locale is applied before setContentView so the layout inflates with strings in
            // the saved language, with English as the default.
            Globals.setLocale(prefs.getString("key_language", "en"),getResources());

            this.setTheme(R.style.AppTheme);
            // requestWindowFeature must come before setContentView, because Android rejects window
            // features once content has been added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.home);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            super.onCreate(savedInstanceState);
            Globals.currentScreen = Globals.AppScreen.MainScreen;
            // Another screen can start this one with an EXIT extra of true to close it at once,
            // before any setup below runs.
            if (getIntent().getBooleanExtra("EXIT", false)) {
                finish();
                return;
            }

            // The application context is stored rather than the activity, so it outlives this
            // screen; BinaryFile reads assets through it.
            Globals.myContext = getApplicationContext();
            // The request is answered asynchronously; the answer, not this call, leads to init
            // through onRequestPermissionsResult.
            verifyStoragePermissions(this);

        } catch (Exception ex) {
            Log.e("Error", ex.getMessage());
        }
    }

   private static final int REQUEST_EXTERNAL = 1;
    /**
     * All eight are requested together, but only the result for the first, READ_EXTERNAL_STORAGE,
     * decides whether init runs.
     */
    private static String[] PERMISSIONS={
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.NFC

    };

    /**
     * Asks for every entry in PERMISSIONS under request code REQUEST_EXTERNAL; the user's choice
     * arrives later in onRequestPermissionsResult.
     */
    public static void verifyStoragePermissions(Activity activity) {
        // This will request the permission to the user.
        ActivityCompat.requestPermissions(
                activity,
                PERMISSIONS,
                REQUEST_EXTERNAL);
    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only grantResults[0] is checked here; init then rechecks WRITE_EXTERNAL_STORAGE on
            // its own and does nothing if that one is denied.
            Log.v(TAG, "Permission: " + permissions[0] + "was " + grantResults[0]);
            init();
        } else {
            // Without storage access the app cannot go on, so confirming this full-screen dialog
            // closes the screen.
            new AlertDialog.Builder(BluetoothChatHome.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen).setMessage(getResources().getString(R.string.title_enable_storage))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();

        }
    }




    /**
     * Killing the process ends every screen and wipes all Globals state, so the next launch starts
     * again from onCreate.
     */
    @Override
    protected void onDestroy() {
        // A configuration change such as rotation recreates the screen and keeps the app.
        if (!isChangingConfigurations())
            android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }




    /**
     * Copies saved preferences into Globals.report, using the given default for each unset key,
     * and publishes the default SharedPreferences as Globals.sharedPref for init and other
     * screens. key_report_type and key_dateformat are stored as strings, so a non-numeric value
     * makes parseInt throw NumberFormatException.
     */
    private void loadSettings() {
        Globals.sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        Globals.report.ClinicName = Globals.sharedPref.getString("clinic_name_key", "");
        Globals.report.ClinicAddress = Globals.sharedPref.getString("clinic_address_key", "");
        Globals.report.DoctorName = Globals.sharedPref.getString("physician_name_key", "");
        Globals.report._5060FilterEx = Globals.sharedPref.getString("key_electricity_filter", "50");
        Globals.report._EMGFilterEx = Globals.sharedPref.getString("key_emg_filter", "35");
        Globals.report._5060FilterEx = Globals.sharedPref.getString("key_electricity_filter", "50");
        Globals.report._EMGFilterEx = Globals.sharedPref.getString("key_emg_filter", "35");
        Globals.report.EmailTo = Globals.sharedPref.getString("email_to", "");
        Globals.report.AttachedFileType = Globals.sharedPref.getString("attached_file_type", "PDF");
        Globals.report.ReportType = Integer.parseInt(Globals.sharedPref.getString("key_report_type", "0"));
        Globals.report.dateFormatType = Integer.parseInt(Globals.sharedPref.getString("key_dateformat", "0"));
        // Package name of the remote app; init builds the broadcast action it listens for from
        // this value.
        Globals.RemoteAppName = Globals.sharedPref.getString("key_RemoteAppName", "com.example.mobileecgapitester");

        String firstCalcMethod = Globals.sharedPref.getString("key_first_calc_method", Globals.CalcMethod.Bazett.toString());
        String secondCalcMethod = Globals.sharedPref.getString("key_second_calc_method", Globals.CalcMethod.Fridericia.toString());
        // Calc methods are stored as enum text and converted back; the defaults are Bazett for the
        // first and Fridericia for the second.
        Globals.report.firstCalcMethod = Globals.CalcMethod.toCalcMethod(firstCalcMethod);
        Globals.report.secondCalcMethod = Globals.CalcMethod.toCalcMethod(secondCalcMethod);

        Globals.sharedPref.edit().commit();
    }

    private void init() {
        Log.d("remoteOpen", "before isStoragePermissionGranted()");
        // Rechecks write access. Without it the home screen stays inert, with no database,
        // settings or button handlers.
        if (isStoragePermissionGranted()) {
            Log.d("remoteOpen", "init()");
            Globals.dbHelper = new DBHelper();
            // Private database in the app's data directory, created if it is absent and shared
            // through Globals.db.
            Globals.db = openOrCreateDatabase("TorvelixEcgDB", MODE_PRIVATE, null);
            String storagePath = Environment.getExternalStorageDirectory().toString() + "/TorvelixMedical";
            // From Android 10 (Q) on, the folder goes under the app-specific external directory
            // instead of the shared storage root.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                storagePath = getExternalFilesDir(null) + "/TorvelixMedical";
            }
            Globals.StoragePath = storagePath;
            // The folder is wiped and recreated on every init, so anything left from an earlier
            // run is gone before the background writeToSD call starts.
            deleteRecursive(new File(Globals.StoragePath));
            createDirIfNotExists(storagePath);

            // Runs off the UI thread and nothing waits for it, so code that reads the folder right
            // after init may run before the copy ends.
            new Thread() {
                public void run() {
                    Globals.dbHelper.writeToSD(Globals.myContext);
                }

            }.start();

            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                TextView tViewAppName = findViewById(R.id.lblAppName);
                TextView tViewAppVer = findViewById(R.id.lblAppVer);
                tViewAppName.setText("Torvelix Mobile ECG");
                tViewAppVer.setText("Ver : " + pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            loadSettings();

            try {
                // In API mode the receiver listens for RemoteAppName plus ".GetPatientDetails";
                // with the default name the action is
                // com.example.mobileecgapitester.GetPatientDetails.
                if (Globals.sharedPref.getBoolean("key_api_mode", false)) {
                    // filter
                    IntentFilter intentFilter = new IntentFilter(Globals.RemoteAppName + "." + "GetPatientDetails");
                    // register
                    this.registerReceiver(broadcastReceiverHelper, intentFilter);
                }
            } catch (IllegalArgumentException e) {
                // A registration that throws IllegalArgumentException is reported as a toast, and
                // setup continues.
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            // firstrun defaults to true, so only the first launch creates the database tables and
            // asks the user to pick a Bluetooth device in Settings.
            boolean firstrun = Globals.sharedPref.getBoolean("firstrun", true);
            if (firstrun) {

                Toast.makeText(this, "Creating Database..", Toast.LENGTH_SHORT).show();

                Globals.dbHelper.createDB();
                new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.title_bt_device_selection)).setMessage(getResources().getString(R.string.title_select_bt_device))
                        .setIcon(R.drawable.bluetooth)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent serverIntent = new Intent(BluetoothChatHome.this, Settings.class);
                                startActivity(serverIntent);
                            }

                        }).setIcon(android.R.drawable.ic_dialog_alert).show();

                // The flag is committed right away, before the user answers the dialog, so the
                // prompt is not shown again even if it is dismissed.
                Globals.sharedPref.edit().putBoolean("firstrun", false).commit();
            }

            LinearLayout btnNewTest = findViewById(R.id.btnNewTest);
            LinearLayout btnSettings = findViewById(R.id.btnSettings);
            LinearLayout btnFilesViewer = findViewById(R.id.btnFilesViewer);

            btnNewTest.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The new-test flag is cleared before patient details open.
                    Globals.flgStartNewTest = false;
                    Intent serverIntent = new Intent(BluetoothChatHome.this, PatientDetails.class);
                    startActivity(serverIntent);
                }
            });

            btnSettings.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent serverIntent = new Intent(BluetoothChatHome.this, Settings.class);
                    startActivity(serverIntent);
                }
            });

            btnFilesViewer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent serverIntent = new Intent(BluetoothChatHome.this, FilesViewer.class);
                    startActivity(serverIntent);
                }
            });
            // Each init turns the simulator setting off, so it does not stay on across launches.
            Globals.sharedPref.edit().putBoolean("enable_simulator_key", false).commit();
            // a text shared to the app carries a remote app's message
            if (Intent.ACTION_SEND.equals(getIntent().getAction()) && "text/plain".equals(getIntent().getType()))
                handleSendText(getIntent());
        }
    }

    /**
     * Before API 23, permissions are granted at install, so the result is true; from 23 on it
     * reflects the runtime WRITE_EXTERNAL_STORAGE state.
     */
    public  boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG,"Permission is granted");
                return true;
            } else {
                Log.v(TAG,"Permission is revoked");
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG,"Permission is granted");
            return true;
        }
    }






    /**
     * Works depth-first: children are removed before their directory, because File.delete fails on
     * a non-empty directory. A missing path just makes delete return false.
     */
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Returns true if the path already exists, including as a regular file, or if mkdirs creates
     * it with any missing parents. A failure is logged and returns false rather than throwing.
     */
    public static boolean createDirIfNotExists(String path) {
        boolean ret = true;

        try {
            File file = new File(path);
            if (!file.exists()) {

                if (!file.mkdirs()) {
                    Log.e("TravellerLog :: ", "Problem creating Image folder");
                    ret = false;
                }
            }
        }catch (Exception ex){
            Log.e("createDirIfNotExists", ex.getMessage());
            ret = false;
        }
        return ret;
    }

    //region File import and auto open

    void handleSendText(final Intent intent) {
        // Expects JSON with a MessageType. PatientData passes the whole text to PatientDetails as
        // PATIENT_INFO_JSON, and Shutdown closes the task. Other types, and text that fails to
        // parse, fall through to the toast below.
        String shared = intent.getStringExtra(Intent.EXTRA_TEXT);
        if(shared != null)
        {
        	try {
        		JSONObject rootObj = new JSONObject(shared);
        		// get throws JSONException when MessageType is absent, and the empty catch
        		// swallows it.
        		String msgType = rootObj.get("MessageType").toString();
        		switch (msgType)
        		{
        			case "PatientData":
        				Intent i = new Intent(BluetoothChatHome.this, PatientDetails.class);
        				i.putExtra("PATIENT_INFO_JSON", shared);
        				startActivity(i);
        				break;
        			case "Shutdown":
        				// finishAndRemoveTask closes this screen and removes the task from
        				// recents; as the last case it needs no break.
        				finishAndRemoveTask();
        				Toast.makeText( this, "App Closing", Toast.LENGTH_SHORT ).show();
        		}
        	}
        	catch (Exception ex)
        	{
        		
        	}
        	// The received text is shown in every case, including after a parse failure.
        	Toast.makeText(getApplicationContext(), shared, Toast.LENGTH_LONG ).show(); 
		}
    }

    /**
     * Copies the bundled example.txt asset into internal storage once and returns its absolute
     * path. Later calls find the file and return the existing copy, while any failure is logged
     * and returns toRet.
     */
    private String copyExampleFileFromAssets() {
        String toRet = "";
        File first;
        File filesDir = getBaseContext().getFilesDir();
        AssetManager assetManager = getAssets();
        // we need a output file
        try {
            first = new File(filesDir, "example.txt");
            if (first.exists()) {
                return first.getAbsolutePath();
            }
            InputStream source = assetManager.open("example.txt");

            OutputStream destination = new FileOutputStream(first);

            // copy the data from the input stream to the output stream
            copyFile(source, destination);

            // close the streams
            source.close();
            destination.flush();
            destination.close();
        } catch (Exception e) {
            Log.e("MEANS", "Failed to handle example file: " + e.getLocalizedMessage());
            return toRet;
        }
        return first.getAbsolutePath();
    }

    /**
     * Copies all the contents of the input stream to the output stream.
     *
     * @param in
     * @param out
     * @throws java.io.IOException
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in 1024-byte chunks until read returns -1. For a 2500-byte input it writes 1024,
        // then 1024, then 452 bytes. Only the count actually read is written, so a short final
        // chunk adds no stale buffer bytes, and neither stream is closed here.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
    //endregion
}
