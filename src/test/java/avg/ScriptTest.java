/*
 * Feeds hand-built byte scripts to a GameCanvas that is never shown and checks conditions, task
 * offsets, fades and scene menus. interpreter installs the bytes and seeds slots 1-3, then the
 * tests call private methods by name through Game.call or Method.invoke and read private fields
 * back. The names used here must therefore match GameCanvas exactly.
 */
package avg;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Rules of the script interpreter, run on a canvas of its own that no loop drives.
 */
public class ScriptTest {

    private GameCanvas canvas;

    /**
     * A canvas whose script is the given bytes and whose slots 1-3 hold 1, 2 and 3.
     */
    static GameCanvas interpreter(byte[] script) throws Exception {
        Game.launch();
        GameCanvas canvas = new GameCanvas();
        // The stream wraps the array directly, so every read starts at byte 0 of the given script;
        // the slots array is then written in place.
        Game.field("scriptStream").set(canvas, new DataInputStream(new ByteArrayInputStream(script)));
        byte[] slots = (byte[]) Game.field("variables").get(canvas);
        slots[1] = 1;
        slots[2] = 2;
        slots[3] = 3;
        return canvas;
    }

    private Object get(String name) throws Exception {
        return Game.field(name).get(canvas);
    }

    private int next() throws Exception {
        return ((Byte) Game.call(canvas, "readScriptByte")).intValue();
    }

    /**
     * Runs an if/else on the given tests, with a then-block of 77, an else-block of 88 and 99
     * after the construct; returns the byte the script reads next.
     */
    static int branch(byte[] tests, boolean withElse, byte[] slots) throws Exception {
        // Layout: the tests, a short length 1 and the then-byte 77, an else flag, and when it is
        // set a short length 1 with the byte 88, then 99. After runConditions the next byte must
        // be 77 if the tests hold, 88 if they fail with an else, and 99 if they fail without one.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.write(tests);
        out.writeShort(1);
        out.writeByte(77);
        out.writeByte(withElse ? 1 : 0);
        if (withElse) {
            out.writeShort(1);
            out.writeByte(88);
        }
        out.writeByte(99);
        GameCanvas canvas = interpreter(b.toByteArray());
        if (slots != null) {
            Game.field("variables").set(canvas, slots);
        }
        Game.call(canvas, "runConditions");
        return ((Byte) Game.call(canvas, "readScriptByte")).intValue();
    }

    /**
     * Each list opens with a test count, and a byte 1 (and) or 2 (or) joins each later test, as
     * the comments show. Joins apply left to right, so the third case is (true or false) and
     * false, giving 88.
     */
    @Test
    public void conditionsCombineLeftToRightAndPickTheBlock() throws Exception {
        // 1 == 1 and 2 == 5
        assertEquals(88, branch(new byte[]{2, 35, 0, 1, 0, 1, 1, 35, 0, 2, 0, 5}, true, null));
        // 1 == 9 or 2 == 2
        assertEquals(77, branch(new byte[]{2, 35, 0, 1, 0, 9, 2, 35, 0, 2, 0, 2}, true, null));
        // (1 == 1 or 2 == 9) and 3 == 9
        assertEquals(88, branch(new byte[]{3, 35, 0, 1, 0, 1, 2, 35, 0, 2, 0, 9, 1, 35, 0, 3, 0, 9}, true, null));
        // slot 1 < slot 2, slot 3 > 2
        assertEquals(77, branch(new byte[]{2, 46, 0, 1, 0, 2, 1, 33, 0, 3, 0, 2}, true, null));
        // false with no else: the script goes on after the construct
        assertEquals(99, branch(new byte[]{1, 47, 0, 1, 0, 2}, false, null));
    }

    @Test
    public void taskOffsetsPointAtEachTaskBody() throws Exception {
        // A short count of 3, then per task a short id, a short body length and the body. Task 1's
        // body starts at byte 6; task 7's id and length take bytes 9-12, so its body starts at 13;
        // task 12's starts at 19.
        canvas = interpreter(new byte[]{0, 3, 0, 1, 0, 3, 11, 12, 13, 0, 7, 0, 2, 21, 22, 0, 12, 0, 1, 31});
        Game.call(canvas, "readOffsets");
        int[] offsets = (int[]) get("taskOffsets");
        assertEquals(6, offsets[1]);
        assertEquals(13, offsets[7]);
        assertEquals(19, offsets[12]);
        int[] tasks = {12, 7, 1};
        int[] first = {31, 21, 11};
        for (int i = 0; i < tasks.length; i++) {
            java.lang.reflect.Method m = GameCanvas.class.getDeclaredMethod("gotoTask", new Class[]{Integer.TYPE});
            m.setAccessible(true);
            m.invoke(canvas, new Object[]{new Integer(tasks[i])});
            assertEquals(first[i], next());
        }
    }

    @Test
    public void fadesHandControlBackToTheScript() throws Exception {
        // 10 fade out to white, then 9 fade in, then 0
        canvas = interpreter(new byte[]{10, 0, 2, 9, 0});
        // This undriven canvas gets an off-screen 176x208 graphics before any opcode runs.
        Game.field("canvasGraphics").set(canvas, Image.createImage(176, 208).getGraphics());
        java.lang.reflect.Method run = GameCanvas.class.getDeclaredMethod("runOpcode", new Class[]{Integer.TYPE});
        run.setAccessible(true);
        // Opcode 10 takes the operand 2 and pauses the script with fadeState 2. It must resume
        // within 16 updateFade calls, before opcode 9 is read.
        run.invoke(canvas, new Object[]{new Integer(next())});
        assertEquals(Boolean.FALSE, get("scriptRunning"));
        assertEquals(new Integer(2), get("fadeState"));
        for (int i = 0; i < 16; i++) {
            Game.call(canvas, "updateFade");
        }
        assertEquals(Boolean.TRUE, get("scriptRunning"));
        run.invoke(canvas, new Object[]{new Integer(next())});
        assertEquals(new Integer(1), get("fadeState"));
        assertEquals(Boolean.FALSE, get("scriptRunning"));
        for (int i = 0; i < 16; i++) {
            Game.call(canvas, "updateFade");
        }
        assertEquals(new Integer(0), get("fadeState"));
        assertEquals(Boolean.TRUE, get("scriptRunning"));
        assertEquals(Boolean.FALSE, get("inputLocked"));
    }

    @Test
    public void moveListAndMapFollowLinkedAndParentScenes() throws Exception {
        canvas = interpreter(new byte[0]);
        Vector scenes = (Vector) get("scenes");
        Vector announce = new Vector();
        // Each entry is {id, stage}, and a non-zero stage also marks the scene linked, so scenes 2
        // and 4 are linked and scenes 1 and 3 are not.
        int[][] layout = {{1, 0}, {2, 1}, {3, 0}, {4, 1}};
        String[] labels = {"一", "二", "三", "四"};
        for (int i = 0; i < layout.length; i++) {
            RoleData scene = new RoleData();
            scene.id = layout[i][0];
            scene.stage = layout[i][1];
            scene.linked = layout[i][1] != 0;
            scenes.addElement(scene);
            announce.addElement(new Object[]{new Integer(scene.id), labels[i], "去" + labels[i], new Integer(0), new Integer(0)});
        }
        Game.field("sceneAnnounce").set(canvas, announce);
        byte[] slots = (byte[]) get("variables");
        // From scene 1 the menu offers the plain labels of 2 and 4. From 2 or 4 it offers the
        // prefixed text of scene 1, then the other linked scene's label. From 3 it offers only the
        // fixed final entry.
        String[] expected = {"二,四,离开", "去一,四,离开", "离开", "去一,二,离开"};
        int[] mapIndex = {0, 0, 1, 0};
        for (int i = 0; i < layout.length; i++) {
            slots[1] = (byte) layout[i][0];
            Game.call(canvas, "loadSubScenes");
            String[] options = (String[]) get("options");
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < options.length; j++) {
                sb.append(j == 0 ? "" : ",").append(options[j]);
            }
            assertEquals(expected[i], sb.toString());
            Game.call(canvas, "loadSceneChoices");
            int[] ids = (int[]) get("sceneIds");
            // sceneIds always has two entries with scene 3 second, and mapIndex is 1 only when the
            // current scene is 3.
            assertEquals(2, ids.length);
            assertEquals(3, ids[1]);
            assertEquals(mapIndex[i], ((Integer) get("mapIndex")).intValue());
        }
    }
}
