/*
 * Records one 10-second 12-lead ECG and then hands it to the report screen. Samples come either
 * from a background task that replays leads decoded from simulator.bin, or from the Bluetooth
 * link: BluetoothChatService posts state changes and read chunks to mHandler on the main thread,
 * where SignalStreamDecoder turns them into blocks delivered to onSamples. Every sample goes
 * through addSample, which filters it into the ring buffer, feeds lead II to HeartRate and ends
 * the recording after one full buffer. startRecording must run before either source starts,
 * because addSample and draw use the buffer, filters and counter it builds. mFinished stops the
 * replay loop, the handler and sample delivery once the recording ends or the screen is destroyed.
 */
package com.torvelix.BlueMobile;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

import LorreLor.EncoderTester;
import torvelix.device.nr.Commands;
import torvelix.device.nr.SignalStreamDecoder;
import torvelix.devices.nfc.NFCListener;
import torvelix.devices.nfc.NfcHelper;

/**
 * Live ECG screen. It takes 12 leads from the simulator file or from the Bluetooth recorder,
 * filters each lead, draws them on the MultiplePlot, counts the heart rate, and after 10 seconds
 * saves the recording and opens the report.
 */
public class BluetoothChat extends Activity implements Commands.OnCommandEventListener,
		SignalStreamDecoder.OnSamplesListener, WKListener, NFCListener,
		Globals.ManualNFCListener, Globals.ManualMeasurementsUpdateListener {

	/**
	 * Read from the preferences in onCreate; onDestroy also uses it to decide whether
	 * StopSignalStream goes to the recorder.
	 */
	public static boolean simulatorEnabled = false;
	/**
	 * Held so that onDestroy can cancel the replay loop.
	 */
	public static AsyncTask mSimulatorTask = null;
	/**
	 * Optional hook called after every successful draw, on whichever thread drew: the replay
	 * thread for the simulator, the main thread for Bluetooth.
	 */
	public static DrawGraphEvent dgEvent = null;

	public interface DrawGraphEvent {
		void drawGraphEvent();
	}

	/** Messages from BluetoothChatService. */
	public static final int MESSAGE_STATE_CHANGE = 1;
	/**
	 * arg1 carries the byte count and obj a copy of the service's whole read buffer, so only the
	 * first arg1 bytes are valid.
	 */
	public static final int MESSAGE_READ = 2;

	/**
	 * Order matches the row index of mBuffer and of the 12-lead arrays from SignalStreamDecoder;
	 * row 1 (II) is the one HeartRate reads.
	 */
	static final String[] LEAD_NAMES = { "I", "II", "III", "aVR", "aVL", "aVF", "V1", "V2", "V3", "V4", "V5", "V6" };

	private MultiplePlot mPlot;
	private TextView mHeartRateView;
	private TextView mVitalSignsView;

	/** The last 10 seconds of the 12 filtered leads, written at mWriteIndex. */
	private float[][] mBuffer;
	/**
	 * Next column to write in every row. It wraps modulo the buffer length, so once the buffer is
	 * full it points at the oldest sample.
	 */
	private int mWriteIndex = 0;
	/**
	 * Counts samples since startRecording without wrapping; reaching the buffer length ends the
	 * recording.
	 */
	private int mRecorded = 0;
	/**
	 * Indexed as MultiplePlot reads it (0-5 V1-V6, 6 LA, 7 LL, 8 RA), true meaning connected.
	 */
	private final boolean[] mLeadStatus = new boolean[12];
	private final Filter[] mFilters = new Filter[12];
	private HeartRate mHeartRate;
	private SignalStreamDecoder mDecoder;
	/**
	 * Volatile because the replay thread reads it while the main thread or that same thread sets
	 * it.
	 */
	private volatile boolean mFinished = false;
	/**
	 * Lets onDisconnected tell a link that dropped after connecting from one that never came up.
	 */
	private boolean mConnected = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Globals.currentScreen = Globals.AppScreen.LiveEcgScreen;
		setContentView(R.layout.live_ecg);
		mPlot = (MultiplePlot) findViewById(R.id.plotEcg);
		mHeartRateView = (TextView) findViewById(R.id.txtHeartRate);
		mVitalSignsView = (TextView) findViewById(R.id.txtVitalSigns);
		Button btnVitalSigns = (Button) findViewById(R.id.btnVitalSigns);
		btnVitalSigns.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Globals.showManualRemarkDialog(BluetoothChat.this, Globals.ExternalMeasurements.DEFAULT);
			}
		});

		Globals.sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		simulatorEnabled = Globals.sharedPref.getBoolean("enable_simulator_key", false);
		Globals.enableQrsSound = Globals.sharedPref.getBoolean("enable_qrs_sound_key", false);
		// The scales and sample rate are stored as strings; a value that is not a number makes
		// parseFloat/parseInt throw here.
		Globals.report.HorizontalScale = Float.parseFloat(Globals.sharedPref.getString("key_hscale", "25"));
		Globals.report.VerticalScale = Float.parseFloat(Globals.sharedPref.getString("key_vscale", "10"));
		// Used as is only for Bluetooth; startSimulator overwrites it with the rate derived from
		// the file.
		Globals.report.SampleRate = Integer.parseInt(Globals.sharedPref.getString("key_sample_rate", "500"));
		Globals.report._50HzFilter = Globals.sharedPref.getBoolean("enable_5060_filter_key", true);
		Globals.report._BLFilter = Globals.sharedPref.getBoolean("enable_baseline_filter_key", true);
		Globals.report._EMGFilter = Globals.sharedPref.getBoolean("enable_emg_filter_key", true);
		Globals.report._5060FilterEx = Globals.sharedPref.getString("key_electricity_filter", "50");
		Globals.report._EMGFilterEx = Globals.sharedPref.getString("key_emg_filter", "35");
		try {
			Globals.report.APP_VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("BluetoothChat", e.getMessage());
		}
		// Every lead counts as connected until a decoded frame says otherwise; the simulator never
		// changes this.
		Arrays.fill(mLeadStatus, true);

		// vital signs handed in with the patient (remote app, Back to ECG) belong to this test; they
		// are listed in the order of DBHelper.externalMeasurementField
		String[] vitals = { Globals.report.Bp_high, Globals.report.Bp_low, Globals.report.Spo2, Globals.report.Glu,
				Globals.report.Temp, Globals.report.RR, Globals.report.ETCO2 };
		// vitals[i] is paired with the i-th enum constant, so the array order must follow the
		// enum's declaration order. An enum with fewer than seven constants throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < vitals.length; i++) {
			Globals.dbHelper.updateExternalMeasurements(DBHelper.externalMeasurementField.values()[i], Globals.report.FileName, vitals[i]);
		}
		Globals.setCustomManualEventListener(this);
		Globals.setCustomManualEventUpdateListener(this);
		// a report screen still held belongs to an earlier test; vital signs saved here refresh none
		Globals.repviewer = null;
		Globals.wkHelper = new WKDeviceInfo();
		Globals.wkHelper.setCustomEventListener(this);
		Globals.nfcHelper = new NfcHelper(this);
		Globals.nfcHelper.setCustomEventListener(this);
		showVitalSigns();

		// once the surface is there it shows the waiting message or the leads recorded so far
		mPlot.surfaceHolder.addCallback(new SurfaceHolder.Callback() {
			public void surfaceCreated(SurfaceHolder holder) {
				// For the simulator, draw() shows the buffer at once. While a Bluetooth connection
				// is pending, a waiting message is drawn instead.
				if (!Globals.flgWaitForConnection) {
					draw();
					return;
				}
				// lockCanvas can return null when the surface cannot be drawn on; nothing is drawn
				// then.
				Canvas canvas = holder.lockCanvas();
				if (canvas != null) {
					mPlot.drawWaitingForConnection(canvas);
					holder.unlockCanvasAndPost(canvas);
				}
			}

			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			public void surfaceDestroyed(SurfaceHolder holder) {
			}
		});
		if (simulatorEnabled) {
			startSimulator();
		} else {
			connectRecorder();
		}
	}

	/**
	 * Sets the buffer, filters and heart-rate counter for the sample rate now in the report.
	 */
	private void startRecording() {
		// Ten seconds per lead, e.g. 500 Hz gives 5000 floats in each of the 12 rows. SampleRate
		// must already hold its final value when this runs.
		mBuffer = new float[12][Globals.report.SampleRate * 10];
		for (int i = 0; i < 12; i++) {
			// One Filter per lead, each built for the current sample rate.
			mFilters[i] = new Filter(Globals.report.SampleRate);
		}
		mHeartRate = new HeartRate(Globals.report.SampleRate);
		mPlot.setSampleRate(Globals.report.SampleRate);
	}

	private void startSimulator() {
		final short[][] leads = EncoderTester.readBinFileForAndroid(BinaryFile.readEcgWaves("simulator.bin"));
		Globals.report.ECG_DEVICE = "Simulator";
		// The file is taken to hold exactly 10 seconds, so 5000 samples per lead gives 500 Hz.
		// Integer division drops any remainder.
		Globals.report.SampleRate = leads[0].length / 10;
		startRecording();
		mSimulatorTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				long start = SystemClock.uptimeMillis();
				int sent = 0;
				short[] sample = new short[12];
				while (!isCancelled() && !mFinished) {
					// Samples that real time says are due so far. For example, at 500 Hz after 120
					// ms, 60 are due. The loop below catches up to that, then draws and sleeps 40
					// ms, about 20 samples per pass.
					long due = (SystemClock.uptimeMillis() - start) * Globals.report.SampleRate / 1000;
					for (; sent < due && !mFinished; sent++) {
						for (int lead = 0; lead < 12; lead++) {
							// The modulo would wrap the file, but the recording ends after exactly
							// one buffer length. The sample array is reused because addSample
							// copies its values into mBuffer.
							sample[lead] = leads[lead][sent % leads[lead].length];
						}
						addSample(sample);
					}
					// Drawing happens on this background thread, not the UI thread.
					draw();
					SystemClock.sleep(40);
				}
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void connectRecorder() {
		Globals.report.ECG_DEVICE = Globals.sharedPref.getString("bt_device_name", "");
		startRecording();
		mDecoder = new SignalStreamDecoder(this);
		Globals.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		String address = Globals.sharedPref.getString("bt_device_address", "");
		// Without an adapter, or with no valid saved address, the screen shows a toast and closes.
		if (Globals.mBluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			Toast.makeText(this, R.string.dialog_bt_not_available, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// A service left from an earlier screen is stopped before a new one is bound to this
		// screen's handler.
		if (Globals.mChatService != null) {
			Globals.mChatService.stop();
		}
		Globals.mChatService = new BluetoothChatService(mHandler);
		// Set before connecting so that surfaceCreated draws the waiting message.
		Globals.flgWaitForConnection = true;
		Globals.mChatService.connect(Globals.mBluetoothAdapter.getRemoteDevice(address));
	}

	/**
	 * Bound to the main looper, so command parsing, decoding and addSample for Bluetooth all run
	 * on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after the recording ends or the screen closes are ignored.
			if (mFinished) {
				return;
			}
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				if (msg.arg1 == BluetoothChatService.STATE_CONNECTED) {
					onConnected();
				} else if (msg.arg1 == BluetoothChatService.STATE_NONE) {
					onDisconnected();
				}
				break;
			case MESSAGE_READ:
				byte[] data = (byte[]) msg.obj;
				// The same chunk goes to the command parser (for answers such as recorder
				// information) and to the signal decoder. Each gets the byte count because the
				// buffer copy is longer than the data.
				Globals.commands.parseCommandBytes(data, msg.arg1);
				mDecoder.feed(data, msg.arg1);
				break;
			}
		}
	};

	private void onConnected() {
		mConnected = true;
		Globals.flgWaitForConnection = false;
		Globals.isDevicePaired = true;
		Commands.checkCommands = true;
		Globals.commandEventListener = this;
		Globals.commands.setCustomEventListener(this);
		// Streaming does not start here. It starts when the answer to this request reaches
		// onCommandRecognition.
		Globals.mChatService.write(Commands.getCommandBytes(Commands.nr_command.GetRecorderInformation));
	}

	/**
	 * A failed connection ends the screen; a lost one is handled as the patient form's receiver
	 * handles a Bluetooth disconnect.
	 */
	private void onDisconnected() {
		Toast.makeText(this, mConnected ? R.string.dialog_bt_connection_lost : R.string.dialog_bt_connection_failed,
				Toast.LENGTH_LONG).show();
		Globals.flgWaitForConnection = false;
		Globals.isDevicePaired = false;
		// Clearing the shared link fields means later screens see no connection.
		Globals.mChatService = null;
		Globals.mBluetoothAdapter = null;
		finish();
	}

	@Override
	public void onCommandRecognition(Commands.nr_command command, byte[] bytes) {
		switch (command) {
		case GetRecorderInformation:
			DeviceInfo info = Commands.GetDeviceInfo(bytes);
			// An answer that cannot be parsed sends nothing, so the signal stream is not started.
			if (info == null) {
				return;
			}
			if (info.RecorderModel != null) {
				Globals.report.ECG_DEVICE = info.RecorderModel.name();
			}
			// In EcgPlus mode the new-patient command goes to the recorder before the signal
			// stream is started.
			if (Globals.deviceWorkingMode == DeviceInfo.DeviceModeType.EcgPlus) {
				Globals.mChatService.write(Commands.getCommandBytes(Commands.nr_command.NewPatienEcgPlus));
			}
			Globals.mChatService.write(Commands.getCommandBytes(Commands.nr_command.StartSignalStream));
			break;
		case GetRecorderInformationErr:
			// An error answer repeats the request, and keeps repeating it for as long as errors
			// come back.
			Globals.mChatService.write(Commands.getCommandBytes(Commands.nr_command.GetRecorderInformation));
			break;
		case GetSuntechWKDeviceBloodPressureAndSPO2:
			Globals.wkHelper.updateWKDeviceInfo(bytes);
			break;
		default:
			break;
		}
	}

	@Override
	public void onSamples(short[][] leads, boolean[] leadStatus) {
		// The status is copied before the samples so the draw at the end uses this block's status.
		// leadStatus must have at least 12 entries; the decoder always makes 12.
		System.arraycopy(leadStatus, 0, mLeadStatus, 0, 12);
		short[] sample = new short[12];
		// Stops mid-block once the recording ends, so samples past the tenth second are dropped
		// instead of wrapping over the start of the buffer.
		for (int s = 0; s < leads[0].length && !mFinished; s++) {
			for (int lead = 0; lead < 12; lead++) {
				sample[lead] = leads[lead][s];
			}
			addSample(sample);
		}
		draw();
	}

	/**
	 * Filters one sample of each lead into the buffer; the 10th second's last sample ends the
	 * recording.
	 */
	private void addSample(short[] sample) {
		// The 12 writes to one column and the move of the write index happen together under the
		// buffer's monitor.
		synchronized (mBuffer) {
			for (int lead = 0; lead < 12; lead++) {
				mBuffer[lead][mWriteIndex] = mFilters[lead].Update(sample[lead], Globals.report._EMGFilter,
						Globals.report._50HzFilter, Globals.report._BLFilter);
			}
			// HeartRate sees filtered lead II, not the raw sample.
			if (mHeartRate.add(mBuffer[1][mWriteIndex])) {
				if (Globals.enableQrsSound) {
					Globals.playSound(R.raw.success);
				}
				// Copied into a final local because the Runnable runs later on the UI thread.
				final int rate = mHeartRate.rate;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mHeartRateView.setText(getString(R.string.lbl_heart_rate) + " " + rate);
					}
				});
			}
			// For example, with 5000 columns, index 4999 wraps to 0.
			mWriteIndex = (mWriteIndex + 1) % mBuffer[0].length;
		}
		// Ends on exactly the length-th sample, e.g. the 5000th at 500 Hz; mWriteIndex has just
		// wrapped to 0 then.
		if (++mRecorded == mBuffer[0].length) {
			finishRecording();
		}
	}

	private void finishRecording() {
		// Set first, so the replay loop, onSamples and the handler stop delivering samples.
		mFinished = true;
		Globals.report.HeartRate = mHeartRate.rate;
		// Runs on the calling thread (the replay thread or the main thread) with the current write
		// index, which is 0 after exactly one full buffer.
		Globals.dbHelper.saveRawData(mBuffer, mWriteIndex, Globals.report.FileName);
		// Saving the report and opening ReportViewer happen on the UI thread; this screen then
		// closes.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Globals.dbHelper.saveEcgData(Globals.report);
				Intent intent = new Intent(BluetoothChat.this, ReportViewer.class);
				intent.putExtra("CALLER_SCREEN", "BTC");
				startActivity(intent);
				finish();
			}
		});
	}

	private void draw() {
		SurfaceHolder holder = mPlot.surfaceHolder;
		Canvas canvas = holder.lockCanvas();
		// The surface may not exist yet, or may already be gone; the frame is then skipped.
		if (canvas == null) {
			return;
		}
		try {
			mPlot.addPoints(mBuffer, mWriteIndex, Globals.report.HorizontalScale, Globals.report.VerticalScale,
					mLeadStatus, LEAD_NAMES, false, "", canvas);
		} finally {
			holder.unlockCanvasAndPost(canvas);
		}
		if (dgEvent != null) {
			dgEvent.drawGraphEvent();
		}
	}

	private void showVitalSigns() {
		mVitalSignsView.setText("BP: " + value(Globals.report.Bp_high) + "/" + value(Globals.report.Bp_low)
				+ "   SpO2: " + value(Globals.report.Spo2) + "   T: " + value(Globals.report.Temp)
				+ "   GLU: " + value(Globals.report.Glu) + "   RR: " + value(Globals.report.RR)
				+ "   EtCO2: " + value(Globals.report.ETCO2));
	}

	/**
	 * Null or blank gives "-", anything else is trimmed; " 120 " becomes "120".
	 */
	private static String value(String text) {
		return text == null || text.trim().length() == 0 ? "-" : text.trim();
	}

	/**
	 * One Runnable is reused for every refresh posted to the UI thread.
	 */
	private final Runnable mShowVitalSigns = new Runnable() {
		@Override
		public void run() {
			showVitalSigns();
		}
	};

	@Override
	public void onWKEvent() {
		// Posted to the UI thread because setText must run there. The two manual callbacks below
		// call showVitalSigns directly.
		runOnUiThread(mShowVitalSigns);
	}

	@Override
	public void onNfcEvent() {
		runOnUiThread(mShowVitalSigns);
	}

	@Override
	public void onManualNfcEvent() {
		showVitalSigns();
	}

	@Override
	public void onManualEventUpdate() {
		showVitalSigns();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// NFC intents delivered to this running screen go to the helper.
		Globals.nfcHelper.resolveIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// NFC detection runs only while the screen is in the foreground; onPause stops it.
		Globals.nfcHelper.startDetect();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Globals.nfcHelper.stopDetect();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set before cancelling so the replay loop and the handler stop even if cancellation takes
		// a moment.
		mFinished = true;
		if (mSimulatorTask != null) {
			// The replay loop checks isCancelled on every pass.
			mSimulatorTask.cancel(true);
		}
		// Only Bluetooth sessions send StopSignalStream. write drops it unless the service is
		// connected, and the link itself stays open in Globals.
		if (!simulatorEnabled && Globals.mChatService != null) {
			Globals.mChatService.write(Commands.getCommandBytes(Commands.nr_command.StopSignalStream));
		}
		Globals.setCustomManualEventListener(null);
		Globals.setCustomManualEventUpdateListener(null);
	}

	/**
	 * Heart rate from lead II: a beat is a rise through 60% of the highest value of the previous
	 * two seconds, at least 250 ms after the last beat; the rate is taken from the mean of the
	 * last four R-R intervals.
	 */
	static class HeartRate {
		private final int mSampleRate;
		/**
		 * Ring of the last four R-R intervals in samples, indexed by mIntervalCount modulo 4.
		 */
		private final int[] mIntervals = new int[4];
		private int mIntervalCount = 0;
		/**
		 * Starts at the maximum, so no beat can be found during the first two seconds, before a
		 * window has set a real threshold.
		 */
		private float mThreshold = Float.MAX_VALUE;
		private float mWindowMax = 0;
		private int mWindowCount = 0;
		private float mLast = 0;
		/**
		 * -1 means no beat yet; after that it counts samples since the last beat.
		 */
		private int mSinceBeat = -1;
		int rate = 0;

		HeartRate(int sampleRate) {
			mSampleRate = sampleRate;
		}

		/**
		 * @return true when this sample starts a beat
		 */
		boolean add(float value) {
			boolean beat = false;
			if (mSinceBeat >= 0) {
				mSinceBeat++;
			}
			// A beat is an upward crossing of the threshold at least a quarter second after the
			// previous beat, e.g. 125 samples at 500 Hz.
			if (value >= mThreshold && mLast < mThreshold && (mSinceBeat < 0 || mSinceBeat >= mSampleRate / 4)) {
				// The first beat has no previous one, so it only starts the interval count and
				// leaves rate unchanged.
				if (mSinceBeat > 0) {
					mIntervals[mIntervalCount++ % mIntervals.length] = mSinceBeat;
					// Only the slots filled so far are averaged: slots 0 to count-1 until four
					// intervals exist, then all four.
					int count = Math.min(mIntervalCount, mIntervals.length);
					long total = 0;
					for (int i = 0; i < count; i++) {
						total += mIntervals[i];
					}
					// Beats per minute from the mean interval. At 500 Hz, intervals 400, 400, 410
					// and 390 total 1600, giving 60*500*4/1600 = 75.
					rate = (int) Math.round(60.0 * mSampleRate * count / total);
				}
				mSinceBeat = 0;
				beat = true;
			}
			mLast = value;
			mWindowMax = Math.max(mWindowMax, value);
			// The threshold is reset from each completed two-second block, not from a sliding
			// window: a block peak of 800 gives 480 for the next block.
			if (++mWindowCount == mSampleRate * 2) {
				mThreshold = mWindowMax * 0.6f;
				mWindowMax = 0;
				mWindowCount = 0;
			}
			return beat;
		}
	}
}
