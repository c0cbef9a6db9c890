/*
 * Builds every cloud request and queues it with RestClient. Query requests gather the shared
 * nns_method, nns_user_id and nns_author_code plus call-specific pairs into a Gson JsonObject, or
 * serialize a Msg entity with Gson, then turn the result into a GET URL on the server address.
 * File uploads and the device log instead fill a RestMessage's file path and extras. The user id
 * and author code are read from Setting at each call, so a request made before login carries empty
 * strings.
 */
package com.pd.engine;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pd.communication.RestClient;
import com.pd.communication.RestMessage;
import com.pd.cow_outletplugin.common.Utils;
import com.pd.cow_outletplugin.entity.MsgDeleteDevice;
import com.pd.cow_outletplugin.entity.MsgGetFamilyDevices;
import com.pd.cow_outletplugin.entity.MsgRenameDevice;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * The requests to the cloud server. Each method's action number is the action of its reply
 * (ProtocolParserUtil delivers it). Plain requests go by GET with nns_* fields; uploads by POST.
 */
public class ProtocolSendUtil {

    /**
     * One Gson serves every entity request. By default Gson leaves out null fields, so an entity
     * field that was never set sends no parameter at all.
     */
    private final Gson gson = new Gson();

    /**
     * Read at each call rather than cached, so a Setting rebuilt by a later AppEngine.init is
     * picked up.
     */
    private Setting setting() {
        return AppEngine.getInstance().getSetting();
    }

    /**
     * The fields every request carries: the method, the user's id and author code.
     */
    private JsonObject fields(int action, Object... pairs) {
        JsonObject fields = new JsonObject();
        // The action goes in first; get later reads nns_method back as an int to label the
        // RestMessage.
        fields.addProperty("nns_method", action);
        fields.addProperty("nns_user_id", setting().getUserId());
        fields.addProperty("nns_author_code", setting().getAuthorCode());
        // pairs must alternate a String key and a value and have even length, or pairs[i + 1]
        // throws ArrayIndexOutOfBoundsException. Each value is stored as text, so page 0 becomes
        // "0". String.valueOf turns null into "null", which is why callers pass "" for a missing
        // language or gps.
        for (int i = 0; i < pairs.length; i += 2) {
            fields.addProperty((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return fields;
    }

    private void get(JsonObject fields) {
        // The URL is the server address followed by every field in insertion order, e.g. get(39)
        // gives ?nns_method=39&nns_user_id=…&nns_author_code=….
        StringBuilder url = new StringBuilder(RestClient.getServerUrl());
        char separator = '?';
        try {
            for (Map.Entry<String, com.google.gson.JsonElement> field : fields.entrySet()) {
                url.append(separator).append(field.getKey()).append('=')
                        .append(URLEncoder.encode(field.getValue().getAsString(), "UTF-8"));
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            // The UTF-8 charset is always present, so this branch does not run.
            throw new IllegalStateException(e);
        }
        RestClient.addTask(RestClient.GET, new RestMessage(fields.get("nns_method").getAsInt(), url.toString()));
    }

    private void get(int action, Object... pairs) {
        get(fields(action, pairs));
    }

    /** Action 45. */
    public void autoLogin(String phone, String password, String smsCode, String language) {
        get(45, "nns_phone", phone, "nns_password", password, "nns_sms_code", smsCode, "nns_language",
                language == null ? "" : language, "nns_phone_model", Build.MODEL);
    }

    /** Action 46: the reply carries the push messages waiting for this phone. */
    public void updatePushId() {
        get(46, "nns_phone_model", Build.MODEL);
    }

    /** Action 300: the plugins with their firmware and relay server. */
    public void getPluginList() {
        get(300, "nns_app_id", RestClient.DJN_APP_ID);
    }

    /** Action 102. */
    public void getFamilyDevices() {
        // The entity route also sends nns_version, the app's version number as text, which the
        // pair-based requests do not send.
        MsgGetFamilyDevices msg = new MsgGetFamilyDevices();
        msg.setNns_method(102);
        msg.setNns_user_id(setting().getUserId());
        msg.setNns_author_code(setting().getAuthorCode());
        msg.setNns_version(String.valueOf(Utils.getVersionNum(AppEngine.getInstance().getContext())));
        get(gson.toJsonTree(msg).getAsJsonObject());
    }

    /** Action 6. */
    public void getFamilyMember() {
        get(6);
    }

    /** Action 8: a page (from 0) of the family's messages of one type (8 all, 6 notes, 3 photos, 2 devices). */
    public void getNews(int page, int type) {
        get(8, "nns_page", page, "nns_type", type);
    }

    /** Action 38. */
    public void sendFeedback(String content) {
        get(38, "nns_content", content);
    }

    /** Action 39. */
    public void getFeedback() {
        get(39);
    }

    /** Action 47. */
    public void disbandFamily() {
        get(47);
    }

    /** Action 48. */
    public void quitFamily(String primaryId) {
        get(48, "nns_primary_id", primaryId);
    }

    /** Action 15. */
    public void modifyNickname(String nickname, String memberId) {
        get(15, "nns_nickname", nickname, "nns_member_id", memberId);
    }

    /** Action 7. */
    public void delFamilyMember(String relationId) {
        get(7, "nns_relation_id", relationId);
    }

    /** Action 20: uploads the picture as the user's head. */
    public void modifyHead(String path, int version) {
        // Uploads go by POST to the file-post address with no query fields; the head's version
        // travels as text in extra1.
        RestMessage msg = new RestMessage(20, RestClient.getServerPostFileUrl());
        msg.setFilePath(path);
        msg.setExtra1(String.valueOf(version));
        RestClient.addTask(RestClient.POST, msg);
    }

    /** Action 12. */
    public void setPass(String password, String confirm) {
        get(12, "nns_password", password, "nns_password_confirm", confirm);
    }

    /** Action 49: the member becomes the family's admin. */
    public void transferFamily(String memberId) {
        get(49, "nns_member_id", memberId);
    }

    /** Action 23. */
    public void delPhoto(String id) {
        get(23, "nns_id", id);
    }

    /** Action 54: a page (from 0) of system messages. */
    public void getSysMsg(int page) {
        get(54, "nns_page", page);
    }

    /** Action 100; the reply is also posted on the bus as cmd add_family_device. */
    public void addFamilyDevice(int deviceType, int serverId, String mac, String nickname, int corporationId,
            String model, String gps, String bssid) {
        get(100, "nns_device_type", deviceType, "nns_product_id", RestClient.DJN_PRODUCT_ID, "nns_server_id",
                serverId, "nns_mac", mac, "nns_nickname", nickname, "nns_corporation_id", corporationId,
                "nns_model", model, "nns_gps", gps == null ? "" : gps, "nns_bssid", bssid);
    }

    /** Action 101; the reply is also posted on the bus as cmd delete_device. */
    public void deleteDevice(String deviceId, int type) {
        // Gson emits the entity's fields, which then go out by the same GET path as the pair-based
        // requests.
        MsgDeleteDevice msg = new MsgDeleteDevice();
        msg.setNns_method(101);
        msg.setNns_user_id(setting().getUserId());
        msg.setNns_author_code(setting().getAuthorCode());
        msg.setNns_device_id(deviceId);
        msg.setNns_type(type);
        get(gson.toJsonTree(msg).getAsJsonObject());
    }

    /** Action 104; the reply is also posted on the bus as cmd rename_device. */
    public void renameDevice(String deviceId, String nickname) {
        MsgRenameDevice msg = new MsgRenameDevice();
        msg.setNns_method(104);
        msg.setNns_user_id(setting().getUserId());
        msg.setNns_author_code(setting().getAuthorCode());
        msg.setNns_device_id(deviceId);
        msg.setNns_nickname(nickname);
        get(gson.toJsonTree(msg).getAsJsonObject());
    }

    /** Action 103: records what a user did to a device; the family's feed shows it. */
    public void uploadDeviceHandle(String deviceId, int type, String content, String time) {
        try {
            // The device log goes to the device server rather than the main one, as JSON text in
            // extra1 with the DEVICEPOST mode.
            JSONObject data = new JSONObject();
            data.put("device_id", deviceId);
            data.put("type", type);
            data.put("content", content);
            data.put("time", time);
            RestMessage msg = new RestMessage(103, RestClient.getDeviceServerUrl());
            msg.setExtra1(data.toString());
            RestClient.addTask(RestClient.DEVICEPOST, msg);
        } catch (org.json.JSONException e) {
            // With non-null keys and finite values, put cannot throw here; the checked exception
            // is rethrown unchecked so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    /** Action 16: the phone ("+CC-number") is invited into the family. */
    public void inviteMember(String phone) {
        get(16, "nns_phone", phone);
    }

    /** Action 10: whether this phone takes callback calls ("1") or not ("0"). */
    public void setCallback(String callback) {
        get(10, "nns_is_callback", callback);
    }

    /** Action 21: the family's photos. */
    public void getPhotos() {
        get(21);
    }

    /**
     * Action 25: a post of the feed; the file (if any) is a 2000 image, 2001 recording or 2002
     * video of that size.
     */
    public void addDynamic(String content, String address, String filePath, int fileType, int size) {
        RestMessage msg = new RestMessage(25, RestClient.getServerPostFileUrl());
        msg.setExtra1(content);
        msg.setExtra2(address);
        msg.setFilePath(filePath);
        // With no file the type is sent as 0, so whatever fileType was passed is ignored; size is
        // sent as given.
        msg.setExtra3(filePath == null ? 0 : fileType);
        msg.setExtra4(size);
        RestClient.addTask(RestClient.POST, msg);
    }

    /** Action 22: picture num of total under one title; messageId joins it to the first's message. */
    public void uploadPhoto(String path, String title, String messageId, int num, int total) {
        // Each picture of a batch is queued as its own POST task, carrying its position num out of
        // total.
        RestMessage msg = new RestMessage(22, RestClient.getServerPostFileUrl());
        msg.setFilePath(path);
        msg.setExtra1(title);
        msg.setExtra2(messageId);
        msg.setExtra3(num);
        msg.setExtra4(total);
        RestClient.addTask(RestClient.POST, msg);
    }
}
