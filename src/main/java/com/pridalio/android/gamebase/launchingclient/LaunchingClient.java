/*
 * Fetches launching info for the configured app from the launching server over HTTP, and keeps
 * it fresh: after each fetch the next one is due refreshMs later, and the status counts as
 * expired statusMs after it was last read. The server answers GET {server}/launching and
 * GET {server}/launching/status with {"header":{"isSuccessful","resultCode","resultMessage"},
 * "launching":{...}} or {"header":{...},"status":{...}}. Results reach callbacks and listeners on
 * the main thread; a status whose code differs from the one held goes to the status listener.
 */
package com.pridalio.android.gamebase.launchingclient;

import android.os.Handler;
import android.os.Looper;

import com.pridalio.android.gamebase.GamebaseConfiguration;
import com.pridalio.android.gamebase.GamebaseDataCallback;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.ValueObject;
import com.pridalio.android.gamebase.launching.data.LaunchingInfo;
import com.pridalio.android.gamebase.launching.data.LaunchingStatus;
import com.pridalio.android.gamebase.launching.listeners.LaunchingStatusUpdateListener;
import com.pridalio.android.gamebase.launchinglistener.LaunchingInfoUpdateListener;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LaunchingClient {
    public static final String DOMAIN = "com.pridalio.android.gamebase.GamebaseLaunching";
    /** The launching server could not be reached or answered nothing readable. */
    public static final int NETWORK_ERROR = 2001;

    private final GamebaseConfiguration config;
    private final long refreshMs;
    private final long statusMs;
    private final LaunchingClientListener clientListener;
    private final LaunchingStatusUpdateListener statusListener;
    /**
     * Listeners are looped over on the main thread while others may be added from any thread; the
     * set stores a listener once.
     */
    private final Set<LaunchingInfoUpdateListener> infoListeners = new CopyOnWriteArraySet<>();
    private final OkHttpClient http = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable lets removeCallbacks find the pending refresh; a timed refresh passes no
     * callback.
     */
    private final Runnable scheduledRefresh = () -> refresh(null);

    /**
     * Both fields are written on the main thread but read through getLaunchingInfo and isExpired
     * from any thread.
     */
    private volatile LaunchingInfo launchingInfo;
    private volatile long lastReadTime;

    public LaunchingClient(GamebaseConfiguration config, long refreshMs, long statusMs,
                           LaunchingClientListener clientListener, LaunchingStatusUpdateListener statusListener) {
        this.config = config;
        this.refreshMs = refreshMs;
        this.statusMs = statusMs;
        this.clientListener = clientListener;
        this.statusListener = statusListener;
    }

    public LaunchingInfo getLaunchingInfo() {
        return launchingInfo;
    }

    public void addListener(LaunchingInfoUpdateListener listener) {
        infoListeners.add(listener);
    }

    public boolean isExpired() {
        // lastReadTime starts at 0, so it is expired before the first update. With statusMs 60000
        // and an update at t=1000000, it counts as expired from t=1060000.
        return System.currentTimeMillis() - lastReadTime >= statusMs;
    }

    /** Cancels the next scheduled refresh. */
    public void stop() {
        // A request already sent still schedules the next refresh when its answer arrives.
        mainHandler.removeCallbacks(scheduledRefresh);
    }

    public void refresh(GamebaseDataCallback<LaunchingInfo> callback) {
        // A manual refresh drops the pending timer so that only the one set after this answer
        // remains.
        mainHandler.removeCallbacks(scheduledRefresh);
        HttpUrl url = baseUrl("launching")
                .addQueryParameter("appVersion", config.getAppVersion())
                .addQueryParameter("userId", clientListener.getUserId())
                .addQueryParameter("lastCheckedNoticeTime", String.valueOf(clientListener.getLastCheckedNoticeTime()))
                .build();
        get(url, "launching", (body, e) -> {
            // On error the held info is kept unchanged and no listener is told.
            if (e == null) {
                LaunchingInfo info = ValueObject.fromJson(body.toString(), LaunchingInfo.class);
                updateInfo(info);
                for (LaunchingInfoUpdateListener listener : infoListeners) {
                    listener.onLaunchingInfoUpdate(info);
                }
            }
            // The next refresh is scheduled after success and after failure alike, so failures
            // retry every refreshMs.
            mainHandler.postDelayed(scheduledRefresh, refreshMs);
            if (callback != null) {
                // The callback gets the field, not info: after a failure this is the last good
                // info, or null if there was none.
                callback.onCallback(launchingInfo, e);
            }
        });
    }

    public void requestStatus(GamebaseDataCallback<LaunchingStatus> callback) {
        get(baseUrl("launching/status").build(), "status", (body, e) -> {
            LaunchingStatus status = null;
            if (e == null) {
                status = ValueObject.fromJson(body.toString(), LaunchingStatus.class);
                LaunchingInfo current = launchingInfo;
                // Without held info the status goes only to the callback; nothing is stored and
                // lastReadTime is not touched.
                if (current != null) {
                    updateInfo(current.withStatus(status));
                }
            }
            if (callback != null) {
                callback.onCallback(status, e);
            }
        });
    }

    private void updateInfo(LaunchingInfo info) {
        LaunchingInfo previous = launchingInfo;
        launchingInfo = info;
        lastReadTime = System.currentTimeMillis();
        // The first info never reaches the status listener. For example, codes 200 then 300 call
        // onUpdate with 300, while 200 then 200 call nothing.
        if (previous != null && previous.getStatus().getCode() != info.getStatus().getCode()) {
            statusListener.onUpdate(info.getStatus());
        }
    }

    private HttpUrl.Builder baseUrl(String path) {
        // HttpUrl.get throws on a malformed server URL in the calling thread, before any request
        // is made.
        HttpUrl server = HttpUrl.get(config.getLaunchingServerUrl());
        // addPathSegments splits "launching/status" into two segments.
        return server.newBuilder()
                .addPathSegments(path)
                .addQueryParameter("appId", config.getAppId());
    }

    private interface BodyCallback {
        void onBody(JSONObject body, GamebaseException e);
    }

    /** Fetches url and hands the object under key, or the error, to the main thread. */
    private void get(HttpUrl url, String key, BodyCallback callback) {
        Request.Builder request = new Request.Builder().url(url);
        String accessToken = clientListener.getAccessToken();
        if (accessToken != null) {
            request.header("X-Access-Token", accessToken);
        }
        // OkHttp runs these callbacks on its own threads, which is why every result goes through
        // deliver.
        http.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(null, GamebaseError.newErrorWithAppendMessage(DOMAIN, NETWORK_ERROR, e.toString(), e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A body that is not JSON, has no header, or lacks the key on success throws.
                    // The catch below reports it as NETWORK_ERROR.
                    JSONObject json = new JSONObject(response.body().string());
                    JSONObject header = json.getJSONObject("header");
                    if (header.optBoolean("isSuccessful")) {
                        deliver(json.getJSONObject(key), null);
                    } else {
                        // If resultCode is absent, optInt yields 0.
                        int resultCode = header.optInt("resultCode");
                        deliver(null, GamebaseError.newErrorWithAppendMessage(DOMAIN,
                                GamebaseError.newClientErrorCode(resultCode, "launching"),
                                header.optString("resultMessage")));
                    }
                } catch (Exception e) {
                    deliver(null, GamebaseError.newErrorWithAppendMessage(DOMAIN, NETWORK_ERROR, e.toString(), e));
                } finally {
                    // The response is closed on every path, including a failed parse.
                    response.close();
                }
            }

            private void deliver(JSONObject body, GamebaseException e) {
                mainHandler.post(() -> callback.onBody(body, e));
            }
        });
    }
}
