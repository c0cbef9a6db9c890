/*
 * Routes each reply by its action number. A byte body is first decoded as UTF-8 JSON. Plugin
 * actions are then tagged with a "cmd" and posted on the bus; action 46 goes only to PushUtils;
 * the rest go to HomeActivity for its actions, or else to the activity D5ActivityManager reports
 * as current.
 */
package com.pd.engine;

import com.pd.djn.manager.D5ActivityManager;
import com.pd.djn.ui.activity.BaseActivity;
import com.pd.djn.util.PushUtils;
import com.pd.util.BusProvider;
import com.pd.util.D5Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delivers the cloud server's replies: a plugin request's reply goes on the bus as JSON with its
 * "cmd"; the members, news and device-list replies go to the home screen; the push messages to PushUtils; every
 * other reply goes to the app screen in front.
 */
public class ProtocolParserUtil {

    private final D5Logger log = new D5Logger(getClass());

    private static final Map<Integer, String> PLUGIN_CMDS = new HashMap<Integer, String>();
    static {
        PLUGIN_CMDS.put(100, "add_family_device");
        PLUGIN_CMDS.put(101, "delete_device");
        PLUGIN_CMDS.put(104, "rename_device");
    }

    /**
     * The replies HomeActivity handles for what it shows (members, news, the device page),
     * whichever screen is in front or asked.
     */
    private static final List<Integer> HOME_ACTIONS = Arrays.asList(6, 8, 100, 102, 300);

    public void parser(int action, byte[] body) {
        try {
            // A body that is not a JSON object is logged together with its action, and the reply
            // is dropped.
            parser(action, new JSONObject(new String(body, "UTF-8")));
        } catch (Exception e) {
            log.error("reply to action " + action + " is no JSON object", e);
        }
    }

    public void parser(int action, JSONObject json) {
        String cmd = PLUGIN_CMDS.get(action);
        if (cmd != null) {
            try {
                // The cmd is written into the same object, so the screen that receives it below
                // also sees "cmd". Action 100 reaches both the bus and HomeActivity.
                json.put("cmd", cmd);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            BusProvider.getInstance().post(json);
        }
        if (action == 46) {
            PushUtils.getInstance().onPushMessages(json);
            return;
        }
        BaseActivity screen;
        if (HOME_ACTIONS.contains(action)) {
            screen = (BaseActivity) D5ActivityManager.getInstance().getActivity("com.pd.djn.ui.activity.HomeActivity");
        } else {
            screen = D5ActivityManager.getInstance().getCurrentActivity();
        }
        // When no such screen is open, the reply is dropped silently.
        if (screen != null) {
            screen.receive(action, json);
        }
    }
}
