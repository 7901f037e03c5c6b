/*
 * Keeps a snapshot of six stream volumes and, on each system volume-changed broadcast, reads them
 * again to find which streams moved. register stores the two callbacks and must come before start,
 * because the receiver calls both without a null check. start takes the snapshot before
 * registering the receiver, so the first broadcast is compared against the levels at start time.
 * stop unregisters the receiver.
 */
package polis.app.volumcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.util.ArrayList;

/**
 * Watches the volumes of the six streams the app shows and reports the ones changed outside it,
 * from the system's volume-change broadcast.
 */
public class VolumeObserver {

    public interface VolumeChangeCallback {
        void onVolumeChanged(int streamType);
    }

    public interface StreamOrderCallback {
        void onStreamOrderChanged(ArrayList<Integer> order);
    }

    private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
    /**
     * Index i here is index i of volumes, so the two arrays must keep the same length and order.
     */
    private static final int[] STREAMS = {AudioManager.STREAM_RING, AudioManager.STREAM_MUSIC,
            AudioManager.STREAM_VOICE_CALL, AudioManager.STREAM_ALARM,
            AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_SYSTEM};

    private Context context;
    private AudioManager audioManager;
    private VolumeChangeCallback volumeChangeCallback;
    private StreamOrderCallback streamOrderCallback;
    private int[] volumes = new int[STREAMS.length];

    /**
     * For each broadcast, every changed stream gets its own onVolumeChanged call in STREAMS order,
     * and then one onStreamOrderChanged call carries all of them. That second call still comes,
     * with an empty list, when nothing differs. For example, music going from 2 to 5 with the rest
     * unchanged gives onVolumeChanged(STREAM_MUSIC), then a list holding only STREAM_MUSIC.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<Integer> changed = new ArrayList<>();
            for (int i = 0; i < STREAMS.length; i++) {
                int volume = audioManager.getStreamVolume(STREAMS[i]);
                if (volume != volumes[i]) {
                    // Updating the snapshot here means the next broadcast reports only further
                    // moves, not this one again.
                    volumes[i] = volume;
                    changed.add(STREAMS[i]);
                    volumeChangeCallback.onVolumeChanged(STREAMS[i]);
                }
            }
            streamOrderCallback.onStreamOrderChanged(changed);
        }
    };

    public VolumeObserver(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void register(VolumeChangeCallback volumeChangeCallback, StreamOrderCallback streamOrderCallback) {
        this.volumeChangeCallback = volumeChangeCallback;
        this.streamOrderCallback = streamOrderCallback;
    }

    public void start() {
        for (int i = 0; i < STREAMS.length; i++) {
            volumes[i] = audioManager.getStreamVolume(STREAMS[i]);
        }
        context.registerReceiver(receiver, new IntentFilter(VOLUME_CHANGED_ACTION));
    }

    public void stop() {
        // Valid only after start; unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        context.unregisterReceiver(receiver);
    }
}
