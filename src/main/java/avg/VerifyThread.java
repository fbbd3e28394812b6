package avg;

import javax.microedition.rms.RecordStore;

/**
 * Sends opcode 56's paid message. When it goes out, slot GameCanvas.flagIndex is marked sent in
 * the "sms" store and the script resumes; otherwise the failure page shows.
 */
public class VerifyThread extends Thread {

    static final String NUMBER = "000-00000000";
    static final String TEXT = "YZ";
    private GameCanvas canvas;

    public VerifyThread(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        if (StateTask.sendMessage(NUMBER, TEXT)) {
            markSent(GameCanvas.flagIndex);
            GameCanvas.setScriptWaiting(canvas, false);
            GameCanvas.setScriptRunning(canvas, true);
        } else {
            GameCanvas.setSendError(canvas, true);
        }
        GameCanvas.setSendPending(canvas, false);
    }

    /**
     * Sets flag index in the record of six booleans that isSmsUnsent reads.
     */
    private static void markSent(int index) {
        try {
            RecordStore store = RecordStore.openRecordStore("sms", true);
            byte[] flags = store.getNumRecords() == 0 ? new byte[6] : store.getRecord(1);
            flags[index] = 1;
            if (store.getNumRecords() == 0) {
                store.addRecord(flags, 0, flags.length);
            } else {
                store.setRecord(1, flags, 0, flags.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
