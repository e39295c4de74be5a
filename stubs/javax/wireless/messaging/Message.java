package javax.wireless.messaging;

/** Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: the called members only. */
public interface Message {
}
