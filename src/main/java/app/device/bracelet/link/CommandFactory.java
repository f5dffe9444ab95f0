package app.device.bracelet.link;

/**
 * The frames that the sync protocols send, and the hex form in which they read every reply.
 *
 * A History frame is c0, the command, a code (00 from the phone; a b1 batch announcement
 * carries its batch code there), the data length and the data, so a reply's status byte
 * stands at index 4. Record commands are raw bytes whose first byte is the command; the
 * bracelet answers with that byte plus 0x80.
 */
public final class CommandFactory {

    public static final byte HISTORY_HEADER = (byte) 0xc0;
    /** History handshake; its reply carries "@ok" at indices 4 to 6. */
    public static final byte HISTORY_HANDSHAKE = (byte) 0xa0;
    /** Record command that acknowledges a batch of 96 data frames (0x96 is its reply code). */
    public static final byte RECORD_ACK = 0x16;

    private CommandFactory() {}

    public static byte[] build(byte cmd, byte[] data) {
        byte[] frame = new byte[4 + data.length];
        frame[0] = HISTORY_HEADER;
        frame[1] = cmd;
        frame[3] = (byte) data.length;
        System.arraycopy(data, 0, frame, 4, data.length);
        return frame;
    }

    /** The handshake carries the bracelet's MAC address, one byte a field. */
    public static byte[] buildHandshake(String address) {
        String[] fields = address.split(":");
        byte[] mac = new byte[fields.length];
        for (int i = 0; i < fields.length; i++)
            mac[i] = (byte) Integer.parseInt(fields[i], 16);
        return build(HISTORY_HANDSHAKE, mac);
    }

    public static byte[] buildFrame(byte[] payload) {
        byte[] frame = new byte[1 + payload.length];
        frame[0] = RECORD_ACK;
        System.arraycopy(payload, 0, frame, 1, payload.length);
        return frame;
    }

    /** One lower-case two-digit hex string a byte. */
    public static String[] toStrings(byte[] data) {
        String[] strings = new String[data.length];
        for (int i = 0; i < data.length; i++)
            strings[i] = String.format("%02x", data[i]);
        return strings;
    }
}
