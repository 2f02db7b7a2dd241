/*
 * Polls a config server for encoder settings for one stream and delivers them to a QueryListener.
 * queryConfig builds the request URL from the stream URL without its query string, the host parsed
 * from that URL and a client id made from the device id and the wlan0 MAC address, then posts
 * queryTask. Each run of queryTask schedules the next run and sends the GET on the executor.
 * downloadCallback hands replies to handleResponse, which fills the shared EncoderConfig and posts
 * events through eventHandler, so listener methods run on the thread that built this object.
 * stopQuery clears querying so late replies are dropped, and resets timestamp and queryCount.
 */
package com.dravilix.encoder.config;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dravilix.encoder.entity.EncoderConfig;
import com.dravilix.encoder.utils.HttpUtil;
import com.dravilix.encoder.utils.Log;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigQuery {
    private final String logTag = "Yfe_Config";
    private final String configBaseUrl = "https://config-server.example:8500/";
    private final String queryBaseUrl = "https://config-server.example:8500/query?";
    private final String configPrefsName = "YfConfig";
    private final String keyStreamName = "KEY_STREAM_NAME";
    private final String keyHardwareEncode = "HARDWARE_ENCODE";
    private final String keyEnableUdp = "ENABLE_UDP";
    private final String keyEnableHttpdns = "ENABLE_HTTPDNS";
    private final String keyCodeRate = "CODE_RATE";
    private final String keyFrameRate = "FRAME_RATE";
    private final String keyApply = "APPLY";
    private final String keyStableCachePercent = "STABLE_CACHE_PERCENT";
    private final String keyUnstableTime = "UNSTABLE_TIME";
    private final String keyIncreaseBitrate = "INCREASE_BITRATE";
    private final String keyDecreaseBitratePercent = "DECREASE_BITRATE_PERCENT";
    private final Context context;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String clientId;
    private final int timeoutMs = 2000;
    private String streamUrl;
    String clientHost;
    private Handler handler;
    private QueryListener listener;
    private String streamName = "";
    private boolean querying;
    /**
     * Poll delay in seconds, 30 until a reply's next_tm replaces it.
     */
    private int pollIntervalSec = 30;
    /**
     * Server timestamp from the last parsed reply, sent back with the next poll; 0 before the
     * first reply and after stopQuery.
     */
    private long timestamp;
    private String requestUrl;
    /**
     * Counts runs since the last stopQuery; from the second run on, queryTask rewrites the
     * timestamp in requestUrl.
     */
    private int queryCount = 0;

    public ConfigQuery(Context context, QueryListener listener) {
        this.context = context;
        this.clientId = this.buildClientId(context);
        this.listener = listener;
        // A Handler built with no arguments binds to the current thread's Looper, so the
        // constructor must run on a Looper thread, and queryTask runs there.
        handler = new Handler();
    }

    private void startQuery() {
        // Removing any pending run first keeps a single poll loop, so calling queryConfig again
        // restarts the schedule instead of adding a second loop.
        handler.removeCallbacks(queryTask);
        handler.postDelayed(queryTask, 0);
    }

    private void cancelQuery() {
        handler.removeCallbacks(queryTask);
        // Also drops listener events already queued, so no listener call arrives after stopQuery.
        eventHandler.removeCallbacksAndMessages(null);
    }

    // Polls the config server, rescheduling itself with the server-given interval
    private Runnable queryTask = new Runnable() {
        public void run() {
            ConfigQuery.this.querying = true;
            // The next run is scheduled before the request is sent, so polling keeps going even
            // when a request fails; the delay is read on each run, so a new next_tm of 10 gives
            // 10000 ms from the following cycle.
            ConfigQuery.this.handler.postDelayed(this, ConfigQuery.this.pollIntervalSec * 1000);
            ++ConfigQuery.this.queryCount;
            ConfigQuery.this.executor.execute(new Runnable() {
                public void run() {
                    if (ConfigQuery.this.queryCount > 1) {
                        // Replaces everything after the last '=' with the latest server timestamp,
                        // e.g. "...&timestamp=0" becomes "...&timestamp=1234"; this works because
                        // queryConfig puts timestamp last and the stream name has no query string.
                        ConfigQuery.this.requestUrl = ConfigQuery.this.requestUrl.substring(0, ConfigQuery.this.requestUrl.lastIndexOf("=") + 1) + ConfigQuery.this.timestamp;
                    }

                    // The reply or failure comes back through downloadCallback.
                    HttpUtil.get(ConfigQuery.this.requestUrl, ConfigQuery.this.downloadCallback);
                }
            });
        }
    };

    /**
     * Returns "<device id>_<mac>". Each lookup catches its own exceptions and keeps its default,
     * so one failing lookup does not stop the other; a null device id is formatted as "null".
     */
    private String buildClientId(Context context) {
        String imei = "";

        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
            imei = telephonyManager.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d("Yfe_Config", "imei : " + imei);

        String macAddress = "02:00:00:00:00:00";
        WifiManager wifiMan;
        // From Android M on, the MAC is read by going through the network interfaces instead of
        // from WifiManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Enumeration networkInterfaces = NetworkInterface.getNetworkInterfaces();

                while (networkInterfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = (NetworkInterface) networkInterfaces.nextElement();
                    byte[] addr = networkInterface.getHardwareAddress();
                    if (addr != null && addr.length != 0) {
                        StringBuilder buf = new StringBuilder();

                        for (byte b : addr) {
                            // %02X prints a negative byte as its unsigned value, so each byte
                            // becomes two uppercase hex digits and a colon.
                            buf.append(String.format("%02X:", Byte.valueOf(b)));
                        }

                        if (buf.length() > 0) {
                            // Drops the trailing colon, so bytes 0x0A, 0x1B give "0A:1B".
                            buf.deleteCharAt(buf.length() - 1);
                        }

                        // Every interface with a hardware address is formatted, but only the one
                        // named wlan0 is kept.
                        if (networkInterface.getName().equals("wlan0")) {
                            macAddress = buf.toString();
                            Log.d("---mac", "interfaceName=" + networkInterface.getName() + ", mac=" + macAddress);
                        }
                    }
                }
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                wifiMan = (WifiManager) context.getSystemService("wifi");
                macAddress = wifiMan.getConnectionInfo().getMacAddress();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.d("Yfe_Config", "macAddress : " + macAddress);
        return String.format("%s_%s", imei, macAddress);
    }

    /**
     * Empty or null URLs are ignored and any running poll continues; otherwise polling starts or
     * restarts at once.
     */
    public void queryConfig(String streamUrl) {
        if (TextUtils.isEmpty(streamUrl)) {
            return;
        } else {
            this.streamUrl = streamUrl;
            this.streamName = streamUrl;
            if (this.streamName.contains("?")) {
                this.streamName = this.streamName.substring(0, this.streamName.indexOf("?"));
            }

            Log.d("Yfe_Config", "mStream:" + this.streamName);
            this.clientHost = this.extractHost(streamUrl);
            Log.d("Yfe_Config", "mClient:" + this.clientHost);
            // Timestamp must stay the last parameter, since queryTask rewrites whatever follows
            // the last '='.
            this.requestUrl = String.format("%sstream=%s&client=%s&id=%s&timestamp=%s", this.queryBaseUrl, this.streamName, this.clientHost, this.clientId, this.timestamp);
            this.startQuery();
        }
    }

    private String extractHost(String url) {
        if (url != null && !url.trim().equals("")) {
            String reg = "(?<=://)[a-zA-Z\\.\\-0-9]+(?=[:/])";
            String ret = "";
            Pattern p = Pattern.compile(reg);
            Matcher m = p.matcher(url);
            if (m.find()) {
                ret = m.group();
            }

            return ret;
        } else {
            return "";
        }
    }

    public void stopQuery() {
        Log.d("Yfe_Config", "stopQueryConfig");
        // The flag is cleared first, so replies still in flight are ignored by downloadCallback.
        this.querying = false;
        this.cancelQuery();
        this.timestamp = 0L;
        this.queryCount = 0;
        Log.d("Yfe_Config", "mQueryCount-->" + this.queryCount);
    }

    private HttpUtil.HttpCallback downloadCallback = new HttpUtil.HttpCallback() {
        @Override
        public void onSuccess(String result) {
            Log.d("Yfe_Config", "onSuccess: " + result);
            if (!ConfigQuery.this.querying) {
                return;
            } else {
                ConfigQuery.this.handleResponse(result);
            }
        }

        @Override
        public void onFailed(int statusCode) {
            Log.d("Yfe_Config", "onFailed: " + statusCode);
            if (ConfigQuery.this.querying) {
                // Failure event: arg1 carries the HTTP status and arg2 is -1 in place of an
                // interval.
                ConfigQuery.this.postEvent(1, statusCode, -1, null);
            }
        }

        @Override
        public void onError(Exception e) {
            Log.d("Yfe_Config", "onError");
            if (ConfigQuery.this.querying) {
                ConfigQuery.this.postEvent(1, -1, -1, null);
            }
        }
    };

    /**
     * Shared across replies: a key missing from a reply leaves the value set by an earlier reply,
     * and the listener receives this same object each time.
     */
    EncoderConfig config = new EncoderConfig();

    private void handleResponse(String result) {
        JSONObject jo = null;
        JSONObject body = null;
        JSONObject adaptive = null;
        int ret = 0;

        try {
            // result, next_tm and timestamp are all required; if one is missing, a failure event
            // with interval 0 is posted, and fields read before the missing one keep their new
            // values.
            jo = new JSONObject(result);
            ret = jo.getInt("result");
            this.pollIntervalSec = jo.getInt("next_tm");
            this.timestamp = jo.getLong("timestamp");
        } catch (JSONException e) {
            e.printStackTrace();
            this.postEvent(1, -1, 0, null);
            return;
        }

        // 1 carries new settings, 2 is reported as a failure with errCode 2, 304 means unchanged
        // and posts nothing, and any other value is ignored without a log.
        if (ret == 1) {
            try {
                body = jo.getJSONObject("body");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            boolean enabled;
            try {
                // Each flag is true only for 1; a missing key logs a warning and leaves the
                // earlier value.
                enabled = body.getInt("code") == 1;
                this.config.setHardwareEncode(enabled);
            } catch (JSONException e) {
                Log.w("Yfe_Config", "no value of code");
            }

            try {
                enabled = body.getInt("udp") == 1;
                this.config.setEnableUdp(enabled);
            } catch (JSONException e) {
                Log.w("Yfe_Config", "no value of udp");
            }

            try {
                enabled = body.getInt("httpdns") == 1;
                this.config.setEnableHttpdns(enabled);
            } catch (JSONException e) {
                Log.w("Yfe_Config", "no value of httpdns");
            }

            int value;
            try {
                value = body.getInt("code_rate");
                this.config.setBitrate(value);
            } catch (JSONException e) {
                Log.w("Yfe_Config", "no value of code_rate");
            }

            try {
                value = body.getInt("frame_rate");
                this.config.setFrameRate(value);
            } catch (JSONException e) {
                Log.w("Yfe_Config", "no value of frame_rate");
            }

            try {
                enabled = body.getInt("apply") == 1;
                this.config.setForceStop(enabled);
            } catch (JSONException e) {
                Log.w("Yfe_Config", "no value of apply");
            }

            try {
                adaptive = body.getJSONObject("adaptive_bitrate");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (adaptive != null) {
                // A new object is built for each reply, so adaptive values from earlier replies
                // are not kept.
                EncoderConfig.AdaptiveBitrate adaptiveBitrate = this.config.new AdaptiveBitrate();

                try {
                    value = adaptive.getInt("stable_cache_percent");
                    adaptiveBitrate.setStableCachePercent(value);
                } catch (JSONException e) {
                    Log.w("Yfe_Config", "no value of stable_cache_percent");
                }

                try {
                    value = adaptive.getInt("unstable_time");
                    adaptiveBitrate.setUnstableTime(value);
                } catch (JSONException e) {
                    Log.w("Yfe_Config", "no value of unstable_time");
                }

                try {
                    value = adaptive.getInt("increase_bitrate");
                    adaptiveBitrate.setIncreaseBitrate(value);
                } catch (JSONException e) {
                    Log.w("Yfe_Config", "no value of increase_bitrate");
                }

                try {
                    value = adaptive.getInt("decrease_bitrate_percent");
                    adaptiveBitrate.setDecreaseBitratePercent(value);
                } catch (JSONException e) {
                    Log.w("Yfe_Config", "no value of decrease_bitrate_percent");
                }

                this.config.setAdaptiveBitrate(adaptiveBitrate);
            }

            // Success is posted only when a listener is set, with arg2 set to the new poll
            // interval.
            if (this.listener != null) {
                Log.d("Yfe_Config", "mQueryCount--->" + this.queryCount);
                Log.d("Yfe_Config", "postEvent ON_SUCCESS");
                this.postEvent(0, ret, this.pollIntervalSec, null);
            }
        } else if (ret == 2) {
            Log.d("Yfe_Config", "query config: " + ret);
            this.postEvent(1, ret, this.pollIntervalSec, null);
        } else if (ret == 304) {
            Log.d("Yfe_Config", "Config is not updated!");
        }
    }

    private ConfigQuery.CallbackHandler eventHandler = new ConfigQuery.CallbackHandler();

    /**
     * eventId becomes msg.what (0 success, 1 failure, 2 local), errCode becomes arg1 and interval
     * becomes arg2.
     */
    private void postEvent(int eventId, int errCode, int interval, Object obj) {
        if (this.eventHandler != null) {
            Message msg = this.eventHandler.obtainMessage(eventId, errCode, interval, obj);
            this.eventHandler.sendMessage(msg);
        }

    }

    public interface QueryListener {
        void onSuccess(EncoderConfig config, int interval);

        void onLocal(EncoderConfig config);

        void onFailed(int errCode, int interval);
    }

    /**
     * Runs listener calls on the thread that built this ConfigQuery; events arriving while
     * listener is null are dropped.
     */
    private class CallbackHandler extends Handler {
        private CallbackHandler() {
        }

        public void handleMessage(Message msg) {
            if (ConfigQuery.this.listener == null) {
                return;
            }

            switch (msg.what) {
                case 0:
                    ConfigQuery.this.listener.onSuccess(ConfigQuery.this.config, msg.arg2);
                    break;
                case 1:
                    ConfigQuery.this.listener.onFailed(msg.arg1, msg.arg2);
                    break;
                case 2:
                    ConfigQuery.this.listener.onLocal(ConfigQuery.this.config);
                    break;
                default:
                    break;
            }

        }
    }
}
