/*
 * Drives the title menu from a fresh boot where the sound prompt got BACK, checking the cursor,
 * the help and about pages, the continue entry and the sound toggle through fields read by name.
 * Entries counted by DOWN presses from 0 are: 1 continue, 2 sound, 3 help, 4 about and 5 exit.
 */
package avg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The title menu and the pages it opens, with sound turned off at the prompt.
 */
public class TitleTest {

    @Before
    public void setUp() throws Exception {
        Game.boot(Game.BACK);
        Game.toTitle();
    }

    @Test
    public void soundPromptBackTurnsSoundOff() throws Exception {
        assertFalse(Main20100827124251234.soundEnabled);
        assertEquals(1, ((Integer) Game.get("screenMode")).intValue());
    }

    @Test
    public void upAndDownCycleThroughTheSixEntries() throws Exception {
        // Six DOWN presses wrap the cursor from 5 back to 0, and one UP from 0 wraps it to 5.
        int[] down = {1, 2, 3, 4, 5, 0};
        for (int i = 0; i < down.length; i++) {
            Game.press(Game.DOWN);
            assertEquals(down[i], ((Integer) Game.get("selectedIndex")).intValue());
        }
        Game.press(Game.UP);
        assertEquals(5, ((Integer) Game.get("selectedIndex")).intValue());
    }

    @Test
    public void leftAndRightLeaveTheCursorWhereItIs() throws Exception {
        Game.press(Game.RIGHT);
        assertEquals(0, ((Integer) Game.get("selectedIndex")).intValue());
        Game.press(Game.LEFT);
        assertEquals(0, ((Integer) Game.get("selectedIndex")).intValue());
    }

    @Test
    public void helpAndAboutShowTheirLinesAndScroll() throws Exception {
        String[] fields = {"helpLines", "aboutLines"};
        for (int page = 0; page < 2; page++) {
            // Help is three DOWNs from the top and opens screenMode 4; about is four DOWNs and
            // opens mode 5.
            Game.pressAll(page == 0 ? new int[]{Game.DOWN, Game.DOWN, Game.DOWN} : new int[]{Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN});
            Game.press(Game.FIRE);
            assertEquals(4 + page, ((Integer) Game.get("screenMode")).intValue());
            String[] lines = (String[]) Game.get(fields[page]);
            assertEquals(page == 0 ? "游戏帮助" : "游戏相关", lines[0]);
            // One DOWN per line overshoots, so textOffset must clamp at lines.length - 5. For a
            // 12-line page that is 7, and one UP then gives 6.
            for (int i = 0; i < lines.length; i++) {
                Game.press(Game.DOWN);
            }
            assertEquals(lines.length - 5, ((Integer) Game.get("textOffset")).intValue());
            Game.press(Game.UP);
            assertEquals(lines.length - 6, ((Integer) Game.get("textOffset")).intValue());
            Game.press(Game.BACK);
            assertEquals(1, ((Integer) Game.get("screenMode")).intValue());
            // The about page's four DOWNs count from entry 0 again after this call.
            Game.toTitle();
        }
    }

    @Test
    public void continueWithoutSaveSaysSo() throws Exception {
        Game.pressAll(new int[]{Game.DOWN, Game.FIRE});
        assertEquals("没有存档", Game.get("toastMessage"));
        assertEquals(1, ((Integer) Game.get("screenMode")).intValue());
    }

    @Test
    public void soundEntryTogglesTheTitleMusic() throws Exception {
        // setUp left sound off, so CONFIRM on entry 2 turns it on. A second CONFIRM must turn it
        // off and clear the static player field.
        Game.pressAll(new int[]{Game.DOWN, Game.DOWN, Game.CONFIRM});
        // Starting the player holds up the frame; wait until a frame has taken a key again.
        Game.canvas.keyPressed('9');
        Game.waitFor("lastKey", "0");
        assertTrue(Main20100827124251234.soundEnabled);
        assertNotNull(player());
        Game.press(Game.CONFIRM);
        assertFalse(Main20100827124251234.soundEnabled);
        assertNull(player());
    }

    private static Object player() throws Exception {
        java.lang.reflect.Field f = Main20100827124251234.class.getDeclaredField("player");
        f.setAccessible(true);
        return f.get(null);
    }
}
