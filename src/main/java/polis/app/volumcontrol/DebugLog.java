package polis.app.volumcontrol;

import android.util.Log;

/**
 * The app's log, written at debug level.
 */
public class DebugLog {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
