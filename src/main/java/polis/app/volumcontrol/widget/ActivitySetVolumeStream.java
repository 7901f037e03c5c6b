/*
 * Shows a floating card with a volume slider for one audio stream. The stream is picked by the
 * "StreamType" extra that WidgetProvider puts on each icon's intent. From Jelly Bean on, the card
 * can be dragged up and down. After each move its position is saved in WidgetPositionStore and
 * read back the next time the activity opens. Tapping the surrounding layout closes the activity.
 * The slider itself is driven by StreamVolumeControl, which is bound to the seek bar and value
 * view inside the layout.
 */
package polis.app.volumcontrol.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import polis.app.volumcontrol.R;
import polis.app.volumcontrol.control.StreamVolumeControl;
import polis.app.volumcontrol.settings.WidgetPositionStore;

public class ActivitySetVolumeStream extends Activity implements View.OnTouchListener {

    /**
     * Holds the saved Y position first. During a drag it holds the gap between the card's y and
     * the finger's raw screen Y.
     */
    float touchOffsetY;
    WidgetPositionStore positionStore;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_set_stream);

        // позиция виджета.
        positionStore = WidgetPositionStore.getInstance();
        // init must run before getSavedY below and before any setY call from a drag.
        positionStore.init(getApplicationContext());

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // установим на свайп для позиции.
        View card = findViewById(R.id.card_view_stream_widget);
        // The drag and restore code only runs on Jelly Bean and later. On older versions the card
        // stays where the layout puts it and gets no touch listener.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            touchOffsetY = positionStore.getSavedY();

            // A zero duration moves the card to the saved Y at once, with no visible animation.
            card.animate()
                    .y(touchOffsetY)
                    .setDuration(0)
                    .start();
            card.setOnTouchListener(this);
        }

        // по клику убираем активити.
        View layout = findViewById(R.id.layout_widget_set_stream);
        // This click ends the activity. The card's own listener returns true for down and move, so
        // those touches are not passed on.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // установим стрим.
        ImageView streamImage = (ImageView)findViewById(R.id.streamImage);
        TextView streamtext =( TextView)findViewById(R.id.streamText);
        // With no extras the empty string matches no case below, so no stream is bound and the
        // icon and title keep their layout defaults.
        String streamType = "";
        Bundle arguments = getIntent().getExtras();
        if (arguments != null) {
            streamType =arguments.getString("StreamType");
        }

        // These strings must match the "StreamType" values set in WidgetProvider.updateWidgets.
        // Each case binds the same seek bar and value view to a different stream.
        switch (streamType) {
            case "System":
                new StreamVolumeControl(layout, audioManager,
                        AudioManager.STREAM_SYSTEM, R.id.streamSeekBar,R.id.streamValue);
                streamImage.setImageResource(R.drawable.ic_phone_android_white_24dp);
                streamtext.setText(R.string.systemTitle);
                break;
            case "Notification":
                new StreamVolumeControl(layout, audioManager,
                        AudioManager.STREAM_NOTIFICATION, R.id.streamSeekBar,R.id.streamValue);
                streamImage.setImageResource(R.drawable.ic_message_white_24dp);
                streamtext.setText(R.string.notificationTitle);
                break;
            case "Alarm":
                new StreamVolumeControl(layout, audioManager,
                        AudioManager.STREAM_ALARM, R.id.streamSeekBar,R.id.streamValue);
                streamImage.setImageResource(R.drawable.ic_alarm_white_24dp);
                streamtext.setText(R.string.alarmTitle);
                break;
            case "Voice":
                new StreamVolumeControl(layout, audioManager,
                        AudioManager.STREAM_VOICE_CALL, R.id.streamSeekBar,R.id.streamValue);
                streamImage.setImageResource(R.drawable.ic_call_white_24dp);
                streamtext.setText(R.string.voiceCallTitle);
                break;
            case "Music":
                new StreamVolumeControl(layout, audioManager,
                        AudioManager.STREAM_MUSIC, R.id.streamSeekBar,R.id.streamValue);
                streamImage.setImageResource(R.drawable.ic_music_note_white_24dp);
                streamtext.setText(R.string.musicTitle);
                break;
            case "Ring":
                new StreamVolumeControl(layout, audioManager,
                        AudioManager.STREAM_RING, R.id.streamSeekBar,R.id.streamValue);
                streamImage.setImageResource(R.drawable.ic_notifications_white_24dp);
                streamtext.setText(R.string.ringTitle);
                break;
        }
    }

    // от API LEVEL 16
    private static int getStatusBarHeight (Context context) {
        Resources resources = context.getResources(); //получаем ресурсы
        // Looks up the platform status_bar_height dimension. An id of 0 means it was not found,
        // and the code falls back to a fixed dp value.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        // статус бар = 24дп.
        int statusBarHeightDp = 24;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            statusBarHeightDp = 25;

        // The fallback converts dp to pixels and rounds up. For example, 24 dp at density 2.625
        // gives 63 px, and 25 dp at density 1.5 gives 37.5, which becomes 38 px.
        return (int) Math.ceil(statusBarHeightDp * resources.getDisplayMetrics().density);
    }

    @Override
    public boolean onTouch(final View view, MotionEvent event) {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Storing this gap keeps the card at the same point under the finger. For
                    // example, with the card at y 300 and the finger at raw Y 450, the gap is
                    // -150; when the finger moves to 600, the card goes to 450.
                    touchOffsetY = view.getY() - event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The animation has zero duration, so the end action runs right after each
                    // move. It stores the card's screen Y minus the status bar height, and
                    // onCreate later feeds that value to animate().y.
                    view.animate()
                            .y(event.getRawY() + touchOffsetY)
                            .setDuration(0)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    int[] location = new int[2];
                                    view.getLocationOnScreen(location);
                                    // дополнительно нужно выдрать высоту статус бара.
                                    positionStore.setY(location[1] -
                                    getStatusBarHeight(getBaseContext()));

                                }
                            })
                            .start();
                    break;
                // Up, cancel and other actions return false and are not consumed, and nothing is
                // saved for them.
                default:
                    return false;
            }
        }
        return true;
    }
}
