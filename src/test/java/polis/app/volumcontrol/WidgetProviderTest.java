/*
 * Robolectric tests for the home-screen widget, its two popup activities and the observer service.
 * Widgets are placed with ShadowAppWidgetManager and redrawn with the same update broadcast that
 * DndPolicyHelper.notifyChanged sends. They are then inspected through the views the shadow keeps
 * for each ID. Popups are launched directly with their intents. The tests check AudioManager
 * state, started and stopped services, launched activities and saved preferences, after idling the
 * main looper so queued broadcasts and posted work have run.
 */
package polis.app.volumcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

import polis.app.volumcontrol.widget.ActivitySetVolumeMode;
import polis.app.volumcontrol.widget.ActivitySetVolumeStream;
import polis.app.volumcontrol.widget.ServiceVolumeObserver;
import polis.app.volumcontrol.widget.WidgetProvider;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {

    private Application context;
    private AudioManager audioManager;
    private NotificationManager notificationManager;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        widgets = shadowOf(AppWidgetManager.getInstance(context));
    }

    /**
     * Sends the same broadcast as notifyChanged, but for one widget ID. Idling delivers it, so the
     * widget views are redrawn before the caller reads them.
     */
    private void sendUpdate(int widgetId) {
        Intent update = new Intent(context, WidgetProvider.class);
        update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
        context.sendBroadcast(update);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ProgressBar progress(int widgetId, int id) {
        return (ProgressBar) widgets.getViewFor(widgetId).findViewById(id);
    }

    private int modeIcon(int widgetId) {
        ImageView mode = (ImageView) widgets.getViewFor(widgetId).findViewById(R.id.image_widget_mode);
        // Identifies the mode icon by the resource ID its drawable was created from.
        return shadowOf(mode.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void placedWidgetShowsVolumesAndModeAndStartsTheObserver() {
        int widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget_1);
        // Clearing started services means the check below only sees a start that came after this
        // point.
        shadowOf(context).clearStartedServices();
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 2, 0);
        // Silent must show the volume-off icon; the later steps cover vibrate and normal.
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        sendUpdate(widgetId);

        ProgressBar music = progress(widgetId, R.id.progress_bar_widget_music);
        assertEquals(9, music.getProgress());
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), music.getMax());
        assertEquals(2, progress(widgetId, R.id.progress_bar_widget_system).getProgress());
        assertEquals(R.drawable.ic_volume_off_white_24dp, modeIcon(widgetId));
        // The update also starts the observer service, so a placed widget keeps tracking changes.
        Intent service = shadowOf(context).getNextStartedService();
        assertEquals(ServiceVolumeObserver.class.getName(), service.getComponent().getClassName());

        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        sendUpdate(widgetId);
        assertEquals(R.drawable.ic_vibration_white_24dp, modeIcon(widgetId));
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        sendUpdate(widgetId);
        assertEquals(R.drawable.ic_volume_up_white_24dp, modeIcon(widgetId));
    }

    @Test
    public void removingTheLastWidgetStopsTheObserver() {
        // Robolectric cannot remove a placed widget, so the broadcasts are sent with none placed.
        for (String action : new String[]{AppWidgetManager.ACTION_APPWIDGET_DELETED, AppWidgetManager.ACTION_APPWIDGET_DISABLED}) {
            // Both broadcasts go only to the provider. The expected result is no new start and one
            // stop of the observer service.
            Intent removed = new Intent(action).setComponent(new ComponentName(context, WidgetProvider.class));
            context.sendBroadcast(removed.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(context).getNextStartedService());
        Intent stopped = shadowOf(context).getNextStoppedService();
        assertEquals(ServiceVolumeObserver.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void widgetIconsOpenThePopups() {
        int widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget_1);
        View view = widgets.getViewFor(widgetId);
        int[] icons = {R.id.image_widget_ring, R.id.image_widget_music, R.id.image_widget_voice_call,
                R.id.image_widget_alarm, R.id.image_widget_notification, R.id.image_widget_system};
        // Extra values the popup receives, in the same order as icons. Each click must start
        // ActivitySetVolumeStream with the matching value.
        String[] types = {"Ring", "Music", "Voice", "Alarm", "Notification", "System"};
        for (int i = 0; i < icons.length; i++) {
            view.findViewById(icons[i]).performClick();
            Intent opened = shadowOf(context).getNextStartedActivity();
            assertEquals(ActivitySetVolumeStream.class.getName(), opened.getComponent().getClassName());
            assertEquals(types[i], opened.getStringExtra("StreamType"));
        }
        view.findViewById(R.id.image_widget_mode).performClick();
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(ActivitySetVolumeMode.class.getName(), opened.getComponent().getClassName());
    }

    private ActivitySetVolumeStream openStream(String type) {
        Intent intent = new Intent(context, ActivitySetVolumeStream.class).putExtra("StreamType", type);
        // StreamType picks the stream the popup controls, using the names listed in
        // widgetIconsOpenThePopups.
        ActivitySetVolumeStream activity = Robolectric.buildActivity(ActivitySetVolumeStream.class, intent).setup().get();
        // Idling lets work posted during setup run before the caller reads the views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void streamPopupShowsAndSetsItsStream() {
        // Alarm starts at 4, so the bar reads 4 and the label reads 4 followed by the maximum.
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 4, 0);
        ActivitySetVolumeStream activity = openStream("Alarm");
        ImageView image = (ImageView) activity.findViewById(R.id.streamImage);
        assertEquals(R.drawable.ic_alarm_white_24dp, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(context.getString(R.string.alarmTitle), ((TextView) activity.findViewById(R.id.streamText)).getText().toString());
        SeekBar bar = (SeekBar) activity.findViewById(R.id.streamSeekBar);
        assertEquals(4, bar.getProgress());
        String max = "/" + audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        TextView value = (TextView) activity.findViewById(R.id.streamValue);
        assertEquals("4" + max, value.getText().toString());

        // One step right takes alarm from 4 to 5, both in AudioManager and in the label.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals("5" + max, value.getText().toString());

        // Tapping the root layout around the card closes the popup.
        activity.findViewById(R.id.layout_widget_set_stream).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void draggedCardOpensWhereItWasLeft() {
        ActivitySetVolumeStream activity = openStream("Music");
        View card = activity.findViewById(R.id.card_view_stream_widget);
        float startY = card.getY();
        // Touch down at y 100, then move to y 300: the card must follow by 200 pixels, from startY
        // to startY + 200.
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 300, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(startY + 200, card.getY(), 0.5f);
        // Default -1 marks a missing value. The saved value must be positive and at most the
        // card's top edge on screen.
        float saved = context.getSharedPreferences("widget_position", Context.MODE_PRIVATE).getFloat("y", -1);
        int[] onScreen = new int[2];
        card.getLocationOnScreen(onScreen);
        assertTrue(saved > 0 && saved <= onScreen[1]);

        View reopened = openStream("Music").findViewById(R.id.card_view_stream_widget);
        // A fresh popup must place the card at the saved Y, within half a pixel.
        assertEquals(saved, reopened.getY(), 0.5f);
    }

    @Test
    public void modeActivityStepsTheRingerModeAndUpdatesTheWidget() {
        // Access is granted, so every step, including those into and out of silent, runs without
        // asking.
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true);
        int widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget_1);
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // Each launch advances the mode one step through the cycle silent, vibrate, normal,
        // silent. next[i] and icons[i] are the mode and widget icon expected after launch i.
        int[] next = {AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_SILENT};
        int[] icons = {R.drawable.ic_vibration_white_24dp, R.drawable.ic_volume_up_white_24dp, R.drawable.ic_volume_off_white_24dp};
        for (int i = 0; i < next.length; i++) {
            Activity activity = Robolectric.buildActivity(ActivitySetVolumeMode.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(next[i], audioManager.getRingerMode());
            // The mode activity applies the change and finishes during setup, without waiting for
            // input.
            assertTrue(activity.isFinishing());
            // The widget icon has already changed, so each launch must also redraw the widget.
            assertEquals(icons[i], modeIcon(widgetId));
        }
    }

    @Test
    public void modeActivityWithoutAccessAsksForItThenOpensHelp() {
        ShadowActivity shadow;
        // Vibrate to normal needs no access.
        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        Activity activity = Robolectric.buildActivity(ActivitySetVolumeMode.class).setup().get();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audioManager.getRingerMode());
        assertTrue(activity.isFinishing());

        // Normal goes to silent and silent goes to vibrate, and both need access. Each launch must
        // request the settings screen with request code 60 and leave the mode untouched while it
        // waits.
        for (int mode : new int[]{AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_SILENT}) {
            audioManager.setRingerMode(mode);
            activity = Robolectric.buildActivity(ActivitySetVolumeMode.class).setup().get();
            shadow = shadowOf(activity);
            ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, request.intent.getAction());
            assertEquals(60, request.requestCode);
            assertEquals(mode, audioManager.getRingerMode());
            assertFalse(activity.isFinishing());

            // After a cancelled result, the activity starts an ACTION_VIEW intent carrying a data
            // URI and finishes.
            shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            Intent help = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, help.getAction());
            assertNotNull(help.getData());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void observerServiceRunsInForegroundAndRedrawsTheWidget() {
        int widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget_1);
        // create runs onCreate, which starts observing; startCommand posts the foreground
        // notification.
        ServiceController<ServiceVolumeObserver> controller =
                Robolectric.buildService(ServiceVolumeObserver.class).create().startCommand(0, 1);
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        assertFalse(shadowOf(controller.get()).isForegroundStopped());

        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
        // The service's receiver sees voice call at 3, and its update broadcast redraws the
        // widget's bar.
        context.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, progress(widgetId, R.id.progress_bar_widget_voice_call).getProgress());

        // After destroy the receiver is unregistered, so the change to 1 never reaches the widget,
        // which keeps showing 3.
        controller.destroy();
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, 0);
        context.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, progress(widgetId, R.id.progress_bar_widget_voice_call).getProgress());
    }
}
