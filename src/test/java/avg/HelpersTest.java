/*
 * Checks two static helpers of the MIDlet inside the emulated phone: text wrapping measured with a
 * real font, and the save store, which keeps only the latest game in a single record.
 */
package avg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The MIDlet's helpers, on the emulated phone.
 */
public class HelpersTest {

    @BeforeClass
    public static void start() throws Exception {
        // Font metrics and RecordStore work only once the emulator runs, so the MIDlet is launched
        // before any test; launch returns at once if another class already started it.
        Game.launch();
    }

    @Test
    public void wrapTextKeepsEachLineWithinTheWidth() {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        String text = "深夜与一名神秘年轻女子的偶遇，使他卷入一连串蹊跷的事件。";
        // One pixel more than the first five characters lets exactly those five fit, so adding the
        // sixth pushes the line past the width and wrapText breaks there, as the first-line
        // assertion expects.
        int width = font.stringWidth("深夜与一名") + 1;
        String[] lines = Main20100827124251234.wrapText(text, width, font);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(font.stringWidth(lines[i]) <= width);
            joined.append(lines[i]);
        }
        assertEquals("深夜与一名", lines[0]);
        assertEquals(text, joined.toString());
        // Empty text never enters the loop, but the empty buffer is still added, giving one empty
        // line.
        assertArrayEquals(new String[]{""}, Main20100827124251234.wrapText("", width, font));
    }

    @Test
    public void theSaveStoreKeepsOneGame() throws Exception {
        assertNull(Main20100827124251234.loadData());
        // The first save finds no record and adds one; the second finds it and overwrites record
        // 1, so only {4, 5} remains.
        Main20100827124251234.saveData(new byte[]{1, 2, 3});
        Main20100827124251234.saveData(new byte[]{4, 5});
        assertArrayEquals(new byte[]{4, 5}, Main20100827124251234.loadData());
    }
}
