package cn.smssdk;

import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the SMSSDK sign-in service (not served here). getVerificationCode "sends" a random
 * four-digit code to the phone: it is logged and kept where a real SMS would arrive
 * ({@link #sentCode}); submitVerificationCode checks a code against it. Results reach the
 * registered handlers on a worker thread, as with the real service.
 */
public class SMSSDK {

    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;
    public static final int RESULT_COMPLETE = -1;
    public static final int RESULT_ERROR = 0;

    private static final Map<String, String> SENT = new HashMap<String, String>();
    private static EventHandler handler;

    /**
     * Does nothing in this stub, unlike the SMSSDK, which sets up its service with the app key and
     * secret.
     */
    public static void initSDK(Context context, String appKey, String appSecret) {
    }

    public static void registerEventHandler(EventHandler eventHandler) {
        handler = eventHandler;
    }

    public static void unregisterEventHandler(EventHandler eventHandler) {
        if (handler == eventHandler) {
            handler = null;
        }
    }

    /**
     * No SMS is sent here. The code is a random number from 1000 to 9999, kept per country and
     * phone and logged, where the SMSSDK has its service text it.
     */
    public static void getVerificationCode(String country, String phone) {
        String code = String.valueOf(1000 + new SecureRandom().nextInt(9000));
        synchronized (SENT) {
            SENT.put(country + "-" + phone, code);
        }
        Log.i("SMSSDK", "SMS to +" + country + " " + phone + ": your code is " + code);
        answer(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, phone);
    }

    public static void submitVerificationCode(String country, String phone, String code) {
        boolean right;
        synchronized (SENT) {
            right = code != null && code.equals(SENT.get(country + "-" + phone));
        }
        answer(EVENT_SUBMIT_VERIFICATION_CODE, right ? RESULT_COMPLETE : RESULT_ERROR, phone);
    }

    /** The code last sent to the phone: what the SMS would show its owner. */
    public static String sentCode(String country, String phone) {
        synchronized (SENT) {
            return SENT.get(country + "-" + phone);
        }
    }

    private static void answer(final int event, final int result, final Object data) {
        final EventHandler target = handler;
        if (target != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    target.afterEvent(event, result, data);
                }
            }, "SMSSDK").start();
        }
    }
}
