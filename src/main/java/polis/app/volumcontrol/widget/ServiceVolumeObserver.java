/*
 * Foreground service that keeps a VolumeObserver alive and turns each volume broadcast into one
 * widget update broadcast through DndPolicyHelper. onCreate initialises the helper and starts
 * observing. onStartCommand posts the ongoing notification and asks to be restarted if killed.
 * onDestroy unregisters the receiver.
 */
package polis.app.volumcontrol.widget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.util.ArrayList;

import polis.app.volumcontrol.R;
import polis.app.volumcontrol.VolumeObserver;
import polis.app.volumcontrol.dnd.DndPolicyHelper;

/**
 * Runs in the foreground while the widget is placed and makes it redraw on every volume change.
 */
public class ServiceVolumeObserver extends Service {

    private static final String CHANNEL_ID = "volume_observer";
    private static final int NOTIFICATION_ID = 1;

    VolumeObserver volumeObserver;

    @Override
    public void onCreate() {
        super.onCreate();
        final DndPolicyHelper dndPolicyHelper = DndPolicyHelper.getInstance();
        // notifyChanged reads the helper's context, so init has to run before any broadcast can
        // arrive.
        dndPolicyHelper.init(this);
        volumeObserver = new VolumeObserver(this);
        // One redraw per broadcast, after all changed streams are known.
        volumeObserver.register(new VolumeObserver.VolumeChangeCallback() {
            @Override
            public void onVolumeChanged(int streamType) {
            }
        }, new VolumeObserver.StreamOrderCallback() {
            @Override
            public void onStreamOrderChanged(ArrayList<Integer> order) {
                // Runs even when the list is empty, so every volume broadcast redraws all placed
                // widgets.
                dndPolicyHelper.notifyChanged();
            }
        });
        volumeObserver.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        // From API 26 a notification needs a channel; creating it again with the same ID on a
        // later start does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.observerChannel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder
                .setSmallIcon(R.drawable.ic_volume_up_white_24dp)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.observerText))
                .build();
        // Runs on every start command; the fixed ID means repeated starts replace one notification
        // rather than adding more.
        startForeground(NOTIFICATION_ID, notification);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        volumeObserver.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}
