/*
 * Cycles the ringer mode one step each time the activity starts: silent goes to vibrate, vibrate
 * goes to normal, and normal goes to silent. On Android M and later, the silent-to-vibrate and
 * normal-to-silent steps need notification policy access. When that access is missing, the
 * activity opens the system access screen instead of changing the mode, and it stays open until
 * onActivityResult returns. After a change it sends a widget update broadcast to WidgetProvider
 * and finishes. In every case it then asks DndPolicyHelper to notify its listeners.
 */
package polis.app.volumcontrol.widget;

import android.app.Activity;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import polis.app.volumcontrol.DebugLog;
import polis.app.volumcontrol.R;
import polis.app.volumcontrol.dnd.DndPolicyHelper;

public class ActivitySetVolumeMode extends Activity {

    private void requestDndAccess() {
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);

        // Request code 60 is the value onActivityResult checks for, so both must change together.
        startActivityForResult(intent, 60);
        DebugLog.log("ActivitySetVolumeMode!!!", "show grant DND mode permisson!!!!");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this branch finishes the activity when onCreate skipped finish() because access was
        // missing. If the user still has not granted access on M or later, a help page is opened
        // in the browser first.
        if (requestCode == 60) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(!notificationManager.isNotificationPolicyAccessGranted()){
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://app.example/products/volume-manager/volume-control-faq/#do-not-disturbe"));
                    startActivity(browserIntent);
                }
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) // тут это слушателей нет.
    {
        super.onCreate(savedInstanceState);

        // Stays true unless a needed policy access is missing. In that case the widget refresh and
        // finish() are skipped, because the settings screen is still pending.
        boolean result = true;

        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                DebugLog.log("ActivitySetVolumeMode!!!", "set Vibrate");
                // The ringer mode is read again here. On M and later, leaving silent needs policy
                // access; below M the mode is set directly in the else branch.
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT &&
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager.isNotificationPolicyAccessGranted()) {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    } else {
                        result = false;
                        requestDndAccess();
                    }
                } else {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                }
                break;

            case AudioManager.RINGER_MODE_VIBRATE:
                DebugLog.log("ActivitySetVolumeMode!!!", "set Normal");
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT &&
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager.isNotificationPolicyAccessGranted()) {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    } else {
                        result = false;
                        requestDndAccess();
                    }
                } else {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                }
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                DebugLog.log("ActivitySetVolumeMode!!!", "set Silent");
                // Below M, silent is set with no permission check. From M on, the same step needs
                // policy access.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager.isNotificationPolicyAccessGranted()) {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    } else {
                        result = false;
                        requestDndAccess();
                    }
                }
                break;
        }

        // Only reached with result true, meaning no settings screen is pending, so the activity
        // can finish at once.
        if (result) {
            Intent intentUpdate = new Intent(getApplicationContext(), WidgetProvider.class);
            intentUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // AppWidgetProvider only passes the broadcast on to onUpdate when this extra holds a
            // non-empty array. WidgetProvider.onUpdate ignores the ids and refreshes every placed
            // widget.
            int[] ids = new int[]{R.layout.widget_1};
            intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            sendBroadcast(intentUpdate);
            finish();
        }

// уведомим listener на изменение состояния в виджете.
        DndPolicyHelper dndPolicyHelper = DndPolicyHelper.getInstance();
        // init is called with the application context before notifyChanged. This runs whether or
        // not the mode changed.
        dndPolicyHelper.init(getApplicationContext());
        dndPolicyHelper.notifyChanged();

    }

}
