/*
 * Replacement for part of the vendored NFC SDK (com.draratro.nfc), whose source is not in this
 * tree; written from its callers.
 * A FeliCa dynamic tag: the device behind it takes a command written to block 0 of its random
 * service and answers in the blocks read back from that service.
 */
package com.draratro.nfc;

import android.nfc.tech.NfcF;
import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.err.NfcTagInvalidDataException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

public class NfcDynamicTag extends NfcTag implements Parcelable {

	/** FeliCa command and response codes. */
	static final byte READ_WITHOUT_ENCRYPTION = 0x06;
	static final byte WRITE_WITHOUT_ENCRYPTION = 0x08;

	/** Service code of the random read/write service, little-endian on the air. */
	static final int SERVICE_CODE = 0x0009;

	static final int BLOCK_SIZE = 16;

	protected NfcDynamicTag(NfcTag tag) {
		super(tag);
	}

	protected NfcDynamicTag(Parcel source) {
		super(source);
	}

	/**
	 * Reads exactly blocks x 16 bytes, from block 0 on.
	 */
	protected byte[] read(int blocks) throws NfcTagException {
		byte[] command = frame(READ_WITHOUT_ENCRYPTION, blocks, 0);
		byte[] response = transceive(command);
		// length, response code, IDm (8), status 1, status 2, number of blocks, block data
		if (response.length != 13 + blocks * BLOCK_SIZE || response[12] != blocks) {
			throw new NfcTagInvalidDataException();
		}
		byte[] data = new byte[blocks * BLOCK_SIZE];
		System.arraycopy(response, 13, data, 0, data.length);
		return data;
	}

	/**
	 * Writes data, a whole number of 16-byte blocks, from block 0 on.
	 */
	protected void write(byte[] data) throws NfcTagException {
		if (data.length == 0 || data.length % BLOCK_SIZE != 0) {
			throw new NfcTagInvalidDataException();
		}
		byte[] command = frame(WRITE_WITHOUT_ENCRYPTION, data.length / BLOCK_SIZE, data.length);
		System.arraycopy(data, 0, command, command.length - data.length, data.length);
		transceive(command);
	}

	/**
	 * Builds length, command code, IDm, one service, the block list of blocks 0..blocks-1 and room
	 * for dataLength bytes of block data.
	 */
	private byte[] frame(byte code, int blocks, int dataLength) {
		byte[] idm = getId();
		byte[] command = new byte[14 + blocks * 2 + dataLength];
		command[0] = (byte) command.length;
		command[1] = code;
		System.arraycopy(idm, 0, command, 2, 8);
		command[10] = 1;
		command[11] = (byte) (SERVICE_CODE & 0xFF);
		command[12] = (byte) (SERVICE_CODE >> 8);
		command[13] = (byte) blocks;
		for (int i = 0; i < blocks; i++) {
			command[14 + i * 2] = (byte) 0x80;
			command[15 + i * 2] = (byte) i;
		}
		return command;
	}

	/**
	 * Sends one FeliCa command and checks the response code and the two status flags.
	 */
	private byte[] transceive(byte[] command) throws NfcTagException {
		if (mNfcF == null) {
			throw new NfcTagInvalidDataException();
		}
		try {
			if (!mNfcF.isConnected()) {
				mNfcF.connect();
			}
			byte[] response = mNfcF.transceive(command);
			if (response.length < 12 || response[1] != command[1] + 1 || response[10] != 0 || response[11] != 0) {
				throw new NfcTagInvalidDataException();
			}
			return response;
		} catch (IOException e) {
			throw new NfcTagException(e);
		}
	}

	/**
	 * The meters' exchange: a 15-byte command and its sum byte written as one block, then a
	 * 12-block answer that echoes the command in byte 0, has status 0 in byte 1 and ends with the
	 * sum of the bytes before it.
	 */
	protected byte[] exchange(byte[] command) throws NfcTagException {
		byte[] block = new byte[BLOCK_SIZE];
		System.arraycopy(command, 0, block, 0, 15);
		block[15] = sum(block, 15);
		write(block);
		byte[] answer = read(12);
		if (answer[0] != command[0] || answer[1] != 0 || answer[answer.length - 1] != sum(answer, answer.length - 1)) {
			throw new NfcTagInvalidDataException();
		}
		return answer;
	}

	private static byte sum(byte[] data, int length) {
		int sum = 0;
		for (int i = 0; i < length; i++) {
			sum += data[i] & 0xFF;
		}
		return (byte) sum;
	}

	/**
	 * Unsigned little-endian value of length bytes.
	 */
	protected static int getLe(byte[] data, int offset, int length) {
		int value = 0;
		for (int i = length - 1; i >= 0; i--) {
			value = (value << 8) | (data[offset + i] & 0xFF);
		}
		return value;
	}

	protected static void putLe(byte[] data, int offset, int length, int value) {
		for (int i = 0; i < length; i++) {
			data[offset + i] = (byte) (value >> (8 * i));
		}
	}

	/**
	 * ASCII text padded with NULs.
	 */
	protected static String getText(byte[] data, int offset, int length) {
		return new String(data, offset, length, StandardCharsets.US_ASCII).replace("\0", "").trim();
	}

	/**
	 * Date as six BCD bytes: second, minute, hour, day, month (1-12), year within 2000.
	 */
	protected static Calendar getBcdDate(byte[] data, int offset) {
		Calendar date = Calendar.getInstance();
		date.clear();
		date.set(2000 + bcd(data[offset + 5]), bcd(data[offset + 4]) - 1, bcd(data[offset + 3]),
				bcd(data[offset + 2]), bcd(data[offset + 1]), bcd(data[offset]));
		return date;
	}

	protected static void putBcdDate(byte[] data, int offset, Calendar date) {
		int[] fields = { date.get(Calendar.SECOND), date.get(Calendar.MINUTE), date.get(Calendar.HOUR_OF_DAY),
				date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.MONTH) + 1, date.get(Calendar.YEAR) % 100 };
		for (int i = 0; i < fields.length; i++) {
			data[offset + i] = (byte) (fields[i] / 10 * 16 + fields[i] % 10);
		}
	}

	private static int bcd(byte value) {
		return ((value & 0xF0) >> 4) * 10 + (value & 0x0F);
	}

	public static final Parcelable.Creator<NfcDynamicTag> CREATOR = new Parcelable.Creator<NfcDynamicTag>() {
		@Override
		public NfcDynamicTag createFromParcel(Parcel source) {
			return new NfcDynamicTag(source);
		}

		@Override
		public NfcDynamicTag[] newArray(int size) {
			return new NfcDynamicTag[size];
		}
	};
}
