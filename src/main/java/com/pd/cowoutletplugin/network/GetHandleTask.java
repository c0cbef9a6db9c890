/*
 * Performs one HTTP GET for a RestMessage and turns the reply into events on the shared bus. The
 * message supplies both the URL and an action code. The body is read line by line into one string,
 * and the action code then decides how that string is parsed. Action 98 posts a list of
 * DeviceScanResult, and actions 105, 107 and 110 post an OperateResult carrying a success flag.
 * Streams and the connection are released in the finally block whatever the outcome.
 */
package com.pd.cowoutletplugin.network;

import com.pd.cowoutletplugin.entity.DeviceScanResult;
import com.pd.cowoutletplugin.entity.OperateResult;
import com.pd.cowoutletplugin.entity.RestMessage;
import com.pd.cowoutletplugin.util.BusProvider;
import com.pd.cowoutletplugin.util.GsonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetHandleTask implements Runnable
{
	/**
	 * This timeout covers connecting and reading.
	 */
	int REQUEST_TIMEOUT = 10 * 1000;// 10秒

	RestMessage msg;

	public GetHandleTask(RestMessage msg) {
		this.msg = msg;
	}

	@Override
	public void run()
	{
		HttpURLConnection conn = null;
		BufferedReader reader = null;
		InputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		// Lines are joined with no separator, so line breaks in the body are gone before GsonUtils
		// parses it.
		String result = "";
		try {
			URL url = new URL(msg.getUrl());
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(REQUEST_TIMEOUT);
			conn.setReadTimeout(REQUEST_TIMEOUT);
			// For error status codes getInputStream throws, so those replies end in the catch
			// block, as other statuses do from the status check.
			inputStream = conn.getInputStream();
			inputStreamReader = new InputStreamReader(inputStream);
			reader = new BufferedReader(inputStreamReader);
			int statusCode = conn.getResponseCode();
			if (statusCode == HttpURLConnection.HTTP_OK) {
				String tmp = null;
				while ((tmp = reader.readLine()) != null)
				{
					result += tmp;
				}
				// One OperateResult serves the whole switch. An action code other than the four
				// handled here reads the body but posts nothing.
				OperateResult operate = new OperateResult();
				switch (msg.getAction()) {
					case 98:
						// Action 98 posts only when GsonUtils.hasStatus accepts the body;
						// otherwise subscribers receive no event for this request.
						if (GsonUtils.getInstance().hasStatus(result)) {
							BusProvider.getInstance().post(GsonUtils.getInstance().parseDataList(result, DeviceScanResult.class));
						}
						break;

					case 105:
						operate.operate = 105;
						if (GsonUtils.getInstance().isSuccess(result)) {
							operate.success = true;
						} else {
							operate.success = false;
						}
						BusProvider.getInstance().post(operate);
						break;
					case 107:
						operate.operate = 107;
						if (GsonUtils.getInstance().isSuccess(result)) {
							operate.success = true;
						} else {
							operate.success = false;
						}
						BusProvider.getInstance().post(operate);
						break;
					case 110:
						operate.operate = 110;
						if (GsonUtils.getInstance().isSuccess(result)) {
							operate.success = true;
						} else {
							operate.success = false;
						}
						BusProvider.getInstance().post(operate);
						break;
				}
			} else {
				throw new IOException("HTTP " + statusCode);
			}
		} catch (Exception e) {
			// A failure of action 105, 107 or 110 posts an OperateResult without success.
			e.printStackTrace();
			if (msg.getAction() == 105 || msg.getAction() == 107 || msg.getAction() == 110) {
				OperateResult operate = new OperateResult();
				operate.operate = msg.getAction();
				BusProvider.getInstance().post(operate);
			}
		} finally {
			// The readers are closed from outermost to innermost. A close failure is only logged,
			// and disconnect still runs because it sits outside this inner try.
			try {
				if (reader != null) {
					reader.close();
				}
				if (inputStreamReader != null) {
					inputStreamReader.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
