package com.torvelix.BlueMobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the remote app's GetPatientDetails broadcast (API mode) and opens the patient form
 * with the patient JSON from its text extra and the vital signs from its EXM-* extras; the form
 * then starts the test.
 */
public class BroadcastReceiverHelper extends BroadcastReceiver {

	private static final String[] VITAL_SIGNS = { "EXM-BP-HIGH", "EXM-BP-LOW", "EXM-GLUCOSE", "EXM-TEMP",
			"EXM-SPO2", "EXM-RR", "EXM-ETCO2" };

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent patientDetails = new Intent(context, PatientDetails.class);
		patientDetails.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		patientDetails.putExtra("PATIENT_INFO_JSON", intent.getStringExtra(Intent.EXTRA_TEXT));
		for (String key : VITAL_SIGNS) {
			patientDetails.putExtra(key, intent.getStringExtra(key));
		}
		context.startActivity(patientDetails);
	}
}
