/*
 * Turns a failed request into an ordinary reply: error builds a JSON object shaped like a server
 * answer and passes it, under the request's own action, to the protocol parser, so the waiting
 * screen handles it on its usual path.
 */
package com.pd.communication;

import com.pd.engine.AppEngine;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request that got no usable answer: the waiting screen receives its action with status 9999
 * and the message, as for a request that could not be sent.
 */
public class ErrorHandler {

    private static final ErrorHandler instance = new ErrorHandler();

    public static ErrorHandler getInstance() {
        return instance;
    }

    public void error(int action, String msg) {
        try {
            JSONObject json = new JSONObject();
            json.put("status", "9999");
            json.put("msg", msg);
            // Screens pass optString("phone_model") to RecodeUtil along with the status, so the
            // field is filled here too.
            json.put("phone_model", "");
            AppEngine.getInstance().getProtocolParserUtil().parser(action, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
