/*
 * Sends one RestMessage as a multipart HTTP POST and routes the outcome by the message's action
 * code. run sets 10-second connect and read timeouts, asks newHttpPost for the request and
 * executes it. On HTTP 200 it hands the raw body bytes to the app engine's protocol parser under
 * the same action. Every other outcome (timeout, other exception, non-positive action, 404, 500 or
 * any other status) is reported as a localized string to ErrorHandler with that action. Each run
 * builds, uses and shuts down its own client, and only action 103 gets a request body here.
 */
package com.pd.communication;

import com.pd.R;
import com.pd.cow_outletplugin.common.Utils;
import com.pd.engine.AppEngine;
import com.pd.util.D5Logger;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * 发送请求
 */
public class DevicePostTask implements Runnable {

    D5Logger log = new D5Logger(getClass());

    /**
     * Supplies the URL, action and extra1 payload; it is set once by the constructor and only read
     * afterwards, in run and newHttpPost on the worker thread.
     */
    private RestMessage mMsg;

    /**
     * REQUEST_TIMEOUT bounds only establishing the connection, which fails with the
     * ConnectTimeoutException caught in run; a read that exceeds SO_TIMEOUT throws a different
     * exception and so lands in the generic branch with http_net_error.
     */
    private static final int REQUEST_TIMEOUT = 10*1000;//设置请求超时10秒钟
    private static final int SO_TIMEOUT = 10*1000;  //设置等待数据超时时间10秒钟

    public DevicePostTask(RestMessage msg) {
        this.mMsg = msg;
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
        // Returns null for any action other than 103, or when a part cannot be encoded.
        HttpPost httpPost = newHttpPost();
        //请求HttpClient,取得HttpResponse
        HttpResponse httpResponse = null;
        // Both catches leave httpResponse null, so the status dispatch below is skipped and a
        // failed send yields one error report and no parsing.
        try{
            httpResponse = httpClient.execute(httpPost);
            //请求失败
        }
        catch(ConnectTimeoutException e)
        {

            Utils.debug("## Http request timeout");
            ErrorHandler.getInstance().error(mMsg.getAction(), AppEngine.getInstance().getContext().getResources().getString(R.string.http_timeout));

        }
        catch (Exception e) {

            e.printStackTrace();
            ErrorHandler.getInstance().error(mMsg.getAction(), AppEngine.getInstance().getContext().getResources().getString(R.string.http_net_error));

        }

        // Status dispatch: 200 goes to the parser, 404 and 500 get their own messages, and every
        // other code, including other 2xx, counts as unknown.
        if (null != httpResponse) {

            //取得返回的状态码
            int responseCode = httpResponse.getStatusLine().getStatusCode();

            if(responseCode == HttpStatus.SC_OK)
            {
                Utils.debug("HttpStatus.SC_OK, Action = " + mMsg.getAction());

                 // A 200 is parsed only for a positive action; 0 or a negative action is reported
                 // as a bad request even though the server answered.
                 if(mMsg.getAction() > 0)
                 {
                     try{

                         // The whole body is read into memory first; a failure while reading it or
                         // inside the parser is reported as http_error_unknow.
                         byte [] response=EntityUtils.toByteArray(httpResponse.getEntity());
                         AppEngine.getInstance().getProtocolParserUtil().parser(mMsg.getAction(), response);

                     }catch(Exception e){
                         e.printStackTrace();
                         ErrorHandler.getInstance().error(mMsg.getAction(), AppEngine.getInstance().getContext().getResources().getString(R.string.http_error_unknow));
                     }

                 }
                 else
                 {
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
        // Runs after every caught outcome, releasing this task's connections; the client is never
        // reused by another request.
        httpClient.getConnectionManager().shutdown();

    }

    private HttpPost newHttpPost()
    {
        try {

            // The message URL must be a valid URI string, since HttpPost parses it here.
            HttpPost httpPost = new HttpPost(mMsg.getUrl());

            if(mMsg.getAction() == 103){

                MultipartEntity mpEntity = new MultipartEntity();

                mpEntity.addPart("nns_method", new StringBody("103"));
                // Only the device data is encoded as UTF-8; the method, user id and author code
                // parts are built without an explicit charset.
                mpEntity.addPart("nns_device_data", new StringBody(mMsg.getExtra1(), Charset.forName("UTF-8")));
                // User id and author code come from the app settings at send time, not from the
                // message.
                mpEntity.addPart("nns_user_id", new StringBody(AppEngine.getInstance().getSetting().getUserId()));
                mpEntity.addPart("nns_author_code", new StringBody(AppEngine.getInstance().getSetting().getAuthorCode()));

                httpPost.setEntity(mpEntity);

                return httpPost;

            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Reached for every action except 103 and after an UnsupportedEncodingException, so the
        // caller gets null.
        return null;

    }

    /**
     * Maps 2000 to nns_image, 2001 to nns_audio and 2002 to nns_video; any other value gives an
     * empty string.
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
