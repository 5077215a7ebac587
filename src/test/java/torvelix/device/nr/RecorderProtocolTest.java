/*
 * Checks the NR recorder framing: the signal decoder joins frames split over several reads, drops
 * one whose checksum fails and skips bytes between frames, and turns 8 channels into 12 leads; the
 * command parser needs a frame's full length and a matching checksum, finds a frame after other
 * bytes, and reports a blood-pressure frame. The tests build frames by hand with frame() and
 * sealed(), and Commands results land in the heard and data lists.
 */
package torvelix.device.nr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torvelix.BlueMobile.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecorderProtocolTest {

	/**
	 * Sets header bytes 23 18 FF, a little-endian length at 4-5 and the command at 6; here size is
	 * always length plus 7, e.g. 116 and 123.
	 */
	private static byte[] frame(int command, int length, int size) {
		byte[] frame = new byte[size];
		frame[0] = 0x23;
		frame[1] = 0x18;
		frame[2] = (byte) 0xFF;
		frame[4] = (byte) length;
		frame[5] = (byte) (length >> 8);
		frame[6] = (byte) command;
		return frame;
	}

	/**
	 * Must run after every other byte is set, since any later change breaks the checksum.
	 */
	private static byte[] sealed(byte[] frame) {
		frame[frame.length - 1] = (byte) Commands.calcCheckSum(frame);
		return frame;
	}

	/** One sample of 8 channels, II = 100, III = -40 (as 12 bits), V1..V6 = 1..6, RA off. */
	private static byte[] signalFrame() {
		// Byte 8 is the channel count and byte 9 the sample count; byte 11 is the high byte of the
		// lead-off word at 10-11. Samples are 12-bit little-endian, so -40 goes in as 0xFD8.
		byte[] frame = frame(0x03, 6 + 16, 13 + 16);
		frame[8] = 8;
		frame[9] = 1;
		frame[11] = 0x01;
		int[] values = { 100, -40 & 0x0FFF, 1, 2, 3, 4, 5, 6 };
		for (int c = 0; c < 8; c++) {
			frame[12 + c * 2] = (byte) values[c];
			frame[13 + c * 2] = (byte) (values[c] >> 8);
		}
		return sealed(frame);
	}

	@Test
	public void signalFramesDecodeToTwelveLeadsAcrossReads() {
		final List<short[][]> leads = new ArrayList<short[][]>();
		final List<boolean[]> status = new ArrayList<boolean[]>();
		SignalStreamDecoder decoder = new SignalStreamDecoder(new SignalStreamDecoder.OnSamplesListener() {
			@Override
			public void onSamples(short[][] l, boolean[] s) {
				leads.add(l);
				status.add(s);
			}
		});
		byte[] good = signalFrame();
		byte[] bad = signalFrame();
		// Changed after sealing, so this copy fails its checksum and must give no samples.
		bad[12] = 99;
		// The stream is 29 + 3 + 29 = 61 bytes: the bad frame, three zero bytes, then the good
		// frame at offset 32.
		byte[] stream = new byte[bad.length + good.length + 3];
		System.arraycopy(bad, 0, stream, 0, bad.length);
		System.arraycopy(good, 0, stream, bad.length + 3, good.length);
		// Only the first 40 bytes count: the whole bad frame, the gap and 8 bytes of the good
		// frame, whose other 21 bytes arrive in the third read.
		decoder.feed(stream, 40);
		// A read of length 0 must add nothing, so the bytes 1 and 2 are ignored.
		decoder.feed(new byte[] { 1, 2 }, 0);
		byte[] rest = new byte[stream.length - 40];
		System.arraycopy(stream, 40, rest, 0, rest.length);
		decoder.feed(rest, rest.length);

		assertEquals(1, leads.size());
		short[] sample = new short[12];
		for (int i = 0; i < 12; i++) {
			sample[i] = leads.get(0)[i][0];
		}
		// I = II - III, aVR = (III - 2 II) / 2, aVL = (II - 2 III) / 2, aVF = (II + III) / 2
		assertArrayEquals(new short[] { 140, 100, -40, -120, 90, 30, 1, 2, 3, 4, 5, 6 }, sample);
		boolean[] expected = new boolean[12];
		java.util.Arrays.fill(expected, true);
		// Only entry 8 is expected false, from bit 0 of byte 11.
		expected[8] = false;
		assertArrayEquals(expected, status.get(0));
	}

	/**
	 * JUnit makes a new instance for each test, so these lists start empty in each one.
	 */
	private final List<Commands.nr_command> heard = new ArrayList<Commands.nr_command>();
	private final List<byte[]> data = new ArrayList<byte[]>();

	private Commands listening() {
		Commands commands = new Commands();
		commands.setCustomEventListener(new Commands.OnCommandEventListener() {
			@Override
			public void onCommandRecognition(Commands.nr_command command, byte[] bytes) {
				heard.add(command);
				data.add(bytes);
			}
		});
		return commands;
	}

	@Test
	public void informationAnswerNeedsItsChecksumAndLength() {
		Commands commands = listening();
		byte[] buffer = new byte[1024];
		byte[] info = frame(0x02, 116, 123);
		// The asserts below expect byte 56 as model NR1207, 0x80 at 58 as ECG mode, bytes 67-68 as
		// 0x01F4 = 500 samples per second and byte 69 as 8 channels.
		info[56] = 4;
		info[58] = (byte) 0x80;
		info[67] = (byte) 0xF4;
		info[68] = 0x01;
		info[69] = 8;
		sealed(info);
		System.arraycopy(info, 0, buffer, 0, info.length);

		// Byte 122 is the checksum, so this frame must be ignored with no event at all.
		buffer[122]++;
		// checkCommands is static and outlives a test, so each test sets it before parsing.
		Commands.checkCommands = true;
		commands.parseCommandBytes(buffer.clone(), 123);
		assertEquals(0, heard.size());

		buffer[122]--;
		// Only 100 of the 123 bytes are given: the parser reports the error command with null
		// data.
		commands.parseCommandBytes(buffer.clone(), 100);
		assertEquals(Commands.nr_command.GetRecorderInformationErr, heard.get(0));
		assertNull(data.get(0));

		commands.parseCommandBytes(buffer.clone(), 123);
		assertEquals(Commands.nr_command.GetRecorderInformation, heard.get(1));
		DeviceInfo device = Commands.GetDeviceInfo(data.get(1));
		assertEquals(DeviceInfo.RecorderModelType.NR1207, device.RecorderModel);
		assertEquals(DeviceInfo.DeviceModeType.Ecg, device.DeviceMode);
		assertEquals(500, device.EcgSampleRate);
		assertEquals(8, device.EcgNumberOfChannels);
	}

	@Test
	public void informationAnswerIsFoundAfterOtherBytesOfTheRead() {
		Commands commands = listening();
		byte[] info = frame(0x02, 116, 123);
		// The test expects bytes 47-48 and 112-113 to give 24 December 2026 at midnight.
		info[47] = 26;
		info[48] = 20;
		info[112] = 24;
		info[113] = 12;
		sealed(info);
		byte[] buffer = new byte[1024];
		// the answer follows the end of another frame, and a byte of an earlier read is left over
		buffer[4] = 0x55;
		// 5 + 123 = 128, so the read ends right at the checksum; the 0x23 at 1023 lies beyond it.
		System.arraycopy(info, 0, buffer, 5, info.length);
		buffer[1023] = 0x23;
		Commands.checkCommands = true;
		commands.parseCommandBytes(buffer, 128);

		assertEquals(Commands.nr_command.GetRecorderInformation, heard.get(0));
		DeviceInfo device = Commands.GetDeviceInfo(data.get(0));
		assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 24, 0, 0, 0), device.CurrentUUIDTime);
	}

	@Test
	public void bloodPressureFrameIsReportedOnce() {
		Commands commands = listening();
		byte[] buffer = new byte[1024];
		// A 20-byte frame with command 0x76 and length 13.
		System.arraycopy(sealed(frame(0x76, 13, 20)), 0, buffer, 0, 20);
		Commands.checkCommands = true;
		commands.parseCommandBytes(buffer, 20);
		assertEquals(1, heard.size());
		Commands.checkCommands = false;
		// With the flag on or off, each parse reports the frame exactly once.
		commands.parseCommandBytes(buffer, 20);
		assertEquals(2, heard.size());
		assertEquals(Commands.nr_command.GetSuntechWKDeviceBloodPressureAndSPO2, heard.get(1));
	}
}
