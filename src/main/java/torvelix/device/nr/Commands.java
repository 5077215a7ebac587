/*
 * Builds the byte frames sent to a recorder device and recognises the frames it sends back.
 * Outgoing frames from getCommandBytes and SetRecorderRTC start with 0x23 0x43, then a command
 * byte, a zero byte, a little-endian payload size, the payload and a one-byte sum from
 * calcCheckSum. parseCommandBytes scans received buffers for replies that start 35, 24, 255, 0 and
 * have a command code at byte 6, and hands each match to the registered OnCommandEventListener.
 * Static decoders such as GetDeviceInfo, GetHookupReadResults and GetHookupStartResults turn reply
 * frames into values, using the byte, UUID and number helpers at the end of the class. Static
 * state is shared: lastCommandSent holds the last command built, checkCommands switches parsing
 * between a full scan and a blood-pressure-only scan, and GetDeviceInfo also writes
 * Globals.deviceWorkingMode.
 */
package torvelix.device.nr;

import android.util.Log;

import com.torvelix.BlueMobile.DeviceInfo;
import com.torvelix.BlueMobile.DeviceInfo.BTState;
import com.torvelix.BlueMobile.DeviceInfo.BatteryTypeModel;
import com.torvelix.BlueMobile.DeviceInfo.CableElectrodeCoding;
import com.torvelix.BlueMobile.DeviceInfo.CableType;
import com.torvelix.BlueMobile.DeviceInfo.DeviceModeType;
import com.torvelix.BlueMobile.DeviceInfo.Diary;
import com.torvelix.BlueMobile.DeviceInfo.Language;
import com.torvelix.BlueMobile.DeviceInfo.RecorderModelType;
import com.torvelix.BlueMobile.Encryptor;
import com.torvelix.BlueMobile.Globals;
import com.torvelix.BlueMobile.UserInfoBlock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.GregorianCalendar;
import java.util.UUID;

/**
 * Outgoing builders and reply decoders are static; only parsing and its listener callback need an
 * instance.
 */
public class Commands {
    /**
     * Written by getCommandBytes on every call, including for commands it has no frame for and so
     * returns null.
     */
    public static nr_command lastCommandSent;
    /**
     * Starts true so parseCommandBytes runs its full scan; a reply to GetRecorderInformation that
     * passes its checksum sets it false, after which only blood-pressure / SpO2 frames are
     * reported.
     */
    public static boolean checkCommands = true;
    /**
     * Receives every recognised reply from parseCommandBytes; most dispatch paths skip the call
     * when it is null.
     */
    OnCommandEventListener mListener;

    /**
     * Replaces any earlier listener, since only one is kept.
     */
    public void setCustomEventListener(OnCommandEventListener eventListener) {
        this.mListener = eventListener;
    }

    /**
     * Identifiers for frames built or recognised here; getCommandBytes has no frame for
     * GetRecorderInformationErr, SetRecorderRTC, SDCardLowLevelFunctions or
     * GetSuntechWKDeviceBloodPressureAndSPO2, and returns null for them.
     */
    public enum nr_command {
        GetRecorderInformation,
        GetRecorderInformationErr,
        SetRecorderRTC,
        SDCardLowLevelFunctions,
        HookupStartTest,
        HookupStopTest,
        HookupRead,
        StartSignalStream,
        StopSignalStream,
        SetDeviceModeAfterBTDisconnect,
        DisconnectBTRF,
        RestartEcgPlus,
        PauseEcgPlus,
        NewPatienEcgPlus,
        StopPatienEcgPlus,
        GetSuntechWKDeviceBloodPressureAndSPO2
    }


    /**
     * Each case fills bytes 0-1 with 0x23 0x43, byte 2 with the command, bytes 4-5 with the
     * payload length (low byte first), then the payload and a final checksum byte. For
     * GetRecorderInformation the checksum is 0x23 + 0x43 + 0x02 = 0x68, so the frame is 23 43 02
     * 00 00 00 68.
     */
    public static byte[] getCommandBytes(nr_command command) {
        byte[] commandsBytes = null;
        // Set before the switch, so even a command with no case is recorded.
        lastCommandSent = command;
        // No default branch: an unlisted command leaves commandsBytes null.
        switch (command) {
            case GetRecorderInformation:
                // Seven bytes: two header, command and zero, two size bytes of zero, and the
                // checksum, so this request has no payload.
                commandsBytes = new byte[2 + 2 + 2 + 1];
                commandsBytes[0] = 0x23;
                commandsBytes[1] = 0x43;
                commandsBytes[2] = 0x02;
                commandsBytes[3] = 0x00;
                commandsBytes[4] = 0x00;
                commandsBytes[5] = 0x00;
                // The checksum slot is still zero when the sum is taken, and calcCheckSum skips
                // the last byte anyway; the cast keeps only the low 8 bits.
                commandsBytes[6] = (byte) calcCheckSum(commandsBytes);
                break;
            case DisconnectBTRF:
                // One payload byte, so the size field is 1 and the frame is 8 bytes long.
                commandsBytes = new byte[2 + 2 + 2 + 2];
                commandsBytes[0] = 0x23;
                commandsBytes[1] = 0x43;
                commandsBytes[2] = 0x14;
                commandsBytes[3] = 0x00;
                commandsBytes[4] = 0x01;
                commandsBytes[5] = 0x00;
                commandsBytes[6] = (byte) 0x80;
                commandsBytes[7] = (byte) calcCheckSum(commandsBytes);
                break;
            case NewPatienEcgPlus:
                // Command 0x30 with a one-byte sub-command at byte 6; the same command byte is
                // shared by the other ECG-plus cases, which differ only in this sub-command value.
                commandsBytes = new byte[]{0x23, 0x43, 0x30, 0, 1, 0, 1};
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                try {
                    outputStream.write(commandsBytes);
                    // ByteArrayOutputStream.write(byte[]) is declared to throw IOException, which
                    // is why these writes sit in a try block; a null report or user block would
                    // also be caught here.
                    outputStream.write(Globals.report.userInfoBlock.FormatVersion);
                    outputStream.write(Globals.report.userInfoBlock.IV);
                    outputStream.write(Globals.report.userInfoBlock.CodePage);
                    outputStream.write(Globals.report.userInfoBlock.EncryptedData);
                    outputStream.write(Globals.report.userInfoBlock.BirthDate);
                    outputStream.write(Globals.report.userInfoBlock.Gender);
                    outputStream.write(Globals.report.userInfoBlock.Weight);
                    outputStream.write(Globals.report.userInfoBlock.Height);
                    outputStream.write(Globals.report.userInfoBlock.TestStartTime);
                    // Reserves the final byte so the checksum can be written over it after the
                    // array is built.
                    outputStream.write(0);
                    commandsBytes = outputStream.toByteArray();
                    // Size is the frame length minus the six header bytes and the checksum; for
                    // 200 bytes of user fields the array is 208 long and the size is 201. Only the
                    // low 8 bits go into byte 4, and byte 5 stays 0.
                    commandsBytes[4] = (byte) (commandsBytes.length - 7);

                    commandsBytes[commandsBytes.length - 1] = (byte) calcCheckSum(commandsBytes);
                    break;
                } catch (Exception e) {
                    // On any exception the bare seven-byte prefix is returned, with no user fields
                    // and no checksum.
                    return commandsBytes;
                }
            case RestartEcgPlus:
                // Same layout as the new-patient frame above, with sub-command 2 in byte 6 instead
                // of 1.
                commandsBytes = new byte[]{0x23, 0x43, 0x30, 0, 1, 0, 2};
                ByteArrayOutputStream ecgPlusRestart = new ByteArrayOutputStream();
                try {
                    ecgPlusRestart.write(commandsBytes);
                    ecgPlusRestart.write(Globals.report.userInfoBlock.FormatVersion);
                    ecgPlusRestart.write(Globals.report.userInfoBlock.IV);
                    ecgPlusRestart.write(Globals.report.userInfoBlock.CodePage);
                    ecgPlusRestart.write(Globals.report.userInfoBlock.EncryptedData);
                    ecgPlusRestart.write(Globals.report.userInfoBlock.BirthDate);
                    ecgPlusRestart.write(Globals.report.userInfoBlock.Gender);
                    ecgPlusRestart.write(Globals.report.userInfoBlock.Weight);
                    ecgPlusRestart.write(Globals.report.userInfoBlock.Height);
                    ecgPlusRestart.write(Globals.report.userInfoBlock.TestStartTime);
                    ecgPlusRestart.write(0);
                    commandsBytes = ecgPlusRestart.toByteArray();
                    commandsBytes[4] = (byte) (commandsBytes.length - 7);

                    commandsBytes[commandsBytes.length - 1] = (byte) calcCheckSum(commandsBytes);
                    break;
                } catch (Exception e) {
                    return commandsBytes;
                }
            case StopPatienEcgPlus:
                // Fixed eight-byte frame with one payload byte; the stop and pause cases differ
                // only in that byte (3 and 4).
                commandsBytes = new byte[8];
                commandsBytes[0] = (byte) 0x23;/* header */
                commandsBytes[1] = (byte) 0x43;
                commandsBytes[2] = 0x30;/* Command */
                commandsBytes[3] = 0x00;
                commandsBytes[4] = 0x01;// size
                commandsBytes[5] = 0;
                commandsBytes[6] = 0x03;
                commandsBytes[7] = (byte) calcCheckSum(commandsBytes);

                break;

            case PauseEcgPlus:
                commandsBytes = new byte[8];
                commandsBytes[0] = (byte) 0x23;/* header */
                commandsBytes[1] = (byte) 0x43;
                commandsBytes[2] = 0x30;/* Command */
                commandsBytes[3] = 0x00;
                commandsBytes[4] = 0x01;// size
                commandsBytes[5] = 0;
                commandsBytes[6] = 0x04;
                commandsBytes[7] = (byte) calcCheckSum(commandsBytes);
                break;

            case StopSignalStream:
                commandsBytes = new byte[2 + 2 + 2 + 1];
                commandsBytes[0] = 0x23;
                commandsBytes[1] = 0x43;
                commandsBytes[2] = 0x04;
                commandsBytes[3] = 0x00;
                commandsBytes[4] = 0x00;
                commandsBytes[5] = 0x00;
                commandsBytes[6] = (byte) calcCheckSum(commandsBytes);
                break;

            case StartSignalStream:
                // Stays {0, 0} when Globals.report.SampleRate is not 250, 500 or 1000, since the
                // inner switch has no default.
                byte[] sampleRate = new byte[2];
                // Each case stores the rate itself, low byte first: 500 is 0x01F4, sent as F4 01;
                // 1000 is 0x03E8, sent as E8 03.
                switch (Globals.report.SampleRate) {
                    case 250:
                        sampleRate[0] = (byte) 0xFA;
                        sampleRate[1] = (byte) 0x00;
                        break;
                    case 500:
                        sampleRate[0] = (byte) 0xF4;
                        sampleRate[1] = (byte) 0x01;
                        break;
                    case 1000:
                        sampleRate[0] = (byte) 0xE8;
                        sampleRate[1] = (byte) 0x03;
                        break;
                }
                // Ten bytes: six header, three payload (two rate bytes and one mode byte) and the
                // checksum, matching the size of 3 in byte 4.
                commandsBytes = new byte[2 + 2 + 2 + 2 + 1 + 1];
                commandsBytes[0] = 0x23;
                commandsBytes[1] = 0x43;
                commandsBytes[2] = 0x03;
                commandsBytes[3] = 0x00;
                commandsBytes[4] = 2 + 1;
                commandsBytes[5] = 0x00;
                commandsBytes[6] = sampleRate[0];
                commandsBytes[7] = sampleRate[1];
                commandsBytes[8] = (byte) 0xA1;
                commandsBytes[9] = (byte) calcCheckSum(commandsBytes);

                break;

            case SetDeviceModeAfterBTDisconnect:
                // Same eight-byte one-payload layout as DisconnectBTRF, with command 0x13 instead
                // of 0x14.
                commandsBytes = new byte[2 + 2 + 2 + 2];
                commandsBytes[0] = 0x23;
                commandsBytes[1] = 0x43;
                commandsBytes[2] = 0x13;
                commandsBytes[3] = 0x00;
                commandsBytes[4] = (byte) 1;
                commandsBytes[5] = 0x00;
                commandsBytes[6] = (byte) 0x80;
                commandsBytes[7] = (byte) calcCheckSum(commandsBytes);
                break;
            case HookupStartTest:
                // Start and stop share command 0x05 and differ only in the payload byte, 1 to
                // start and 0 to stop; parseCommandBytes reports both replies as HookupStartTest.
                commandsBytes = new byte[2 + 2 + 2 + 2];
                commandsBytes[0] = 0x23;
                commandsBytes[1] = 0x43;
                commandsBytes[2] = 0x05;
                commandsBytes[3] = 0x00;
                commandsBytes[4] = (byte) 1;
                commandsBytes[5] = 0x00;
                commandsBytes[6] = (byte) 0x01;
                commandsBytes[7] = (byte) calcCheckSum(commandsBytes);
                break;
            case HookupStopTest:
                commandsBytes = new byte[2 + 2 + 2 + 2];
                commandsBytes[0] = 0x23;
                commandsBytes[1] = 0x43;
                commandsBytes[2] = 0x05;
                commandsBytes[3] = 0x00;
                commandsBytes[4] = (byte) 1;
                commandsBytes[5] = 0x00;
                commandsBytes[6] = (byte) 0x00;
                commandsBytes[7] = (byte) calcCheckSum(commandsBytes);
                break;
            case HookupRead:
                // Command 0x06 with a single zero payload byte; the reply is decoded by
                // GetHookupReadResults.
                commandsBytes = new byte[2 + 2 + 2 + 2];
                commandsBytes[0] = 0x23;
                commandsBytes[1] = 0x43;
                commandsBytes[2] = 0x06;
                commandsBytes[3] = 0x00;
                commandsBytes[4] = (byte) 1;
                commandsBytes[5] = 0x00;
                commandsBytes[6] = 0x00;
                commandsBytes[7] = (byte) calcCheckSum(commandsBytes);
                break;
        }
        // Null when the command had no case above.
        return commandsBytes;
    }

    /**
     * Sums all bytes except the last, read as unsigned 0-255, so it can be called on a frame whose
     * last slot is the checksum. Returns the full int; callers cast to byte to keep the low 8
     * bits.
     */
    public static int calcCheckSum(byte[] commandsBytes) {
        int calculateSum = 0;
        for (int i = 0; i < commandsBytes.length - 1; i++) {
            calculateSum += commandsBytes[i] & 0xFF;
        }
        return calculateSum;
    }


    /**
     * Sums the first dataLength bytes as unsigned values. parseCommandBytes subtracts two such
     * prefix sums to get the sum of a slice that begins mid-buffer.
     */
    public static int calcCheckSum(byte[] commandsBytes, int dataLength) {
        int calculateSum = 0;
        for (int i = 0; i < dataLength; i++) {
            calculateSum += commandsBytes[i] & 0xFF;
        }
        return calculateSum;
    }

    /**
     * Prints the byte in hexadecimal and parses those digits as decimal, so 0x42 gives 42. A byte
     * with a hex letter digit, such as 0x1A, makes Integer.valueOf throw NumberFormatException.
     */
    public static int toHex(byte value) {
        return Integer.valueOf(Integer.toHexString(value & 0xFF));
    }

    /**
     * Reverse of toHex: each decimal digit becomes one hex nibble. For 42 the loop adds 2 * 16^0,
     * then 4 * 16^1, giving 66 (0x42). Zero or negative input returns 0.
     */
    public static int intToHex(int value) {
        int hex = 0, i = 0;

        while (value > 0) {
            hex = (int) (hex + (value % 10) * Math.pow(16, i));
            value = value / 10;
            i++;
        }

        return hex;
    }

    // SE is called to perform sign extension
    public static short SE(short value) {
        // Treats the low 12 bits as a signed number: when bit 11 is set the top four bits are
        // filled with ones, so 0x0FFF becomes 0xFFFF, which is -1 as a short; 0x07FF is returned
        // unchanged.
        return ((value & 0x0800) != 0) ? (short) (value | 0xF000) : value;
    }

    /**
     * Gives the byte's unsigned value 0-255, so 0xFF compares equal to 255 rather than -1.
     */
    public static int unsignedToBytes(byte b) {
        return b & 0xFF;
    }

    /**
     * Builds an 18-byte frame with command 0x11 and an 11-byte payload; there is no hour
     * parameter, and byte 10 carries the minutes argument.
     */
    public static byte[] SetRecorderRTC(int year, int month, int day, int minutes, int second, int millisecond, int dayOfWeek, int autoDst, int timeFormat, int dateFormat) {
        byte[] commandsBytes = new byte[2 + 2 + 2 + 12];
        commandsBytes[0] = 0x23;
        commandsBytes[1] = 0x43;
        commandsBytes[2] = 0x11;
        commandsBytes[3] = 0x00;
        // Size 11 matches payload bytes 6 to 16.
        commandsBytes[4] = 0x0B;
        commandsBytes[5] = 0x00;

        commandsBytes[6] = (byte) month;
        commandsBytes[7] = (byte) day;
        // The year is split into two-digit halves, low half first: 2024 gives 24 in byte 8 and 20
        // in byte 9.
        commandsBytes[8] = (byte) (year % 100);
        commandsBytes[9] = (byte) (year / 100);
        commandsBytes[10] = (byte) minutes;
        commandsBytes[11] = (byte) second;
        commandsBytes[12] = (byte) millisecond;
        commandsBytes[13] = (byte) dayOfWeek;
        commandsBytes[14] = (byte) autoDst;
        commandsBytes[15] = (byte) timeFormat;
        commandsBytes[16] = (byte) dateFormat;

        // Written last so the sum covers every payload byte.
        commandsBytes[17] = (byte) calcCheckSum(commandsBytes);
        return commandsBytes;
    }

    /**
     * Needs at least nine bytes from offset. Returns the signed byte at offset + 8 on a matching
     * hookup start/stop reply, or -1 when the header or command does not match; a status byte of
     * 0xFF also reads as -1.
     */
    public static int GetHookupStartResults(byte[] results, int offset) {

        if (unsignedToBytes(results[offset + 0]) == 35 && unsignedToBytes(results[offset + 1]) == 24 && unsignedToBytes(results[offset + 2]) == 255 && unsignedToBytes(results[offset + 3]) == 0 && unsignedToBytes(results[offset + 6]) == 0x05 && unsignedToBytes(results[offset + 7]) == 0) {
            // The byte is not masked, so values of 128-255 come back negative.
            return results[offset + 8];
        }
        return -1;
    }

    /**
     * Reads the cable code at offset + 11 of a hookup-read reply (command 0x06), so the buffer
     * needs at least twelve bytes from offset.
     */
    public static DeviceInfo.CableType GetHookupReadResults(byte[] results, int offset) {

        if (unsignedToBytes(results[offset + 0]) == 35 && unsignedToBytes(results[offset + 1]) == 24 && unsignedToBytes(results[offset + 2]) == 255 && unsignedToBytes(results[offset + 3]) == 0 && unsignedToBytes(results[offset + 6]) == 0x06 && unsignedToBytes(results[offset + 7]) == 0) {
            // Codes 0-7 map to cable types; any other code, or a frame whose header or command
            // does not match, gives CableType.Error.
            switch (unsignedToBytes(results[offset + 11])) {
                case 0:
                    return CableType.USB_Cable;
                case 1:
                    return CableType.Reserved;
                case 2:
                    return CableType.ECG_4L_Cable;
                case 3:
                    return CableType.ECG_10L_Cable;
                case 4:
                    return CableType.ECG_3L_Cable;
                case 5:
                    return CableType.ECG_5L_Cable;
                case 6:
                    return CableType.ECG_7L_Cable;
                case 7:
                    return CableType.NO_Cable;
                default:
                    break;
            }
        }
        return CableType.Error;
    }

    /**
     * Decodes a GetRecorderInformation reply that starts at index 0. Returns null when the header
     * or command bytes do not match, or when any step throws (including reads past the end of a
     * short array). Enum fields whose code matches no case keep whatever default DeviceInfo gives
     * them.
     */
    public static DeviceInfo GetDeviceInfo(byte[] results) {
        DeviceInfo information = new DeviceInfo();
        try {
            // Multi-byte fields in the reply are little-endian; each one is copied into a new
            // array in reverse order so toInt and toLong, which read big-endian, get the right
            // value.
            if (unsignedToBytes(results[0]) == 35 && unsignedToBytes(results[1]) == 24 && unsignedToBytes(results[2]) == 255 && unsignedToBytes(results[3]) == 0 && unsignedToBytes(results[6]) == 0x02 && unsignedToBytes(results[7]) == 0) {
                // Bytes 9-12 hold the boot version's major number; with 01 00 00 00 there the
                // reversed array is 00 00 00 01 and major is 1.
                int major = toInt(new byte[]{results[12], results[11], results[10], results[9]}, 0);
                int minor = toInt(new byte[]{results[16], results[15], results[14], results[13]}, 0);
                int update = toInt(new byte[]{results[20], results[19], results[18], results[17]}, 0);
                int build = toInt(new byte[]{results[24], results[23], results[22], results[21]}, 0);
                information.RecorderFirmwareVersionBoot = String.format("%1$s.%2$s.%3$s.%4$s", major, minor, update, build);
                major = toInt(new byte[]{results[28], results[27], results[26], results[25]}, 0);
                minor = toInt(new byte[]{results[32], results[31], results[30], results[29]}, 0);
                update = toInt(new byte[]{results[36], results[35], results[34], results[33]}, 0);
                build = toInt(new byte[]{results[40], results[39], results[38], results[37]}, 0);
                information.RecorderFirmwareVersionApplication = String.format("%1$s.%2$s.%3$s.%4$s", major, minor, update, build);
                // Serial number is bytes 41-44, little-endian; a value with the top bit set comes
                // out negative from toInt.
                information.SerialNumber = toInt(new byte[]{results[44], results[43], results[42], results[41]}, 0);
                byte month = results[45];
                byte day = results[46];
                byte yearInCentury = results[47];
                byte century = results[48];
                byte dayOfWeek = results[49];
                byte dateFormat = results[50];
                byte hour = results[51];
                byte minute = results[52];
                byte second = results[53];
                byte timeFormat = results[54];
                byte autoDST = results[55];
                // Byte [48] holds the century and [47] the year within it, so 20 and 24 give 2024.
                // GregorianCalendar months are 0-based, hence month - 1.
                information.RealTimeClock = new GregorianCalendar(century * 100 + yearInCentury, month - 1, day, hour, minute, second);
                information.DateFormat = dateFormat;
                information.TimeFormat = timeFormat;
                information.AutoDST = autoDST;
                // Model and later enum bytes are read signed, so codes of 128 or above never match
                // a case.
                switch (results[56]) {
                    case 1:
                        information.RecorderModel = RecorderModelType.NR302;
                        break;
                    case 2:
                        information.RecorderModel = RecorderModelType.NR307;
                        break;
                    case 3:
                        information.RecorderModel = RecorderModelType.NR314;
                        break;
                    case 4:
                        information.RecorderModel = RecorderModelType.NR1207;
                        break;
                    default:
                        break;
                }
                switch (results[57]) {
                    case 0:
                        information.BatteryType = BatteryTypeModel.Alkaline;
                        break;
                    case 1:
                        information.BatteryType = BatteryTypeModel.Lithium;
                        break;
                    case 2:
                        information.BatteryType = BatteryTypeModel.NiMh;
                        break;
                    default:
                        break;
                }
                // Both top bits set selects EcgPlus before the single-bit tests, so 0xC0 gives
                // EcgPlus, 0x40 alone HolterPlus, 0x80 alone Ecg, and any other value Holter.
                // Every branch also copies the mode into Globals.deviceWorkingMode.
                if ((results[58] & 0xC0) == 0xC0) {
                    information.DeviceMode = DeviceModeType.EcgPlus;
                    Globals.deviceWorkingMode = information.DeviceMode;
                } else if ((results[58] & 0x40) == 0x40) {
                    information.DeviceMode = DeviceModeType.HolterPlus;
                    Globals.deviceWorkingMode = information.DeviceMode;
                } else if ((results[58] & 0x80) == 0x80) {
                    information.DeviceMode = DeviceModeType.Ecg;
                    Globals.deviceWorkingMode = information.DeviceMode;
                } else if ((results[58] & 0x00) == 0x00) {
                    information.DeviceMode = DeviceModeType.Holter;
                    Globals.deviceWorkingMode = information.DeviceMode;
                }
                switch (results[59]) {
                    case 0:
                        information.EcgCableElectrodeCoding = CableElectrodeCoding.AHA;
                        break;
                    case 1:
                        information.EcgCableElectrodeCoding = CableElectrodeCoding.IEC;
                        break;
                    default:
                        break;
                }
                switch (results[60]) {
                    case 0:
                        information.BluetoothConnectionState = BTState.SetupAndBT_NO_ECG_TRANSMIT;
                        break;
                    case 1:
                        information.BluetoothConnectionState = BTState.SetupAndBT_ECG_TRANSMIT;
                        break;
                    case 2:
                        information.BluetoothConnectionState = BTState.SetupAndBT_NO_ECG_TRANSMIT_PAUSED;
                        break;
                    case 3:
                        information.BluetoothConnectionState = BTState.SetupAndBT_ECG_TRANSMIT_PAUSED;
                        break;
                    case 4:
                        information.BluetoothConnectionState = BTState.HolterRecordAndBT_NO_ECG_TRANSMIT_Recording;
                        break;
                    case 5:
                        information.BluetoothConnectionState = BTState.HolterRecordAndBT_ECG_TRANSMIT_Recording;
                        break;
                    default:
                        break;
                }
                // Stored in hundredths of a volt: a byte of 150 gives 1.5.
                information.BatteryVoltage = (float) unsignedToBytes(results[61]) / 100;
                switch (results[62]) {
                    case 0:
                        information.SystemLanguage = Language.English;
                        break;
                    case 1:
                        information.SystemLanguage = Language.Spanish;
                        break;
                    case 2:
                        information.SystemLanguage = Language.German;
                        break;
                    case 3:
                        information.SystemLanguage = Language.French;
                        break;
                    case 4:
                        information.SystemLanguage = Language.Italian;
                        break;
                    case 5:
                        information.SystemLanguage = Language.Portuguese;
                        break;
                    case 6:
                        information.SystemLanguage = Language.Swedish;
                        break;
                    case 7:
                        information.SystemLanguage = Language.Dutch;
                        break;
                    case 8:
                        information.SystemLanguage = Language.Finnish;
                        break;
                    case 9:
                        information.SystemLanguage = Language.Danish;
                        break;
                    case 10:
                        information.SystemLanguage = Language.Polish;
                        break;
                    case 11:
                        information.SystemLanguage = Language.Russian;
                        break;
                    case 12:
                        information.SystemLanguage = Language.Hebrew;
                        break;
                    case 13:
                        information.SystemLanguage = Language.Greek;
                        break;
                    case 14:
                        information.SystemLanguage = Language.Turkish;
                        break;
                    case 15:
                        information.SystemLanguage = Language.Latvian;
                        break;
                    default:
                        break;
                }
                // Four-byte sample counter at bytes 63-66, then the sample rate in two bytes at
                // 67-68; toInt stops when the array runs out, so {0x01, 0xF4} gives 500.
                information.EcgSampleCounter = toInt(new byte[]{results[66], results[65], results[64], results[63]}, 0);
                information.EcgSampleRate = toInt(new byte[]{results[68], results[67]}, 0);
                information.EcgNumberOfChannels = results[69];
                switch (results[70]) {
                    case 0:
                        information.EcgCableType = CableType.USB_Cable;
                        break;
                    case 1:
                        information.EcgCableType = CableType.Reserved;
                        break;
                    case 2:
                        information.EcgCableType = CableType.ECG_4L_Cable;
                        break;
                    case 3:
                        information.EcgCableType = CableType.ECG_10L_Cable;
                        break;
                    case 4:
                        information.EcgCableType = CableType.ECG_3L_Cable;
                        break;
                    case 5:
                        information.EcgCableType = CableType.ECG_5L_Cable;
                        break;
                    case 6:
                        information.EcgCableType = CableType.ECG_7L_Cable;
                        break;
                    case 7:
                        information.EcgCableType = CableType.NO_Cable;
                        break;
                    default:
                        break;
                }
                information.PaceMakerDetection = results[71] == 0x01;
                information.AccelerometerNumberOfChannels = results[72];
                information.RespirationSignal = results[73] == 0x01;
                information.MainsFrequency = results[74];
                switch (results[75]) {
                    case 0:
                        information.DiaryType = Diary.OFF;
                        break;
                    case 1:
                        information.DiaryType = Diary.General;
                        break;
                    case 2:
                        information.DiaryType = Diary.List;
                        break;
                    case 3:
                        information.DiaryType = Diary.Voice;
                        break;
                    default:
                        break;
                }
                information.DefinedRecordTime = toInt(new byte[]{results[79], results[78], results[77], results[76]}, 0);
                // Eight-byte card size at bytes 80-87, reversed for toLong's big-endian read.
                information.TotalSDCardSize = toLong(new byte[]{results[87], results[86], results[85], results[84], results[83], results[82], results[81], results[80]});
                information.RecordFileSize = toInt(new byte[]{results[91], results[90], results[89], results[88]}, 0);
                information.RecordTimeLeft = toInt(new byte[]{results[95], results[94], results[93], results[92]}, 0);

                // Bytes 96-111 are reversed whole, then read as two big-endian longs by
                // getGuidFromByteArray.
                information.CurrentUUID = getGuidFromByteArray(new byte[]{results[111], results[110], results[109], results[108], results[107], results[106], results[105], results[104], results[103], results[102], results[101], results[100], results[99], results[98], results[97], results[96]});
                day = results[112];
                month = results[113];
                byte uuidYearLow = results[114];
                byte uuidYearHigh = results[115];
                int yearInt = Integer.parseInt(String.format("%s%s", century, yearInCentury));
                hour = results[116];
                minute = results[117];
                second = results[118];
                information.CurrentUUIDTime = new GregorianCalendar(yearInt, month - 1, day, hour, minute, second);
                information.CurrentUUIDCount = toInt(new byte[]{results[120], results[119]}, 0);
                // Length of the user block that starts at byte 122; read unsigned, so it lies in
                // 0-255.
                information.UserDataSize = unsignedToBytes(results[121]);

                // The user block is decoded only when it is at least 192 bytes and the reply is
                // longer than 300 bytes; otherwise the LastRecord fields are left unset.
                if (information.UserDataSize >= 192 && results.length > 300) {
                    UserInfoBlock userInfoBlock = new UserInfoBlock();
                    byte[] userInfo = new byte[information.UserDataSize];
                    System.arraycopy(results, 122, userInfo, 0, userInfo.length);
                    byte[] encData = new byte[192];
                    // Encrypted patient data is 192 bytes starting at byte 19 of the user block.
                    System.arraycopy(userInfo, 19, encData, 0, encData.length);

                    // placeholder for the 32-byte user data key
                    byte[] secretKey = new byte[32];
                    // Bytes 1-16 of the user block form the 16-byte IV; byte 0 is not used here.
                    byte[] iv = new byte[]{userInfo[1], userInfo[2], userInfo[3], userInfo[4], userInfo[5], userInfo[6], userInfo[7], userInfo[8], userInfo[9], userInfo[10], userInfo[11], userInfo[12], userInfo[13], userInfo[14], userInfo[15], userInfo[16]};

                    Encryptor encryptor = new Encryptor(secretKey);
                    encryptor.setIV(iv);

                    // Field positions below are byte ranges in the decrypted block, end index
                    // exclusive.
                    byte[] resultEncData = encryptor.decrypt(encData);
                    // Patient ID is bytes 0-19, first name 44-66 and last name 68-90, each decoded
                    // as UTF-8 with surrounding whitespace removed by trim.
                    information.LastRecord_PatientID = new String(getPartBytes(resultEncData, 0, 20), StandardCharsets.UTF_8).trim();
                    information.LastRecord_FirstName = new String(getPartBytes(resultEncData, 44, 67), StandardCharsets.UTF_8).trim();
                    information.LastRecord_LastName = new String(getPartBytes(resultEncData, 68, 91), StandardCharsets.UTF_8).trim();

                }
            } else {
                // A frame that is not a recorder-information reply gives null without logging.
                return null;
            }
            return information;

        } catch (Exception ex) {
            // Failures are only logged; the method then falls through to return null.
            Log.e("UserInfo", ex.getMessage());
        }
        return null;

    }

    /**
     * Copies bytes from startIndex up to but not including endIndex, so (0, 20) yields 20 bytes.
     * Throws when endIndex passes the array length or is less than startIndex.
     */
    public static byte[] getPartBytes(byte[] bytes, int startIndex, int endIndex) {
        int reqLen = endIndex - startIndex;
        byte[] result = new byte[reqLen];
        for (int i = 0; i < reqLen; i++) {
            result[i] = bytes[startIndex + i];
        }
        return result;
    }

    /**
     * Reads up to four bytes big-endian from the start of the array, so a two-byte array gives a
     * 16-bit value. offset only lowers the count read: the bytes always come from index 0.
     */
    public static int toInt(byte[] byteArray, int offset) {
        int value = 0;
        int length = 4;
        for (int i = 0; i < length; i++) {
            // Stops early for arrays shorter than four bytes, which lets two-byte fields be
            // decoded with the same method.
            if (i + offset >= byteArray.length)
                break;
            value = (value << 8) | (byteArray[i] & 0xff);
        }
        return value;
    }

    /**
     * Reads exactly eight bytes big-endian; the array must have at least eight.
     */
    public static long toLong(byte[] byteArray) {
        long value = 0;
        int length = 8;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | (byteArray[i] & 0xff);
        }
        return value;
    }

    /**
     * The first eight bytes become the UUID's high half and the next eight its low half; the
     * result uses the usual 8-4-4-4-12 hex form.
     */
    public static String getGuidFromByteArray(byte[] bytes) {
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        long high = bb.getLong();
        long low = bb.getLong();
        UUID uuid = new UUID(high, low);
        return uuid.toString();
    }

    //Commands check buffer
    public String parseCommandBytes(byte[] values, int length) {
        // Scans for reply frames at every offset where nine bytes remain and reports each match to
        // mListener; the return value is "Not Found" on every path. The length argument is used
        // only to decide whether a recorder-information reply is long enough.
        try {
            byte[] data = values.clone();
            // While checkCommands is set, the second loop reports these frames. A frame needs at
            // least 9 bytes, so the scan stops where fewer are left.
            for (int offset = 0; !checkCommands && offset + 8 < values.length; offset++) {
                //CHECK blood pressure / SpO2 response
                if (unsignedToBytes(data[offset + 0]) == 35 && unsignedToBytes(data[offset + 1]) == 24 && unsignedToBytes(data[offset + 2]) == 255 && unsignedToBytes(data[offset + 3]) == 0 && unsignedToBytes(data[offset + 6]) == 118 && (unsignedToBytes(data[offset + 7]) == 0 || (unsignedToBytes(data[offset + 7]) == 128))) {
                    // Passes the 20 bytes starting at the match; if fewer than 20 remain, the
                    // listener gets 20 zero bytes instead.
                    if (mListener != null) {
                        mListener.onCommandRecognition(nr_command.GetSuntechWKDeviceBloodPressureAndSPO2, prepareDataBlock(data, offset, 20));
                    }
                }
            }

            // Once a recorder-information reply has been accepted, parsing ends here after the
            // blood-pressure scan.
            if (!checkCommands)
                return "Not Found";
            // A single offset can match more than one check below, and a buffer with several
            // frames triggers one callback per match.
            for (int offset = 0; offset + 8 < values.length; offset++) {
                //CHECK blood pressure / SpO2 response
                if (unsignedToBytes(data[offset + 0]) == 35 && unsignedToBytes(data[offset + 1]) == 24 && unsignedToBytes(data[offset + 2]) == 255 && unsignedToBytes(data[offset + 3]) == 0 && unsignedToBytes(data[offset + 6]) == 118 && (unsignedToBytes(data[offset + 7]) == 0 || (unsignedToBytes(data[offset + 7]) == 128))) {
                    if (mListener != null) {
                        mListener.onCommandRecognition(nr_command.GetSuntechWKDeviceBloodPressureAndSPO2, prepareDataBlock(data, offset, 20));
                    }
                }
                //CHECK GetRecorderInformation Response
                if (unsignedToBytes(values[offset + 0]) == 35 && unsignedToBytes(values[offset + 1]) == 24 && unsignedToBytes(values[offset + 2]) == 255 && unsignedToBytes(values[offset + 3]) == 0 && unsignedToBytes(values[offset + 6]) == 0x02 && unsignedToBytes(values[offset + 7]) == 0 && unsignedToBytes(values[offset + 8]) == 0) {
                    // 123 bytes is the shortest buffer accepted as a full reply; anything shorter
                    // is reported as GetRecorderInformationErr with no data.
                    if (length >= 123) {
                        if (mListener != null) {
                            Log.d("COMMAND", "PARSING => GetRecorderInformation");
                            // Payload size from bytes 4-5 of the reply, low byte first.
                            int dataSize = toInt(new byte[]{data[offset + 5], data[offset + 4]}, 0);
                            // Reduces to offset + dataSize + 6: with a size of 116 the checksum
                            // byte sits at offset + 122.
                            int offsetInfo = offset + (122 + (dataSize - 116));

                            // The sum covers values[offset] up to offsetInfo - 1, and only its
                            // low 8 bits are compared with the stored byte.
                            byte calculateSum = (byte) (calcCheckSum(values, offsetInfo) - calcCheckSum(values, offset));
                            if (calculateSum == values[offsetInfo]) {
                                Log.d("COMMAND", "PARSING => GetRecorderInformation => OK");
                                // Copies dataSize + 9 bytes starting at the frame, so the buffer
                                // must hold that many bytes past offset.
                                byte[] originalData = new byte[dataSize + 9];
                                System.arraycopy(values, offset, originalData, 0, originalData.length);
                                mListener.onCommandRecognition(nr_command.GetRecorderInformation, originalData);
                                // Turns off the full scan for later calls; it also stops this scan
                                // at the first accepted reply.
                                checkCommands = false;
                                return "Not Found";
                            } else {
                                Log.d("COMMAND", "PARSING => GetRecorderInformation => Checksum Error");
                            }
                        }
                    } else {
                        Log.d("COMMAND", "***** PARSING => GetRecorderInformationErr => Commands.checkCommands = " + checkCommands);
                        // This call is made without a null check on mListener; any exception it
                        // raises is caught and logged below.
                        mListener.onCommandRecognition(nr_command.GetRecorderInformationErr, null);
                    }
                }
                //CHECK NewPatienEcgPlus
                if (unsignedToBytes(values[offset + 0]) == 35 && unsignedToBytes(values[offset + 1]) == 24 && unsignedToBytes(values[offset + 2]) == 255 && unsignedToBytes(values[offset + 3]) == 0 && unsignedToBytes(values[offset + 6]) == 48 && unsignedToBytes(values[offset + 7]) == 0) {
                    if (mListener != null) {
                        Log.d("COMMAND", "PARSING => NewPatienEcgPlus");
                        // Passes the whole received buffer, not a slice, so the listener must find
                        // the frame in it.
                        mListener.onCommandRecognition(nr_command.NewPatienEcgPlus, values);
                    }
                }

                //CHECK START\STOP HOOK
                if (unsignedToBytes(values[offset + 0]) == 35 && unsignedToBytes(values[offset + 1]) == 24 && unsignedToBytes(values[offset + 2]) == 255 && unsignedToBytes(values[offset + 3]) == 0 && unsignedToBytes(values[offset + 6]) == 0x05 && unsignedToBytes(values[offset + 7]) == 0) {
                    if (mListener != null) {
                        Log.d("COMMAND", "PARSING => HookupStart / HookupStop");
                        // Start and stop replies share command 0x05, so both are reported as
                        // HookupStartTest with the whole buffer.
                        mListener.onCommandRecognition(nr_command.HookupStartTest, values);
                    }
                }

                //CHECK HOOKUP READ
                if (unsignedToBytes(values[offset + 0]) == 35 && unsignedToBytes(values[offset + 1]) == 24 && unsignedToBytes(values[offset + 2]) == 255 && unsignedToBytes(values[offset + 3]) == 0 && unsignedToBytes(values[offset + 6]) == 0x06 && unsignedToBytes(values[offset + 7]) == 0) {
                    if (mListener != null) {
                        Log.d("COMMAND", "PARSING => HookupStart / HookupStop");
                        // The listener gets the full buffer and can pass it, with the frame
                        // offset, to GetHookupReadResults.
                        mListener.onCommandRecognition(nr_command.HookupRead, values);
                    }
                }
            }

        } catch (Exception e) {
            Log.d("COMMAND", "Error =>" + e.getMessage());
        }
        return "Not Found";
    }


    /**
     * Formats 20 bytes from offset as two-digit lowercase hex, each followed by a comma; returns
     * an empty string when fewer than 20 bytes remain.
     */
    private String printBytes(byte[] resultBuffer, int offset) {
        StringBuilder sb = new StringBuilder();
        if (resultBuffer.length >= offset + 20) {

            for (int i = 0; i < 20; i++)
                sb.append(String.format("%02x", resultBuffer[i + offset]) + ",");
        }
        return sb.toString();
    }


    /**
     * Always returns an array of dataLength bytes; when the buffer is too short it is left all
     * zero rather than partly filled.
     */
    private byte[] prepareDataBlock(byte[] resultBuffer, int offset, int dataLength) {
        byte[] results = new byte[dataLength];
        if (resultBuffer.length >= dataLength + offset) {
            System.arraycopy(resultBuffer, offset, results, 0, dataLength);
        }
        return results;
    }


    /**
     * Receives the command recognised by parseCommandBytes and its bytes, which may be a
     * fixed-size block, the whole received buffer, or null for GetRecorderInformationErr.
     */
    public interface OnCommandEventListener {
        public void onCommandRecognition(nr_command params, byte[] bytes);
    }
}
