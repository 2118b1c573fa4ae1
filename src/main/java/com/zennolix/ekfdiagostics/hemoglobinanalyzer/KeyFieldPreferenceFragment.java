/*
 * Shows and checks the settings screen for a key field and further fields. onCreate loads the
 * preference XML. onCreateView then finds the key field's five text preferences and registers the
 * fragment as their change listener. onPreferenceChange checks each edit before it is saved and
 * refuses it with a toast when it is blank or out of range. Unchecking a field's persistence box
 * clears that field's stored value, and a change under KEY_HB_UNIT is passed to the host activity
 * through the IUserActions listener captured in onAttach.
 */
package com.zennolix.ekfdiagostics.hemoglobinanalyzer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

public class KeyFieldPreferenceFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
    public final static String TAG = "PrefFragment";


    Preference passwordPref;
    /**
     * Callback into the host activity; it stays null when the attached context does not implement
     * IUserActions.
     */
    IUserActions mListener;
    PreferenceCategory hbSettings;
    /**
     * Each field has a name, an ID start, a code start, an ID value and a code length; of these,
     * this class looks up only the key field's five preferences.
     */
    EditTextPreference key_fieldName, key_id_start, key_code_start, key_id_val, key_code_len;
    EditTextPreference field2Name, field2_id_start, field2_code_start, field2_id_val, field2_code_len;
    EditTextPreference field3Name, field3_id_start, field3_code_start, field3_id_val, field3_code_len;
    EditTextPreference field4Name, field4_id_start, field4_code_start, field4_id_val, field4_code_len;
    EditTextPreference field5Name, field5_id_start, field5_code_start, field5_id_val, field5_code_len;
    CheckBoxPreference  separator, field2_mandatory, field3_mandatory, field4_mandatory, field5_mandatory, field2_enable, field3_enable, field4_enable, field5_enable, field2_persistent, field3_persistent, field4_persistent, field5_persistent;
    ListPreference hbUnit;
    Boolean displayMode;
    private double  Hb_MIN;
    private double  Hb_MAX;
    private double  OFFSET;
    StoredHbValue minVal, maxVal, maxRange, offset;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Four stored values are built with fixed constructor arguments before the preference XML
        // is loaded.
        minVal = new StoredHbValue(20.0, 200.0 , 12.41);
        maxVal = new StoredHbValue(15.0, 150.0 , 9.307500000000001);
        maxRange = new StoredHbValue(25.5 , 255.0, 15.822750000000001);
        offset = new StoredHbValue(5.0, 50.0, 3.1025);

        // Loading here, before onCreateView runs, is what lets onCreateView find the preferences
        // by key.
        addPreferencesFromResource(R.xml.preferences_keyfield);


    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other context leaves mListener null, which onStart tolerates but the KEY_HB_UNIT
        // branch does not guard against.
        if (context instanceof IUserActions) {
            mListener = (IUserActions) context;
        }
    }
    @Override
    public void onStart() {
        // A NullPointerException, as when no listener was attached, is caught and ignored so the
        // fragment still starts.
        try {
            mListener.updateDisplay(displayMode);
        } catch (NullPointerException ex){

        }
        super.onStart();
    }


    /**
     * Left empty because the preference tree is already loaded in onCreate.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Drops any of the container's views that are still animating out, so they do not linger
        // under this screen.
        if (container != null) {
            container.clearDisappearingChildren();
        }
        // Each key must resolve to an EditTextPreference in the XML loaded in onCreate, or the
        // cast or the listener calls below fail.
        key_fieldName = (EditTextPreference) findPreference(getResources().getText(R.string.key_fied_namekey));
        key_id_start = (EditTextPreference) findPreference(getResources().getText(R.string.key_field_id_startkey));
        key_id_val = (EditTextPreference) findPreference(getResources().getText(R.string.key_field_id_valkey));
        key_code_start = (EditTextPreference) findPreference(getResources().getText(R.string.key_field_barval_startkey));
        key_code_len = (EditTextPreference) findPreference(getResources().getText(R.string.key_field_barval_lenkey));

        // Without this registration, edits to these five preferences would be saved without any
        // check.
        key_fieldName.setOnPreferenceChangeListener(this);
        key_id_start.setOnPreferenceChangeListener(this);
        key_id_val.setOnPreferenceChangeListener(this);
        key_code_start.setOnPreferenceChangeListener(this);
        key_code_len.setOnPreferenceChangeListener(this);

        return super.onCreateView( inflater,  container,  savedInstanceState);

    }
    private void openPasswordConfigurationDialog(){

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getLayoutInflater();

        alertDialog.setTitle(R.string.settings_password);
        // Back press or an outside tap cannot close the dialog; only the two buttons can.
        alertDialog.setCancelable(false);

        // Both buttons only dismiss the dialog, and nothing is read or stored.
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               }
        });
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertDialog.create();
        alertDialog.show();

    };
    /**
     * Accepts a comma as the decimal mark: " 12,5 " is trimmed to "12,5", becomes "12.5" and
     * parses to 12.5. Text that is not a number makes Double.parseDouble throw
     * NumberFormatException.
     */
    protected double formatValues(Object newValue){
        return Double.parseDouble(newValue.toString().trim().replace(",","."));
    }
    /**
     * Refuses blank text and text with more than one decimal mark, with commas counted as dots,
     * and shows a toast on refusal.
     */
    private boolean isValidValue(String newVal){
        if (newVal.trim().length()==0){
            Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
            return false;
        }
        newVal=newVal.replace(",", ".");
        // Counts dots by the drop in length when they are removed: "1,2.3" becomes "1.2.3", 5 − 3
        // = 2 dots, so it is refused.
        if ((newVal.length()-newVal.replace(".","").length())>1){
            Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        SharedPreferences.Editor editor;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        switch (preference.getKey()){
            // The checkbox value arrives as a Boolean, so its text is "true" or "false"; on
            // "false" the field's stored value is set to an empty string. Checking the box again
            // changes nothing stored.
            case "FIELD1_PERSITENT_KEY":
                if(!Boolean.parseBoolean(newValue.toString().trim())){
                    editor = sharedPref.edit();
                    editor.putString("FIELD1_KEY", "");
                    editor.apply();
                }
                break;
            case "FIELD2_PERSITENT_KEY":
                if(!Boolean.parseBoolean(newValue.toString().trim())){
                    editor = sharedPref.edit();
                    editor.putString("FIELD2_KEY", "");
                    editor.apply();
                }
                break;
            case "FIELD3_PERSITENT_KEY":
                if(!Boolean.parseBoolean(newValue.toString().trim())){
                    editor = sharedPref.edit();
                    editor.putString("FIELD3_KEY", "");
                    editor.apply();
                }
                break;
            case "FIELD4_PERSITENT_KEY":
                if(!Boolean.parseBoolean(newValue.toString().trim())){
                    editor = sharedPref.edit();
                    editor.putString("FIELD4_KEY", "");
                    editor.apply();
                }
                break;
            case "KEY_HB_UNIT":
                // Falls back to 1 when the text is not an integer, so "abc" sends 1 and "2" sends
                // 2 to updateNotifications.
                int newVal = 1;
                try {
                    newVal = Integer.valueOf(newValue.toString().trim());
                } catch (Exception ex){

                }

                mListener.updateNotifications(newVal);
                break;
            // None of the cases from here on ends with break, so a value that passes one check
            // falls through to every check below it. A start or length key is therefore checked
            // again by the same range test and by the non-blank tests, which it has already met.
            case "FIELD1_ID_START_KEY":
            case "FIELD2_ID_START_KEY":
            case "FIELD3_ID_START_KEY":
            case "FIELD4_ID_START_KEY":
            case "KEYFIELD_ID_START_KEY":
                // Accepted range is 1 to 50; text that is no whole number is refused too.
                if (newValue.toString().trim().length()==0 || Utility.intValue(newValue)<1 || Utility.intValue(newValue)>50 ){
                    Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;
                }
            case "FIELD1_BAR_START_KEY":
            case "FIELD2_BAR_START_KEY":
            case "FIELD3_BAR_START_KEY":
            case "FIELD4_BAR_START_KEY":
            case "KEYFIELD_BAR_START_KEY":
                if (newValue.toString().trim().length()==0 || Utility.intValue(newValue)<1 || Utility.intValue(newValue)>50 ){
                    Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;
                }
            case "FIELD1_BAR_LEN_KEY":
            case "FIELD2_BAR_LEN_KEY":
            case "FIELD3_BAR_LEN_KEY":
            case "FIELD4_BAR_LEN_KEY":
            case "KEYFIELD_BAR_LEN_KEY":
                if (newValue.toString().trim().length()==0 || Utility.intValue(newValue)<1 || Utility.intValue(newValue)>50 ){
                    Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;
                }
            // ID values and names only need to be non-blank after trimming, so " 12 " passes while
            // "   " is refused.
            case "FIELD1_ID_VALUE_KEY":
            case "FIELD2_ID_VALUE_KEY":
            case "FIELD3_ID_VALUE_KEY":
            case "FIELD4_ID_VALUE_KEY":
            case "KEYFIELD_ID_VALUE_KEY":
                if (newValue.toString().trim().length()==0 ){
                    Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;
                }
            case "FIELD1_NAME_KEY":
            case "FIELD2_NAME_KEY":
            case "FIELD3_NAME_KEY":
            case "FIELD4_NAME_KEY":
            case "KEYFIELD_NAME_KEY":
                if (newValue.toString().trim().length()==0 ){
                    Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;
                }
            default:

        }
        // Returning true lets the framework store the new value; keys not matched above are
        // accepted without any check.
        return true;
    }

}
