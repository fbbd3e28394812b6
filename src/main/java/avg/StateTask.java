package avg;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Buys the guide: sends one text message at a time until the "gonglue" counter reads 2, then
 * lets the guide page load. A failed send shows the failure page.
 */
public class StateTask implements Runnable {

    static final String NUMBER = "000-00000000";
    static final String TEXT = "GL";
    private GameCanvas canvas;

    public StateTask(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        boolean sent = true;
        while (sent && GameCanvas.guideCount(canvas) < 2) {
            sent = sendMessage(NUMBER, TEXT);
            if (sent) {
                GameCanvas.addGuideCount(canvas);
            }
        }
        if (sent) {
            GameCanvas.setGuideStep(canvas, 2);
            GameCanvas.setGuideTick(canvas, 0);
        } else {
            GameCanvas.setGuideFailed(canvas, true);
        }
        GameCanvas.setGuideSending(canvas, false);
    }

    /**
     * Sends text to number as a text message; false when it did not go out.
     */
    static boolean sendMessage(String number, String text) {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open("sms://" + number);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
