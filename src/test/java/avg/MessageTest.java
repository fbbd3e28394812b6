/*
 * Runs StateTask and VerifyThread directly against the emulator's SMS connection, whose delivering
 * switch decides whether each send succeeds, and reads back the canvas fields and the "sms" record
 * they change. setUp raises the sending flags and clears the error flags before each test, so a
 * test can see the task lower or raise them. tearDown turns delivery off again and returns to the
 * title with every store deleted, so the guide counter and the sms flags do not carry into the
 * next test.
 */
package avg;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The guide purchase and the paid message against the billing stand-in, which refuses unless a
 * test lets it deliver.
 */
public class MessageTest {

    @Before
    public void setUp() throws Exception {
        Game.launch();
        Game.set("guideSending", Boolean.TRUE);
        Game.set("sendPending", Boolean.TRUE);
        Game.set("guideFailed", Boolean.FALSE);
        Game.set("sendError", Boolean.FALSE);
    }

    @After
    public void tearDown() throws Exception {
        org.microemu.cldc.sms.Connection.setDelivering(false);
        Game.toTitle();
    }

    @Test
    public void refusedGuideMessageFailsAndLeavesTheCounter() throws Exception {
        // run is called on the test thread itself, so the assertions see the finished loop without
        // any waiting.
        new StateTask(Game.canvas).run();
        assertEquals(Boolean.TRUE, Game.get("guideFailed"));
        assertEquals(Boolean.FALSE, Game.get("guideSending"));
        // The first send fails, so the loop ends before addGuideCount runs and the counter reads
        // 0.
        assertEquals(0, GameCanvas.guideCount(Game.canvas));
    }

    @Test
    public void deliveredGuideMessagesBringTheCounterToTwoAndLoadTheGuide() throws Exception {
        org.microemu.cldc.sms.Connection.setDelivering(true);
        new StateTask(Game.canvas).run();
        // Each delivered send adds one, so two sends bring the counter from 0 to 2 and end the
        // loop; guideStep is then set to 2.
        assertEquals(2, GameCanvas.guideCount(Game.canvas));
        assertEquals(new Integer(2), Game.get("guideStep"));
        assertEquals(Boolean.FALSE, Game.get("guideFailed"));
        assertEquals(Boolean.FALSE, Game.get("guideSending"));
    }

    @Test
    public void refusedPaidMessageShowsTheErrorAndLeavesTheFlag() throws Exception {
        // flagIndex is static and is read by markSent, so it must be set before the thread starts.
        GameCanvas.flagIndex = 3;
        runVerify();
        assertEquals(Boolean.TRUE, Game.get("sendError"));
        assertEquals(Boolean.FALSE, Game.get("sendPending"));
        assertEquals(Boolean.FALSE, Game.get("scriptRunning"));
        // markSent runs only after a delivered send, so a refusal leaves the store with no record.
        assertEquals(null, smsFlags());
    }

    @Test
    public void deliveredPaidMessageSetsTheFlagAndResumesTheScript() throws Exception {
        org.microemu.cldc.sms.Connection.setDelivering(true);
        GameCanvas.flagIndex = 3;
        Game.set("scriptWaiting", Boolean.TRUE);
        runVerify();
        byte[] flags = smsFlags();
        assertEquals(1, flags[3]);
        // With no record yet, markSent starts from six zero bytes, so only slot 3 becomes 1 and
        // its neighbours stay 0.
        assertEquals(0, flags[2]);
        assertEquals(Boolean.FALSE, Game.get("sendError"));
        assertEquals(Boolean.FALSE, Game.get("sendPending"));
        assertEquals(Boolean.TRUE, Game.get("scriptRunning"));
        assertEquals(Boolean.FALSE, Game.get("scriptWaiting"));
    }

    private static byte[] smsFlags() throws Exception {
        RecordStore store = RecordStore.openRecordStore("sms", true);
        byte[] flags = store.getNumRecords() == 0 ? null : store.getRecord(1);
        store.closeRecordStore();
        return flags;
    }

    private static void runVerify() throws Exception {
        VerifyThread thread = new VerifyThread(Game.canvas);
        thread.start();
        // VerifyThread is a Thread, so it is started and joined; the 5 s bound keeps a stuck send
        // from hanging the test.
        thread.join(5000);
    }
}
