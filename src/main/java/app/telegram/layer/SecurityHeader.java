/*
 * Plain holder for security mode, key index, IV, MAC, encryption flag and payload.
 */
package app.telegram.layer;

public class SecurityHeader {

    public SecurityMode securityMode = SecurityMode.values()[0];
    public byte keyIndex;
    public byte[] iv;
    public byte[] mac;
    public boolean encrypted;
    public byte[] payload;

}
