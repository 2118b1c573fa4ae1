/*
 * Shows the settings screen for the fifth data field, built from the preferences_field5 resource,
 * and checks each edited value before it is stored. onCreate loads the preference tree first, then
 * onCreateView finds eight preferences, sends six to onPreferenceChange and greys out the other
 * entries while the enable box is unchecked. onPreferenceChange refuses blank names and ID values
 * and start positions or lengths outside 1 to 50, showing a toast and returning false, and empties
 * a field's stored value when its persistent box is switched off. A host that implements
 * IUserActions gets the display mode in onStart and the Hb unit when that setting changes.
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
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

public class Field5PreferenceFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

    public static final String TAG = "PrefFragment";
    private double Hb_MIN, Hb_MAX, OFFSET;
    /**
     * Given to the host's updateDisplay on every start of the fragment.
     */
    Boolean displayMode;

    CheckBoxPreference field5_enable, field5_persistent, field5_mandatory;
    EditTextPreference field5Name, field5_id_start, field5_id_val, field5_code_start, field5_code_len;

    /**
     * Host activity, set in onAttach only if it implements IUserActions; otherwise null.
     */
    IUserActions mListener;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before onCreateView, whose findPreference calls need this tree in place.
        addPreferencesFromResource(R.xml.preferences_field5);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement IUserActions, or a null context, leaves mListener null.
        if (context instanceof IUserActions) {
            mListener = (IUserActions) context;
        }
    }

    @Override
    public void onStart() {

        // A null mListener throws NullPointerException here, which is caught and ignored so
        // onStart still reaches super.onStart.
        try {
            mListener.updateDisplay(displayMode);
        } catch (NullPointerException npe) {

        }

        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The resource keys must match preferences of the cast types in preferences_field5. A key
        // not found returns null and the setOnPreferenceChangeListener calls below throw; a wrong
        // type throws ClassCastException.
        field5Name = (EditTextPreference) findPreference(getResources().getText(R.string.field5_namekey));
        field5_id_start = (EditTextPreference) findPreference(getResources().getText(R.string.key_field5_id_startkey));
        field5_id_val = (EditTextPreference) findPreference(getResources().getText(R.string.key_field5_id_valkey));
        field5_code_start = (EditTextPreference) findPreference(getResources().getText(R.string.key_field5_barval_startkey));
        field5_code_len = (EditTextPreference) findPreference(getResources().getText(R.string.key_field5_barval_lenkey));
        field5_enable = (CheckBoxPreference) findPreference(getResources().getText(R.string.field5_enablekey));
        field5_persistent = (CheckBoxPreference) findPreference(getResources().getText(R.string.field5_persistentkey));
        field5_mandatory = (CheckBoxPreference) findPreference(getResources().getText(R.string.field5_mandatorykey));


        // These five text entries and the persistent box are routed to onPreferenceChange; the
        // enable and mandatory boxes get no change listener here.
        field5Name.setOnPreferenceChangeListener(Field5PreferenceFragment.this);
        field5_id_start.setOnPreferenceChangeListener(Field5PreferenceFragment.this);
        field5_id_val.setOnPreferenceChangeListener(Field5PreferenceFragment.this);
        field5_code_start.setOnPreferenceChangeListener(Field5PreferenceFragment.this);
        field5_code_len.setOnPreferenceChangeListener(Field5PreferenceFragment.this);
        field5_persistent.setOnPreferenceChangeListener(Field5PreferenceFragment.this);

        // A field that starts disabled gets its persistent and mandatory boxes set to false and
        // stored. setChecked does not call the change listener, so FIELD5_KEY is not emptied by
        // this step.
        if (!field5_enable.isChecked()) {

            field5_persistent.setChecked(false);
            field5_mandatory.setChecked(false);

            field5_persistent.setEnabled(false);
            field5_mandatory.setEnabled(false);
            field5Name.setEnabled(false);
            field5_id_start.setEnabled(false);
            field5_id_val.setEnabled(false);
            field5_code_start.setEnabled(false);
            field5_code_len.setEnabled(false);

        }

        // By the time this runs the box holds its new state, so isChecked decides: unchecked
        // disables the seven other entries, checked enables them. Turning the field off here does
        // not uncheck persistent or mandatory, unlike the start-up path.
        field5_enable.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (!field5_enable.isChecked()) {

                    field5_persistent.setEnabled(false);
                    field5_mandatory.setEnabled(false);
                    field5Name.setEnabled(false);
                    field5_id_start.setEnabled(false);
                    field5_id_val.setEnabled(false);
                    field5_code_start.setEnabled(false);
                    field5_code_len.setEnabled(false);
                } else {

                    field5_persistent.setEnabled(true);
                    field5_mandatory.setEnabled(true);
                    field5Name.setEnabled(true);
                    field5_id_start.setEnabled(true);
                    field5_id_val.setEnabled(true);
                    field5_code_start.setEnabled(true);
                    field5_code_len.setEnabled(true);

                }

                // Not consuming the click lets the preference tree's normal click handling go on.
                return false;

            }
        });


        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * The dialog ignores the back key and outside taps; OK and Cancel both just close it.
     */
    private void openPasswordConfigurationDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        getLayoutInflater();
        builder.setTitle(R.string.settings_password);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {



                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.create();
        builder.show();
    }



    /**
     * Parses a decimal value, accepting ',' as well as '.' as the decimal separator.
     */
    protected double formatValues(Object newValue) {
        String s = newValue.toString().trim();
        s = s.replace(",", ".");
        // Example: " 3,75 " becomes "3.75" and parses to 3.75; "1.2.3" or "" makes parseDouble
        // throw NumberFormatException.
        return Double.parseDouble(s);
    }

    /**
     * Passes text that is not blank and has at most one separator after commas become dots;
     * nothing else is checked, and each refusal shows a toast first.
     */
    private boolean isValidValue(String value) {
        if (value.trim().length() == 0) {
            Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
            return false;
        }
        String s = value.replace(",", ".");
        // Number of dots equals the length lost by deleting them: "4,5.6" becomes "4.5.6", 5 minus
        // 3 gives 2 and is refused, while "4,5" gives 1 and passes.
        int separatorCount = s.length() - s.replace(".", "").length();
        if (separatorCount > 1) {
            Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
            return false;
        } else
            return true;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Default shared preferences, written only by the persistent cases to empty a stored field
        // value.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Keys from all field screens are listed, yet only the six preferences registered in
        // onCreateView send changes here; any unlisted key drops to default and is accepted.
        switch (preference.getKey()) {

            case "FIELD1_PERSITENT_KEY":
                // A checkbox change arrives as a Boolean whose text is "true" or "false"; on false
                // the saved FIELD1 value becomes "" and apply stores it in the background.
                if (Boolean.parseBoolean(newValue.toString().trim()) == false) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("FIELD1_KEY", "");
                    editor.apply();
                }
                break;

            case "FIELD4_PERSITENT_KEY":
                if (Boolean.parseBoolean(newValue.toString().trim()) == false) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("FIELD4_KEY", "");
                    editor.apply();
                }
                break;

            case "FIELD5_PERSITENT_KEY":
                // The path taken by this screen's own persistent box: turning it off empties the
                // saved FIELD5 value.
                if (Boolean.parseBoolean(newValue.toString().trim()) == false) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("FIELD5_KEY", "");
                    editor.apply();
                }
                break;

            case "FIELD1_BAR_START_KEY":
            case "FIELD5_BAR_START_KEY":
            case "FIELD4_BAR_START_KEY":
            case "KEYFIELD_BAR_START_KEY":
            case "FIELD2_BAR_START_KEY":
            case "FIELD3_BAR_START_KEY":
                // Trimmed input is refused when blank, no whole number, below 1 or above 50. For
                // example " 7 " passes, while "0", "1.5" and "51" are refused.
                if (newValue.toString().trim().length() == 0 ||
                        Utility.intValue(newValue) < 1 ||
                        Utility.intValue(newValue) > 50) {
                    Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    // False refuses the edit and leaves the stored value unchanged.
                    return false;
                }
                break;

            // Same limits as the barcode start position: a whole number from 1 to 50.
            case "FIELD5_ID_START_KEY":
            case "FIELD4_ID_START_KEY":
            case "KEYFIELD_ID_START_KEY":
            case "FIELD3_ID_START_KEY":
            case "FIELD2_ID_START_KEY":
            case "FIELD1_ID_START_KEY":
                if (newValue.toString().trim().length() == 0 ||
                        Utility.intValue(newValue) < 1 ||
                        Utility.intValue(newValue) > 50) {
                    Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;

            case "FIELD2_PERSITENT_KEY":
                if (Boolean.parseBoolean(newValue.toString().trim()) == false) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("FIELD2_KEY", "");
                    editor.apply();
                }
                break;

            case "FIELD3_PERSITENT_KEY":
                if (Boolean.parseBoolean(newValue.toString().trim()) == false) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("FIELD3_KEY", "");
                    editor.apply();
                }
                break;

            case "KEY_HB_UNIT":
                // Keeps 1 if the text is not an integer, so "3" gives 3 and "mg" gives 1;
                // updateNotifications is called in both cases.
                int hbUnitVal = 1;
                try {
                    hbUnitVal = Integer.valueOf(newValue.toString().trim());
                } catch (Exception e) {

                }

                mListener.updateNotifications(hbUnitVal);

                break;

            case "FIELD5_ID_VALUE_KEY":
            case "FIELD4_ID_VALUE_KEY":
            case "KEYFIELD_ID_VALUE_KEY":
            case "FIELD3_ID_VALUE_KEY":
            case "FIELD2_ID_VALUE_KEY":
            case "FIELD1_ID_VALUE_KEY":
                // Refuses only text that is empty after trimming, e.g. "  "; "X9" or " X9 " is
                // accepted and saved exactly as typed.
                if (newValue.toString().trim().length() == 0) {
                    Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;

            // Barcode lengths follow the same rule: a whole number from 1 to 50.
            case "KEYFIELD_BAR_LEN_KEY":
            case "FIELD5_BAR_LEN_KEY":
            case "FIELD4_BAR_LEN_KEY":
            case "FIELD3_BAR_LEN_KEY":
            case "FIELD2_BAR_LEN_KEY":
            case "FIELD1_BAR_LEN_KEY":
                // A length of 1 to 50 passes; "0", "51" and "" are refused under the rule noted
                // above.
                if (newValue.toString().trim().length() == 0 ||
                        Utility.intValue(newValue) < 1 ||
                        Utility.intValue(newValue) > 50) {
                    Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;

            case "KEYFIELD_NAME_KEY":
            case "FIELD5_NAME_KEY":
            case "FIELD4_NAME_KEY":
            case "FIELD3_NAME_KEY":
            case "FIELD2_NAME_KEY":
            case "FIELD1_NAME_KEY":
                if (newValue.toString().trim().length() == 0) {
                    Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;

            default:
                break;
        }
        // Returning true lets the preference persist newValue unchanged.
        return true;
    }
}
