/*
 * Drives whole syncs through TrackerAndroid against HistoryBracelet and RecordBracelet, which
 * answer the commands written to them, and checks the events that reach JS by address and name.
 * Helpers fill the bracelets with records or blocks before a test runs sync from AppHarness.
 * Several tests subclass a bracelet's answer to zero, drop, repeat, corrupt or refuse replies.
 * They then check how each protocol resends, starts over or fails, and that each bracelet still
 * reports a single final status.
 */
package hk.edu.garderio.cse.eimjc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import standin.HistoryBracelet;
import standin.RecordBracelet;

public class SyncTest extends AppHarness {

    /**
     * Base time in epoch seconds for every record and block. Entries follow it at 600-second
     * steps.
     */
    static final long T = 1796112000L;

    static HistoryBracelet history(String address, int records) {
        return history(new HistoryBracelet(address), records);
    }

    static HistoryBracelet history(HistoryBracelet bracelet, int records) {
        for (int i = 0; i < records; i++)
            bracelet.records.add(new long[]{T + 600 * i, 70 + i, 100 + i});
        return bracelet;
    }

    static RecordBracelet record(RecordBracelet bracelet, int blocks) {
        for (int i = 0; i < blocks; i++)
            bracelet.blocks.add(IntStream.concat(IntStream.of(60, (int) T + 600 * i), IntStream.range(i, i + 10)).toArray());
        return bracelet;
    }

    static List<Integer> steps(String address) {
        return events(address, "OnStepRecordUpdated").stream().map(map -> map.getInt("stepCount")).toList();
    }

    @Test
    public void syncRunsEachBraceletsProtocolAndEmitsTheEventsWithTheirKeys() {
        // A history bracelet with one record and a record bracelet with one block and 4321
        // displayed steps sync in the same run.
        sync(history(A, 1), record(new RecordBracelet(B, "20200101", 4321), 1));
        assertEquals(List.of("STARTED", "OK"), statuses(A));
        assertEquals(List.of("STARTED", "OK"), statuses(B));
        assertEquals(Set.of("trackerMacAddress", "trackerStatus"), keys(events(A, "OnTrackerUpdated").get(0)));
        assertEquals(Set.of("trackerMacAddress", "num"), keys(events(A, "OnNumberOfStepRecord").get(0)));
        assertEquals(Set.of("trackerMacAddress", "timestamp", "interval", "stepCount"), keys(events(A, "OnStepRecordUpdated").get(0)));
        // The real-time step event names its count num, as the total event does, not stepCount.
        assertEquals(Set.of("trackerMacAddress", "num"), keys(events(B, "OnCurrentDisplayStep").get(0)));
        // getTracker's status is the last status reported, here OK.
        assertEquals("OK", ((ReadableMap) call(p -> module.getTracker(B, p)).get(1)).getString("status"));
    }

    private static Set<String> keys(ReadableMap map) {
        return map.toHashMap().keySet();
    }

    @Test
    public void historySyncDeliversTheDecryptedRecords() {
        sync(history(A, 5));
        // num is the record total, here the five records added.
        assertEquals(5, events(A, "OnNumberOfStepRecord").get(0).getInt("num"));
        List<ReadableMap> records = events(A, "OnStepRecordUpdated");
        assertEquals(5, records.size());
        ReadableMap last = records.get(4);
        assertEquals(T + 2400, (long) last.getDouble("timestamp"));
        assertEquals(74, last.getInt("interval"));
        assertEquals(104, last.getInt("stepCount"));
        assertEquals(List.of("STARTED", "OK"), statuses(A));
    }

    @Test
    public void historyResendsAnUnansweredCommandAndRepeatsOneNotAnsweredOk() {
        HistoryBracelet bracelet = history(new HistoryBracelet(A) {
            @Override
            protected List<byte[]> answer(byte[] command) {
                List<byte[]> replies = super.answer(command);
                // While only one a1 has arrived, its reply's status byte at index 4 is zeroed, so
                // the reply is not ok and the protocol sends a1 again. The first a2 gets no reply
                // at all and is resent. Both commands end up sent twice, and the sync still ends
                // OK.
                if (count(this, 1, 0xa1) == 1)
                    replies.get(0)[4] = 0;
                if (count(this, 1, 0xa2) == 1)
                    replies.clear();
                return replies;
            }
        }, 2);
        sync(bracelet);
        assertEquals(2, count(bracelet, 1, 0xa1));
        assertEquals(2, count(bracelet, 1, 0xa2));
        assertEquals(List.of("STARTED", "OK"), statuses(A));
    }

    @Test
    public void historyDropsARepeatedPacket() {
        sync(history(new HistoryBracelet(A) {
            @Override
            protected List<byte[]> answer(byte[] command) {
                List<byte[]> replies = new ArrayList<>();
                for (byte[] reply : super.answer(command)) {
                    replies.add(reply);
                    // Each reply whose first byte is c1 is sent twice in a row. The steps 100 to
                    // 104 still arrive once each and in order.
                    if (reply[0] == (byte) 0xc1)
                        replies.add(reply);
                }
                return replies;
            }
        }, 5));
        assertEquals(List.of(100, 101, 102, 103, 104), steps(A));
        assertEquals(List.of("STARTED", "OK"), statuses(A));
    }

    @Test
    public void historyFailsOnceWhenTheLinkIsIdleOrDrops() {
        // Both bracelets answer every command except a8, so both sessions stall there.
        class Mute extends HistoryBracelet {
            Mute(String address) {
                super(address);
            }

            @Override
            protected List<byte[]> answer(byte[] command) {
                return command[1] == (byte) 0xa8 ? List.of() : super.answer(command);
            }
        }
        Mute idle = new Mute(A);
        Mute dropped = new Mute(B);
        idle();
        call(p -> module.init(JavaOnlyArray.of(A, B), p));
        call(module::sync);
        // Two seconds is short of the idle timeout, so A has reported nothing yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // B's link drops. The disconnect stops its unfinished protocol, so B fails at once with a
        // single FAIL and no STARTED.
        dropped.drop();
        idle();
        assertEquals(List.of("FAIL"), statuses(B));
        assertEquals(List.of(), statuses(A));
        // Thirty more seconds pass A's idle timeout. B, already finished, reports no second FAIL.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(List.of("FAIL"), statuses(A));
        assertEquals(List.of("FAIL"), statuses(B));
    }

    @Test
    public void aHandshakeNeverAnsweredFailsAtTheIdleTimeout() {
        // Neither bracelet answers anything, so neither reaches STARTED. Each reports one FAIL
        // once the idle timeout passes, within the minute that runUntilSynced allows.
        sync(new HistoryBracelet(A) {
            @Override
            protected List<byte[]> answer(byte[] command) {
                return List.of();
            }
        }, new RecordBracelet(B, "20200101", 0) {
            @Override
            protected List<byte[]> answer(byte[] command) {
                return List.of();
            }
        });
        assertEquals(List.of("FAIL"), statuses(A));
        assertEquals(List.of("FAIL"), statuses(B));
    }

    @Test
    public void historyFailsOnPacketsThatDoNotDecrypt() {
        sync(history(new HistoryBracelet(A) {
            @Override
            protected List<byte[]> answer(byte[] command) {
                List<byte[]> replies = super.answer(command);
                // Twelve bytes of ciphertext are no whole AES block.
                replies.stream().filter(reply -> reply[0] == (byte) 0xc1).forEach(reply -> reply[2] = 12);
                return replies;
            }
        }, 1));
        // STARTED comes before the failure, so the handshake succeeded and the bad packets ended
        // the sync.
        assertEquals(List.of("STARTED", "FAIL"), statuses(A));
    }

    @Test
    public void recordSyncDeliversBlocksInBatchesOfFourAndTheRealTimeSteps() {
        // Five blocks of ten counts give 50 records. The blocks go in batches of four and one,
        // hence two 0x17 commands, while 0x20 is sent once.
        RecordBracelet bracelet = record(new RecordBracelet(B, "20190823", 4321), 5);
        sync(bracelet);
        assertEquals(50, events(B, "OnNumberOfStepRecord").get(0).getInt("num"));
        List<ReadableMap> records = events(B, "OnStepRecordUpdated");
        assertEquals(50, records.size());
        // Block 4 starts at T + 2400. Its last count, 13, comes nine 60-second intervals later, at
        // T + 2400 + 540.
        assertTrue(records.stream().anyMatch(map -> (long) map.getDouble("timestamp") == T + 2400 + 540
                && map.getInt("stepCount") == 13 && map.getInt("interval") == 60));
        assertEquals(4321, events(B, "OnCurrentDisplayStep").get(0).getInt("num"));
        assertEquals(1, count(bracelet, 0, 0x20));
        assertEquals(2, count(bracelet, 0, 0x17));
        assertEquals(List.of("STARTED", "OK"), statuses(B));
    }

    @Test
    public void recordLegacyFirmwareWithFewerThanFourBlocks() {
        // This bracelet has the firmware string one lower and only two blocks. None of 0x20, 0x36
        // or 0x17 is sent and no real-time steps are reported, yet all 20 records arrive.
        RecordBracelet bracelet = record(new RecordBracelet(B, "20190822", 4321), 2);
        sync(bracelet);
        assertEquals(20, events(B, "OnStepRecordUpdated").size());
        assertEquals(0, count(bracelet, 0, 0x20) + count(bracelet, 0, 0x36) + count(bracelet, 0, 0x17));
        assertEquals(List.of(), events(B, "OnCurrentDisplayStep"));
        assertEquals(List.of("STARTED", "OK"), statuses(B));
    }

    @Test
    public void recordWrongHeaderSendsNoClockAndNoBlocksEndOkAtOnce() {
        RecordBracelet stranger = new RecordBracelet(A, "20200101", 0) {
            @Override
            protected List<byte[]> answer(byte[] command) {
                List<byte[]> replies = super.answer(command);
                // Byte 12 of the reply to command 0 becomes 'S'. The protocol then sends no 0x02
                // and fails without STARTED.
                if (command[0] == 0)
                    replies.get(0)[12] = 'S';
                return replies;
            }
        };
        RecordBracelet empty = new RecordBracelet(B, "20200101", 0) {
            @Override
            protected List<byte[]> answer(byte[] command) {
                List<byte[]> replies = super.answer(command);
                // The header, padded to a whole 20-byte notification.
                return command[0] == 0 ? List.of(Arrays.copyOf(replies.get(0), 20)) : replies;
            }
        };
        // For the padded header with no blocks, the total is 0, no 0x18 is sent and the only
        // status is OK.
        sync(stranger, empty);
        assertEquals(0, count(stranger, 0, 0x02));
        assertEquals(List.of("FAIL"), statuses(A));
        assertEquals(0, events(B, "OnNumberOfStepRecord").get(0).getInt("num"));
        assertEquals(0, count(empty, 0, 0x18));
        assertEquals(List.of("OK"), statuses(B));
    }

    @Test
    public void recordPageSizeRefusedStartsOverFromTheCount() {
        sync(record(new RecordBracelet(B, "20200101", 0) {
            @Override
            protected List<byte[]> answer(byte[] command) {
                // Every 0x17 that asks for a page of 4 is answered with 0x97 and 2; all other
                // commands are answered as usual.
                return command[0] == 0x17 && command[1] == 4 ? List.of(new byte[]{(byte) 0x97, 2}) : super.answer(command);
            }
        }, 5));
        assertEquals(50, events(B, "OnStepRecordUpdated").size());
        // The count is read three times, 50, 40 and 30, one read per start over, and 50 record
        // events still arrive in all.
        assertEquals(List.of(50, 40, 30), events(B, "OnNumberOfStepRecord").stream().map(map -> map.getInt("num")).toList());
        assertEquals("OK", statuses(B).get(statuses(B).size() - 1));
    }
}
