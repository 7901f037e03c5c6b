/*
 * Binds one audio stream to a SeekBar and a TextView that shows the volume as current/max. The
 * constructor sizes the slider to the stream's maximum, shows the current level, installs a
 * listener that writes user drags to the stream, and then calls refresh. refresh re-reads the
 * volume, and it disables the slider for the ring, notification and system streams while the
 * ringer is silent or vibrating.
 */
package polis.app.volumcontrol.control;

import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import static android.media.AudioManager.RINGER_MODE_SILENT;
import static android.media.AudioManager.RINGER_MODE_VIBRATE;

public class StreamVolumeControl {

    /**
     * Left package-visible so the fragment can replace this slider's change listener.
     */
    SeekBar seekBar;
    AudioManager audioManager;
    private int streamType;
    int valueViewId;

    public StreamVolumeControl(View root, AudioManager mgr, int streamType, int seekBarId, int valueId) {
        audioManager = mgr;
        this.streamType = streamType;
        this.valueViewId = valueId;
        // The maximum is read once here and kept by the listener for its text, while refresh reads
        // it again each time.
        int maxVol = audioManager.getStreamMaxVolume(streamType);
        int currentVol = audioManager.getStreamVolume(streamType);
        seekBar = (SeekBar) root.findViewById(seekBarId);
        seekBar.setMax(maxVol);
        seekBar.setProgress(currentVol);
        TextView val = (TextView) root.findViewById(valueId);
        val.setText(String.valueOf(currentVol)
                + "/"
                + String.valueOf(maxVol));
        seekBar.setOnSeekBarChangeListener(new VolumeChangeListener(streamType, maxVol, val));
        refresh(root);
    }

    public void refresh(View root) {
        // Ring, notification and system volumes are locked while the phone is silent or vibrating
        if ((audioManager.getRingerMode() == RINGER_MODE_SILENT
                || audioManager.getRingerMode() == RINGER_MODE_VIBRATE)
                && (streamType == AudioManager.STREAM_RING
                || streamType == AudioManager.STREAM_NOTIFICATION
                || streamType == AudioManager.STREAM_SYSTEM)) {
            seekBar.setEnabled(false);
        } else {
            seekBar.setEnabled(true);
        }
        // setProgress fires the current change listener with fromUser false, which both listeners
        // ignore, so refreshing never writes the volume back.
        seekBar.setProgress(audioManager.getStreamVolume(streamType));
        TextView val = (TextView) root.findViewById(valueViewId);
        val.setText(String.valueOf(audioManager.getStreamVolume(streamType))
                + "/"
                + String.valueOf(audioManager.getStreamMaxVolume(streamType)));
    }


    /**
     * Writes a dragged value to its stream, then shows the level the AudioManager reports
     * afterwards rather than the raw progress; with a maximum of 7, dragging to 4 shows 4/7 if the
     * stream took that value.
     */
    private class VolumeChangeListener implements SeekBar.OnSeekBarChangeListener {

        private int streamType, maxVolume;
        private TextView valueText;

        VolumeChangeListener(int streamType, int maxVolume, TextView valueText) {
            this.streamType = streamType;
            this.maxVolume = maxVolume;
            this.valueText = valueText;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            if (fromUser) {
                audioManager.setStreamVolume(streamType, progress, 0);
                valueText.setText(String.valueOf(
                        audioManager.getStreamVolume(streamType))
                        + "/"
                        + String.valueOf(maxVolume));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
