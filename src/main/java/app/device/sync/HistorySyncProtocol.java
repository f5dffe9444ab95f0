/*
 * Runs a download session with a device over a DeviceLink. After a handshake it sets the device
 * clock, sends two setup commands and a query, then collects c1 data packets. It decrypts them
 * into dated heart-rate and step records and hands each record to the SyncCallback. Control moves
 * through onResponse, where the reply type in frame[1] and the current step together choose the
 * next command, and every command arms a resend loop that runs until some reply arrives. All
 * timers post to one main-looper Handler created in attach, so attach must run before any other
 * method. An idle timeout, stop() or a completed download ends in finish(), which reports OK or
 * FAIL and disconnects.
 */
package app.device.sync;

import android.os.Handler;
import android.os.Looper;

import app.bracelet.crypto.BraceletCrypto;
import app.bracelet.crypto.BraceletUtils;
import app.device.bracelet.link.CommandFactory;
import app.device.bracelet.link.DeviceLink;
import app.device.bracelet.link.SyncCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The "History" state machine: reads stored records from the device and
 * hands them to the SyncCallback.
 */
public final class HistorySyncProtocol extends SyncProtocol {

    /**
     * Steps of the state machine. onResponse compares replies against these values and ignores
     * replies that do not fit the current step. DONE is set only just before finish, and it alone
     * makes finish report success.
     */
    static final class HistoryStep {
        public static final int IDLE = 1;
        public static final int TIME_SET = 2;
        public static final int SYNCING = 3;
        public static final int ACKED = 4;
        public static final int ARMED = 5;
        public static final int ACK_WAIT = 6;
        public static final int QUERIED = 7;
        public static final int CONFIRMED = 8;
        public static final int DONE = 9;
        protected HistoryStep() {}
    }

    /**
     * Period of both the resend loop and the poll loop, in milliseconds.
     */
    private static long retryDelayMs = 500;
    /**
     * Passed as the second argument of link.send for the time, setup, query and confirm commands.
     */
    private static long sendDelayMs = 100;
    /**
     * If no reply arrives for this long, finish runs; each reply restarts the countdown.
     */
    private static long idleTimeoutMs = 30000;

    private SyncCallback callback;
    private Handler handler;

    /**
     * Current step. The send methods and the a3 and a8 handlers replace it, and finish does not
     * reset it.
     */
    private int step = HistoryStep.IDLE;
    /**
     * Record count the device announced in its a8 reply; decoding ends the session once savedCount
     * reaches it.
     */
    private int expectedTotal = 0;
    /**
     * Number of c1 packets expected in the current batch, read from frame[5] of the b1 reply.
     */
    private int packetTotal = 0;
    /**
     * Records kept from the batch being decoded; added to savedCount when the batch is done.
     */
    private int savedInBatch = 0;
    private int savedCount = 0;
    /**
     * True while c1 packets are accepted. A b1 reply with a new code and a nonzero packet count
     * sets it, and a complete batch clears it.
     */
    private boolean collecting = false;
    /**
     * Code from the latest b1 reply. sendPoll echoes it back, and a b1 reply that repeats it is
     * ignored.
     */
    private String pollCode;
    /**
     * c1 packets of the current batch, keyed by the index in frame[1]. The same map is cleared and
     * reused for each batch.
     */
    private HashMap<Integer, String[]> records;

    DeviceLink link;

    /**
     * Resends the last command and re-arms itself, so resending repeats every retryDelayMs until
     * onResponse or finish removes the task.
     */
    private Runnable requestTask = new Runnable() {
        @Override
        public void run() {
            link.resend();
            scheduleRetry();
        }
    };
    /**
     * sendPoll re-posts this task, so polling continues until a b1 reply with a new code, or
     * finish, cancels it.
     */
    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            sendPoll();
        }
    };
    /**
     * Ends the session through finish when no reply has come for idleTimeoutMs.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    /* ---------- sequence steps ---------- */

    private void sendTime() {
        // Set before sending so that the a1 reply is matched against SYNCING.
        step = HistoryStep.SYNCING;
        // The year has two digits, so the first byte counts years within the century.
        String[] arr = new SimpleDateFormat("yy:MM:dd:HH:mm:ss").format(new Date()).split(":");
        // Each field is parsed as decimal, written as two hex digits and read back as hex, so the
        // byte holds the field's number. For example, minute 45 becomes "2d" and then byte 0x2d,
        // which is 45.
        String yy = String.format("%02x", Integer.parseInt(arr[0], 0xA));
        String MM = String.format("%02x", Integer.parseInt(arr[1], 0xA));
        String dd = String.format("%02x", Integer.parseInt(arr[2], 0xA));
        String HH = String.format("%02x", Integer.parseInt(arr[3], 0xA));
        String mm = String.format("%02x", Integer.parseInt(arr[4], 0xA));
        String ss = String.format("%02x", Integer.parseInt(arr[5], 0xA));
        byte[] data = new byte[]{Integer.valueOf(yy, 0x10).byteValue(),
                Integer.valueOf(MM, 0x10).byteValue(),
                Integer.valueOf(dd, 0x10).byteValue(),
                Integer.valueOf(HH, 0x10).byteValue(),
                Integer.valueOf(mm, 0x10).byteValue(),
                Integer.valueOf(ss, 0x10).byteValue()
        };
        // (byte) -95 is 0xA1, the value the reply carries in frame[1]. Likewise -94, -93 and -88
        // pair with the a2, a3 and a8 replies.
        link.send(CommandFactory.build((byte) -95, data), sendDelayMs);
        // Arms the resend loop; the a1 reply cancels it in onResponse.
        scheduleRetry();
    }

    private void sendEnable() {
        // ACKED makes only an a2 reply act. On 01 the index list follows; any other status sends
        // this command again.
        step = HistoryStep.ACKED;
        byte[] data = new byte[]{Integer.valueOf("0f", 0x10).byteValue(), Integer.valueOf("00", 0x10).byteValue()};
        link.send(CommandFactory.build((byte) -94, data), sendDelayMs);
        scheduleRetry();
    }

    private void sendIndexList() {
        step = HistoryStep.ARMED;
        // Indices 0x00 .. 0x0e
        byte[] indices = new byte[15];
        for (int i = 0; i < indices.length; i++) {
            // The hex round trip leaves each byte equal to i.
            indices[i] = Integer.valueOf(String.format("%02x", i), 0x10).byteValue();
        }
        // Answered by a3. Step ARMED makes the first 01 reply lead to the FF follow-up command
        // rather than the query.
        link.send(CommandFactory.build((byte) -93, indices), sendDelayMs);
        scheduleRetry();
    }

    private void sendFinish() {
        // QUERIED lets only the a8 reply move on. This command carries no data bytes.
        step = HistoryStep.QUERIED;
        link.send(CommandFactory.build((byte) -88, new byte[]{}), sendDelayMs);
        scheduleRetry();
    }

    private void sendPoll() {
        // Sends the stored poll code, parsed from hex, as one byte, with no delay argument and no
        // resend loop. Re-posting pollTask keeps the poll repeating.
        link.send(CommandFactory.build((byte) -79, new byte[]{Integer.valueOf(pollCode, 0x10).byteValue()}));
        handler.postDelayed(pollTask, retryDelayMs);
    }

    /* ---------- record decode ---------- */

    private void decodeRecords() {
        // Gathers the payload of every packet into one list of hex strings. Packets are read by
        // key from 0 up to size-1, so a batch is expected to be numbered from 0 without gaps.
        List<String> encryptedRecords = new ArrayList<>();
        for (int i = 0; i < records.size(); i++) {
            String[] record = records.get(i);
            // frame[2] holds the payload length in hex, and the payload starts at index 3. For
            // example, length "0c" (12) takes entries 3 through 14.
            int len = Integer.parseInt(record[2], 0x10);
            encryptedRecords.addAll(Arrays.asList(record).subList(3, len + 3));
        }
        // Each record takes 12 bytes. The count comes from the encrypted length, so a trailing
        // partial record is not decoded.
        int recordsNumber = encryptedRecords.size() / 12;
        byte[] encrypted = new byte[encryptedRecords.size()];
        for (int i = 0; i < encryptedRecords.size(); i++) {
            String hex = encryptedRecords.get(i);
            encrypted[i] = Integer.valueOf(hex, 0x10).byteValue();
        }
        byte[] raw;
        try {
            // A decryption failure ends the session; step is not DONE, so finish reports failure.
            raw = BraceletCrypto.decrypt(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }
        String[] decrypted = CommandFactory.toStrings(raw);
        for (int i = 0; i < recordsNumber; i++) {
            // Within each 12-byte record, bytes 2 to 7 are the year offset from 2000, month, day,
            // hour, minute and second. Each is read from hex and written in decimal. parseHexPair
            // combines bytes 8-9 into heart rate and bytes 10-11 into steps.
            String year = String.format("%04d", 2000 + Integer.parseInt(decrypted[(i * 12) + 2], 0x10));
            String month = String.format("%02d", Integer.parseInt(decrypted[(i * 12) + 3], 0x10));
            String day = String.format("%02d", Integer.parseInt(decrypted[(i * 12) + 4], 0x10));
            String hour = String.format("%02d", Integer.parseInt(decrypted[(i * 12) + 5], 0x10));
            String min = String.format("%02d", Integer.parseInt(decrypted[(i * 12) + 6], 0x10));
            String sec = String.format("%02d", Integer.parseInt(decrypted[(i * 12) + 7], 0x10));
            String heartRate = String.format("%02d", BraceletUtils.parseHexPair(decrypted[(i * 12) + 8], decrypted[(i * 12) + 9]));
            String steps = String.format("%02d", BraceletUtils.parseHexPair(decrypted[(i * 12) + 10], decrypted[(i * 12) + 11]));
            // The year string always has four digits, so the date test always holds and a record
            // is kept exactly when its step count is not zero.
            if ((!year.equals("00") || !month.equals("00") || !day.equals("00")) && !steps.equals("00")) {
                long time = BraceletUtils.dateToEpochSeconds(year, month, day, hour, min, sec);
                callback.saveRecord(link.address, time,Integer.valueOf(heartRate).intValue(),Integer.valueOf(steps).intValue());
                savedInBatch += 1;
            }
        }
        // Only kept records count toward expectedTotal. An a7 reply with 01 runs the same
        // completion check.
        savedCount += savedInBatch;
        savedInBatch = 0;
        // A poll follows every batch so that the device announces the next one. If this batch
        // completes the total, finish cancels the poll right away.
        sendPoll();
        if (savedCount >= expectedTotal) {
            step = HistoryStep.DONE;
            finish();
        }
    }


    private void finish() {
        // Clears the counters and the poll code, then cancels all three Handler tasks so that no
        // resend, poll or timeout fires after the session ends.
        expectedTotal = 0;
        packetTotal = 0;
        savedInBatch = 0;
        savedCount = 0;
        pollCode = "";
        collecting = false;
        cancelPoll();
        cancelRetry();
        cancelTimeout();
        // Reports OK only when the session reached DONE. A timeout, stop() or decryption failure
        // reports FAIL.
        if (step == HistoryStep.DONE)
            callback.notifyStatus(SyncCallback.STATUS_OK);
        else
            callback.notifyStatus(SyncCallback.STATUS_FAIL);
        callback.connection.disconnect();
    }

    private void cancelRetry() {
        handler.removeCallbacks(requestTask);
    }

    private void cancelPoll() {
        handler.removeCallbacks(pollTask);
    }

    private void cancelTimeout() {
        handler.removeCallbacks(timeoutTask);
    }

    /* ---------- SyncProtocol ---------- */

    @Override
    public void attach(DeviceLink link, SyncCallback callback) {
        this.link = link;
        this.callback = callback;
        // A new main-looper Handler is created on each attach; every task posts to it, so the
        // timers run on the main thread.
        handler = new Handler(Looper.getMainLooper());
        // The handshake reply is recognised by its content, not by this step.
        step = HistoryStep.TIME_SET;
        link.send(CommandFactory.buildHandshake(link.address), sendDelayMs);
        // The handshake has no resend loop, so only the idle timeout covers a missing reply.
        handler.postDelayed(timeoutTask, idleTimeoutMs);
    }

    @Override
    public void onFrame(String[] frame) {
        if (frame.length == 6 && frame[0].equals("c0") && frame[1].equals("b1")) {
            String status = frame[4];
        }
    }

    @Override
    public void onResponse(String[] frame) {
        // Any reply restarts the idle countdown and stops the resend loop. The handler that
        // matches the reply then sends the next command and arms a new loop.
        cancelTimeout();
        handler.postDelayed(timeoutTask, idleTimeoutMs);
        cancelRetry();
        if (frame[0].equals("c0")) {
            // Handshake accepted: an eight-entry frame with 40 6f 6b at indices 4 to 6. In PAIRED
            // mode the session reports OK and sends one data-less command without advancing.
            // Otherwise the clock is set and the download begins.
            if (frame.length == 8 && frame[4].equals("40") && frame[5].equals("6f") && frame[6].equals("6b")) {
                if (callback.mode == SyncCallback.Mode.PAIRED) {
                    callback.notifyStatus(SyncCallback.STATUS_OK);
                    link.send(CommandFactory.build((byte) -86, new byte[]{}));
                } else
                    sendTime();
            }
            // Step checks drop late replies to commands already superseded. frame[4] "01" moves on
            // to the next command, and any other value repeats the current one.
            if (frame[1].equals("a1") && step == HistoryStep.SYNCING) {
                if (frame[4].equals("01"))
                    sendEnable();
                else
                    sendTime();
            }
            if (frame[1].equals("a2") && step == HistoryStep.ACKED) {
                if (frame[4].equals("01"))
                    sendIndexList();
                else
                    sendEnable();
            }
            // a3 answers two commands. A 01 reply in ARMED sends the FF command and moves to
            // ACK_WAIT, and a 01 reply in ACK_WAIT sends the query. Any other status resends the
            // index list, whatever the step.
            if (frame[1].equals("a3")) {
                if (frame[4].equals("01")) {
                    if (step == HistoryStep.ARMED) {
                        step = HistoryStep.ACK_WAIT;
                        link.send(CommandFactory.build((byte) -93, new byte[]{Integer.valueOf("FF", 0x10).byteValue()}), sendDelayMs);
                        scheduleRetry();
                    } else {
                        if (step == HistoryStep.ACK_WAIT)
                            sendFinish();
                    }
                } else {
                    sendIndexList();
                }
            }
            // Has no step check. It finishes successfully only once all announced records are
            // saved.
            if (frame[1].equals("a7") && frame[4].equals("01")) {
                if (savedCount >= expectedTotal) {
                    step = HistoryStep.DONE;
                    finish();
                }
            }
            if (frame[1].equals("a8") && step == HistoryStep.QUERIED) {
                if (frame[4].equals("01")) {
                    // frame[5] and frame[6] hold the announced record count. After reporting it
                    // and STARTED, the confirm command with data byte 01 goes out in step
                    // CONFIRMED.
                    expectedTotal = BraceletUtils.parseHexPair(frame[5], frame[6]);
                    callback.reportTotal(link.address, expectedTotal);
                    callback.notifyStatus(SyncCallback.STATUS_STARTED);
                    step = HistoryStep.CONFIRMED;
                    link.send(CommandFactory.build((byte) -89, new byte[]{Integer.valueOf("01", 0x10).byteValue()}), sendDelayMs);
                    scheduleRetry();
                } else {
                    sendFinish();
                }
            }
            // Announces a batch: frame[2] is its code and frame[5] its packet count in hex. A new
            // code stops polling and opens collection only if packets are announced. A new code
            // with zero packets stops polling without collecting.
            if (frame[1].equals("b1")) {
                String code = frame[2];
                packetTotal = Integer.parseInt(frame[5], 16);
                if (!code.equals(pollCode)) {
                    pollCode = code;
                    cancelPoll();
                    if (packetTotal > 0) {
                        if (records != null)
                            records.clear();
                        else
                            records = new HashMap<>();
                        collecting = true;
                    }
                }
            }
        }
        // c1 packets are taken only while collecting. A repeated index is ignored, so resent
        // packets are not counted twice. Collection closes before decoding, so copies that arrive
        // late are dropped.
        if (frame[0].equals("c1") && collecting) {
            int index = Integer.parseInt(frame[1], 16);
            if (!records.containsKey(index)) {
                records.put(index, frame);
                if (records.size() == packetTotal) {
                    collecting = false;
                    decodeRecords();
                }
            }
        }
    }

    @Override
    public void stop() {
        // Goes through finish, which reports FAIL unless the step is DONE.
        finish();
    }

    public void scheduleRetry() {
        // Each call posts another requestTask; onResponse and finish remove it.
        handler.postDelayed(requestTask, retryDelayMs);
    }
}
