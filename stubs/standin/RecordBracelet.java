package standin;

import app.bracelet.crypto.BraceletCrypto;
import app.bracelet.crypto.BraceletUtils;
import app.device.bracelet.link.CommandFactory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for a Record bracelet (BraceletUtils.redAntName): answers RecordSyncProtocol from its
 * blocks, each sent as a 96 frame encrypted with the key of its MAC address. A reply is the
 * command byte plus 0x80.
 */
public class RecordBracelet extends Bracelet {

    /** Each block: interval in seconds, start time in epoch seconds, then ten readings. */
    public final List<int[]> blocks = new ArrayList<>();
    private final String firmwareDate;
    private final int realTimeSteps;
    private int pageSize = 1;
    private int batch = 0;

    /** firmwareDate is yyyyMMdd; realTimeSteps is the a0 reading of newer firmware. */
    public RecordBracelet(String address, String firmwareDate, int realTimeSteps) {
        super(BraceletUtils.redAntName, address, BraceletUtils.hm10ServiceUuid,
                BraceletUtils.hm10NotifyUuid, BraceletUtils.hm10WriteUuid);
        this.firmwareDate = firmwareDate;
        this.realTimeSteps = realTimeSteps;
    }

    @Override
    protected List<byte[]> answer(byte[] command) {
        List<byte[]> replies = new ArrayList<>();
        byte[] reply = {(byte) (command[0] | 0x80), 1};
        switch (command[0]) {
            case 0x00:
                if (new String(command, 1, command.length - 1, StandardCharsets.US_ASCII).equals("EXAMPLECO"))
                    replies.add(concat(reply[0], "KIDSBRACELET".getBytes(StandardCharsets.US_ASCII)));
                break;
            case 0x74:
                // The firmware date in BCD: 20190823 is 20 19 08 23.
                byte[] date = new byte[4];
                for (int i = 0; i < 4; i++)
                    date[i] = (byte) Integer.parseInt(firmwareDate.substring(2 * i, 2 * i + 2), 16);
                replies.add(concat(reply[0], date));
                break;
            case 0x20:
                replies.add(withInt(reply[0], realTimeSteps));
                break;
            case 0x13:
                replies.add(withInt(reply[0], blocks.size()));
                break;
            case 0x18:
                reply[1] = (byte) pageSize;
                replies.add(reply);
                break;
            case 0x17:
                pageSize = command[1];
                replies.add(reply);
                break;
            case 0x15:
                sendBatch(replies);
                break;
            case CommandFactory.RECORD_ACK:
                // The batch is delivered; 00 asks for the next one, ff stops.
                blocks.subList(0, batch).clear();
                batch = 0;
                if (command[2] == 0)
                    sendBatch(replies);
                break;
            case 0x02:
            case 0x19:
            case 0x36:
                replies.add(reply);
                break;
            default:
        }
        return replies;
    }

    private void sendBatch(List<byte[]> replies) {
        batch = Math.min(pageSize, blocks.size());
        byte[] key = BraceletCrypto.toBraceletKey(address);
        for (int i = 0; i < batch; i++) {
            int[] block = blocks.get(i);
            byte[] plain = new byte[16];
            plain[0] = (byte) block[0];
            for (int reading = 0; reading < 10; reading++)
                plain[1 + reading] = (byte) block[2 + reading];
            // The bracelet's clock runs eight hours ahead of epoch time.
            putInt(plain, 11, block[1] + 28800);
            byte[] frame = concat((byte) 0x96, encrypt(plain, key));
            frame = Arrays.copyOf(frame, 18);
            frame[17] = (byte) i;
            replies.add(frame);
        }
    }

    private static byte[] withInt(byte code, int value) {
        byte[] frame = {code, 0, 0, 0, 0};
        putInt(frame, 1, value);
        return frame;
    }

    private static byte[] concat(byte code, byte[] data) {
        byte[] frame = new byte[1 + data.length];
        frame[0] = code;
        System.arraycopy(data, 0, frame, 1, data.length);
        return frame;
    }
}
