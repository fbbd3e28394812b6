/*
 * Plays the demo script with key presses through Game and checks what each step leaves behind:
 * canvas fields, the script's variable slots and the dialog texts shown. setUp boots once with
 * sound declined and then returns to the title with empty stores, so each test starts from the
 * title menu with no save. taskId tells which page is open, 0 being the top bar; slot 1 changes
 * with the place the player moves to; slots 6 to 8 hold the month, day and hour that clock joins.
 */
package avg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The demo script played through the real MIDlet, one flow of the walkthrough a test.
 */
public class PlayTest {

    @Before
    public void setUp() throws Exception {
        Game.boot(Game.BACK);
        Game.toTitle();
    }

    private static int num(String field) throws Exception {
        // Only Integer fields can be read this way; any other type fails the cast.
        return ((Integer) Game.get(field)).intValue();
    }

    private static String clock() throws Exception {
        // Formats slots 6, 7 and 8 as month/day hour, for example 5/31 23.
        return Game.slot(6) + "/" + Game.slot(7) + " " + Game.slot(8);
    }

    /** New game, then 休息: the player is on the top bar in 公寓 at 5/31 23. */
    static void restAtHome() throws Exception {
        Game.newGame();
        // DOWN moves from 出门 to 休息 in the first choice and FIRE picks it; dialogs then confirms
        // the rest text until the script waits on the top bar.
        Game.pressAll(new int[]{Game.DOWN, Game.FIRE});
        Game.dialogs();
    }

    @Test
    public void newGameTellsTheStoryThenPlaysTheOpening() throws Exception {
        // FIRE on the title menu starts a new game with the story text, whose storyY must drop
        // within 300 ms, showing that it scrolls up.
        Game.press(Game.FIRE);
        assertEquals(Boolean.TRUE, Game.get("storyActive"));
        int y = num("storyY");
        Thread.sleep(300);
        assertTrue(num("storyY") < y);
        // CONFIRM skips the story to the script screen; the first dialog is polled for up to 5 s
        // because it may appear only after a few frames.
        Game.press(Game.CONFIRM);
        Game.waitFor("screenMode", "3");
        String[] lines = null;
        for (int i = 0; i < 50 && lines == null; i++) {
            Thread.sleep(100);
            lines = (String[]) Game.get("dialogLines");
        }
        assertEquals(2, lines.length);
        // Just after the dialog appears the first line is still typing; dialogNextIndex reaching
        // the second line's length shows the whole text is out.
        assertTrue(num("dialogCharIndex") < lines[0].length());
        Game.waitFor("dialogNextIndex", String.valueOf(lines[1].length()));
        Animation view = (Animation) Game.get("dialogView");
        assertEquals(0, view.getIndex());
        assertEquals(0, view.getFrame());
        assertEquals(1, Game.slot(1));
        Game.press(Game.CONFIRM);
        Game.waitFor("speakerLabel", "房东");
        Game.dialogs();
        // After the opening, page 12 offers the first choice with 出门 first, which is why
        // restAtHome presses DOWN.
        assertEquals(12, num("taskId"));
        assertEquals("出门,休息", Game.options());
        assertEquals("房东", Game.get("speakerName"));
    }

    @Test
    public void restFadesAndMovesTheClockAnHour() throws Exception {
        Game.newGame();
        Game.pressAll(new int[]{Game.DOWN, Game.FIRE});
        // Resting fades out (state 2) and back in (state 1) before its dialog; one hour takes the
        // opening's 22 to 23.
        Game.waitFor("fadeState", "2");
        Game.waitFor("fadeState", "1");
        assertEquals("你睡了一会儿。\n", Game.dialogs());
        assertEquals("5/31 23", clock());
        assertEquals(0, num("taskId"));
    }

    @Test
    public void goingOutMovesToTheParkThreeHoursLater() throws Exception {
        Game.newGame();
        // FIRE takes 出门; three hours from 5/31 22 gives 25, which rolls over to 6/1 at hour 1.
        Game.press(Game.FIRE);
        assertEquals("你决定出门走走。\n夜里的公园，长椅上坐着一名女子。\n", Game.dialogs());
        assertEquals(3, Game.slot(1));
        assertEquals("6/1 1", clock());
    }

    @Test
    public void topBarSwitchesTabsAndAsksBeforeLeaving() throws Exception {
        restAtHome();
        // RIGHT and LEFT flip actionToggle between the two tabs; BACK opens the leave prompt on
        // page 1, CONFIRM there cancels to page 0, while DOWN and CONFIRM take the other answer
        // and leave for the title menu.
        Game.press(Game.RIGHT);
        assertEquals(1, num("actionToggle"));
        Game.press(Game.LEFT);
        assertEquals(0, num("actionToggle"));
        Game.press(Game.BACK);
        assertEquals(1, num("taskId"));
        Game.press(Game.CONFIRM);
        assertEquals(0, num("taskId"));
        Game.pressAll(new int[]{Game.BACK, Game.DOWN, Game.CONFIRM});
        assertEquals(1, num("screenMode"));
    }

    @Test
    public void guideFailsWithTheRefusingGateway() throws Exception {
        restAtHome();
        // Key '0' on the top bar opens the guide on page 18 at step 1; CONFIRM starts the sends,
        // which the emulator refuses here because delivery is off.
        Game.press('0');
        assertEquals(18, num("taskId"));
        assertEquals(1, num("guideStep"));
        Game.press(Game.CONFIRM);
        Game.waitFor("guideFailed", "true");
        assertEquals(Boolean.FALSE, Game.get("guideSending"));
        Game.press(Game.BACK);
        assertEquals(0, num("taskId"));
    }

    @Test
    public void investigateListsRolesAndTheirTabs() throws Exception {
        restAtHome();
        // FIRE lists the scene's roles on page 3; picking 房东 opens page 6 with slot 2 set to 1,
        // and each RIGHT moves to the next tab of that role.
        Game.press(Game.FIRE);
        assertEquals(3, num("taskId"));
        assertEquals("房东", Game.options());
        Game.press(Game.FIRE);
        assertEquals(6, num("taskId"));
        assertEquals(1, Game.slot(2));
        assertEquals("近况", Game.options());
        Game.press(Game.RIGHT);
        assertEquals("纸条", Game.options());
        Game.press(Game.RIGHT);
        assertEquals("钥匙", Game.options());
        Game.press(Game.FIRE);
        assertNotNull(Game.get("portrait"));
        assertEquals("一把旧钥匙", Game.get("itemText"));
        // BACK closes the item view and RIGHT from the last tab wraps to the first, 近况, whose
        // dialog keeps page 6 open afterwards.
        Game.pressAll(new int[]{Game.BACK, Game.RIGHT});
        assertEquals("近况", Game.options());
        Game.press(Game.FIRE);
        assertEquals("最近这一带不太平。\n", Game.dialogs());
        assertEquals(6, num("taskId"));
        Game.pressAll(new int[]{Game.BACK, Game.BACK});
        assertEquals(0, num("taskId"));
    }

    @Test
    public void moveListAndMapTakeThePlayerAround() throws Exception {
        restAtHome();
        // RIGHT then FIRE opens the move list, page 10; going downstairs changes slot 1 to 2
        // without moving the clock, and the list there is empty.
        Game.pressAll(new int[]{Game.RIGHT, Game.FIRE});
        assertEquals(10, num("taskId"));
        assertEquals("楼下,离开", Game.options());
        Game.press(Game.FIRE);
        assertEquals("楼下大厅空无一人。\n", Game.dialogs());
        assertEquals(2, Game.slot(1));
        assertEquals("5/31 23", clock());
        Game.press(Game.FIRE);
        assertEquals("", Game.options());
        Game.pressAll(new int[]{Game.BACK, Game.RIGHT, Game.FIRE});
        assertEquals("回公寓,离开", Game.options());
        // The second entry opens the map on page 11 at mapIndex 0, the current place, which it
        // refuses with a toast; LEFT steps to index 1.
        Game.pressAll(new int[]{Game.DOWN, Game.FIRE});
        assertEquals(11, num("taskId"));
        assertEquals(0, num("mapIndex"));
        Game.press(Game.FIRE);
        assertEquals("无法进入当前所在场景", Game.get("toastMessage"));
        Game.press(Game.LEFT);
        assertEquals(1, num("mapIndex"));
        Game.press(Game.BACK);
        assertEquals(10, num("taskId"));
        // Travelling to the park from the map costs three hours: 23 + 3 is 26, so the clock shows
        // 6/1 2.
        Game.pressAll(new int[]{Game.DOWN, Game.FIRE, Game.LEFT, Game.FIRE});
        Game.dialogs();
        assertEquals(3, Game.slot(1));
        assertEquals("6/1 2", clock());
    }

    @Test
    public void phoneTakesAPhotoAndDialsEachEntry() throws Exception {
        restAtHome();
        // Two CONFIRMs open the phone, page 13; the first option takes a photo.
        Game.pressAll(new int[]{Game.CONFIRM, Game.CONFIRM});
        assertEquals(13, num("taskId"));
        assertEquals("拍照,拨号", Game.options());
        Game.press(Game.CONFIRM);
        assertEquals("你拍了一张照片。\n", Game.dialogs());
        String[] answers = {"警局：这里是警局，请讲。\n", "朋友：这么晚了，有事吗？\n"};
        for (int i = 0; i < answers.length; i++) {
            // Each round reopens the phone and dials one entry, the first with CONFIRM and the
            // second after DOWN; slot 9 goes to 1, then 2.
            Game.pressAll(new int[]{Game.CONFIRM, Game.CONFIRM, Game.DOWN, Game.CONFIRM});
            assertEquals("警局,朋友", Game.options());
            Game.pressAll(i == 0 ? new int[]{Game.CONFIRM} : new int[]{Game.DOWN, Game.CONFIRM});
            assertEquals(answers[i], Game.dialogs());
            assertEquals(i + 1, Game.slot(9));
        }
    }

    @Test
    public void menuShowsItemsAndNotes() throws Exception {
        restAtHome();
        // CONFIRM, DOWN and CONFIRM open the items list, page 4; opening the key shows its
        // portrait and text and sets slot 3 to 5.
        Game.pressAll(new int[]{Game.CONFIRM, Game.DOWN, Game.CONFIRM});
        assertEquals(4, num("taskId"));
        assertEquals("钥匙", Game.options());
        Game.press(Game.CONFIRM);
        assertNotNull(Game.get("portrait"));
        assertEquals("一把旧钥匙", Game.get("itemText"));
        assertEquals(5, Game.slot(3));
        Game.press(Game.CONFIRM);
        assertEquals("一把旧钥匙，不知能开哪扇门。\n", Game.dialogs());
        Game.pressAll(new int[]{Game.CONFIRM, Game.DOWN, Game.DOWN, Game.CONFIRM});
        assertEquals("纸条", Game.options());
        Game.press(Game.CONFIRM);
        assertEquals("纸条上写着：1234。\n", Game.dialogs());
    }

    @Test
    public void menuSavesAndLoadsTheGame() throws Exception {
        restAtHome();
        // One UP from the top of the menu reaches load, which finds no save; a second UP reaches
        // save, confirmed twice.
        Game.pressAll(new int[]{Game.CONFIRM, Game.UP, Game.CONFIRM});
        assertEquals("没有存档", Game.get("toastMessage"));
        Game.pressAll(new int[]{Game.UP, Game.CONFIRM, Game.CONFIRM});
        assertEquals("存档完毕", Game.get("toastMessage"));
        assertNotNull(Main20100827124251234.loadData());
        Game.pressAll(new int[]{Game.RIGHT, Game.FIRE, Game.DOWN, Game.FIRE, Game.LEFT, Game.FIRE});
        Game.dialogs();
        // resIds is emptied by hand so that loading must rebuild it; after the load the scene, the
        // clock and resIds [5] all come from the save, not from the park trip.
        Game.set("resIds", new java.util.Vector());
        assertEquals(3, Game.slot(1));
        Game.pressAll(new int[]{Game.CONFIRM, Game.UP, Game.CONFIRM, Game.CONFIRM});
        Game.waitFor("fadeState", "0");
        assertEquals(1, Game.slot(1));
        assertEquals("5/31 23", clock());
        assertEquals("[5]", Game.get("resIds").toString());
    }

    @Test
    public void continueLoadsTheSavedGame() throws Exception {
        restAtHome();
        // Saves from the menu, then BACK, DOWN and CONFIRM leave for the title, where DOWN and
        // FIRE pick the saved game.
        Game.pressAll(new int[]{Game.CONFIRM, Game.DOWN, Game.DOWN, Game.DOWN, Game.CONFIRM, Game.CONFIRM});
        Game.pressAll(new int[]{Game.BACK, Game.DOWN, Game.CONFIRM});
        assertEquals(1, num("screenMode"));
        Game.pressAll(new int[]{Game.DOWN, Game.FIRE});
        Game.waitFor("screenMode", "3");
        Game.waitFor("fadeState", "0");
        assertEquals(1, Game.slot(1));
        assertEquals("5/31 23", clock());
        assertEquals("[5]", Game.get("resIds").toString());
    }

    @Test
    public void parkCodeLeadsToThePaidMessage() throws Exception {
        // Goes to the park, opens its role's tabs and shows the key; its dialog ends on the code
        // page 15, which takes four digit keys.
        Game.newGame();
        Game.press(Game.FIRE);
        Game.dialogs();
        Game.pressAll(new int[]{Game.FIRE, Game.FIRE});
        assertEquals("钥匙", Game.options());
        Game.press(Game.FIRE);
        Game.dialogs();
        assertEquals(15, num("taskId"));
        Game.pressAll(new int[]{'1', '1', '1', '1'});
        // A wrong code shows a toast and empties the buffer; 1234, the code on the note, is
        // accepted and leads to page 17.
        assertEquals("密码错误", Game.get("toastMessage"));
        assertEquals("", ((String[]) Game.get("inputBuffer"))[0]);
        Game.pressAll(new int[]{'1', '2', '3', '4'});
        assertEquals("没错，你果然知道。\n", Game.dialogs());
        assertEquals(17, num("taskId"));
        Game.press(Game.BACK);
        Game.waitFor("taskId", "16");
        // BACK from page 17 reaches page 16, where CONFIRM starts the paid send; the refusal sets
        // sendError and BACK then returns to the title menu.
        Game.press(Game.CONFIRM);
        Game.waitFor("sendError", "true");
        Game.press(Game.BACK);
        assertEquals(1, num("screenMode"));
    }
}
