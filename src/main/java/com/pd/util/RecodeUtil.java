/*
 * Turns a cloud server status code into user-facing text from the app's string resources, in the
 * language of the given context.
 */
package com.pd.util;

import android.content.Context;

import com.pd.R;

/**
 * The text for a status code of the cloud server.
 */
public class RecodeUtil {

    public static final int SUCCESS = 111;
    public static final int PARAM_ERROR = 1001;
    public static final int LOGIN_ELSEWHERE = 1002;
    public static final int NO_USER = 1003;
    public static final int MEMBER_EXISTS = 1004;
    public static final int MAX_MEMBER = 1005;
    public static final int NO_PERMISSION = 1007;
    public static final int DATABASE_ERROR = 1008;
    public static final int FILE_TYPE_ERROR = 1009;
    public static final int UPLOAD_FAILED = 1010;
    public static final int NET_ERROR = 9999;

    /**
     * @param phoneModel
     *            for 1002, the model of the phone that logged in since
     */
    public static String getStringByCode(Context context, int code, String phoneModel) {
        switch (code) {
        case SUCCESS:
            return context.getString(R.string.action_succ);
        case PARAM_ERROR:
            return context.getString(R.string.param_error);
        case LOGIN_ELSEWHERE:
            // The phone model fills the message's placeholder, and null becomes "" so the text
            // still formats.
            return context.getString(R.string.login_again, phoneModel == null ? "" : phoneModel);
        case NO_USER:
            return context.getString(R.string.no_user);
        case MEMBER_EXISTS:
            return context.getString(R.string.member_exists);
        case MAX_MEMBER:
            return context.getString(R.string.max_member_error);
        case NO_PERMISSION:
            return context.getString(R.string.no_parmay);
        case DATABASE_ERROR:
            return context.getString(R.string.database_error);
        case FILE_TYPE_ERROR:
            return context.getString(R.string.file_type_error);
        case UPLOAD_FAILED:
            return context.getString(R.string.upload_file_failed);
        case NET_ERROR:
            return context.getString(R.string.http_net_error);
        default:
            // Any other code yields the generic server-error text with the number appended. For
            // example, 1006 is not listed above, so it shows that text followed by "1006".
            return context.getString(R.string.server_error) + code;
        }
    }
}
