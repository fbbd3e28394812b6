/*
 * Plays the launch from splash to title menu, then picks the exit entry. Name-ascending order
 * makes a_ run first, and b_ has no setup of its own, so it starts from the title menu and cursor
 * that a_ leaves.
 */
package avg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start as a player sees it, and the exit, which ends the MIDlet and so comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartExitTest {

    @Test
    public void a_startShowsSplashThenSoundPromptThenTitleMenu() throws Exception {
        Game.launch();
        assertEquals(0, ((Integer) Game.get("screenMode")).intValue());
        assertEquals(0, ((Integer) Game.get("splashPhase")).intValue());
        Game.press(Game.CONFIRM);
        Game.waitFor("splashPhase", "1");
        // Confirming at the sound prompt turns sound on, unlike the BACK the other test classes
        // boot with.
        Game.press(Game.CONFIRM);
        Game.waitFor("wipeActive", "true");
        assertTrue(Main20100827124251234.soundEnabled);
        assertEquals(1, ((Integer) Game.get("screenMode")).intValue());
        Game.waitFor("wipeActive", "false");
        assertEquals(0, ((Integer) Game.get("selectedIndex")).intValue());
    }

    @Test
    public void b_exitEntryEndsTheMidlet() throws Exception {
        // From entry 0, UP wraps to the last entry, 5.
        Game.press(Game.UP);
        assertEquals(5, ((Integer) Game.get("selectedIndex")).intValue());
        Game.press(Game.FIRE);
        assertFalse(GameCanvas.running);
        assertNull(org.microemu.MIDletBridge.getMIDletContext(Main20100827124251234.midlet));
    }
}
