/*
 * Home-screen widget provider. It draws six volume bars, one each for the ring, music, voice call,
 * alarm, notification and system streams, showing current against maximum volume. Each stream icon
 * opens ActivitySetVolumeStream with the matching "StreamType" extra. A mode icon shows the
 * current ringer mode and opens ActivitySetVolumeMode, which sends the update broadcast back here
 * when it changes the mode. The provider also keeps ServiceVolumeObserver running while any widget
 * is placed. It starts the service when widgets are enabled and on every broadcast received, and
 * stops it when the last widget is removed.
 */
package polis.app.volumcontrol.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.widget.RemoteViews;

import polis.app.volumcontrol.DebugLog;
import polis.app.volumcontrol.R;

public class WidgetProvider extends AppWidgetProvider {

    ServiceVolumeObserver volumeObserver;

    private void updateWidgets(Context context, AppWidgetManager appWidgetManager) {
        DebugLog.log("WidgetProvider", " update");
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);

        // WidgetId
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        // All placed widgets are rebuilt from scratch with the current volumes. If none are
        // placed, the loop does nothing.
        for (int widgetId : allWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_1);
            // перехватчики и установщики.
            Intent intent;
            PendingIntent pendingIntent;

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);    // 1 volume

            // The bar maximum is the stream's maximum volume and its progress is the current
            // level. The last argument false makes the bar determinate.
            remoteViews.setProgressBar(R.id.progress_bar_widget_ring, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING),
                    audioManager.getStreamVolume(AudioManager.STREAM_RING), false);
            intent = new Intent(context, ActivitySetVolumeStream.class);
            intent.putExtra("StreamType","Ring");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Each stream uses its own request code (0 to 5). PendingIntents that differ only in
            // extras count as the same, so with one shared code FLAG_UPDATE_CURRENT would
            // overwrite the extra, and every icon would open the last stream.
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.image_widget_ring, pendingIntent);

            remoteViews.setProgressBar(R.id.progress_bar_widget_music, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                    audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), false); // 2 volume
            intent = new Intent(context, ActivitySetVolumeStream.class);
            intent.putExtra("StreamType","Music");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.image_widget_music, pendingIntent);

            remoteViews.setProgressBar(R.id.progress_bar_widget_voice_call, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                    audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL), false); // 3 volume
            intent = new Intent(context, ActivitySetVolumeStream.class);
            intent.putExtra("StreamType","Voice");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pendingIntent = PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.image_widget_voice_call, pendingIntent);

            remoteViews.setProgressBar(R.id.progress_bar_widget_alarm, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                    audioManager.getStreamVolume(AudioManager.STREAM_ALARM), false); // 4 volume
            intent = new Intent(context, ActivitySetVolumeStream.class);
            intent.putExtra("StreamType","Alarm");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pendingIntent = PendingIntent.getActivity(context, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.image_widget_alarm, pendingIntent);

            remoteViews.setProgressBar(R.id.progress_bar_widget_notification, audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION),
                    audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION), false); // 5 volume
            intent = new Intent(context, ActivitySetVolumeStream.class);
            intent.putExtra("StreamType","Notification");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pendingIntent = PendingIntent.getActivity(context, 4, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.image_widget_notification, pendingIntent);

            remoteViews.setProgressBar(R.id.progress_bar_widget_system, audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM),
                    audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM), false); // 6 volume
            intent = new Intent(context, ActivitySetVolumeStream.class);
            intent.putExtra("StreamType","System");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pendingIntent = PendingIntent.getActivity(context, 5, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.image_widget_system, pendingIntent);

            intent = new Intent(context, ActivitySetVolumeMode.class);
            // This intent targets a different activity and carries no extras, so request code 7
            // with no flags does not clash with the stream intents.
            pendingIntent = PendingIntent.getActivity(context, 7, intent, 0);


            // установка мода.
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                    remoteViews.setImageViewResource(R.id.image_widget_mode, R.drawable.ic_volume_off_white_24dp); // 7 volume
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    remoteViews.setImageViewResource(R.id.image_widget_mode, R.drawable.ic_vibration_white_24dp); // 7 volume
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    remoteViews.setImageViewResource(R.id.image_widget_mode, R.drawable.ic_volume_up_white_24dp); // 7 volume
                    break;
            }

            remoteViews.setOnClickPendingIntent(R.id.image_widget_mode, pendingIntent);

            // Replaces the whole RemoteViews of this widget with the views built in this pass.
            appWidgetManager.updateAppWidget(widgetId, remoteViews); // actually update
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        // Runs when the last widget instance is removed, and stops the observer service.
        Intent intent = new Intent(context.getApplicationContext(), ServiceVolumeObserver.class);
        context.getApplicationContext().stopService(intent);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        DebugLog.log("!!!WidgetProvider", " onEnabled");

        Intent intent = new Intent(context.getApplicationContext(), ServiceVolumeObserver.class);
        // From Android O, the service is started with startForegroundService. The platform then
        // expects the service to call startForeground soon after it starts.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.getApplicationContext().startForegroundService(intent);
        else
            context.getApplicationContext().startService(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.log("!!!WidgetProvider", " onReceive!!!");
        // super.onReceive hands the broadcast on to onUpdate, onEnabled or onDisabled. Every
        // broadcast, including the refresh sent by ActivitySetVolumeMode, then starts the observer
        // service again while a widget is placed. A service that is already running is not created
        // a second time.
        super.onReceive(context, intent);
        // This check runs after super has handled the broadcast. When the last widget was just
        // removed, onDisabled has already stopped the service, and the zero count keeps the
        // service from starting again.
        if(AppWidgetManager.getInstance(context).getAppWidgetIds(
                new ComponentName(context, WidgetProvider.class)).length == 0)
            return;

        Intent serviceIntent = new Intent(context.getApplicationContext(), ServiceVolumeObserver.class);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.getApplicationContext().startForegroundService(serviceIntent);
        else
            context.getApplicationContext().startService(serviceIntent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        DebugLog.log("!!!WidgetProvider", " onUpdate!!!");
        // The appWidgetIds argument is not used. updateWidgets fetches every id for this provider
        // itself, so all placed widgets are refreshed, whatever ids the broadcast carried.
        updateWidgets(context, appWidgetManager);
    }
}
