/*
 * Drives MainActivity end to end under Robolectric: taking a reading on the main display, saving
 * it to the database, browsing, showing and deleting history records, mailing history as CSV, and
 * editing settings. start builds the activity and idles the main looper. shown returns whichever
 * fragment sits in R.id.container, and click, type and text all act on that fragment's view, so
 * each must follow the navigation that shows the expected fragment. reading feeds a meter message
 * straight into MainDisplayFragment, store inserts rows through DatabaseConnector, records reads
 * every row back, and answer presses a button on the most recent dialog.
 */
package com.zennolix.ekfdiagostics.hemoglobinanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.zennolix.ekfdiagostics.hemoglobinanalyzer.database.DatabaseConnector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * Set by start(); the helpers below read through it, so they fail until start has run.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Clears ConnectedDevice's held device so no test begins with one recorded.
        ConnectedDevice.getInstance().setConnectedDevice(null);
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /**
     * Runs the tasks posted to the main looper, so fragment transactions and work posted by clicks
     * are done before assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Finds the view in the fragment shown now and idles after the click, so a screen change it
     * triggers is committed before the next shown() call.
     */
    private void click(int id) {
        shown().getView().findViewById(id).performClick();
        idle();
    }

    /**
     * Sets text without idling; the value is read when a later click saves it.
     */
    private void type(int id, String text) {
        ((EditText) shown().getView().findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) shown().getView().findViewById(id)).getText().toString();
    }

    /**
     * The latest dialog may be an AppCompat or a platform AlertDialog; the two classes are
     * unrelated, so each is cast to its own type to reach getButton.
     */
    private static void answer(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(button).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(button).performClick();
        }
        idle();
    }

    /**
     * Sets READING_RECEIVED and passes the message to updateHbReading with 1 as its second
     * argument, with no Bluetooth involved; the save tests depend on this to have a reading to
     * store.
     */
    private void reading(String message) {
        MainDisplayFragment main = activity.mainDisplay();
        main.READING_RECEIVED = true;
        main.updateHbReading(message, 1);
    }

    /**
     * Each array holds, in order, keyfieldValue, hbReading, hbUnit, keyfieldName and field2Value,
     * the indexes 0 to 4 the tests assert on; the cursor and connection are closed before
     * returning.
     */
    private List<String[]> records() {
        DatabaseConnector db = new DatabaseConnector(app);
        db.open();
        Cursor cursor = db.getAllReadings();
        List<String[]> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            rows.add(new String[]{cursor.getString(cursor.getColumnIndex("keyfieldValue")),
                    cursor.getString(cursor.getColumnIndex("hbReading")), cursor.getString(cursor.getColumnIndex("hbUnit")),
                    cursor.getString(cursor.getColumnIndex("keyfieldName")), cursor.getString(cursor.getColumnIndex("field2Value"))});
        }
        cursor.close();
        db.close();
        return rows;
    }

    /**
     * Every record gets the same time value, which the detail test's time pattern depends on;
     * after it come the reading, its unit, and each field as a label followed by its value, with
     * only the key and operator filled.
     */
    private static void store(String key, String hb, int unit) {
        new DatabaseConnector(RuntimeEnvironment.getApplication()).insertReading("1765980309000", hb, unit,
                "Patient ID", key, "Operator", "op1", "Ward", "", "Sample", "", "Comment", "");
    }

    @Test
    public void savesANewReadingThenUpdatesItUnderTheSameKey() {
        start();
        // The key field's hint shows its label, Patient ID.
        assertEquals("Patient ID", ((EditText) shown().getView().findViewById(R.id.editText1)).getHint().toString());
        reading("Hb0091");
        type(R.id.editText1, "K1");
        type(R.id.editText2, "op1");
        // The first save under K1 inserts one row with unit 1, the key field's label and the
        // operator from editText2, then empties the key field.
        click(R.id.imgbtn_save);
        List<String[]> rows = records();
        assertEquals(1, rows.size());
        assertEquals("K1", rows.get(0)[0]);
        assertEquals("145", rows.get(0)[1]);
        assertEquals("1", rows.get(0)[2]);
        assertEquals("Patient ID", rows.get(0)[3]);
        assertEquals("op1", rows.get(0)[4]);
        assertEquals("", text(R.id.editText1));

        reading("Hb0096");
        type(R.id.editText1, "K1");
        click(R.id.imgbtn_save);
        // Saving again under an existing key asks for confirmation; the positive button overwrites
        // that row, so the count stays at one with the new reading.
        answer(DialogInterface.BUTTON_POSITIVE);
        rows = records();
        assertEquals(1, rows.size());
        assertEquals("150", rows.get(0)[1]);
    }

    @Test
    public void refusesAnEmptyMandatoryField() {
        // Marks the second field mandatory; leaving editText2 empty puts the mandatory_field error
        // on it and writes nothing.
        prefs.edit().putBoolean("FIELD2_MANDATORY_KEY", true).commit();
        start();
        reading("Hb0091");
        type(R.id.editText1, "K1");
        click(R.id.imgbtn_save);
        assertEquals(app.getString(R.string.mandatory_field), ((EditText) shown().getView().findViewById(R.id.editText2)).getError().toString());
        assertTrue(records().isEmpty());
    }

    @Test
    public void historyShowsARecordInTheChosenUnit() {
        store("K1", "145", 1);
        // Unit setting 3 makes the history show the stored reading as 9.0 mmol/L instead of in the
        // unit it was saved with.
        prefs.edit().putString("KEY_HB_UNIT", "3").commit();
        start();
        click(R.id.imgbtn_history);
        assertTrue(shown() instanceof HistoryListFragment);
        ListView list = shown().getView().findViewById(android.R.id.list);
        // Building row 0 through the adapter reads the first record without laying out the list.
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("K1", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
        assertEquals("9.0", ((TextView) row.findViewById(R.id.textView2)).getText().toString());
        assertEquals("mmol/L", ((TextView) row.findViewById(R.id.textView3)).getText().toString());
    }

    /** Starts the app, opens the history and taps its first record. */
    private void openFirstRecord() {
        start();
        click(R.id.imgbtn_history);
        ListView list = shown().getView().findViewById(android.R.id.list);
        // populateItems creates the list's child views, which performItemClick needs; the idle
        // afterwards commits the detail fragment the click shows.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        idle();
    }

    @Test
    public void showsTheDetailOfATappedRecordAndGoesBack() {
        store("K1", "145", 1);
        openFirstRecord();
        // The detail shows the key, operator and reading of the stored record, and its time
        // pattern, seconds included, follows from the fixed time value that store uses.
        assertTrue(shown() instanceof HistoryDetailFragment);
        assertEquals("K1", text(R.id.editText1));
        assertEquals("op1", text(R.id.editText2));
        assertEquals("14.5", text(R.id.hb_reading));
        assertTrue(text(R.id.time_stamp).matches("\\d\\d-Dec-2025 \\d\\d:\\d\\d:09"));

        // Back steps out one level at a time: from detail to history list, then from list to main
        // display.
        activity.onBackPressed();
        idle();
        assertTrue(shown() instanceof HistoryListFragment);
        activity.onBackPressed();
        idle();
        assertTrue(shown() instanceof MainDisplayFragment);
    }

    @Test
    public void deletesOneRecordThenAll() {
        store("K1", "145", 1);
        store("K2", "150", 1);
        store("K3", "120", 1);
        openFirstRecord();
        // Deleting from the detail view asks first; after confirming, two records remain and the
        // history list is shown again.
        click(R.id.imgbtn_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, records().size());
        assertTrue(shown() instanceof HistoryListFragment);

        ListView list = shown().getView().findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        // The long-click listener is called directly with the first child, which exists only after
        // populateItems; it opens a popup whose delete_all item also asks for confirmation.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.delete_all));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(records().isEmpty());
        // With all records gone, the message view shows no_history_found.
        assertEquals(app.getString(R.string.no_history_found), text(R.id.message));
    }

    @Test
    public void mailsTheHistoryAsCsvWithTheChosenSeparator() throws Exception {
        start();
        // Robolectric keeps the public folders outside its external storage folder; on a device
        // Documents lies inside it, where the FileProvider's external-path finds it.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(CSVGenerator.DATA_PATH, "..", "..", "..", "..").normalize());
        // With no records, the email button starts no activity.
        click(R.id.imgbtn_email);
        assertNull(shadowOf(activity).getNextStartedActivity());

        store("K1", "145", 1);
        // The separator preference switches the CSV to semicolons, which the header and row checks
        // below depend on.
        prefs.edit().putBoolean("CSV_SEMICOLON_KEY", true).commit();
        click(R.id.imgbtn_email);
        // The mail is started for a result with EMAIL_RESULT; the started intent wraps the
        // ACTION_SEND in EXTRA_INTENT, as a chooser intent does, and the attachment is a content
        // URI read back through the ContentResolver.
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals((int) MainDisplayFragment.EMAIL_RESULT, started.requestCode);
        Intent email = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        Uri uri = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        BufferedReader reader = new BufferedReader(new InputStreamReader(app.getContentResolver().openInputStream(uri)));
        // The first line is the header and the second the stored record, its labels and values in
        // order.
        assertTrue(reader.readLine().startsWith("Time;Hb;"));
        assertTrue(reader.readLine().contains(";145;Patient ID;K1;Operator;op1;"));

        // A reports folder that cannot be made: nothing is mailed.
        File reports = new File(CSVGenerator.DATA_PATH);
        // The folder is emptied first because File.delete fails on a non-empty directory; a plain
        // file then takes its path.
        for (File report : reports.listFiles()) {
            report.delete();
        }
        assertTrue(reports.delete() && reports.createNewFile());
        click(R.id.imgbtn_email);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Removes the plain file again.
        reports.delete();
    }

    /**
     * Opens settings from the options menu, clicks the preference under labelKey to move to its
     * own screen, and returns the fragment shown then; the tests that call this store no password,
     * so the menu leads straight to PrefFragment.
     */
    private PreferenceFragmentCompat openFieldSettings(String labelKey) {
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        idle();
        Preference label = ((PrefFragment) shown()).findPreference(labelKey);
        label.performClick();
        idle();
        return (PreferenceFragmentCompat) shown();
    }

    @Test
    public void settingsRefuseABlankNameAndAStartOutOfRange() {
        start();
        PreferenceFragmentCompat keyField = openFieldSettings("KEYFIELD_LABEL_KEY");
        assertTrue(keyField instanceof KeyFieldPreferenceFragment);
        // Name changes are checked by the change listener: a name of only spaces is refused and
        // Sample is accepted.
        assertFalse(keyField.findPreference("KEYFIELD_NAME_KEY").callChangeListener("  "));
        assertTrue(keyField.findPreference("KEYFIELD_NAME_KEY").callChangeListener("Sample"));
        Preference start = keyField.findPreference("KEYFIELD_ID_START_KEY");
        // 0, 51, a negative and a decimal start are all refused while 50 is accepted, and a
        // refusal shows the invalid_value toast.
        assertFalse(start.callChangeListener("0"));
        assertFalse(start.callChangeListener("51"));
        assertFalse(start.callChangeListener("-3"));
        assertFalse(start.callChangeListener("1.5"));
        assertTrue(start.callChangeListener("50"));
        assertEquals(app.getString(R.string.invalid_value), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsForgetAKeptValueWhenPersistenceIsUnticked() {
        prefs.edit().putString("FIELD2_KEY", "op1").putString("FIELD5_KEY", "c1").commit();
        start();
        PreferenceFragmentCompat field5 = openFieldSettings("FIELD5_LABEL_KEY");
        // A negative bar length for field 5 is refused.
        assertFalse(field5.findPreference("FIELD5_BAR_LEN_KEY").callChangeListener("-3"));
        // Unticking persistence resets the kept FIELD5_KEY value to an empty string at once.
        field5.findPreference("FIELD5_PERSITENT_KEY").callChangeListener(false);
        assertEquals("", prefs.getString("FIELD5_KEY", null));
        // Back leaves field 5's screen for the main settings, where field 2's persistence switch
        // is found.
        activity.onBackPressed();
        idle();
        ((PrefFragment) shown()).findPreference("FIELD2_PERSITENT_KEY").callChangeListener(false);
        assertEquals("", prefs.getString("FIELD2_KEY", null));
    }

    @Test
    public void settingsPasswordLetsTheRightOneIn() {
        // A stored password makes the settings item ask for it in a dialog first.
        prefs.edit().putBoolean("isPasswordExist", true).putString("pref_config_password", "1234").commit();
        start();
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etPassword1)).setText("0000");
        answer(DialogInterface.BUTTON_POSITIVE);
        // A wrong password keeps the main display and shows the invalid_value toast.
        assertTrue(shown() instanceof MainDisplayFragment);
        assertEquals(app.getString(R.string.invalid_value), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etPassword1)).setText("1234");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown() instanceof PrefFragment);
        // With the right password the settings fragment is shown and the action bar offers the up
        // arrow.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }
}
