/*
 * Robolectric tests that drive the volume screen through its real views. Each test sets stream
 * volumes and the ringer mode on the shadow AudioManager, launches the activity, then moves seek
 * bars with key events, clicks radios or sends volume broadcasts. It then checks both the views
 * and the system state. setUp gives every stream a distinct level, so a bar wired to the wrong
 * stream shows a wrong number. Policy access stays off unless a test grants it, and that decides
 * whether silent transitions open the settings screen.
 */
package polis.app.volumcontrol;

import static android.media.AudioManager.RINGER_MODE_NORMAL;
import static android.media.AudioManager.RINGER_MODE_SILENT;
import static android.media.AudioManager.RINGER_MODE_VIBRATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import polis.app.volumcontrol.control.ActivityVolumeControl;

@RunWith(RobolectricTestRunner.class)
public class ActivityVolumeControlTest {

    /**
     * Same order as BARS and LABELS; index i of each array names one stream, its bar and its
     * label.
     */
    private static final int[] STREAMS = {AudioManager.STREAM_RING, AudioManager.STREAM_MUSIC,
            AudioManager.STREAM_VOICE_CALL, AudioManager.STREAM_ALARM,
            AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_SYSTEM};
    private static final int[] BARS = {R.id.ringSeekBar, R.id.musicSeekBar, R.id.voiceCallSeekBar,
            R.id.alarmSeekBar, R.id.notificationSeekBar, R.id.systemSeekBar};
    private static final int[] LABELS = {R.id.ringValue, R.id.musicValue, R.id.voiceCallValue,
            R.id.alarmValue, R.id.notificationValue, R.id.systemValue};

    private Context context;
    private AudioManager audioManager;
    private NotificationManager notificationManager;
    private ActivityController<ActivityVolumeControl> controller;
    private Activity activity;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < STREAMS.length; i++) {
            // Sets levels 1 to 6 in STREAMS order: ring 1, music 2, voice call 3, alarm 4,
            // notification 5, system 6. Flag 0 shows no system volume UI.
            audioManager.setStreamVolume(STREAMS[i], i + 1, 0);
        }
    }

    private void launch() {
        // setup runs create, start and resume, so the fragment's views exist by the time the
        // helpers look them up.
        controller = Robolectric.buildActivity(ActivityVolumeControl.class).setup();
        activity = controller.get();
    }

    private SeekBar bar(int id) {
        return (SeekBar) activity.findViewById(id);
    }

    private String label(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((RadioButton) activity.findViewById(id)).isChecked();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    // Moves a bar one step with the arrow keys, as a user does.
    private void press(SeekBar bar, int keyCode) {
        // The asserts rely on one key press moving exactly one volume level, for example music
        // from 2 to 3.
        bar.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void launchShowsEveryStreamAndTheRingerMode() {
        audioManager.setRingerMode(RINGER_MODE_VIBRATE);
        launch();
        for (int i = 0; i < STREAMS.length; i++) {
            int max = audioManager.getStreamMaxVolume(STREAMS[i]);
            assertEquals(max, bar(BARS[i]).getMax());
            assertEquals(i + 1, bar(BARS[i]).getProgress());
            // The label format is level/max, so ring at 1 reads "1/" followed by the ring maximum.
            assertEquals((i + 1) + "/" + max, label(LABELS[i]));
        }
        assertTrue(checked(R.id.radioVibrate));
        assertFalse(checked(R.id.radioNormal));
    }

    @Test
    public void movingABarSetsItsStreamAndLabel() {
        launch();
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Music starts at 2, so one step right must give 3 both in AudioManager and in the label.
        press(bar(R.id.musicSeekBar), KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("3/" + max, label(R.id.musicValue));

        // Ring goes from 1 to 2; checking a second bar catches a listener wired to the wrong
        // stream.
        press(bar(R.id.ringSeekBar), KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(2, audioManager.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals("2/" + audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), label(R.id.ringValue));
    }

    @Test
    public void ringBarCrossingZeroResyncsTheRadios() {
        launch();
        // The mode changes behind the screen; the radios follow only when the ring bar crosses zero.
        audioManager.setRingerMode(RINGER_MODE_VIBRATE);
        // Ring moves from 1 to 2 and stays above zero, so the radio keeps its launch value,
        // normal, although the mode is now vibrate.
        press(bar(R.id.ringSeekBar), KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(checked(R.id.radioNormal));
        // Two steps left take ring from 2 to 1 to 0; reaching zero makes the screen reread the
        // mode and select vibrate.
        press(bar(R.id.ringSeekBar), KeyEvent.KEYCODE_DPAD_LEFT);
        press(bar(R.id.ringSeekBar), KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, audioManager.getStreamVolume(AudioManager.STREAM_RING));
        assertTrue(checked(R.id.radioVibrate));

        audioManager.setRingerMode(RINGER_MODE_NORMAL);
        // Leaving zero, from 0 to 1, rereads the mode again and selects normal.
        press(bar(R.id.ringSeekBar), KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(checked(R.id.radioNormal));
    }

    @Test
    public void radiosSetTheRingerModeAndDndPolicyWithAccess() {
        // With access granted, the radios change the mode directly without opening settings.
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true);
        launch();
        click(R.id.radioSilent);
        assertEquals(RINGER_MODE_SILENT, audioManager.getRingerMode());
        // Silent sets the alarms-only interruption filter. The ring, notification and system bars
        // lock, while alarm and music stay usable.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, notificationManager.getCurrentInterruptionFilter());
        assertRingNotificationSystemEnabled(false);
        assertTrue(bar(R.id.alarmSeekBar).isEnabled());
        assertTrue(bar(R.id.musicSeekBar).isEnabled());

        click(R.id.radioVibrate);
        assertEquals(RINGER_MODE_VIBRATE, audioManager.getRingerMode());
        // Vibrate restores the full filter but still keeps the three ringer-tied bars disabled.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notificationManager.getCurrentInterruptionFilter());
        assertRingNotificationSystemEnabled(false);

        click(R.id.radioNormal);
        assertEquals(RINGER_MODE_NORMAL, audioManager.getRingerMode());
        assertRingNotificationSystemEnabled(true);

        // Going from silent to normal checks that leaving silent resets the filter to all.
        click(R.id.radioSilent);
        click(R.id.radioNormal);
        assertEquals(RINGER_MODE_NORMAL, audioManager.getRingerMode());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notificationManager.getCurrentInterruptionFilter());
    }

    /**
     * Checks the three bars tied to the ringer, which the mode enables or disables together.
     */
    private void assertRingNotificationSystemEnabled(boolean enabled) {
        assertEquals(enabled, bar(R.id.ringSeekBar).isEnabled());
        assertEquals(enabled, bar(R.id.notificationSeekBar).isEnabled());
        assertEquals(enabled, bar(R.id.systemSeekBar).isEnabled());
    }

    @Test
    public void silentWithoutAccessAsksForItAndSetsTheModeOnlyWhenGranted() {
        launch();
        ShadowActivity shadow = shadowOf(activity);
        click(R.id.radioSilent);
        // Without access, silent opens the policy-access settings for a result instead of changing
        // the mode.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, request.getAction());
        assertEquals(RINGER_MODE_NORMAL, audioManager.getRingerMode());
        // A cancelled return leaves the mode as it was.
        shadow.receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(RINGER_MODE_NORMAL, audioManager.getRingerMode());

        click(R.id.radioSilent);
        request = shadow.getNextStartedActivityForResult().intent;
        // Access is granted while settings is open, so the OK result applies the pending silent
        // mode.
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true);
        shadow.receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(RINGER_MODE_SILENT, audioManager.getRingerMode());
    }

    @Test
    public void leavingSilentWithoutAccessAsksForIt() {
        audioManager.setRingerMode(RINGER_MODE_SILENT);
        launch();
        ShadowActivity shadow = shadowOf(activity);
        // Leaving silent also needs access, so vibrate waits for the settings result.
        click(R.id.radioVibrate);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(RINGER_MODE_SILENT, audioManager.getRingerMode());
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true);
        shadow.receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(RINGER_MODE_VIBRATE, audioManager.getRingerMode());

        // From vibrate, normal needs no access.
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(false);
        click(R.id.radioNormal);
        // A null here means no settings screen was started.
        assertNull(shadow.getNextStartedActivityForResult());
        assertEquals(RINGER_MODE_NORMAL, audioManager.getRingerMode());

        audioManager.setRingerMode(RINGER_MODE_SILENT);
        // Silent to normal asks again, so the access check depends on the mode being left, not on
        // the one chosen.
        click(R.id.radioNormal);
        request = shadow.getNextStartedActivityForResult().intent;
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true);
        shadow.receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(RINGER_MODE_NORMAL, audioManager.getRingerMode());
    }

    @Test
    public void outsideVolumeChangesShowOnlyWhileResumed() {
        launch();
        // Alarm changes from 4 to 6 outside the screen, and the broadcast makes the bar and label
        // follow.
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 6, 0);
        volumeChangedBroadcast();
        assertEquals(6, bar(R.id.alarmSeekBar).getProgress());
        assertEquals("6/" + audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), label(R.id.alarmValue));

        // While paused, the screen ignores the change to 1 and the bar still shows 6.
        controller.pause();
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        volumeChangedBroadcast();
        assertEquals(6, bar(R.id.alarmSeekBar).getProgress());

        // After resume the next broadcast updates the bar, and it reads the current 3, not the
        // missed 1.
        controller.resume();
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
        volumeChangedBroadcast();
        assertEquals(3, bar(R.id.alarmSeekBar).getProgress());
    }

    private void volumeChangedBroadcast() {
        context.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        // Robolectric queues the broadcast on the main looper; idling delivers it before the
        // asserts run.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
