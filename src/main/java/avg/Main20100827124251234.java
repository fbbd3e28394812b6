package avg;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.pelbelix.MIDletBridge;

/**
 * The MIDlet: starts the GameCanvas and its loop, and holds the helpers the canvas calls for
 * music, the save game, text wrapping and stream reads.
 */
public class Main20100827124251234 extends MIDlet {

    private static final String SAVE_STORE = "save";
    public static Main20100827124251234 midlet;
    public static boolean soundEnabled;
    private static Player player;
    private GameCanvas canvas;

    /**
     * Creates the canvas, shows it and starts its loop on the first start; a resume only shows
     * it again.
     */
    protected void startApp() {
        midlet = this;
        if (canvas == null) {
            canvas = new GameCanvas();
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    /**
     * Stops the game loop and the music.
     */
    protected void destroyApp(boolean unconditional) {
        GameCanvas.running = false;
        stopMusic();
    }

    public void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Plays /name.mid while sound is on, looping when asked. A missing file or sound device is
     * ignored.
     */
    public static void playMusic(String name, boolean loop) {
        if (!soundEnabled) {
            return;
        }
        stopMusic();
        try {
            InputStream in = MIDletBridge.getResourceAsStream(Main20100827124251234.class, "/" + name + ".mid");
            player = Manager.createPlayer(in, "audio/midi");
            if (loop) {
                player.setLoopCount(-1);
            }
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public static void stopMusic() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    /**
     * Returns the saved game, or null when there is none.
     */
    public static byte[] loadData() {
        return readRecord(SAVE_STORE);
    }

    /**
     * Keeps data as the one saved game, replacing any earlier one.
     */
    public static void saveData(byte[] data) {
        writeRecord(SAVE_STORE, data);
    }

    /**
     * Returns record 1 of the named store, or null when it has none.
     */
    static byte[] readRecord(String name) {
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() != 0) {
                data = store.getRecord(1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Keeps data as record 1 of the named store.
     */
    static void writeRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits text into lines no wider than width pixels in font, breaking between characters.
     * Empty text gives one empty line.
     */
    public static String[] wrapText(String text, int width, Font font) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (line.length() > 0 && font.stringWidth(line.toString() + c) > width) {
                lines.addElement(line.toString());
                line = new StringBuffer();
            }
            line.append(c);
        }
        lines.addElement(line.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Reads n bytes; if the stream fails or ends first, the rest stay 0.
     */
    public static byte[] readFully(InputStream in, int n) {
        byte[] data = new byte[n];
        try {
            new DataInputStream(in).readFully(data);
        } catch (IOException e) {
        }
        return data;
    }

    public static void skipFully(InputStream in, int n) {
        readFully(in, n);
    }
}
