package cn.smssdk;

/**
 * STAND-IN for the SMSSDK's callback (the SDK is not served here).
 */
public class EventHandler {

    public void afterEvent(int event, int result, Object data) {
    }
}
