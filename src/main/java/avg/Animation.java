package avg;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One animation from browdata.bin, shown at the frame the script picks. Layout: byte animation
 * count; per animation a short byte length, a byte frame count and per frame a short length and
 * a PNG.
 */
public class Animation {

    private int index;
    private int frame;
    private Image[] frames;

    /**
     * Reads entry index (0-based) from the start of the stream, which must support reset.
     */
    public void load(int index, DataInputStream in) {
        this.index = index;
        try {
            in.reset();
            in.readByte();
            for (int i = 0; i < index; ++i) {
                Main20100827124251234.skipFully(in, in.readShort());
            }
            in.readShort();
            frames = new Image[in.readByte()];
            for (int i = 0; i < frames.length; ++i) {
                byte[] buffer = Main20100827124251234.readFully(in, in.readShort());
                frames[i] = Image.createImage(buffer, 0, buffer.length);
            }
        } catch (IOException e) {
        }
    }

    /**
     * Draws the current frame with its bottom centre at x, y.
     */
    public void draw(Graphics g, int x, int y) {
        if (frames != null) {
            g.drawImage(frames[frame], x, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public int getFrame() {
        return frame;
    }

    public int getIndex() {
        return index;
    }
}
