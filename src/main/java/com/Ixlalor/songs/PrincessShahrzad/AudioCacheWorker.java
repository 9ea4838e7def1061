package com.Ixlalor.songs.PrincessShahrzad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Shared part of the audio cache's workers. Each request runs on the IntentService thread, and each
 * result goes out as a local broadcast carrying the request's extras back. A cancel intent is
 * handled on the main thread: the running work and the requests queued before it report CANCELLED,
 * and the cancel itself, reaching the worker thread last, lets later requests run again.
 */
public abstract class AudioCacheWorker extends IntentService {

    private static final String PREFIX = "com.example.songs.PrincessShahrzad.";

    /**
     * Start of the names of the extras that the workers and AudioCacheService pass each other.
     */
    protected static final String EXTRA_PREFIX = PREFIX + "extra.";

    private static final int NOTIFICATION_ID = 0x51;

    private final String actionCancel;

    private final String broadcastPrefix;

    /**
     * Set for the workers started with ContextCompat.startForegroundService.
     */
    private final boolean foreground;

    protected volatile boolean cancelled = false;

    private LocalBroadcastManager broadcaster;

    protected AudioCacheWorker(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
        actionCancel = PREFIX + name + ".action.CANCEL";
        broadcastPrefix = PREFIX + name + ".broadcast.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A foreground start is answered at once with startForeground; the work leaves the foreground
     * when it ends.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (foreground) {
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build());
        }
        if (intent != null && actionCancel.equals(intent.getAction())) {
            cancelled = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (actionCancel.equals(intent.getAction())) {
            cancelled = false;
        }
        else if (cancelled) {
            reply("CANCELLED", intent);
        }
        else {
            handleRequest(intent);
        }
        if (foreground) {
            stopForeground(true);
        }
    }

    protected abstract void handleRequest(Intent request);

    /**
     * Broadcasts the result named by its last segment, such as "SAVED", with the request's extras.
     */
    protected void reply(String result, Intent request) {
        Intent intent = new Intent(broadcastPrefix + result).addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        broadcaster.sendBroadcast(intent);
    }
}
