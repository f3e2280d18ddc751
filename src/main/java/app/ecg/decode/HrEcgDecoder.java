package app.ecg.decode;

/**
 * Decoder for a patch that computes heart rate itself; its records come in the same 0x40/0x41
 * packet layout, the rate travels in the stream frames.
 */
public class HrEcgDecoder extends EcgDecoder250 {
}
