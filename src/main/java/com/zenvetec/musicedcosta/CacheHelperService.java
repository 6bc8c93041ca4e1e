package com.zenvetec.musicedcosta;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.ExecutorService;

/**
 * Base of the services that AudioCacheService starts: each request runs in turn on the
 * subclass's worker thread and is answered by a local broadcast. The service stops once its last
 * request is done.
 */
abstract class CacheHelperService extends Service {
    static final String EXTRA = "com.zenvetec.musicedcosta.extra.";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * @return The subclass's single worker thread; static, so requests keep their order
     */
    abstract ExecutorService worker();

    /**
     * Handle one request on the worker thread, sending exactly one reply.
     */
    abstract void handle(Intent request);

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        worker().execute(() -> {
            handle(intent);
            mainHandler.post(() -> stopSelf(startId));
        });
        return START_NOT_STICKY;
    }

    /**
     * Broadcast a reply that carries all extras of the request.
     */
    final void reply(String action, Intent request) {
        final Intent intent = new Intent(action).putExtras(request);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * For the services started by startForegroundService: show the cache notification.
     */
    final void startForeground() {
        startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.status_updating_audio_cache))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setOngoing(true)
                        .build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
