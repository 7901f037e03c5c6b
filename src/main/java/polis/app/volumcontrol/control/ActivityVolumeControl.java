/*
 * Launcher activity that places the volume fragment as its whole content view.
 */
package polis.app.volumcontrol.control;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher activity: shows the volume screen.
 */
public class ActivityVolumeControl extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the earlier fragment, so adding one only
        // when there is no saved state avoids a duplicate.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new FragmentVolumeControl())
                    .commit();
        }
    }
}
