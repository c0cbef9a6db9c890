/*
 * Builds and sends one HTTP POST for a RestMessage, with a body shaped by the message's action
 * code. run sets 10-second connect and 20-second read timeouts, gets the request from newHttpPost,
 * executes it, and on HTTP 200 passes the raw body bytes to the protocol parser. Connection
 * failures go to sendErrorMsg as a JSON object with status "9999"; status codes and parse failures
 * go to ErrorHandler. newHttpPost builds multipart bodies for file and text uploads and
 * URL-encoded forms from a JSONObject in the message, and returns null for any action it does not
 * know. User id and author code are mostly read from the app settings at send time, though actions
 * 29 and 32 take them from the message's JSON.
 */
package com.pd.communication;

import android.os.Environment;
import android.util.Base64;

import com.pd.R;
import com.pd.cow_outletplugin.common.Utils;
import com.pd.engine.AppEngine;
import com.pd.util.D5Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送请求
 */
public class PostTask implements Runnable {

    D5Logger log = new D5Logger(getClass());

    /**
     * Carries URL, action, file path, the extra1–extra4 values and, for actions 29, 32 and 37, a
     * JSONObject; each action reads a different subset of these.
     */
    private RestMessage mMsg;

    private static final int REQUEST_TIMEOUT = 10*1000;//设置请求超时10秒钟
    /**
     * The longer read timeout here gives uploads more time; a read timeout still reaches the
     * generic catch, not the ConnectTimeoutException one.
     */
    private static final int SO_TIMEOUT = 20*1000; //设置等待数据超时时间20秒钟


    public PostTask(RestMessage msg) {
        this.mMsg = msg;
    }

    /**
     * Lets connection failures reach the parser registered for mMsg's action as a JSON reply with
     * status "9999" and an empty phone_model, instead of going through ErrorHandler.
     */
    private void sendErrorMsg(String msg){
        JSONObject jsonTimeout;
        try {
            jsonTimeout = new JSONObject();
            jsonTimeout.put("status", "9999");
            jsonTimeout.put("msg", msg);
            jsonTimeout.put("phone_model", "");
            AppEngine.getInstance().getProtocolParserUtil().parser(mMsg.getAction(), jsonTimeout);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }


    @Override
    public void run() {
        //创建HttpParams以用来设置HTTP参数
        BasicHttpParams httpParams = new BasicHttpParams();
        //设置连接超时和Socket超时
        HttpConnectionParams.setConnectionTimeout(httpParams, REQUEST_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);

        //创建一个HttpClient实例
        HttpClient httpClient = new DefaultHttpClient(httpParams);
        // Returns null for an unknown action, or when the action's body could not be built.
        HttpPost httpPost = newHttpPost();
        //请求HttpClient,取得HttpResponse
        HttpResponse httpResponse = null;
        // On either exception httpResponse stays null, so only the synthetic JSON message is
        // delivered and the status dispatch is skipped.
        try{
            httpResponse = httpClient.execute(httpPost);
            //请求失败
        }
        catch(ConnectTimeoutException e){
            sendErrorMsg(AppEngine.getInstance().getContext().getResources().getString(R.string.http_timeout));
        }
        catch (Exception e) {
            // Any failure other than a connect timeout is reported with the generic
            // R.string.unknown text, not http_net_error.
            sendErrorMsg(AppEngine.getInstance().getContext().getResources().getString(R.string.unknown));
        }

        // 200 goes to the parser; 404 and 500 have their own messages; any other code, including
        // other 2xx, is reported as unknown.
        if (null != httpResponse) {

            //取得返回的状态码
            int responseCode = httpResponse.getStatusLine().getStatusCode();

            if(responseCode == HttpStatus.SC_OK){
                Utils.debug("HttpStatus.SC_OK, Action = " + mMsg.getAction());

                // The body is parsed only when the action is positive; otherwise a 200 is still
                // reported as a bad request.
                if(mMsg.getAction() > 0)
                {
                    try{
                        // Reads the whole response into memory; a read or parser exception is
                        // reported as http_error_unknow.
                        byte [] response=EntityUtils.toByteArray(httpResponse.getEntity());
                        AppEngine.getInstance().getProtocolParserUtil().parser(mMsg.getAction(), response);

                    }catch(Exception e){
                        e.printStackTrace();
                        ErrorHandler.getInstance().error(mMsg.getAction(), AppEngine.getInstance().getContext().getResources().getString(R.string.http_error_unknow));
                    }

                }else{
                    ErrorHandler.getInstance().error(mMsg.getAction(), AppEngine.getInstance().getContext().getResources().getString(R.string.http_error_request));
                }

            }else if(responseCode == HttpStatus.SC_NOT_FOUND){
                ErrorHandler.getInstance().error(mMsg.getAction(), AppEngine.getInstance().getContext().getResources().getString(R.string.http_error_miss));
            }else if(responseCode == HttpStatus.SC_INTERNAL_SERVER_ERROR){
                ErrorHandler.getInstance().error(mMsg.getAction(), AppEngine.getInstance().getContext().getResources().getString(R.string.http_error_server_fail));

            }else{
                ErrorHandler.getInstance().error(mMsg.getAction(), AppEngine.getInstance().getContext().getResources().getString(R.string.http_error_unknow));
            }

        }
        // Runs after every caught outcome so each task releases its own connections; clients are
        // never shared between tasks.
        httpClient.getConnectionManager().shutdown();

    }

    /**
     * Picks the body by action code; each branch returns as soon as the entity is set. Any branch
     * that fails to build ends at the final return null.
     */
    private HttpPost newHttpPost()
    {
        try {

            // The message URL must parse as a URI here; every branch uses this same request
            // object.
            HttpPost httpPost = new HttpPost(mMsg.getUrl());


            // Action 20 uploads the file at the message's file path as nns_user_head, with extra1
            // as nns_version.
            if(mMsg.getAction() == 20){

                MultipartEntity mpEntity = new MultipartEntity();

                mpEntity.addPart("nns_method", new StringBody("20"));
                // The message must carry a file path for this action.
                File file=new File(mMsg.getFilePath());
                ContentBody cbFile = new FileBody(file);
                mpEntity.addPart("nns_user_head", cbFile);
                mpEntity.addPart("nns_version", new StringBody(mMsg.getExtra1()));
                mpEntity.addPart("nns_user_id", new StringBody(AppEngine.getInstance().getSetting().getUserId()));
                mpEntity.addPart("nns_author_code", new StringBody(AppEngine.getInstance().getSetting().getAuthorCode()));

                httpPost.setEntity(mpEntity);

                return httpPost;

            } else if(mMsg.getAction() == 22){

                // Action 22 uploads an image plus UTF-8 title and message id from extra1 and
                // extra2; extra3 and extra4 become nns_num and nns_total_num, and nns_address is
                // always sent empty.
                MultipartEntity mpEntity = new MultipartEntity();

                mpEntity.addPart("nns_method", new StringBody("22"));
                File file=new File(mMsg.getFilePath());
                ContentBody cbFile = new FileBody(file);
                mpEntity.addPart("nns_image", cbFile);
                mpEntity.addPart("nns_user_id", new StringBody(AppEngine.getInstance().getSetting().getUserId()));
                mpEntity.addPart("nns_title", new StringBody(mMsg.getExtra1(), Charset.forName("UTF-8")));
                mpEntity.addPart("nns_message_id", new StringBody(mMsg.getExtra2(), Charset.forName("UTF-8")));
                // extra3 and extra4 are numbers; concatenating with an empty string turns, for
                // example, 2 into the text "2".
                mpEntity.addPart("nns_num", new StringBody(mMsg.getExtra3()+"", Charset.forName("UTF-8")));
                mpEntity.addPart("nns_total_num", new StringBody(mMsg.getExtra4()+"", Charset.forName("UTF-8")));
                mpEntity.addPart("nns_address", new StringBody(""));
                mpEntity.addPart("nns_author_code", new StringBody(AppEngine.getInstance().getSetting().getAuthorCode()));

                httpPost.setEntity(mpEntity);

                return httpPost;

            } else if(mMsg.getAction() == 25){

                // Action 25 always sends content, address and size, and attaches a file only when
                // extra3 is positive.
                MultipartEntity mpEntity = new MultipartEntity();

                mpEntity.addPart("nns_method", new StringBody("25"));
                // extra3 picks the file part's name, so 2001 attaches the file as nns_audio; a
                // positive value outside 2000–2002 gives an empty part name.
                if (mMsg.getExtra3() > 0) {
                    String type = getFamilyMsgType(mMsg.getExtra3());
                    File file = new File(mMsg.getFilePath());
                    ContentBody cbFile = new FileBody(file);
                    mpEntity.addPart(type, cbFile);
                }
                mpEntity.addPart("nns_user_id", new StringBody(AppEngine.getInstance().getSetting().getUserId()));
                mpEntity.addPart("nns_author_code", new StringBody(AppEngine.getInstance().getSetting().getAuthorCode()));
                mpEntity.addPart("nns_content", new StringBody(mMsg.getExtra1(), Charset.forName("UTF-8")));
                mpEntity.addPart("nns_address", new StringBody(mMsg.getExtra2(), Charset.forName("UTF-8")));
                // The size is extra4 sent as text, independent of whether a file was attached.
                mpEntity.addPart("nns_size", new StringBody(mMsg.getExtra4()+"", Charset.forName("UTF-8")));


                httpPost.setEntity(mpEntity);

                return httpPost;

            } else if (mMsg.getAction() == 29) {

                try {
                    // Action 29 sends a URL-encoded UTF-8 form built from the JSONObject in the
                    // message; the ids come from that JSON, not from settings.
                    List<NameValuePair> list = new ArrayList<NameValuePair>();

                    // A non-JSONObject message object, or any missing key below, throws inside
                    // this try; the error is logged and the method falls through to return null.
                    JSONObject json = (JSONObject) mMsg.getObject();
                    // getInt lets nns_method be stored either as a number or as numeric text, and
                    // it is sent as its decimal string.
                    list.add(new BasicNameValuePair("nns_method", String.valueOf(json.getInt("nns_method"))));
                    list.add(new BasicNameValuePair("nns_user_id", json.getString("nns_user_id")));
                    list.add(new BasicNameValuePair("nns_author_code", json.getString("nns_author_code")));
                    list.add(new BasicNameValuePair("nns_data", json.getString("nns_data")));

                    HttpEntity entity = new UrlEncodedFormEntity(list, "UTF-8");
                    httpPost.setEntity(entity);

                    return httpPost;

                } catch (Exception e1) {
                    log.error("upload track(JSONException)", e1);
                }

            }else if(mMsg.getAction() == 32){

                try {
                    // Action 32 is the same URL-encoded form as action 29 with an extra nns_time
                    // field, and the same fall-through to null on any failure.
                    List<NameValuePair> list = new ArrayList<NameValuePair>();

                    JSONObject json = (JSONObject) mMsg.getObject();
                    list.add(new BasicNameValuePair("nns_method", String.valueOf(json.getInt("nns_method"))));
                    list.add(new BasicNameValuePair("nns_user_id", json.getString("nns_user_id")));
                    list.add(new BasicNameValuePair("nns_time", json.getString("nns_time")));
                    list.add(new BasicNameValuePair("nns_author_code", json.getString("nns_author_code")));
                    list.add(new BasicNameValuePair("nns_data", json.getString("nns_data")));

                    HttpEntity entity = new UrlEncodedFormEntity(list, "UTF-8");
                    httpPost.setEntity(entity);

                    return httpPost;

                } catch (Exception e1) {
                    log.error("upload trace(JSONException)", e1);
                }

            }else if(mMsg.getAction() == 37){

                try {
                    // Action 37 sends a multipart report whose video file is optional; without a
                    // file path nns_video is sent as an empty text part, so the field is always
                    // present.
                    ContentBody cbFile = null;
                    if(mMsg.getFilePath() != null){
                        cbFile = new FileBody(new File(mMsg.getFilePath()));
                    }
                    JSONObject json = (JSONObject) mMsg.getObject();
                    MultipartEntity mpEntity = new MultipartEntity();

                    // nns_method is the action number itself, here the text "37".
                    mpEntity.addPart("nns_method", new StringBody(mMsg.getAction() + ""));
                    mpEntity.addPart("nns_user_id", new StringBody(AppEngine.getInstance().getSetting().getUserId()));
                    mpEntity.addPart("nns_author_code", new StringBody(AppEngine.getInstance().getSetting().getAuthorCode()));
                    mpEntity.addPart("nns_version", new StringBody(json.getString("nns_version")));
                    mpEntity.addPart("nns_emergency_phone", new StringBody(json.getString("nns_emergency_phone")));
                    mpEntity.addPart("nns_type", new StringBody(json.getString("nns_type")));
                    // Only the address is sent as UTF-8; the other JSON fields use StringBody's
                    // default charset.
                    mpEntity.addPart("nns_address", new StringBody(json.getString("nns_address"),Charset.forName("UTF-8")));
                    mpEntity.addPart("nns_gps", new StringBody(json.getString("nns_gps")));
                    mpEntity.addPart("nns_video", (cbFile == null ? new StringBody("") : cbFile));
                    mpEntity.addPart("nns_remote_call_user", new StringBody(json.getString("nns_remote_call_user")));
                    mpEntity.addPart("nns_time", new StringBody(json.getString("nns_time")));
                    httpPost.setEntity(mpEntity);

                    return httpPost;

                } catch (Exception e1) {
                    log.error("upload trace(JSONException)", e1);
                }
            }else if(mMsg.getAction() == 500){

                try {
                    // Action 500 reads a fixed file from external storage and sends it
                    // Base64-encoded as a text part, with its size and name as separate parts.
                    String fileName = "test1.jpg";
                    File file = new File(Environment.getExternalStorageDirectory().getPath(), fileName);
                    FileInputStream fis = new FileInputStream(file);
                    int fileLength = fis.available();
                    byte[] bytes = new byte[fileLength];
                    fis.read(bytes,0,fileLength);
                    fis.close();
                    MultipartEntity mpEntity = new MultipartEntity();

                    mpEntity.addPart("filesize", new StringBody(fileLength + ""));
                    mpEntity.addPart("filename", new StringBody(fileName));
                    String fileData = Base64.encodeToString(bytes, Base64.DEFAULT);
                    System.out.println(fileData);
                    mpEntity.addPart("file", new StringBody(fileData));
                    httpPost.setEntity(mpEntity);
                    return httpPost;

                } catch (Exception e1) {
                    System.out.println("upload test");
                }
            }else if(mMsg.getAction() == 501){

                try {
                    MultipartEntity mpEntity = new MultipartEntity();

                    mpEntity.addPart("username", new StringBody("admin"));
                    mpEntity.addPart("password", new StringBody("PASSWORD_PLACEHOLDER"));
                    httpPost.setEntity(mpEntity);
                    return httpPost;

                } catch (Exception e1) {
                    System.out.println("login test");
                }
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Reached for any action without a branch, after an UnsupportedEncodingException, or when
        // a branch's own try fails, so run gets null.
        return null;

    }

    /**
     * Maps 2000 to nns_image, 2001 to nns_audio and 2002 to nns_video; any other value gives an
     * empty string, which action 25 then uses as the part name.
     */
    private String getFamilyMsgType(int t) {
        String type = "";
        switch (t) {
            case 2000:
                type = "nns_image";
                break;
            case 2001:
                type = "nns_audio";
                break;
            case 2002:
                type = "nns_video";
                break;
            default:
                break;
        }
        return type;
    }

}
