package standin;

import app.bracelet.crypto.BraceletCrypto;
import app.bracelet.crypto.BraceletUtils;
import app.device.bracelet.link.CommandFactory;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for a History bracelet (BraceletUtils.taoName): answers HistorySyncProtocol from its
 * records, sent four at a time as a b1 announcement and c1 packets of the encrypted records.
 */
public class HistoryBracelet extends Bracelet {

    /** Each record: time in epoch seconds, heart rate, steps. */
    public final List<long[]> records = new ArrayList<>();
    private int sent = 0;
    private byte code = 0;

    public HistoryBracelet(String address) {
        super(BraceletUtils.taoName, address, BraceletUtils.customServiceUuid,
                BraceletUtils.customNotifyUuid, BraceletUtils.customWriteUuid);
    }

    @Override
    protected List<byte[]> answer(byte[] command) {
        List<byte[]> replies = new ArrayList<>();
        switch (command[1]) {
            case CommandFactory.HISTORY_HANDSHAKE:
                if (Arrays.equals(command, CommandFactory.buildHandshake(address)))
                    replies.add(CommandFactory.build(command[1], new byte[]{'@', 'o', 'k', 1}));
                break;
            case (byte) 0xa1:
            case (byte) 0xa2:
            case (byte) 0xa3:
                replies.add(CommandFactory.build(command[1], new byte[]{1}));
                break;
            case (byte) 0xa8:
                replies.add(CommandFactory.build(command[1], new byte[]{1, (byte) records.size(), (byte) (records.size() >> 8)}));
                break;
            case (byte) 0xa7:
                replies.add(CommandFactory.build(command[1], new byte[]{1}));
                if (sent < records.size())
                    announceBatch(replies);
                break;
            case (byte) 0xb1:
                // A poll for the batch last announced asks for the next one.
                if (command[4] == code) {
                    if (sent < records.size())
                        announceBatch(replies);
                    else
                        replies.add(CommandFactory.build((byte) 0xa7, new byte[]{1}));
                }
                break;
            default:
        }
        return replies;
    }

    private void announceBatch(List<byte[]> replies) {
        int count = Math.min(4, records.size() - sent);
        // Twelve bytes a record, zero-padded to whole AES blocks.
        byte[] plain = new byte[(count * 12 + 15) / 16 * 16];
        for (int i = 0; i < count; i++) {
            long[] record = records.get(sent + i);
            LocalDateTime time = LocalDateTime.ofInstant(Instant.ofEpochSecond(record[0]), ZoneId.systemDefault());
            byte[] fields = {0, 0, (byte) (time.getYear() - 2000), (byte) time.getMonthValue(), (byte) time.getDayOfMonth(),
                    (byte) time.getHour(), (byte) time.getMinute(), (byte) time.getSecond(),
                    (byte) record[1], (byte) (record[1] >> 8), (byte) record[2], (byte) (record[2] >> 8)};
            System.arraycopy(fields, 0, plain, i * 12, 12);
        }
        sent += count;
        byte[] cipher = encrypt(plain, BraceletCrypto.aesKey);
        byte[] announcement = CommandFactory.build((byte) 0xb1, new byte[]{1, (byte) (cipher.length / 16)});
        announcement[2] = ++code;
        replies.add(announcement);
        for (int packet = 0; packet < cipher.length / 16; packet++) {
            byte[] frame = new byte[19];
            frame[0] = (byte) 0xc1;
            frame[1] = (byte) packet;
            frame[2] = 16;
            System.arraycopy(cipher, packet * 16, frame, 3, 16);
            replies.add(frame);
        }
    }
}
