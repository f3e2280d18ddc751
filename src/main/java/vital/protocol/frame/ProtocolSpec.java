/*
 * Declares the header values and display name each protocol reports.
 */
package vital.protocol.frame;

public interface ProtocolSpec {

    int[] getHeaders();

    String getName();
}
