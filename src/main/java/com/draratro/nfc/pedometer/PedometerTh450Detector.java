package com.draratro.nfc.pedometer;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.util.NfcLog;

/**
 * <p>
 * The class that detects the tag for the pedometer TH-450.
 * 
 */
public class PedometerTh450Detector extends NfcDynamicTagDetector {
  // Debugging
  private static final String TAG = "PedometerTh450Detector";
  /** The constant to set for read none data. */
  public static final int READ_NONE = 0;
  /** The constant to set for read step data. */
  public static final int READ_STEP_DATA = 1;
  /** The constant to set for read device information. */
  public static final int READ_DEVICE_INFO = 2;
  /**
   * Any value other than READ_STEP_DATA or READ_DEVICE_INFO, including READ_NONE, reads nothing
   * after detection.
   */
  private int mReadType = READ_STEP_DATA;

  /**
   * Constructs a new detector
   * 
   * @param readType One of READ_NONE, READ_STEP_DATA, or READ_DEVICE_INFO
   */
  public PedometerTh450Detector(int readType) {
    mReadType = readType;
  }

  /**
   * Constructs a new detector
   */
  public PedometerTh450Detector() {
    this(READ_STEP_DATA);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.draratro.nfc.NfcDynamicTagDetector#getTagClass()
   */
  @Override
  protected Class getTagClass() {
    return PedometerTh450.class;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.draratro.nfc.NfcDynamicTagDetector#detect(com.draratro.nfc.NfcTag)
   */
  @Override
  protected NfcTag detect(NfcTag tag) {
    NfcLog.d(TAG, "detect");

    // Detect the tag
    NfcDynamicTag dtag = (NfcDynamicTag) super.detect(tag);
    // No generic dynamic tag was found, so there is nothing to match.
    if (dtag == null) {
      return null;
    }

    // Check the target tag.
    if (matchIdm(dtag, PedometerTh450.IDM_MATCH)) {
      PedometerTh450 th450tag = new PedometerTh450(dtag);
      // Listeners get the tag before any data has been read from it.
      callTagDetected(th450tag);

      // Read the step data and update the detected tag
      try {
        // Both reads talk to the device, so the tag must stay in the field until they finish.
        if (mReadType == READ_STEP_DATA) {
          th450tag.readStepData();
        } else if (mReadType == READ_DEVICE_INFO) {
          th450tag.readDeviceInfo();
        }
      } catch (NfcTagException e) {
        // Read errors are only logged; the tag is still returned, possibly without step data or
        // device information.
        NfcLog.d(TAG, "Error:" + e);
      }

      return th450tag;
    }

    // A tag whose IDm does not match is returned as the generic dynamic tag.
    return dtag;
  }
}
