/*
 * Process-wide singleton over a private preferences file holding one float, the card's Y position.
 * init must run before either accessor, or preferences is still null.
 */
package polis.app.volumcontrol.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps where the widget's stream popup card was last dragged, across restarts.
 */
public class WidgetPositionStore {

    private static final WidgetPositionStore instance = new WidgetPositionStore();

    private SharedPreferences preferences;

    public static WidgetPositionStore getInstance() {
        return instance;
    }

    public void init(Context context) {
        preferences = context.getSharedPreferences("widget_position", Context.MODE_PRIVATE);
    }

    public float getSavedY() {
        // Returns 0 when nothing has been saved yet.
        return preferences.getFloat("y", 0);
    }

    public void setY(float y) {
        // apply writes in the background, so this returns before the value reaches disk.
        preferences.edit().putFloat("y", y).apply();
    }
}
