/*
 * Runs a block-download session with a device over a DeviceLink. It sends a handshake, sets the
 * clock, checks readiness and reads a version reply that chooses between the legacy and newer
 * start commands. It then queries a block count and receives repeated batches of 96 frames holding
 * 16-byte encrypted blocks. onResponse reads the reply type in parts[0], checks it against the
 * step field and sends the next raw command; every command arms a resend loop that runs until any
 * reply arrives. decodeBlock decrypts each block into ten timed samples for the SyncCallback and
 * acknowledges the batch. attach must run first, because it creates the main-looper Handler all
 * timers use.
 */
package app.device.sync;

import android.os.Handler;
import android.os.Looper;

import app.bracelet.crypto.BraceletCrypto;
import app.bracelet.crypto.BraceletUtils;
import app.device.bracelet.link.CommandFactory;
import app.device.bracelet.link.DeviceLink;
import app.device.bracelet.link.SyncCallback;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * The "Record" state machine: sends raw command bytes and decrypts the
 * 16-byte record blocks; the callbacks are wired through the SyncCallback.
 */
public final class RecordSyncProtocol extends SyncProtocol {

    /**
     * Steps that onResponse compares replies against. FINISHED is the only step with which finish
     * reports OK.
     */
    static final class RecordStep {
        public static final int IDLE = 1;
        public static final int HANDSHAKE = 2;
        public static final int CLOCK_SET = 3;
        public static final int CHECKED = 4;
        public static final int DATE_CHECK = 5;
        public static final int REAL_TIME = 6;
        public static final int COUNT_WAIT = 7;
        public static final int ACK_SENT = 8;
        public static final int READY = 9;
        public static final int SAMPLING = 10;
        public static final int RECEIVING = 11;
        public static final int FINISHED = 12;
        protected RecordStep() {}
    }

    /**
     * Period of the resend loop, in milliseconds.
     */
    private static long sendDelayMs = 100;
    /**
     * Passed as the second argument of link.send for every raw command.
     */
    private static long ackTimeoutMs = 50;
    private static long idleTimeoutMs = 30000;
    /**
     * Serves both as the page index asked for in larger downloads and as the limit below which a
     * total or a remainder counts as small.
     */
    private static int batchThreshold = 4;

    private SyncCallback callback;
    /**
     * Set by a 97 reply other than 01. After the next decoded batch, the block count is queried
     * again from scratch.
     */
    private boolean resendPending = false;
    /**
     * Chooses what sendNext sends. The f4 reply sets it; until then the legacy start command is
     * used.
     */
    private boolean legacyMode = true;
    private Handler handler;
    private int step = RecordStep.IDLE;
    /**
     * Block count from the 93 reply. It is reported times ten because each block decodes into ten
     * samples.
     */
    private int total = 0;
    /**
     * Frames expected in the current batch, from the 98 reply; it is also the first byte of each
     * acknowledgement.
     */
    private int packetCount = 0;
    private int savedCount = 0;
    /**
     * Value from the a0 reply, handed to the step listener in finish.
     */
    private int lastReading = 0;
    /**
     * Gates 96 frames. It is cleared when a batch is complete so that late copies are dropped.
     */
    private boolean receiving = false;
    /**
     * Received 96 frames, keyed by the index in parts[17]; decodeBlock overwrites their entries in
     * place.
     */
    private HashMap<Integer, String[]> records;
    /**
     * Decryption key derived from the link address in attach.
     */
    private byte[] key;
    private Runnable retryTask = new Runnable() {
        @Override
        public void run() {

            // Resends the last command and re-posts itself every sendDelayMs until onResponse or
            // finish removes the task.
            link.resend();
            scheduleRetry();
        }
    };
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {

            finish();
        }
    };

    DeviceLink link;

    /* ---------- sequence steps ---------- */

    private void sendPageRequest(int index) {
        ByteBuffer buffer = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 23);
        // The index's decimal digits are read as hex, so for the 1 and 4 used here the byte equals
        // the index.
        buffer.put(Integer.valueOf(String.valueOf(index), 0x10).byteValue());
        link.send(buffer.array(), ackTimeoutMs);
        scheduleRetry();
        // Index batchThreshold moves to ACK_SENT and index 1 to SAMPLING. These steps decide how
        // the next 98 reply is handled.
        if (index == batchThreshold)
            step = RecordStep.ACK_SENT;
        if (index == 1)
            step = RecordStep.SAMPLING;
    }

    private void sendAck(boolean moreExpected) {
        // Sends packetCount followed by 0xFF when the argument is true or 0x00 when it is false.
        // It goes through buildFrame with no resend loop.
        if (moreExpected) {
            byte[] ack = new byte[]{(byte) packetCount,
                    Integer.valueOf("FF", 0x10).byteValue()};
            link.send(CommandFactory.buildFrame(ack));
        } else {
            byte[] ack = new byte[]{(byte) packetCount,
                    Integer.valueOf("00", 0x10).byteValue()};
            link.send(CommandFactory.buildFrame(ack));
        }
    }

    private void sendTime() {
        ByteBuffer buffer = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN);
        // Epoch seconds shifted by eight hours
        long seconds = System.currentTimeMillis() / 1000L + 28800L;
        // The range check makes the int cast exact. decodeBlock subtracts the same 28800 from
        // block timestamps.
        if (seconds < Integer.MIN_VALUE || seconds > Integer.MAX_VALUE)
            throw new IllegalArgumentException(seconds + " cannot be cast to int without changing its value.");
        // Six bytes: command 2, a zero byte, then the seconds as a little-endian int.
        buffer.put((byte) 2);
        buffer.put((byte) 0);
        buffer.putInt((int) seconds);
        link.send(buffer.array(), ackTimeoutMs);
        step = RecordStep.CLOCK_SET;
        scheduleRetry();
    }

    private void sendReadyRequest() {
        ByteBuffer buffer = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 25);
        buffer.put((byte) 1);
        link.send(buffer.array(), ackTimeoutMs);
        // CHECKED makes only a 99 reply act. On 01 the date check follows; any other status
        // repeats this request.
        step = RecordStep.CHECKED;
        scheduleRetry();
    }

    private void sendQuery() {
        ByteBuffer buffer = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 19);
        link.send(buffer.array(), ackTimeoutMs);
        // Answered by 93. decodeBlock also calls this to recount after a resend request.
        step = RecordStep.COUNT_WAIT;
        scheduleRetry();
    }

    private void sendStop() {
        ByteBuffer buffer = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 24);
        link.send(buffer.array(), ackTimeoutMs);
        // The step is left unchanged, so on the first pass the following 98 reply still arrives in
        // COUNT_WAIT.
        scheduleRetry();
    }

    private void sendNext() {
        // Legacy devices get the two-byte start command; others get the single byte 54.
        if (legacyMode)
            sendStart();
        else {
            ByteBuffer buffer = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN);
            buffer.put((byte) 54);
            link.send(buffer.array(), ackTimeoutMs);
            scheduleRetry();
        }
    }

    private void sendStart() {
        ByteBuffer buffer = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 21);
        buffer.put((byte) 1);
        link.send(buffer.array(), ackTimeoutMs);
        scheduleRetry();
    }

    /* ---------- record decode ---------- */

    private void decodeBlock() {
        // Entries 1 to 16 of each frame are the hex bytes of one encrypted block. They are
        // decrypted and written back into the same array.
        for (Integer key : records.keySet()) {
            String[] record = records.get(key);
            byte[] encrypted = new byte[16];
            byte[] data = new byte[16];
            for (int i = 1; i <= 16; i++)
                encrypted[i - 1] = Integer.valueOf(Integer.parseInt(record[i], 0x10) & 255).byteValue();
            try {
                data = BraceletCrypto.decrypt(encrypted, this.key);
            } catch (Exception e) {
                // If decryption throws, data keeps its zero-filled start, so the block decodes as
                // zeros.
                e.printStackTrace();
            }
            for (int i = 1; i <= 16; i++)
                record[i] = String.format("%02x", data[i - 1]);
            // Decrypted byte 0 is the sample spacing. parseHexDword combines bytes 11 to 14 into
            // the start time, and subtracting 28800 undoes sendTime's shift. Bytes 1 to 10 are ten
            // samples saved at base + k*interval; for example, interval 60 and base 1000 give
            // 1000, 1060 and so on up to 1540.
            int interval = Integer.valueOf(record[1], 0x10);
            int base = BraceletUtils.parseHexDword(record[12], record[13], record[14], record[15]) - 28800;
            for (int i = 2; i < 12; i++) {
                int val = Integer.valueOf(record[i], 0x10);
                int delta = (i - 2) * interval;
                callback.saveRecord(link.address, base + delta, interval, val);
            }
        }
        // savedCount counts blocks, the same unit as total.
        savedCount += packetCount;
        // All blocks are in: acknowledge with 0xFF and finish with FINISHED, which reports OK.
        if (savedCount >= total) {
            sendAck(true);
            step = RecordStep.FINISHED;
            finish();
        } else {
            records.clear();
            receiving = true;
            // More remain. A pending resend acknowledges, resets the counters and queries the
            // count again. A remainder below batchThreshold while READY fetches page 1; for
            // example, total 10 with 8 saved leaves 2. Otherwise the batch is acknowledged with
            // 0x00.
            if (resendPending) {
                resendPending = false;
                sendAck(true);
                reset();
                sendQuery();
            } else if (total - savedCount < batchThreshold && step == RecordStep.READY) {
                sendAck(true);
                sendPageRequest(1);
            } else {
                sendAck(false);
            }
        }
    }

    private void finish() {
        // The real-time reading is reported, then cleared. reset() keeps it, as a recount after
        // a 97 reply does not read it again.
        if (lastReading != 0) {
            // The listener is optional; when it is null the reading is dropped.
            SyncCallback.StepListener listener = callback.stepListener;
            if (listener != null)
                listener.onSteps(link.address, lastReading);
        }
        lastReading = 0;
        reset();
        cancelRetry();
        cancelTimeout();
        // Reports OK only when the step is FINISHED; a timeout, stop() or an unparsed version
        // reply reports FAIL.
        if (step == RecordStep.FINISHED)
            callback.notifyStatus(SyncCallback.STATUS_OK);
        else
            callback.notifyStatus(SyncCallback.STATUS_FAIL);
        callback.connection.disconnect();
    }

    private void cancelRetry() {
        handler.removeCallbacks(retryTask);
    }

    private void reset() {
        // Clears the counters and the map but keeps step, legacyMode, resendPending, key and
        // lastReading.
        total = 0;
        packetCount = 0;
        savedCount = 0;
        receiving = false;
        if (records != null)
            records.clear();
    }

    private void cancelTimeout() {
        handler.removeCallbacks(timeoutTask);
    }

    @Override
    public void attach(DeviceLink link, SyncCallback callback) {
        this.link = link;
        this.callback = callback;

        this.key = BraceletCrypto.toBraceletKey(link.address);
        // A new main-looper Handler is created on each attach, so every task and timeout runs on
        // the main thread.
        handler = new Handler(Looper.getMainLooper());
        // The handshake payload is a zero byte followed by a fixed ASCII prefix.
        byte[] prefix = "EXAMPLECO".getBytes(Charset.forName("US-ASCII"));
        ByteBuffer buffer = ByteBuffer.allocate(1 + prefix.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(new byte[]{0x00});
        buffer.put(prefix);
        link.send(buffer.array(), ackTimeoutMs);
        // The 80 reply is matched by its header check, not by this step.
        step = RecordStep.HANDSHAKE;
        scheduleRetry();
        handler.postDelayed(timeoutTask, idleTimeoutMs);
    }

    @Override
    public void onFrame(String[] frame) {}

    public void scheduleRetry() {
        // Each call posts another retryTask; onResponse and finish remove it.
        handler.postDelayed(retryTask, sendDelayMs);
    }

    @Override
    public void onResponse(String[] parts) {

        // Any reply restarts the idle countdown and stops the resend loop. The handler that
        // matches the reply sends the next command and arms a new loop.
        cancelTimeout();
        handler.postDelayed(timeoutTask, idleTimeoutMs);
        cancelRetry();
        if (parts[0].equals("80") && BraceletUtils.matchesKidsHeader(parts)) {
            sendTime();
        }
        if (parts[0].equals("82") && step == RecordStep.CLOCK_SET) {
            if (parts[1].equals("01"))
                sendReadyRequest();
            else
                sendTime();
        }
        if (parts[0].equals("99") && step == RecordStep.CHECKED) {
            // A 01 status sends the single byte 116 and waits for the f4 version reply.
            if (parts[1].equals("01")) {
                ByteBuffer buffer = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN);
                buffer.put((byte) 116);
                link.send(buffer.array(), ackTimeoutMs);
                step = RecordStep.DATE_CHECK;
                scheduleRetry();
            } else
                sendReadyRequest();
        }
        if (parts[0].equals("f4") && step == RecordStep.DATE_CHECK) {
            // Four entries are joined into eight digits, parsed as yyyyMMdd and compared with a
            // fixed cutoff. An older version takes the legacy path and queries the count directly.
            // A newer one first asks for the real-time reading with command 32 and later starts
            // batches with command 54.
            String verStr = parts[1] + parts[2] + parts[3] + parts[4];
            String lastVerStr = "20190823";
            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
            try {
                Date braceletVer = fmt.parse(verStr);
                Date lastVer = fmt.parse(lastVerStr);
                if (braceletVer.before(lastVer)) {
                    sendQuery();
                    legacyMode = true;
                } else {
                    ByteBuffer buffer = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN);
                    buffer.put((byte) 32);
                    link.send(buffer.array(), ackTimeoutMs);
                    step = RecordStep.REAL_TIME;
                    scheduleRetry();
                    legacyMode = false;
                }
            } catch (ParseException e) {
                // A parse failure sends nothing and leaves the resend loop cancelled, so only the
                // idle timeout ends the session.
                e.printStackTrace();
            }
        }
        if (parts[0].equals("a0") && step == RecordStep.REAL_TIME) {
            lastReading = BraceletUtils.parseHexDword(parts[1], parts[2], parts[3], parts[4]);
            sendQuery();
        }
        if (parts[0].equals("93") && step == RecordStep.COUNT_WAIT) {
            total = BraceletUtils.parseHexDword(parts[1], parts[2], parts[3], parts[4]);
            callback.reportTotal(link.address, total * 10);
            // With blocks to fetch, the stop command goes out and the step stays COUNT_WAIT. Zero
            // blocks finish at once with OK.
            if (total > 0)
                sendStop();
            else {
                step = RecordStep.FINISHED;
                finish();
            }
        }
        if (parts[0].equals("98")) {
            packetCount = Integer.parseInt(parts[1], 16);
            // On the first pass, a total below batchThreshold starts receiving once the reported
            // count is 1, otherwise it requests page 1. A larger total requests page
            // batchThreshold until the reply reports that many frames, then moves to READY.
            if (step == RecordStep.COUNT_WAIT) {
                callback.notifyStatus(SyncCallback.STATUS_STARTED);
                if (records != null)
                    records.clear();
                else
                    records = new HashMap<>();
                receiving = true;
                if (total < batchThreshold) {
                    if (packetCount == 1) {
                        step = RecordStep.RECEIVING;
                        sendNext();
                    } else
                        sendPageRequest(1);
                } else {
                    if (packetCount != batchThreshold)
                        sendPageRequest(batchThreshold);
                    else {
                        step = RecordStep.READY;
                        sendNext();
                    }
                }
            } else if (step == RecordStep.ACK_SENT) {
                if (packetCount == batchThreshold) {
                    step = RecordStep.READY;
                    sendNext();
                }
            } else if (step == RecordStep.SAMPLING && packetCount == 1) {
                step = RecordStep.RECEIVING;
                sendNext();
            }
        }
        if (parts[0].equals("97")) {
            // A 01 status sends the stop command. Any other status sends the start command and
            // marks a recount, which decodeBlock carries out after the current batch.
            if (parts[1].equals("01"))
                sendStop();
            else {
                resendPending = true;
                sendStart();
            }
        }
        if (parts[0].equals("b6")) {
            sendStart();
        }
        // 96 frames are taken only while receiving. parts[17] is the frame index, and the first
        // copy of each index is kept. Decoding starts once packetCount distinct frames have
        // arrived.
        if (parts[0].equals("96") && receiving) {
            int idx = Integer.parseInt(parts[17], 16);
            if (!records.containsKey(idx))
                records.put(idx, parts);
            if (records.size() == packetCount) {
                receiving = false;
                decodeBlock();
            }
        }
    }

    @Override
    public void stop() {
        // Goes through finish, which reports FAIL unless the step is FINISHED.
        finish();
    }
}
