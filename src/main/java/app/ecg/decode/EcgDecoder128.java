package app.ecg.decode;

/**
 * Decoder for a 128 Hz patch; its records come in the same 0x40/0x41 packet layout.
 */
public class EcgDecoder128 extends EcgDecoder250 {
}
