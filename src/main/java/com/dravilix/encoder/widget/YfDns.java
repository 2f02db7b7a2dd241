/*
 * Resolves an rtmp or http stream URL through an HTTP DNS service and rewrites it to point at the
 * returned IP. getYfDnsUrl splits the URL with getParams and sends host, app and stream as a query
 * to BASE_URL on a worker thread. From the reply it builds protocol, IP, host, app and path into
 * the final URL. Results and a parallel timeout are posted as messages to EventHandler, which
 * passes only the first one after each request to the callback. IP and protocol stay in fields, so
 * getCacheDnsUrl can rewrite later URLs without a new request.
 */
package com.dravilix.encoder.widget;

import android.os.Handler;
import android.os.Message;

import com.dravilix.encoder.utils.HttpUtil;
import com.dravilix.encoder.utils.Log;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YfDns {
	private static final String TAG = "Yf_DNS";
	/**
	 * A cached pool, so overlapping lookups run on separate threads. Each lookup holds this
	 * instance while it writes the shared fields, so lookups run one at a time.
	 */
	private final ExecutorService lookupExecutor = 
			Executors.newCachedThreadPool();
	private static final String BASE_URL = "http://httpdns.example/d/10086";
	private static final String BASE_URL_IP = "http://203.0.113.21/d/10086";
	private static final String KEY_APP = "app";
	private static final String KEY_HOST = "host";
	private static final String KEY_STREAM = "stream";
	private static final String KEY_PATH = "path";
	private static final String RTMP = "rtmp://";
	private static final String HTTP = "http://";
	
	/**
	 * 解析json获取ip出错
	 */
	public static final int PARSER_ERROR = -201;
	
	/**
	 * 无效的输入url
	 */
	public static final int INVALID_URL_ERROR = -202;
	
	/**
	 * dns请求超时
	 */
	public static final int DNS_TIME_OUT = -203;
	
	/**
	 * Set by analyseUrl on every parse, so it reflects the last URL parsed, whether by a lookup or
	 * by getCacheDnsUrl.
	 */
	private String protocolHead = RTMP;
	
	private static final int ON_SUCCESS = 0;
	private static final int ON_FAILED = 1;
	private static final int ON_ERROR = 2;
	
	private YfDnsCallback mCallback;
	private static YfDns mInstance = null;
	
	private String finalUrl;
	private String finalIp;
	private String host;
	private JSONArray ipsArray;

	/**
	 * Shares one instance, and each call replaces its callback, so only the latest caller hears
	 * the result of a lookup still running.
	 */
	public static YfDns getInstance(YfDnsCallback callback){
		if(mInstance == null){
			mInstance = new YfDns();
		}
		mInstance.setmCallback(callback);
		return mInstance;
	}
	
	/**
	 * Gives a separate instance with its own handlers and cache, apart from the one getInstance
	 * shares.
	 */
	public YfDns(YfDnsCallback callback){
		setmCallback(callback);
	}
	
	private YfDns(){
	}
	
	public void setmCallback(YfDnsCallback mCallback) {
		this.mCallback = mCallback;
	}
	
	/**
	 * Created during construction, so this and the event handler run on the constructing thread's
	 * Looper, which must exist there; callbacks arrive on that thread.
	 */
	private Handler timeHandler = new Handler();
	private boolean handleResponse = true;
	
	public void getYfDnsUrl(final String url){
		// Default timeout is 2000 ms.
		getYfDnsUrl(url,200*10);
	}
	
	public void getYfDnsUrl(final String url, int timeout){
		// Reopens the gate that EventHandler closes after delivering, so this request's first
		// result or its timeout reaches the callback.
		handleResponse = true;
		// an earlier lookup's timeout is not this lookup's
		timeHandler.removeCallbacksAndMessages(null);
		lookupExecutor.execute(new Runnable() {
			
			@Override
			public void run() {
				synchronized (YfDns.this) {
					HashMap<String, String> params = getParams(url);
					if(params != null){
						getUrlAsync(params,null,false,BASE_URL);
					} else {
						postEvent(ON_ERROR,INVALID_URL_ERROR,0,null);
					}
				}
			}
		});
		
		// Races the lookup: if this fires first the callback gets DNS_TIME_OUT and the later
		// answer is dropped, though that answer still updates the cached IP used by
		// getCacheDnsUrl.
		timeHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				postEvent(ON_FAILED,DNS_TIME_OUT,0,null);
			}
		}, timeout);
	}
	
	/**
	 * Only an rtmp or http URL is rewritten to the cached IP; any other is returned as it is.
	 */
	public synchronized String getCacheDnsUrl(String url) {
		if (ipsArray != null && finalIp != null) {
			HashMap<String, String> params =getParams(url);
			if (params != null) {
				String cacheUrl = protocolHead + finalIp + "/" + params.get(KEY_HOST) + "/" + params.get(KEY_APP)  + "/" + params.get(KEY_PATH);
				Log.d(TAG,"final cache dns url:"+cacheUrl);
				return cacheUrl;
			}
		}
		return url;
	}
	
	private void getUrlAsync(final HashMap<String, String> params,final String finalUrl,
			final boolean isOkHost,final String baseUrl){
		// With isOkHost true it requests finalUrl and, on a failed status, error or answer without
		// an IP, retries once against baseUrl with isOkHost false; with false, failures go
		// straight to the callback.
		HttpUtil.get(appendUrl(isOkHost ? finalUrl : baseUrl,params), 
				new HttpUtil.HttpCallback() {
			
			@Override
			public void onSuccess(String response) {
				Log.d(TAG, "http get success:" + response);
				// an answer without an IP fails this lookup, whatever an earlier one found
				finalIp = null;
				try {
					JSONObject responseObj = new JSONObject(response);
					// A missing host or ips key throws JSONException and leaves finalIp null,
					// which ends in PARSER_ERROR or the baseUrl retry.
					host = responseObj.getString(KEY_HOST);
					ipsArray = responseObj.getJSONArray("ips");
					if (ipsArray != null && ipsArray.length() > 0) {
						finalIp = ipsArray.getString(0);// 获取第一个IP。
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (finalIp!= null) {
					YfDns.this.finalUrl =  protocolHead + finalIp + "/" + params.get(KEY_HOST) + "/" + params.get(KEY_APP)  + "/" + params.get(KEY_PATH);
					Log.d(TAG, "finalUrl:" + YfDns.this.finalUrl);
					postEvent(ON_SUCCESS, 0, 0, YfDns.this.finalUrl);
				} else {
					if(isOkHost){
						getUrlAsync(params,null,false,baseUrl);
					} else {
						postEvent(ON_FAILED, PARSER_ERROR, 0, null);
					}
				}
			}
			
			@Override
			public void onFailed(int responseCode) {
				Log.d(TAG, "http get failed:" + responseCode);
				if(!isOkHost){
					postEvent(ON_FAILED, responseCode, 0, null);
				} else {
					getUrlAsync(params,null,false,baseUrl);
				}
			}
			
			@Override
			public void onError(Exception e) {
				Log.d(TAG, "http get error:" + e);
				if(!isOkHost){
					postEvent(ON_ERROR, 0, 0, e);
				} else {
					getUrlAsync(params,null,false,baseUrl);
				}
			}
		});

	}

	/**
	 * 向消息接收器传递消息
	 */
	private void postEvent(int what, int arg1, int arg2, Object obj) {
		// The message is handled on the handler's thread even when posted from the worker thread
		// or the timer.
		if (mEventHandler != null) {
			mEventHandler.sendMessage(mEventHandler.obtainMessage(what, arg1, arg2, obj));
		}
	}

	/**
	 * 内部消息接收器
	 */
	private EventHandler mEventHandler = new EventHandler();
	 
	/**
	 * 消息接收器，只分发第一个结果
	 */
	private class EventHandler extends Handler {
		public void handleMessage(Message msg) {
			// Drops every message after a request's first, including the timeout or a late answer.
			if(!handleResponse || mCallback == null){
				return;
			}
			handleResponse = false;
			switch (msg.what) {
			case ON_SUCCESS:
				if (mCallback != null) {
					mCallback.onSuccess((String)msg.obj);
				}
				break;

			case ON_FAILED:
				if (mCallback != null) {
					mCallback.onFailed(msg.arg1);
				}
				break;

			case ON_ERROR:
				if (mCallback != null) {
					mCallback.onError((Exception)msg.obj);
				}
				break;

			default:
				break;
			}
		}
	}
	
	public static interface YfDnsCallback {
		
		public void onSuccess(String url);
		public void onFailed(int code);
		public void onError(Exception e);
	}
	
	public HashMap<String,String> getParams(String oriUrl){
		String[] params = analyseUrl(oriUrl);
		if (params != null) {
			HashMap<String,String> paramsMap = new HashMap<String,String>();
			for (int i = 0;i < params.length;i++) {
				Log.d(TAG, "Params:" + i + "," + params[i]);
				if(i == 0){
					paramsMap.put(KEY_HOST, params[0]);
				}
				
				if(i == 1){
					paramsMap.put(KEY_APP, params[1]);
				} else if(i == 2){
					StringBuilder pathBuffer= new StringBuilder();
					pathBuffer.append(params[2]);
					for(int j = 3;j < params.length;j++){
						pathBuffer.append("/");
						pathBuffer.append(params[j]);
					}
					
					String path = pathBuffer.toString();
					paramsMap.put(KEY_PATH, path);
					
					if(path.contains("?")){
						//带参数的流
						paramsMap.put(KEY_STREAM, path.split("\\?")[0]);
					} else {
						//普通的流
						paramsMap.put(KEY_STREAM, path);
					}
					break;
				}
			}
			
			return paramsMap;
		}
		return null;
	}
	
	private String appendUrl(String url,HashMap<String,String> params){
		 String result = url;
		 if(null != params ){
			 StringBuffer query = null;
			 // Every key except path becomes a query parameter, in HashMap iteration order, e.g.
			 // host, app and stream joined as ?key=value&key=value.
			 for(String key :params.keySet()){
				 if(KEY_PATH.equals(key)){
					 continue;
				 }
				 String value = params.get(key);
				
				 if(null == query){
					 query = new StringBuffer();
					 query.append("?");
				 }else{
					 query.append("&");
				 }
				 query.append(key);
				 query.append("=");
				 query.append(value);
				
			 }
			 if(null != query){
				 result  = result + query.toString();
			 }
		 }
	 		
		return result;
	}
	
	private String[] analyseUrl(String oriUrl){
		String[] rtmpParam = oriUrl.split(RTMP);
		if(rtmpParam.length > 1 && rtmpParam[1] != null){
			Log.d(TAG, "body ur:" + rtmpParam[1]);
			protocolHead = RTMP;
			return rtmpParam[1].split("/");
		} else {
			String[] httpParam = oriUrl.split(HTTP);
			if(httpParam.length > 1 && httpParam[1] != null){
				Log.d(TAG, "body ur:" + httpParam[1]);
				protocolHead = HTTP;
				return httpParam[1].split("/");
			} else {
				return null;
			}
		}
	}
}
