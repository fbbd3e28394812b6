package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API (JSR 120): a text message, with the member the game
 * calls.
 */
public interface TextMessage extends Message {

    void setPayloadText(String text);
}
