/*
 * Launches whatever activity the manifest names as launcher, the way the system would. It then
 * prints the connection status, the reading with its unit, and the hints of the entry fields that
 * are shown. It asserts nothing, so it fails only if a step throws.
 */
package com.zennolix.ekfdiagostics.hemoglobinanalyzer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, with Robolectric as Android's host: resolves the manifest's launcher intent,
 * starts that activity and prints what the main screen shows. Run it with
 * {@code mvn -B test -Dtest=StartExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Loads the launcher component's class by name; asSubclass throws if it is not an
        // Activity.
        Class<? extends Activity> start = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // The launcher intent is passed on so the activity receives the same intent a launch would
        // give it.
        Activity activity = Robolectric.buildActivity(start, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Started " + start.getSimpleName());
        System.out.println("Connection: " + ((TextView) activity.findViewById(R.id.connection_status)).getText());
        System.out.println("Hb: " + ((TextView) activity.findViewById(R.id.hb_reading)).getText()
                + " " + ((TextView) activity.findViewById(R.id.hb_unit)).getText());
        int[] fields = {R.id.editText1, R.id.editText2, R.id.editText3, R.id.editText4, R.id.editText5};
        for (int id : fields) {
            EditText field = activity.findViewById(id);
            // Hidden fields are skipped, so only the fields the current settings show are printed.
            if (field.isShown()) {
                System.out.println("Field: " + field.getHint());
            }
        }
    }
}
