/*
 * Shows six stream volume sliders and Normal, Silent and Vibrate ringer-mode radio buttons, and
 * keeps them in step with the system AudioManager. Each slider is a StreamVolumeControl. The ring
 * slider gets the fragment's own listener, so that moving it across zero can resync the radios and
 * the notification and system sliders. On API 23 and later, entering or leaving silent mode needs
 * notification policy access. Without that access, a click opens the access settings, and
 * onActivityResult sets the chosen mode once the user comes back. A VolumeObserver, started in
 * onResume and stopped in onPause, pushes outside volume changes back into the radios and sliders.
 */
package polis.app.volumcontrol.control;

import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import polis.app.volumcontrol.DebugLog;
import polis.app.volumcontrol.R;
import polis.app.volumcontrol.VolumeObserver;
import polis.app.volumcontrol.dnd.DndPolicyHelper;

import static android.media.AudioManager.RINGER_MODE_NORMAL;
import static android.media.AudioManager.RINGER_MODE_SILENT;
import static android.media.AudioManager.RINGER_MODE_VIBRATE;

public class FragmentVolumeControl extends Fragment {

    /**
     * Request codes given to startActivityForResult through requestPolicyAccess; onActivityResult
     * matches them to know which ringer mode the user had clicked before being sent to the access
     * settings.
     */
    private static final int REQUEST_ALLOW_SILENT_AUDIO_MODE = 33;
    private static final int REQUEST_ALLOW_NORMAL_AUDIO_MODE = 34;
    private static final int REQUEST_ALLOW_VIBRATION_AUDIO_MODE = 35;

    View rootView;
    AudioManager audioManager;
    /**
     * One control per stream, created in onCreateView; every refresh call passes rootView, the
     * same view those controls looked their widgets up in.
     */
    StreamVolumeControl ringControl, musicControl, voiceCallControl,
            notificationControl, systemControl, alarmControl;
    VolumeObserver volumeObserver;
    RadioButton normalRadio, silentRadio, vibrateRadio;

    /**
     * Shared by all three radio buttons; the clicked button's id picks the ringer mode. On API 23
     * and later, Silent always checks policy access, while Normal and Vibrate check it only when
     * the current mode is silent. Without access, the mode is left unchanged and the settings
     * screen opens instead. After each change, the ring, notification and system sliders are
     * refreshed, because whether they are enabled depends on the ringer mode.
     */
    private View.OnClickListener ringerModeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            RadioButton rb = (RadioButton) v;
            DebugLog.log("FragmentVolumeControl", "Audio Mode = " + String.valueOf(audioManager.getRingerMode()));
            NotificationManager notificationManager = (NotificationManager) getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            DndPolicyHelper dndPolicy = DndPolicyHelper.getInstance();
            // init runs with the application context on every click, before any apply call below,
            // whichever branch is taken.
            dndPolicy.init(getActivity().getApplicationContext());
            switch (rb.getId()) {
                case R.id.radioNormal: {
                    DebugLog.log("FragmentVolumeControl", "Normal");
                    // Only leaving silent is guarded here; from vibrate, or below API 23, the mode
                    // is set straight away.
                    if (audioManager.getRingerMode() == RINGER_MODE_SILENT
                            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (notificationManager.isNotificationPolicyAccessGranted()) {
                            audioManager.setRingerMode(RINGER_MODE_NORMAL);
                            ringControl.refresh(rootView);
                            notificationControl.refresh(rootView);
                            systemControl.refresh(rootView);
                            // apply follows the mode change and slider refresh, and is reached
                            // only on the granted path.
                            dndPolicy.apply();
                        } else {
                            requestPolicyAccess(REQUEST_ALLOW_NORMAL_AUDIO_MODE);
                        }
                    } else {
                        audioManager.setRingerMode(RINGER_MODE_NORMAL);
                        ringControl.refresh(rootView);
                        notificationControl.refresh(rootView);
                        systemControl.refresh(rootView);
                    }
                    break;
                }
                case R.id.radioSilent: {
                    DebugLog.log("FragmentVolumeControl", "Silent");
                    // Below API 23 there is no access check, so silent mode is set at once.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        audioManager.setRingerMode(RINGER_MODE_SILENT);
                        ringControl.refresh(rootView);
                        notificationControl.refresh(rootView);
                        systemControl.refresh(rootView);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (notificationManager.isNotificationPolicyAccessGranted()) {
                            audioManager.setRingerMode(RINGER_MODE_SILENT);
                            ringControl.refresh(rootView);
                            notificationControl.refresh(rootView);
                            systemControl.refresh(rootView);
                            dndPolicy.apply();
                        } else {
                            requestPolicyAccess(REQUEST_ALLOW_SILENT_AUDIO_MODE);
                        }
                    }
                    break;
                }
                case R.id.radioVibrate: {
                    DebugLog.log("FragmentVolumeControl", "Vibrate");
                    // Same rule as Normal: access is needed only when the phone is currently
                    // silent.
                    if (audioManager.getRingerMode() == RINGER_MODE_SILENT
                            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (notificationManager.isNotificationPolicyAccessGranted()) {
                            audioManager.setRingerMode(RINGER_MODE_VIBRATE);
                            ringControl.refresh(rootView);
                            notificationControl.refresh(rootView);
                            systemControl.refresh(rootView);
                            dndPolicy.apply();
                        } else {
                            requestPolicyAccess(REQUEST_ALLOW_VIBRATION_AUDIO_MODE);
                        }
                    } else {
                        audioManager.setRingerMode(RINGER_MODE_VIBRATE);
                        ringControl.refresh(rootView);
                        notificationControl.refresh(rootView);
                        systemControl.refresh(rootView);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Replaces the ring slider's listener that StreamVolumeControl installed, because a SeekBar
     * keeps only one change listener. Besides setting the ring volume and its text, it re-reads
     * the ringer mode when the new value and the Normal radio disagree. For example, progress 0
     * with Normal checked takes the first branch, and progress 3 with Vibrate checked takes the
     * second.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags write the volume; setProgress calls made by refresh also land here
            // with fromUser false and must not be written back.
            if (fromUser) {

                // Flags 0 change the volume without showing the system volume panel or playing a
                // sound.
                audioManager.setStreamVolume(AudioManager.STREAM_RING, progress, 0);
                TextView val = (TextView) rootView.findViewById(R.id.ringValue);
                val.setText(String.valueOf(progress)
                        + "/"
                        + String.valueOf(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)));
                RadioButton rb = (RadioButton) rootView.findViewById(R.id.radioNormal);
                // Ring volume crossing zero may change the ringer mode, so resync the UI
                if (progress == 0
                        && rb.isChecked()) {
                    updateRadioButtons();
                    notificationControl.refresh(rootView);
                    systemControl.refresh(rootView);
                }
                if (progress > 0
                        && !rb.isChecked()) {
                    updateRadioButtons();
                    notificationControl.refresh(rootView);
                    systemControl.refresh(rootView);
                }

            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    // Opens the Do Not Disturb access settings; the result arrives with the given request code
    private void requestPolicyAccess(int requestCode) {
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Inflates the layout, gets the AudioManager, registers the observer callbacks, builds one
     * StreamVolumeControl per stream and wires the radios. updateRadioButtons runs last, because
     * it needs all three radio fields already set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_volume_control, container, false);
        audioManager = (AudioManager) getActivity()
                .getSystemService(Context.AUDIO_SERVICE);
        volumeObserver = new VolumeObserver(getActivity());
        // The first callback only re-reads the ringer mode into the radios; the second refreshes
        // each slider whose stream type appears in the given list, skipping any type not matched
        // below.
        volumeObserver.register(new VolumeObserver.VolumeChangeCallback() {
            @Override
            public void onVolumeChanged(int streamType) {
                updateRadioButtons();
            }
        }, new VolumeObserver.StreamOrderCallback() {
            @Override
            public void onStreamOrderChanged(ArrayList<Integer> order) {
                for (int streamType : order) {
                    switch (streamType) {
                        case AudioManager.STREAM_RING:
                            ringControl.refresh(rootView);
                            break;
                        case AudioManager.STREAM_MUSIC:
                            musicControl.refresh(rootView);
                            break;
                        case AudioManager.STREAM_ALARM:
                            alarmControl.refresh(rootView);
                            break;
                        case AudioManager.STREAM_VOICE_CALL:
                            voiceCallControl.refresh(rootView);
                            break;
                        case AudioManager.STREAM_NOTIFICATION:
                            notificationControl.refresh(rootView);
                            break;
                        case AudioManager.STREAM_SYSTEM:
                            systemControl.refresh(rootView);
                            break;
                    }
                }
            }
        });
        ringControl = new StreamVolumeControl(rootView, audioManager, AudioManager.STREAM_RING, R.id.ringSeekBar, R.id.ringValue);
        // Overrides the listener the constructor just installed, so ring drags go through
        // seekBarListener rather than VolumeChangeListener.
        ringControl.seekBar.setOnSeekBarChangeListener(seekBarListener);
        musicControl = new StreamVolumeControl(rootView, audioManager, AudioManager.STREAM_MUSIC, R.id.musicSeekBar, R.id.musicValue);
        voiceCallControl = new StreamVolumeControl(rootView, audioManager, AudioManager.STREAM_VOICE_CALL, R.id.voiceCallSeekBar, R.id.voiceCallValue);
        alarmControl = new StreamVolumeControl(rootView, audioManager, AudioManager.STREAM_ALARM, R.id.alarmSeekBar, R.id.alarmValue);
        notificationControl = new StreamVolumeControl(rootView, audioManager, AudioManager.STREAM_NOTIFICATION, R.id.notificationSeekBar, R.id.notificationValue);
        systemControl = new StreamVolumeControl(rootView, audioManager, AudioManager.STREAM_SYSTEM, R.id.systemSeekBar, R.id.systemValue);
        normalRadio = (RadioButton) rootView.findViewById(R.id.radioNormal);
        normalRadio.setOnClickListener(ringerModeListener);
        silentRadio = (RadioButton) rootView.findViewById(R.id.radioSilent);
        silentRadio.setOnClickListener(ringerModeListener);
        vibrateRadio = (RadioButton) rootView.findViewById(R.id.radioVibrate);
        vibrateRadio.setOnClickListener(ringerModeListener);
        // Marks the current ringer mode once the three radio fields exist.
        updateRadioButtons();

        return rootView;
    }

    /**
     * Runs when the user returns from the policy access screen. The request code selects the mode
     * that was clicked, and that mode is set only if access is now granted; otherwise the ringer
     * mode stays as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        NotificationManager notificationManager = (NotificationManager) getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (requestCode == REQUEST_ALLOW_NORMAL_AUDIO_MODE) {
            if (notificationManager.isNotificationPolicyAccessGranted()) {
                AudioManager audioManager = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                audioManager.setRingerMode(RINGER_MODE_NORMAL);
                DebugLog.log("FragmentVolumeControl", "DO NOT DISTURB PERMISSION: GRANTED !!!");
            } else {
                DebugLog.log("FragmentVolumeControl", "DO NOT DISTURB PERMISSION: NOT GRANTED !!!");
            }
        }
        if (requestCode == REQUEST_ALLOW_VIBRATION_AUDIO_MODE) {
            if (notificationManager.isNotificationPolicyAccessGranted()) {
                AudioManager audioManager = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                audioManager.setRingerMode(RINGER_MODE_VIBRATE);
            }
        }

        if (requestCode == REQUEST_ALLOW_SILENT_AUDIO_MODE) {
            if (notificationManager.isNotificationPolicyAccessGranted()) {
                AudioManager audioManager = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                audioManager.setRingerMode(RINGER_MODE_SILENT);
            }
        }
    }


    /**
     * Checks the radio that matches the system ringer mode; any other mode value leaves the radios
     * untouched. Called on create and resume, from the ring listener and from the observer.
     */
    public void updateRadioButtons() {
        switch (audioManager.getRingerMode()) {
            case RINGER_MODE_NORMAL:
                normalRadio.setChecked(true);
                break;
            case RINGER_MODE_SILENT:
                silentRadio.setChecked(true);
                break;
            case RINGER_MODE_VIBRATE:
                vibrateRadio.setChecked(true);
                break;
        }
    }

    /**
     * Re-reads the ringer mode and every stream before restarting the observer, since volumes may
     * have changed while the fragment was paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateRadioButtons();
        ringControl.refresh(rootView);
        musicControl.refresh(rootView);
        voiceCallControl.refresh(rootView);
        alarmControl.refresh(rootView);
        notificationControl.refresh(rootView);
        systemControl.refresh(rootView);
        volumeObserver.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops observer callbacks while the fragment is paused; onResume restarts them.
        volumeObserver.stop();
    }
}
