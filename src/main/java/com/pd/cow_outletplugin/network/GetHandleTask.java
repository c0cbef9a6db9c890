/*
 * Fetches the URL of a RestMessage over HTTP on a worker thread and turns the body into event-bus
 * posts chosen by the message's action code. The body is read line by line into one string. Action
 * 98 posts a parsed list of DeviceScanResult, while 105, 107 and 110 each post an OperateResult
 * whose operate field echoes the action and whose success flag comes from
 * GsonUtils.judgeProtocolOk. Any exception, including a non-200 status, ends in the catch block,
 * and the finally block closes the readers and disconnects in every case.
 */
package com.pd.cow_outletplugin.network;

import com.pd.communication.RestMessage;
import com.pd.cow_outletplugin.entity.DeviceScanResult;
import com.pd.cow_outletplugin.entity.OperateResult;
import com.pd.util.BusProvider;
import com.pd.util.GsonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetHandleTask implements Runnable
{
    /**
     * Request to run; supplies the URL and the action code that picks how the response is posted.
     */
    RestMessage msg;
    /**
     * Milliseconds (10 s); applied to connecting and to reading.
     */
    int REQUEST_TIMEOUT = 10000;

    public GetHandleTask(RestMessage msg) {
        this.msg = msg;
    }

    public void run() {
        HttpURLConnection conn = null;
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader bf = null;

        String resultData = "";
        try
        {
            URL url = new URL(msg.getUrl());
            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(this.REQUEST_TIMEOUT);
            conn.setReadTimeout(this.REQUEST_TIMEOUT);
            is = conn.getInputStream();
            isr = new InputStreamReader(is);
            bf = new BufferedReader(isr);
            // Only a 200 status parses the body; any other status throws below, so the catch block
            // reports the failure.
            if (conn.getResponseCode() == 200) {
                String line = "";
                do
                {
                    line = bf.readLine();
                    if (line == null) break;
                    // Lines are joined with no line breaks, so a body of "ab" and "cd" on two
                    // lines becomes "abcd" before parsing.
                    resultData = new StringBuilder(String.valueOf(resultData)).append(line).toString();
                }
                while (true);

                OperateResult result = new OperateResult();
                // Actions other than 98, 105, 107 and 110 read the body but post nothing.
                switch (msg.getAction())
                {
                case 98:
                    // The list is posted only when hasStatus accepts the body; otherwise action 98
                    // posts nothing, and it posts nothing on failure either, because the catch
                    // block handles only the other three codes.
                    if (GsonUtils.getInstance().hasStatus(resultData))
                        BusProvider.getInstance().post(GsonUtils.getInstance().json2List(resultData, DeviceScanResult.class));
                    break;
                // Cases 105, 107 and 110 differ only in the operate code they set.
                case 105:
                    result.operate = 105;
                    if (GsonUtils.getInstance().judgeProtocolOk(resultData))
                        result.success = true;
                    else {
                        result.success = false;
                    }
                    BusProvider.getInstance().post(result);
                    break;
                case 107:
                    result.operate = 107;
                    if (GsonUtils.getInstance().judgeProtocolOk(resultData))
                        result.success = true;
                    else {
                        result.success = false;
                    }
                    BusProvider.getInstance().post(result);
                    break;
                case 110:
                    result.operate = 110;
                    if (GsonUtils.getInstance().judgeProtocolOk(resultData))
                        result.success = true;
                    else {
                        result.success = false;
                    }
                    BusProvider.getInstance().post(result);
                    break;
                }
            } else
                throw new IOException("HTTP " + conn.getResponseCode());
        }
        catch (Exception e) {
            // A failure of action 105, 107 or 110 posts an OperateResult without success.
            e.printStackTrace();
            if (msg.getAction() == 105 || msg.getAction() == 107 || msg.getAction() == 110) {
                OperateResult result = new OperateResult();
                result.operate = msg.getAction();
                BusProvider.getInstance().post(result);
            }
        } finally {
            // Readers are closed from the outermost inward. A close failure is only logged, and
            // disconnect still runs because it sits outside this try.
            try {
                if (bf != null)
                    bf.close();
                if (isr != null)
                    isr.close();
                if (is != null)
                    is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null)
                conn.disconnect();
        }
    }
}
