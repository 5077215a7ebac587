/*
 * Host stand-in for an NR Bluetooth ECG recorder (a device). It is a paired device of
 * Robolectric's Bluetooth adapter and talks over the RFCOMM socket Robolectric gives the app:
 * it answers GetRecorderInformation with an information frame, streams signal frames (the format
 * torvelix.device.nr.SignalStreamDecoder describes) from the caller's waveform in real time after
 * StartSignalStream, stops on StopSignalStream, and sends a blood-pressure / SpO2 frame with the
 * caller's values on request.
 */
package com.torvelix.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;

public class NrRecorder {

	public static final String ADDRESS = "00:1A:7D:DA:71:13";
	public static final String NAME = "NR-1207-3";
	private static final int MODEL_NR1207 = 4;

	private final short[][] waveform;
	private OutputStream toApp;
	private volatile int rate = 0;
	private volatile int leadOff = 0;
	private int position = 0;

	/**
	 * @param waveform 8 channels (II, III, V1-V6) at 409.6 per mV, played in a loop
	 */
	public NrRecorder(short[][] waveform) {
		this.waveform = waveform;
	}

	/**
	 * Pairs the recorder with the phone and starts answering on the link.
	 */
	public void pair() throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName(NAME);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		toApp = shadowOf(socket).getInputStreamFeeder();
		final InputStream fromApp = shadowOf(socket).getOutputStreamSink();
		Thread link = new Thread() {
			public void run() {
				try {
					listen(fromApp);
				} catch (IOException | InterruptedException e) {
					// the link is closed
				}
			}
		};
		link.setDaemon(true);
		link.start();
	}

	/**
	 * Electrodes reported off from now on: bits 0-5 V1-V6, 6 LA, 7 LL, 8 RA.
	 */
	public void setLeadOff(int bits) {
		leadOff = bits;
	}

	public synchronized void sendBloodPressure(int systolic, int diastolic, int spo2, int pulse) throws IOException {
		byte[] frame = new byte[20];
		header(frame, 13, 0x76);
		frame[9] = 0x34; // new BP result, SpO2 detected
		frame[10] = (byte) spo2;
		frame[13] = (byte) (systolic > 255 ? 0x80 : 0);
		frame[14] = (byte) systolic;
		frame[15] = (byte) diastolic;
		frame[16] = (byte) pulse;
		send(frame);
	}

	private void listen(InputStream fromApp) throws IOException, InterruptedException {
		long next = System.currentTimeMillis();
		while (true) {
			while (fromApp.available() >= 7) {
				byte[] head = new byte[6];
				readFully(fromApp, head);
				int length = (head[4] & 0xFF) | (head[5] & 0xFF) << 8;
				byte[] rest = new byte[length + 1];
				readFully(fromApp, rest);
				command(head[2] & 0xFF, rest);
			}
			if (rate > 0) {
				stream(rate / 50);
			}
			next += 20;
			Thread.sleep(Math.max(1, next - System.currentTimeMillis()));
		}
	}

	private static void readFully(InputStream in, byte[] buffer) throws IOException {
		for (int read = 0; read < buffer.length;) {
			int count = in.read(buffer, read, buffer.length - read);
			if (count < 0) {
				throw new IOException("closed");
			}
			read += count;
		}
	}

	private void command(int command, byte[] payload) throws IOException {
		switch (command) {
		case 0x02:
			sendInformation();
			break;
		case 0x03:
			rate = (payload[0] & 0xFF) | (payload[1] & 0xFF) << 8;
			break;
		case 0x04:
			rate = 0;
			break;
		default:
			break;
		}
	}

	private void sendInformation() throws IOException {
		byte[] frame = new byte[123];
		header(frame, 116, 0x02);
		frame[9] = 1; // boot firmware 1.0.0.0
		frame[25] = 2; // application firmware 2.0.0.0
		frame[41] = 0x39; // serial number 12345
		frame[42] = 0x30;
		frame[45] = 12; // clock: 17 December 2026, 09:30
		frame[46] = 17;
		frame[47] = 26;
		frame[48] = 20;
		frame[51] = 9;
		frame[52] = 30;
		frame[56] = MODEL_NR1207;
		frame[58] = (byte) 0x80; // ECG mode
		frame[59] = 1; // IEC electrode coding
		frame[60] = 1;
		frame[61] = (byte) 150; // 1.5 V
		frame[67] = (byte) 0xF4; // 500 samples per second
		frame[68] = 0x01;
		frame[69] = 8;
		frame[70] = 3; // 10-lead cable
		frame[74] = 50;
		send(frame);
	}

	private void stream(int samples) throws IOException {
		byte[] frame = new byte[13 + samples * 8 * 2];
		header(frame, 6 + samples * 8 * 2, 0x03);
		frame[8] = 8;
		frame[9] = (byte) samples;
		frame[10] = (byte) leadOff;
		frame[11] = (byte) (leadOff >> 8);
		for (int s = 0; s < samples; s++, position++) {
			for (int c = 0; c < 8; c++) {
				short value = waveform[c][position % waveform[c].length];
				int index = 12 + (s * 8 + c) * 2;
				frame[index] = (byte) value;
				frame[index + 1] = (byte) ((value >> 8) & 0x0F);
			}
		}
		send(frame);
	}

	/**
	 * Answer header 23 18 FF 00, the length of what follows up to the checksum, and the command.
	 */
	private static void header(byte[] frame, int length, int command) {
		frame[0] = 0x23;
		frame[1] = 0x18;
		frame[2] = (byte) 0xFF;
		frame[4] = (byte) length;
		frame[5] = (byte) (length >> 8);
		frame[6] = (byte) command;
	}

	private synchronized void send(byte[] frame) throws IOException {
		int sum = 0;
		for (int i = 0; i < frame.length - 1; i++) {
			sum += frame[i] & 0xFF;
		}
		frame[frame.length - 1] = (byte) sum;
		toApp.write(frame);
		toApp.flush();
	}
}
