/*
 * Plain holder of payload length, label, data, bytes and cipher medium.
 */
package app.telegram.layer;

import app.meter.model.Medium;

public class Payload {

    public int length;
    public String label;
    public byte[] data;
    public Medium cipherType = Medium.values()[0];
    public byte[] bytes;

}
