package app.ecg.model;

import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.model.SampleData;

import org.apache.commons.lang3.ArrayUtils;

/**
 * One ECG record assembled from a patch's 0x40/0x41 packets: the sample fields ("time", "leadOn",
 * "rri", "ecg", "acc", "magnification"), the raw packets in order, and the record's CRC.
 */
public class EcgRecord extends SampleData {
    private static final long serialVersionUID = 1L;

    public byte[] raw = new byte[0];
    public int crc;
    public boolean complete;

    public void setTime(long time) {
        this.time = time;
    }

    public void appendRaw(byte[] bytes) {
        raw = ArrayUtils.addAll(raw, bytes);
    }

    /** Appends ECG samples to the "ecg" field. */
    public void addECG(int[] ecg) {
        putData("ecg", ArrayUtils.addAll((int[]) getData("ecg"), ecg));
    }

    /** Appends motion samples to the "acc" field. */
    public void addACC(Motion[] motions) {
        Motion[] acc = (Motion[]) getData("acc");
        putData("acc", acc == null ? motions : ArrayUtils.addAll(acc, motions));
    }
}
