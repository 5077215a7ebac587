/*
 * Host stand-ins for the NFC vital-sign meters and pedometers (devices) behind FeliCa dynamic
 * tags. A meter keeps the command block the app writes and answers the blocks the app reads with
 * a record built from the values the caller gives, in the layout the SDK's device class reads.
 */
package com.torvelix.host;

import android.nfc.Tag;
import android.nfc.tech.NfcF;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public abstract class NfcMeter {

	private static final Map<String, NfcMeter> METERS = new HashMap<String, NfcMeter>();

	private final byte[] idm;
	private byte[] command = new byte[16];

	protected NfcMeter(int... idmPrefix) {
		idm = new byte[8];
		for (int i = 0; i < idmPrefix.length; i++) {
			idm[i] = (byte) idmPrefix[i];
		}
		idm[7] = (byte) METERS.size();
		METERS.put(Arrays.toString(idm), this);
	}

	static NfcMeter at(byte[] idm) {
		return METERS.get(Arrays.toString(idm));
	}

	/**
	 * The tag the NFC service hands the app when this meter is tapped.
	 */
	public Tag tag() {
		Bundle extras = new Bundle();
		extras.putByteArray(NfcF.EXTRA_SC, new byte[] { (byte) 0x88, (byte) 0xB4 });
		extras.putByteArray(NfcF.EXTRA_PMM, new byte[8]);
		return Tag.createMockTag(idm, new int[] { TagTechnology.NFC_F }, new Bundle[] { extras }, 0L);
	}

	/**
	 * FeliCa Write Without Encryption (0x08) stores the command block; Read Without Encryption
	 * (0x06) returns the requested blocks of the answer to it.
	 */
	byte[] transceive(byte[] frame) {
		int blocks = frame[13];
		byte[] response;
		if (frame[1] == 0x08) {
			command = Arrays.copyOfRange(frame, 14 + blocks * 2, frame.length);
			response = new byte[12];
		} else {
			byte[] data = Arrays.copyOf(answer(command), blocks * 16);
			response = new byte[13 + data.length];
			response[12] = (byte) blocks;
			System.arraycopy(data, 0, response, 13, data.length);
		}
		response[0] = (byte) response.length;
		response[1] = (byte) (frame[1] + 1);
		System.arraycopy(idm, 0, response, 2, 8);
		return response;
	}

	/**
	 * The answer to a command block, checksum included.
	 */
	protected abstract byte[] answer(byte[] command);

	/** Puts the low byte of the sum of the bytes before the last into the last byte. */
	protected static byte[] sealed(byte[] answer) {
		int sum = 0;
		for (int i = 0; i < answer.length - 1; i++) {
			sum += answer[i];
		}
		answer[answer.length - 1] = (byte) sum;
		return answer;
	}

	protected static void putLe(byte[] data, int offset, int length, int value) {
		for (int i = 0; i < length; i++) {
			data[offset + i] = (byte) (value >> (8 * i));
		}
	}

	protected static byte bcd(int value) {
		return (byte) (value / 10 * 16 + value % 10);
	}

	/** Second, minute, hour, day, month, year within 2000, as BCD. */
	protected static void putNow(byte[] data, int offset) {
		Calendar now = Calendar.getInstance();
		int[] fields = { now.get(Calendar.SECOND), now.get(Calendar.MINUTE), now.get(Calendar.HOUR_OF_DAY),
				now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR) % 100 };
		for (int i = 0; i < fields.length; i++) {
			data[offset + i] = bcd(fields[i]);
		}
	}

	/** The answer of the vital-sign meters: echo, status, manufacturer, clock. */
	private static byte[] meterAnswer(byte[] command) {
		byte[] answer = new byte[192];
		answer[0] = command[0];
		byte[] maker = "Stand-in".getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(maker, 0, answer, 2, maker.length);
		putNow(answer, 18);
		return answer;
	}

	/** Thermometer ET-C215S with one record of the given temperature. */
	public static class Thermometer extends NfcMeter {
		private final int centiCelsius;

		public Thermometer(int centiCelsius) {
			super(0x00, 0x15, 0x00, 0x00, 0x02, 0x15);
			this.centiCelsius = centiCelsius;
		}

		@Override
		protected byte[] answer(byte[] command) {
			byte[] answer = meterAnswer(command);
			System.arraycopy("P-1".getBytes(StandardCharsets.US_ASCII), 0, answer, 24, 3);
			answer[40] = 1;
			putLe(answer, 41, 2, 1);
			putLe(answer, 43, 2, centiCelsius);
			putNow(answer, 49);
			return sealed(answer);
		}
	}

	/** Pulse oximeter ZS-NS05 with one record. */
	public static class Oximeter extends NfcMeter {
		private final int spO2;
		private final int pulse;

		public Oximeter(int spO2, int pulse) {
			super(0x00, 0x15, 0x00, 0x00, 0x05, 0x05);
			this.spO2 = spO2;
			this.pulse = pulse;
		}

		@Override
		protected byte[] answer(byte[] command) {
			byte[] answer = meterAnswer(command);
			answer[24] = 1;
			putLe(answer, 25, 2, 1);
			putLe(answer, 27, 2, spO2);
			putLe(answer, 29, 2, pulse);
			putNow(answer, 34);
			return sealed(answer);
		}
	}

	/** Blood pressure monitor ES-H700D with one record. */
	public static class BloodPressure extends NfcMeter {
		private final int systolic;
		private final int diastolic;
		private final int pulse;

		public BloodPressure(int systolic, int diastolic, int pulse) {
			super(0x00, 0x15, 0x00, 0x00, 0x07, 0x00);
			this.systolic = systolic;
			this.diastolic = diastolic;
			this.pulse = pulse;
		}

		@Override
		protected byte[] answer(byte[] command) {
			byte[] answer = meterAnswer(command);
			answer[24] = 1;
			putLe(answer, 25, 2, systolic);
			putLe(answer, 27, 2, diastolic);
			putLe(answer, 29, 2, (systolic + 2 * diastolic) / 3);
			putLe(answer, 31, 2, pulse);
			putNow(answer, 33);
			return sealed(answer);
		}
	}

	/** Glucose meter MS-FR201 with one record in mg/dL. */
	public static class Glucose extends NfcMeter {
		private final int mgPerDl;

		public Glucose(int mgPerDl) {
			super(0x00, 0x15, 0x00, 0x00, 0x02, 0x01);
			this.mgPerDl = mgPerDl;
		}

		@Override
		protected byte[] answer(byte[] command) {
			byte[] answer = meterAnswer(command);
			answer[24] = 1;
			putLe(answer, 25, 2, 1);
			putLe(answer, 27, 4, mgPerDl * 1000);
			putNow(answer, 36);
			return sealed(answer);
		}
	}

	/**
	 * Pedometer TH-450: step records (command 0x11, 31 then 30 days) and device information
	 * (command 0x10); steps[0] is today.
	 */
	public static class PedometerTh450 extends NfcMeter {
		private final int[] steps;

		public PedometerTh450(int[] steps) {
			super(0x00, 0x15, 0x00, 0x00, 0x01, 0x24);
			this.steps = steps;
		}

		@Override
		protected byte[] answer(byte[] command) {
			if (command[0] == 0x10) {
				byte[] answer = new byte[32];
				answer[0] = 0x10;
				putNow(answer, 7);
				return sealed(answer);
			}
			byte[] answer = new byte[192];
			answer[0] = 0x11;
			answer[2] = command[1];
			for (int i = 0; i < (command[1] == 0 ? 31 : 30); i++) {
				int day = i + (command[1] == 0 ? 0 : 31);
				putLe(answer, 3 + i * 6, 3, day < steps.length ? steps[day] : 0);
			}
			return sealed(answer);
		}
	}

	/**
	 * Pedometers FS-720 and AM-500N and sleep monitor FS-760: 15 daily records for command 0xA0;
	 * steps[0] is today.
	 */
	public static class Pedometer extends NfcMeter {
		private final int[] steps;

		public Pedometer(int model, int[] steps) {
			super(0x00, 0x10, 0x01, 0x10, 0x01, model);
			this.steps = steps;
		}

		@Override
		protected byte[] answer(byte[] command) {
			byte[] answer = new byte[192];
			Calendar now = Calendar.getInstance();
			int[] clock = { now.get(Calendar.MINUTE), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.DAY_OF_MONTH),
					now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR) % 100 };
			for (int i = 0; i < clock.length; i++) {
				answer[9 + i] = bcd(clock[i]);
			}
			for (int i = 0; i < 15 && i < steps.length; i++) {
				answer[16 + i * 11] = bcd(steps[i] % 100);
				answer[17 + i * 11] = bcd(steps[i] / 100 % 100);
				answer[18 + i * 11] = bcd(steps[i] / 10000);
			}
			return sealed(answer);
		}
	}
}
