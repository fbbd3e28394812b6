package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone network's SMS gateway, which MicroEmulator's Connector opens for sms://
 * addresses. The messages are paid, so this is a billing stand-in: send fails unless a test's own
 * call to setDelivering has let it deliver.
 */
public class Connection implements ClosedConnection, MessageConnection {

    private static boolean delivering;

    /**
     * Lets sends go through (true) or be refused (false). Only tests call this.
     */
    public static void setDelivering(boolean value) {
        delivering = value;
    }

    public javax.microedition.io.Connection open(String name) {
        return new Connection();
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            public void setPayloadText(String text) {
            }
        };
    }

    public void send(Message message) throws IOException {
        if (!delivering) {
            throw new IOException("message refused: not paid");
        }
    }

    public void close() {
    }
}
