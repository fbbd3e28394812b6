/*
 * Each test starts at the title menu of a game booted with the sound prompt answered by BACK, then
 * drives it with key presses and reads its state by field name; the odd test instead runs the
 * interpreter on its own through ScriptTest.branch.
 */
package avg;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/**
 * Rules the demo or the interpreter shows: the fade colour, the odd test, the restored
 * animation frame and the item a role is shown.
 */
public class RulesTest {

    @Before
    public void setUp() throws Exception {
        Game.boot(Game.BACK);
        Game.toTitle();
    }

    @Test
    public void restFadesToWhite() throws Exception {
        Game.newGame();
        Game.pressAll(new int[]{Game.DOWN, Game.FIRE});
        Game.waitFor("fadeState", "2");
        // The mask drops the alpha byte, so only the colour of the first fade pixel must be white.
        assertEquals(0xffffff, ((int[]) Game.get("fadePixels"))[0] & 0xffffff);
    }

    @Test
    public void oddTestHoldsWhateverTheSign() throws Exception {
        byte[] slots = new byte[50];
        slots[7] = -3;
        // Script 1, 36, 0, 7 is a single test on slot 7: -3 must pick the then-block (77) and -2
        // the else-block (88).
        assertEquals(77, ScriptTest.branch(new byte[]{1, 36, 0, 7}, true, slots));
        slots[7] = -2;
        assertEquals(88, ScriptTest.branch(new byte[]{1, 36, 0, 7}, true, slots));
    }

    @Test
    public void loadShowsTheAnimationFrameThatWasSaved() throws Exception {
        PlayTest.restAtHome();
        Game.pressAll(new int[]{Game.CONFIRM, Game.UP, Game.UP, Game.CONFIRM, Game.CONFIRM});
        Game.pressAll(new int[]{Game.CONFIRM, Game.UP, Game.CONFIRM, Game.CONFIRM});
        Game.waitFor("fadeState", "0");
        Animation view = (Animation) Game.get("dialogView");
        assertEquals(0, view.getIndex());
        assertEquals(0, view.getFrame());
    }

    @Test
    public void keyShownToTheLandlordReachesHisAnswer() throws Exception {
        PlayTest.restAtHome();
        Game.pressAll(new int[]{Game.FIRE, Game.FIRE, Game.RIGHT, Game.RIGHT, Game.FIRE, Game.FIRE});
        // The dialog must match exactly, the trailing newline included.
        assertEquals("这把钥匙不是这栋楼的。\n", Game.dialogs());
    }
}
