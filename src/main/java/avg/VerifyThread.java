package avg;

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
        byte[] flags = Main20100827124251234.readRecord("sms");
        if (flags == null) {
            flags = new byte[6];
        }
        flags[index] = 1;
        Main20100827124251234.writeRecord("sms", flags);
    }
}
