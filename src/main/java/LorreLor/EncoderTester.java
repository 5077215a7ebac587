/*
 * Runs one end-to-end encode. It fills encoder settings and a patient, reads 12-channel raw
 * samples from a binary file, and writes an ECG frame file. The encoder's constructor writes the
 * header frames, then WriteRecordInfo and WriteEcgData append their frames in the order they are
 * called.
 */
package LorreLor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class EncoderTester {
    public EncoderTester() {
    }
    public static void main(String[] args) {

    System.out.println("Hello world!");
        try (FileOutputStream file = new FileOutputStream("c:\\temp\\filejava.mwf")) {


        LittleEndianOutputStream stream = new LittleEndianOutputStream(file);
        // Construction already writes the header frames to the stream. Passing true makes
        // WriteEcgData write Resolution unchanged with exponent -9.
        MferEncoder encoder = new MferEncoder(stream,true);
        MferEncoderParams params =new MferEncoderParams();


        params.RecorderName = "NR-1207-3";
        params.RecorderSerial = "Di30041";
        params.ProductInfo = "";
        params.VersionString = "";
        Patient patient=new Patient();
        patient.FirstName = "John";
        patient.LastName = "Doe";
        String birthDate = "20-05-1977";
        DateFormat dateFormat =new SimpleDateFormat("dd-MM-yyyy");
        patient.BirthDate= dateFormat.parse(birthDate);
        patient.Height=180;
        patient.Weight=90;
        patient.Address="Tel Aviv";

        params.Patient = patient;

        DataStream<Short> ds = new DataStream<>();

        ds.NumChannels = 12;
        ds.SampleRate = 500;
        ds.Resolution = 2441;
        ds.NumSamples = 5000;

        Path rawDataPath = new File("c:\\temp\\rawdatawaves.bin").toPath();
        byte[] rawData = Files.readAllBytes(rawDataPath);

        ds.Data = readBinFileForAndroid(rawData);



        encoder.WriteRecordInfo(params);
        // Writes samples 0 to 4999 of each channel, so the raw file must hold at least 12 × 5000 ×
        // 2 = 120000 bytes.
        encoder.WriteEcgData(ds,false,0,5000);
        stream.close();
    }
        catch (Exception e) {
                e.printStackTrace();

            System.out.println(e.getMessage());
        }

    }

    /**
     * Splits the bytes into 12 equal consecutive blocks, one per channel, and reads each block as
     * 16-bit samples with the high byte first, so 120000 bytes give 12 channels of 5000 samples.
     * Any exception is printed and null is returned.
     */
    public static short[][] readBinFileForAndroid(byte[] byteSamples)
    {
        try
        {
            short arr[][] = new short[12][byteSamples.length / 12];
            short result[][] = new short[12][(byteSamples.length / 12)/2];

        List<Short> channelSamples=new ArrayList<>();

        int byteIndex = 0;
        for (int i = 0; i < 12; i++) {
        // j steps by 2 over length/12 bytes, so a channel gets half that many samples. The high
        // byte keeps its sign and the low byte is masked, so 0xFF then 0x38 gives -200.
        for (int j = 0; j < arr[i].length; j+=2) {
            // high byte at byteIndex, low byte at byteIndex + 1
            short sample = (short)((byteSamples[byteIndex] << 8) | (byteSamples[byteIndex + 1] & 0xff));
            arr[i][j] = sample;
            channelSamples.add(sample);
            byteIndex = byteIndex + 2;
        }
            for (int j = 0; j < channelSamples.size(); j++) {
                result[i][j] = channelSamples.get(j);
            }
            // Emptying the list makes the next channel start filling result from index 0.
            channelSamples.clear();
        }
        return result;
        } catch (Exception e)
        {
        e.printStackTrace();
        return null;
    }
    }

}
