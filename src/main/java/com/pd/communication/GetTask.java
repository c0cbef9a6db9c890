/*
 * Performs one HTTP GET for a RestMessage on a worker thread and passes the result on by action
 * code. run sets a 10-second connect and 15-second read timeout, executes the GET on the message
 * URL, and on HTTP 200 gives the body bytes to the protocol parser. Connection failures are not
 * sent to ErrorHandler; sendErrorMsg builds a JSON object with status "9999" and a localized
 * message and feeds it to the same parser. Status errors and parse failures go to ErrorHandler
 * instead, and the client is shut down at the end of every run.
 */
package com.pd.communication;

import com.pd.R;
import com.pd.cow_outletplugin.common.Utils;
import com.pd.engine.AppEngine;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送请求
 */
public class GetTask implements Runnable {
	
	/**
	 * Gives the URL and the action code that selects the parser and error routing; set once in the
	 * constructor.
	 */
	private RestMessage mMsg;
	
	private static final int REQUEST_TIMEOUT = 10*1000;//设置请求超时10秒钟
    /**
     * A read timeout throws a different exception from the connect one, so it reaches the generic
     * catch and reports http_net_error, not http_timeout.
     */
    private static final int SO_TIMEOUT = 15*1000;  //设置等待数据超时时间15秒钟


	public GetTask(RestMessage msg) {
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
		
		// No body, headers or query are added; everything the request needs must already be in the
		// message URL.
		HttpGet httpGet = newHttpGet(mMsg.getUrl());
		
		 //请求HttpClient,取得HttpResponse
		HttpResponse httpResponse = null;
        // On either exception httpResponse stays null, so the listener sees only the synthetic
        // JSON and never the status branch below.
        try{
        	httpResponse = httpClient.execute(httpGet);
        //请求失败
        }
        catch(ConnectTimeoutException e){
        	sendErrorMsg(AppEngine.getInstance().getContext().getResources().getString(R.string.http_timeout));
        }
        catch (Exception e) {
        	sendErrorMsg(AppEngine.getInstance().getContext().getResources().getString(R.string.http_net_error));
        	e.printStackTrace();
        }
        
        // Same dispatch as the POST tasks: 200 to the parser, 404 and 500 to their own strings,
        // any other code to http_error_unknow.
        if (null != httpResponse) {
        	
            //取得返回的状态码
            int responseCode = httpResponse.getStatusLine().getStatusCode();

            if(responseCode == HttpStatus.SC_OK){

                 Utils.debug("HttpStatus.SC_OK, Action = " + mMsg.getAction());
                 
                 // A 200 for an action of 0 or less is reported as a bad request and the body is
                 // never read.
                 if(mMsg.getAction() > 0)
                 {
                     try{

                         // The body is read fully into memory; a read or parser exception becomes
                         // http_error_unknow.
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
        // Shuts down this task's own client on every caught path; no connection outlives the run.
        httpClient.getConnectionManager().shutdown();
		
	}
	
	/**
	 * A plain GET on the given URL; the URL must be a valid URI string.
	 */
	private HttpGet newHttpGet(String url) {
		return new HttpGet(url);
	}
	
	/**
	 * Lets connection failures reach the parser as a response-shaped JSON object, so the handler
	 * for mMsg's action sees them like a server reply with status "9999" and an empty phone_model.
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

}
