package avg;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Drives the real MIDlet, run headless in MicroEmulator with the 240x320 phone, the way a player
 * does: key presses in, the canvas's own fields read back.
 */
public class Game {

    static final int CONFIRM = -6;
    static final int BACK = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static GameCanvas canvas;

    /**
     * Starts the MIDlet once in this JVM and waits for the splash.
     */
    static GameCanvas launch() throws Exception {
        if (canvas == null) {
            Headless.main(new String[]{"--device", "phone240/device.xml", "--appclassloader", "system",
                "--rms", "memory", "avg.Main20100827124251234"});
            for (int i = 0; i < 100 && canvas == null; i++) {
                Thread.sleep(100);
                if (Main20100827124251234.midlet != null) {
                    canvas = (GameCanvas) Display.getDisplay(Main20100827124251234.midlet).getCurrent();
                }
            }
        }
        return canvas;
    }

    /**
     * Starts the MIDlet, answers the sound prompt with soundKey and waits for the title menu.
     */
    static GameCanvas boot(int soundKey) throws Exception {
        if (canvas == null) {
            launch();
            press(CONFIRM);
            waitFor("splashPhase", "1");
            press(soundKey);
            waitFor("screenMode", "1");
            waitFor("wipeActive", "false");
        }
        return canvas;
    }

    /**
     * Holds a key for about two frames, as a player's press.
     */
    static void press(int key) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(250);
        canvas.keyReleased(key);
        Thread.sleep(50);
    }

    static void pressAll(int[] keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
        }
    }

    static Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object call(Object target, String name) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name, new Class[0]);
        m.setAccessible(true);
        return m.invoke(target, new Object[0]);
    }

    static byte slot(int index) throws Exception {
        return ((byte[]) get("variables"))[index];
    }

    static String options() throws Exception {
        String[] options = (String[]) get("options");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; options != null && i < options.length; i++) {
            sb.append(i == 0 ? "" : ",").append(options[i]);
        }
        return sb.toString();
    }

    /**
     * Waits up to 20 s for a field of the canvas to read value.
     */
    static void waitFor(String name, String value) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (value.equals(String.valueOf(get(name)))) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError(name + " never became " + value + ", is " + get(name));
    }

    /**
     * Confirms each dialog line once it is shown whole, until the script waits on a page.
     * Returns the dialog texts seen, one line each.
     */
    static String dialogs() throws Exception {
        StringBuffer seen = new StringBuffer();
        String[] last = null;
        for (int i = 0; i < 400; i++) {
            String[] lines = (String[]) get("dialogLines");
            if (lines != null && lines != last) {
                for (int j = 0; j < lines.length; j++) {
                    seen.append(lines[j]);
                }
                seen.append('\n');
                last = lines;
            }
            if (Boolean.TRUE.equals(get("scriptWaiting")) && lines == null && "0".equals(String.valueOf(get("fadeState")))
                    && "3".equals(String.valueOf(get("screenMode")))) {
                return seen.toString();
            }
            if (lines != null) {
                press(CONFIRM);
            } else {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("the script never waited; saw " + seen);
    }

    /**
     * Leaves whatever runs for the title menu, as the exit prompt does, and empties the stores.
     */
    static void toTitle() throws Exception {
        set("paused", Boolean.TRUE);
        Thread.sleep(300);
        call(canvas, "resetGame");
        set("fadeState", new Integer(0));
        set("inputLocked", Boolean.FALSE);
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        set("paused", Boolean.FALSE);
        Thread.sleep(200);
    }

    /**
     * From the title menu: a new game through the story text and the opening dialogs, up to the
     * choice. Returns the dialog texts.
     */
    static String newGame() throws Exception {
        press(FIRE);
        press(CONFIRM);
        return dialogs();
    }
}
