/*
 * Blocking HTTP GET helper. get runs on the caller's thread, reads the body through
 * readResponseString, and reports to an HttpCallback whose method is chosen by status code or by a
 * thrown exception.
 */
package com.dravilix.encoder.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
	
	public static void get(String address, HttpCallback callback) {
		HttpURLConnection connection = null;
		Log.d("Yf_HttpUtil","http path:" + address);
		try {
			URL url = new URL(address);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			// Waits at most 3 seconds to connect and 3 seconds for each read.
			connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
            	// readResponseString returns null after a read error, so onSuccess can receive
            	// null.
            	callback.onSuccess(readResponseString(connection.getInputStream()));
            } else {
            	callback.onFailed(code);
            }
		} catch (Exception e) {
			// Also catches exceptions thrown inside onSuccess or onFailed, so such a callback can
			// be followed by onError for the same request.
			callback.onError(e);
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	
	public static String readResponseString(InputStream is) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count = -1;
            while((count = is.read(buffer)) != -1) {
                baos.write(buffer, 0, count);
            }
            is.close();
            
            //检查内容是否声明为gb2312编码
            String resp = new String(baos.toByteArray());
            if(resp.contains("charset=gb2312")){
            	resp = new String(baos.toByteArray(), "gb2312");
            }else{
            	resp = new String(baos.toByteArray(),"utf-8");
            }
            return resp;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public interface HttpCallback {
		void onSuccess(String response);
		void onFailed(int responseCode);
		void onError(Exception e);
	}
}
