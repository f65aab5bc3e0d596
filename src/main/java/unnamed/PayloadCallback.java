/*
 * Single-method callback invoked with a Payload object.
 */
package unnamed;

public interface PayloadCallback {

    public void onPayload(Payload payload);
}
