/*
 * Checks the encoder end to end. The test writes twelve leads of 5000 raw samples and runs the
 * encoder in its own JVM, with the temporary folder as working directory. It then parses the MFER
 * file the encoder leaves there, walking tag-length-value items up to the waveform tag and
 * comparing the samples with the raw input.
 */
package LorreLor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

public class EncoderTesterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Runs the encoder as a command-line program in a folder holding the raw file it reads, and
	 * decodes the MFER frames it writes.
	 */
	@Test
	public void writesMferFileFromRawTwelveLeadFile() throws Exception {
		// 12 leads × 5000 samples × 2 bytes = 120000 bytes, lead after lead, written big-endian
		// because that is ByteBuffer's default order.
		ByteBuffer raw = ByteBuffer.allocate(12 * 5000 * 2);
		for (int lead = 0; lead < 12; lead++) {
			for (int i = 0; i < 5000; i++) {
				// Each lead sits 100 above the one before; lead 11 at i = 399 gives 1100 + 399 −
				// 200 = 1299, well inside a short.
				raw.putShort((short) (lead * 100 + i % 400 - 200));
			}
		}
		Files.write(new File(folder.getRoot(), "c:\\temp\\rawdatawaves.bin").toPath(), raw.array());

		// Needs the compiled classes in target/classes; inheritIO puts the encoder's output into
		// the test log.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", new File("target/classes").getAbsolutePath(), "LorreLor.EncoderTester")
				.directory(folder.getRoot()).inheritIO().start();
		assertEquals(0, process.waitFor());

		ByteBuffer mfer = ByteBuffer.wrap(Files.readAllBytes(new File(folder.getRoot(), "c:\\temp\\filejava.mwf").toPath()));
		mfer.order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(64, mfer.get());
		assertEquals(32, mfer.get());
		byte[] preamble = new byte[32];
		mfer.get(preamble);
		assertEquals("MFR Standard 12leads ECG", new String(preamble, "UTF-8").trim());
		int channels = 0, interval = 0, blockLength = 0;
		byte order = -1;
		while (true) {
			int tag = mfer.get() & 0xFF;
			// Tag 63 carries one extra byte before its length, which is skipped here.
			if (tag == 63) {
				mfer.get();
			}
			int length = mfer.get() & 0xFF;
			// 0x84 means four big-endian length bytes follow; the order then returns to
			// little-endian for the header values.
			if (length == 0x84) {
				length = mfer.order(ByteOrder.BIG_ENDIAN).getInt();
				mfer.order(ByteOrder.LITTLE_ENDIAN);
			}
			if (tag == 30) {
				assertEquals(12 * 5000 * 2, length);
				break;
			}
			int start = mfer.position();
			// Values are read at absolute offsets, so the position moves only when it is set past
			// the whole item.
			if (tag == 1) order = mfer.get(start);
			if (tag == 11) interval = mfer.getInt(start + 2);
			if (tag == 4) blockLength = mfer.getInt(start);
			if (tag == 5) channels = mfer.getInt(start);
			mfer.position(start + length);
		}
		assertEquals(1, order);
		assertEquals(2, interval);
		assertEquals(5000, blockLength);
		assertEquals(12, channels);
		short[] samples = new short[12 * 5000];
		// These samples are read little-endian while the raw ones were written big-endian, so the
		// arrays match only if the encoder swapped each sample's bytes.
		mfer.asShortBuffer().get(samples);
		short[] expected = new short[12 * 5000];
		// The puts left the position at the end; without the rewind the short view would be empty
		// and get would underflow.
		raw.rewind();
		raw.asShortBuffer().get(expected);
		assertArrayEquals(expected, samples);
	}
}
