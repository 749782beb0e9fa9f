package javax.wireless.messaging;

/**
 * Stand-in for the phone's WMA API (JSR 120), which no registry serves: only the members the app
 * calls. Lives on MicroEmulator's class path, not in the MIDlet suite.
 */
public interface Message {
    void setAddress(String address);
}
