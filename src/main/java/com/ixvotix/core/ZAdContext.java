package com.ixvotix.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zf3.core.ZLog;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * What the ad providers share: connectivity, the debug flag, the advertising id, one ad thread
 * with its scheduler, and an event bus of its own on which AdvertisingId.Updated is posted once
 * the id is known. The start creates it and registers it in the ServiceLocator.
 */
public class ZAdContext {
    private static final String TAG = "ZAdContext";

    private final Context m_context;
    private final EventBus m_adEventBus = EventBus.builder().build();
    private final ScheduledThreadPoolExecutor m_adThread =
            new ScheduledThreadPoolExecutor(1, runnable -> new Thread(runnable, "AdThread"));
    private volatile String m_advertisingId;

    public ZAdContext(Context context) {
        m_context = context.getApplicationContext();
        runOnAdThread(() -> {
            try {
                m_advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(m_context).getId();
                m_adEventBus.post(new AdvertisingId.Updated());
            } catch (Exception e) {
                ZLog.error(TAG, "Advertising id is not available: " + e.getMessage());
            }
        });
    }

    public boolean hasInternetConnection() {
        ConnectivityManager manager = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public boolean isDebug() {
        return (m_context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Null until the id has been read. */
    public String getAdvertisingId() {
        return m_advertisingId;
    }

    public EventBus getAdEventBus() {
        return m_adEventBus;
    }

    public void runOnAdThread(Runnable runnable) {
        m_adThread.execute(runnable);
    }

    public ScheduledExecutorService getAdThreadScheduler() {
        return m_adThread;
    }
}
