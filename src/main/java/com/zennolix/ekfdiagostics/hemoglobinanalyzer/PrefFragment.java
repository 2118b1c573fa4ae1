/*
 * Runs a preference screen loaded from R.xml.fragment_pref and checks edits before they are
 * stored. onCreateView looks up the entries, makes this fragment the change listener for the key
 * field, fields 2 to 5 and the Hb unit, opens a sub-screen when a field label is tapped, and greys
 * out a field's settings while its enable box is off. onPreferenceChange rejects blank or
 * out-of-range input with a toast, passes a new Hb unit to the host, and blanks a field's
 * remembered value when its persistent box is cleared. onStart hands the host, found in onAttach,
 * the displayMode read in onCreateView.
 */
package com.zennolix.ekfdiagostics.hemoglobinanalyzer;

import android.content.Context;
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

/**
 * Implementing OnPreferenceChangeListener lets the single onPreferenceChange method serve every
 * preference registered with setOnPreferenceChangeListener(this); it tells them apart by key.
 */
public class PrefFragment extends PreferenceFragmentCompat implements  Preference.OnPreferenceChangeListener {

    public static final String TAG = "PrefFragment";
    /**
     * Host callback set in onAttach; it stays null when the attaching context does not implement
     * IUserActions.
     */
    IUserActions mListener;
    /**
     * Boxed Boolean read from the fragment arguments in onCreateView and null before then; onStart
     * forwards it to the host.
     */
    Boolean displayMode;
    PreferenceCategory hbSettings;

    /**
     * Looked up in onCreateView; like every cast lookup there, the XML entry under that key must
     * be of the declared type or the cast throws ClassCastException.
     */
    PasswordPreference passwordPref;

    /**
     * separator is found under the csv_semicolon_pref key; each fieldN_enable box decides whether
     * field N's other settings can be edited, both when the screen is created and on each tap.
     */
    CheckBoxPreference separator, field2_enable, field3_enable, field4_enable, field5_enable;

    /**
     * Persistent boxes are handled in onPreferenceChange, where clearing one blanks that field's
     * remembered value.
     */
    CheckBoxPreference field2_persistent,field3_persistent,field4_persistent,field5_persistent;
    /**
     * Mandatory boxes get no change listener; they are only unchecked and disabled when their
     * field is off at creation, and enabled or disabled by the enable box taps.
     */
    CheckBoxPreference field2_mandatory,field3_mandatory,field4_mandatory,field5_mandatory;

    ListPreference hbUnit;

    /**
     * Key field settings, with the same five-entry layout that each of fields 2 to 5 repeats
     * below.
     */
    EditTextPreference key_fieldName,key_id_start,key_id_val, key_code_start, key_code_len;

    EditTextPreference field2Name,field2_id_start,field2_id_val, field2_code_start, field2_code_len;

    EditTextPreference field3Name,field3_id_start,field3_id_val, field3_code_start, field3_code_len;

    EditTextPreference field4Name,field4_id_start,field4_id_val, field4_code_start, field4_code_len;

    EditTextPreference field5Name,field5_id_start,field5_id_val, field5_code_start, field5_code_len;


    /**
     * Each holds one setting in all three units; onCreate fills them with gByL at ten times gBydL
     * and mmolByL at 0.6205 times gBydL, e.g. 20, 200 and 12.41 for minVal.
     */
    StoredHbValue minVal, maxVal, maxRange, offset;

    private double Hb_MAX, Hb_MIN,  OFFSET;


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The triples are built fresh for each fragment instance and are neither read from nor
        // written to SharedPreferences here.
        minVal = new StoredHbValue( 20, 200, 12.41);
        maxVal = new StoredHbValue(15, 150, 9.307500000000001);
        maxRange = new StoredHbValue(25.5, 255, 15.822750000000001);
        offset = new StoredHbValue(5, 50, 3.1025);
        addPreferencesFromResource(R.xml.fragment_pref);
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        if (context instanceof IUserActions) {
            mListener = (IUserActions) context;
        }
    }

    @Override
    public void onStart() {
        // A null mListener makes this call throw NullPointerException, which is caught and dropped
        // so super.onStart still runs.
        try {
            mListener.updateDisplay( displayMode);
        } catch (NullPointerException npe) {

        }
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires an arguments Bundle: getBoolean yields false when DISPLAY_MODE is absent, and a
        // fragment created with no arguments throws NullPointerException here.
        displayMode = getArguments().getBoolean("DISPLAY_MODE");
        hbSettings = (PreferenceCategory) findPreference("hb_unit_settings");
        hbUnit =  (ListPreference) findPreference( getResources().getText(R.string.key_hb_unit));

        passwordPref = (PasswordPreference) findPreference(getString(R.string.pref_config_password));

        // Unit choices pass through onPreferenceChange before they are saved.
        hbUnit.setOnPreferenceChangeListener(this);

        separator = (CheckBoxPreference) findPreference(getResources().getText(R.string.csv_semicolon_pref));

        // The label entries act only as links; each gets a click listener below and no change
        // listener.
        Preference keyFieldLabel =  findPreference(getString(R.string.key_fied_namekey_label));
        Preference field2Label =  findPreference(getString(R.string.field2_namekey_label));
        Preference field3Label =  findPreference(getString(R.string.field3_namekey_label));
        Preference field4Label =  findPreference(getString(R.string.field4_namekey_label));
        Preference field5Label =  findPreference(getString(R.string.field5_namekey_label));

        //Keyfield Setup
        key_fieldName = (EditTextPreference) findPreference( getResources().getText(R.string.key_fied_namekey));
        key_id_start = (EditTextPreference) findPreference(getResources().getText(R.string.key_field_id_startkey));
        key_id_val = (EditTextPreference) findPreference(getResources().getText(R.string.key_field_id_valkey));
        key_code_start = (EditTextPreference) findPreference( getResources().getText(R.string.key_field_barval_startkey));
        key_code_len = (EditTextPreference) findPreference( getResources().getText(R.string.key_field_barval_lenkey));

        // Tapping the label swaps this screen for the key field sub-screen; fields 2 to 5 follow
        // the same pattern, each with its own fragment class.
        keyFieldLabel.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                KeyFieldPreferenceFragment keyFieldPreferenceFragment = new KeyFieldPreferenceFragment();
                // replace puts the sub-screen into R.id.container, and addToBackStack lets Back
                // restore this screen, which recreates its view and reruns onCreateView.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container,keyFieldPreferenceFragment ).addToBackStack(null).commit();

                // Returning false marks the click as not consumed, so the preference's default
                // click handling still runs after the swap.
                return false;
            }
        });

        field2Label.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Field2PreferenceFragment field2PreferenceFragment = new Field2PreferenceFragment();
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container,field2PreferenceFragment ).addToBackStack(null).commit();

                return false;
            }
        });

        field3Label.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Field3PreferenceFragment field3PreferenceFragment = new Field3PreferenceFragment();
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container,field3PreferenceFragment ).addToBackStack(null).commit();

                return false;
            }
        });

        field4Label.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Field4PreferenceFragment field4PreferenceFragment = new Field4PreferenceFragment();
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container,field4PreferenceFragment ).addToBackStack(null).commit();

                return false;
            }
        });

        field5Label.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Field5PreferenceFragment field5PreferenceFragment = new Field5PreferenceFragment();
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container,field5PreferenceFragment ).addToBackStack(null).commit();

                return false;
            }
        });

        // Key field text entries are validated by onPreferenceChange before being saved; a false
        // return there keeps the old text.
        key_fieldName.setOnPreferenceChangeListener(this);
        key_id_start.setOnPreferenceChangeListener(this);
        key_id_val.setOnPreferenceChangeListener(this);
        key_code_start.setOnPreferenceChangeListener(this);
        key_code_len.setOnPreferenceChangeListener(this);

        //Field 2 Setup
        field2Name = (EditTextPreference) findPreference(getResources().getText(R.string.field2_namekey));
        field2_id_start = (EditTextPreference) findPreference(getResources().getText(R.string.key_field2_id_startkey));
        field2_id_val = (EditTextPreference) findPreference(getResources().getText(R.string.key_field2_id_valkey));
        field2_code_start = (EditTextPreference) findPreference(getResources().getText(R.string.key_field2_barval_startkey));
        field2_code_len = (EditTextPreference) findPreference(getResources().getText(R.string.key_field2_barval_lenkey));

        // The enable box has no change listener; its state is read here for the starting layout
        // and again in its click listener further down.
        field2_enable = (CheckBoxPreference) findPreference(getResources().getText(R.string.field2_enablekey));
        field2_persistent = (CheckBoxPreference) findPreference(getResources().getText(R.string.field2_persistentkey));
        field2_mandatory = (CheckBoxPreference) findPreference(getResources().getText(R.string.field2_mandatorykey));

        field2Name.setOnPreferenceChangeListener(this);
        field2_id_start.setOnPreferenceChangeListener(this);
        field2_id_val.setOnPreferenceChangeListener(this);
        field2_code_start.setOnPreferenceChangeListener(this);
        field2_code_len.setOnPreferenceChangeListener(this);
        // Only the persistent box is listened to for changes; the mandatory box is not.
        field2_persistent.setOnPreferenceChangeListener(this);

        // Sets the starting state from the stored enable value: while field 2 is off, its
        // persistent and mandatory boxes are forced unchecked and all seven of its dependent
        // settings are disabled. When it is on, nothing is changed and the XML's enabled state
        // stands.
        if (!field2_enable.isChecked()) {

            // setChecked stores the unchecked state in the preferences, so it sticks even though
            // the user only opened the screen.
            field2_persistent.setChecked(false);
            field2_mandatory.setChecked(false);
            field2_persistent.setEnabled(false);
            field2_mandatory.setEnabled(false);


            field2Name.setEnabled(false);
            field2_id_start.setEnabled(false);
            field2_id_val.setEnabled(false);
            field2_code_start.setEnabled(false);
            field2_code_len.setEnabled(false);

        }


        //Field 3 Setup
        field3Name = (EditTextPreference) findPreference(getResources().getText(R.string.field3_namekey));
        field3_id_start = (EditTextPreference) findPreference(getResources().getText(R.string.key_field3_id_startkey));
        field3_id_val = (EditTextPreference) findPreference(getResources().getText(R.string.key_field3_id_valkey));
        field3_code_start = (EditTextPreference) findPreference(getResources().getText(R.string.key_field3_barval_startkey));
        field3_code_len = (EditTextPreference) findPreference(getResources().getText(R.string.key_field3_barval_lenkey));

        field3_enable = (CheckBoxPreference) findPreference(getResources().getText(R.string.field3_enablekey));
        field3_persistent = (CheckBoxPreference) findPreference(getResources().getText(R.string.field3_persistentkey));
        field3_mandatory = (CheckBoxPreference) findPreference(getResources().getText(R.string.field3_mandatorykey));

        field3Name.setOnPreferenceChangeListener(this);
        field3_id_start.setOnPreferenceChangeListener(this);
        field3_id_val.setOnPreferenceChangeListener(this);
        field3_code_start.setOnPreferenceChangeListener(this);
        field3_code_len.setOnPreferenceChangeListener(this);
        field3_persistent.setOnPreferenceChangeListener(this);

        // Same starting-state rule as field 2, applied to field 3.
        if (!field3_enable.isChecked()) {

            field3_persistent.setChecked(false);
            field3_mandatory.setChecked(false);
            field3_persistent.setEnabled(false);
            field3_mandatory.setEnabled(false);


            field3Name.setEnabled(false);
            field3_id_start.setEnabled(false);
            field3_id_val.setEnabled(false);
            field3_code_start.setEnabled(false);
            field3_code_len.setEnabled(false);

        }


        //Field 4 Setup
        field4Name = (EditTextPreference) findPreference(getResources().getText(R.string.field4_namekey));
        field4_id_start = (EditTextPreference) findPreference(getResources().getText(R.string.key_field4_id_startkey));
        field4_id_val = (EditTextPreference) findPreference(getResources().getText(R.string.key_field4_id_valkey));
        field4_code_start = (EditTextPreference) findPreference(getResources().getText(R.string.key_field4_barval_startkey));
        field4_code_len = (EditTextPreference) findPreference(getResources().getText(R.string.key_field4_barval_lenkey));

        field4_enable = (CheckBoxPreference) findPreference(getResources().getText(R.string.field4_enablekey));
        field4_persistent = (CheckBoxPreference) findPreference(getResources().getText(R.string.field4_persistentkey));
        field4_mandatory = (CheckBoxPreference) findPreference(getResources().getText(R.string.field4_mandatorykey));

        field4Name.setOnPreferenceChangeListener(this);
        field4_id_start.setOnPreferenceChangeListener(this);
        field4_id_val.setOnPreferenceChangeListener(this);
        field4_code_start.setOnPreferenceChangeListener(this);
        field4_code_len.setOnPreferenceChangeListener(this);
        field4_persistent.setOnPreferenceChangeListener(this);

        // Same starting-state rule as field 2, applied to field 4.
        if (!field4_enable.isChecked()) {

            field4_persistent.setChecked(false);
            field4_mandatory.setChecked(false);
            field4_persistent.setEnabled(false);
            field4_mandatory.setEnabled(false);


            field4Name.setEnabled(false);
            field4_id_start.setEnabled(false);
            field4_id_val.setEnabled(false);
            field4_code_start.setEnabled(false);
            field4_code_len.setEnabled(false);

        }

        //Field 5 Setup
        field5Name = (EditTextPreference) findPreference(getResources().getText(R.string.field5_namekey));
        field5_id_start = (EditTextPreference) findPreference(getResources().getText(R.string.key_field5_id_startkey));
        field5_id_val = (EditTextPreference) findPreference(getResources().getText(R.string.key_field5_id_valkey));
        field5_code_start = (EditTextPreference) findPreference(getResources().getText(R.string.key_field5_barval_startkey));
        field5_code_len = (EditTextPreference) findPreference(getResources().getText(R.string.key_field5_barval_lenkey));

        field5_enable = (CheckBoxPreference) findPreference(getResources().getText(R.string.field5_enablekey));
        field5_persistent = (CheckBoxPreference) findPreference(getResources().getText(R.string.field5_persistentkey));
        field5_mandatory = (CheckBoxPreference) findPreference(getResources().getText(R.string.field5_mandatorykey));

        field5Name.setOnPreferenceChangeListener(this);
        field5_id_start.setOnPreferenceChangeListener(this);
        field5_id_val.setOnPreferenceChangeListener(this);
        field5_code_start.setOnPreferenceChangeListener(this);
        field5_code_len.setOnPreferenceChangeListener(this);
        field5_persistent.setOnPreferenceChangeListener(this);

        // Same starting-state rule as field 2, applied to field 5.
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




        // Runs after the checkbox has toggled, because Preference.performClick calls onClick
        // before the click listener, so isChecked already holds the new state.
        field2_enable.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Turning the field off disables its settings but, unlike the setup above, leaves
                // the persistent and mandatory checked states as they were.
                if (!field2_enable.isChecked()) {
                    field2_persistent.setEnabled(false);
                    field2_mandatory.setEnabled(false);

                    field2Name.setEnabled(false);
                    field2_id_start.setEnabled(false);
                    field2_id_val.setEnabled(false);
                    field2_code_start.setEnabled(false);
                    field2_code_len.setEnabled(false);
                } else {
                    field2_persistent.setEnabled(true);
                    field2_mandatory.setEnabled(true);

                    field2Name.setEnabled(true);
                    field2_id_start.setEnabled(true);
                    field2_id_val.setEnabled(true);
                    field2_code_start.setEnabled(true);
                    field2_code_len.setEnabled(true);
                }

                // The toggle has already happened by this point, so the return value does not
                // affect it; false only lets any further default click handling run.
                return false;
            }
        });


            // Same enable and disable logic as field 2, for field 3's settings.
            field3_enable.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    if (!field3_enable.isChecked()) {
                        field3_persistent.setEnabled(false);
                        field3_mandatory.setEnabled(false);

                        field3Name.setEnabled(false);
                        field3_id_start.setEnabled(false);
                        field3_id_val.setEnabled(false);
                        field3_code_start.setEnabled(false);
                        field3_code_len.setEnabled(false);
                    } else {
                        field3_persistent.setEnabled(true);
                        field3_mandatory.setEnabled(true);

                        field3Name.setEnabled(true);
                        field3_id_start.setEnabled(true);
                        field3_id_val.setEnabled(true);
                        field3_code_start.setEnabled(true);
                        field3_code_len.setEnabled(true);
                    }

                    return false;
                }
            });

        // Same enable and disable logic as field 2, for field 4's settings.
        field4_enable.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                if (!field4_enable.isChecked()) {
                    field4_persistent.setEnabled(false);
                    field4_mandatory.setEnabled(false);

                    field4Name.setEnabled(false);
                    field4_id_start.setEnabled(false);
                    field4_id_val.setEnabled(false);
                    field4_code_start.setEnabled(false);
                    field4_code_len.setEnabled(false);
                } else {
                    field4_persistent.setEnabled(true);
                    field4_mandatory.setEnabled(true);

                    field4Name.setEnabled(true);
                    field4_id_start.setEnabled(true);
                    field4_id_val.setEnabled(true);
                    field4_code_start.setEnabled(true);
                    field4_code_len.setEnabled(true);
                }

                return false;
            }
        });

        // Same enable and disable logic as field 2, for field 5's settings.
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

                return false;
            }
        });

        // The superclass builds the list from the preference tree loaded in onCreate, showing the
        // enabled states and listeners set above.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    /**
     * Turns a number typed with either a comma or a dot as decimal separator into a double, e.g. "
     * 12,5 " becomes 12.5. Text that is not a number makes Double.parseDouble throw
     * NumberFormatException, which is not caught here.
     */
    protected double formatValues(Object objVal) {

        return (Double.parseDouble(objVal.toString().trim().replace(",", ".")));
    }

    /**
     * Shows an invalid_value toast and returns false for blank input or for more than one decimal
     * separator, counting commas as separators. Only these two shapes are checked, so text made
     * only of letters passes.
     */
    private boolean isValidValue(String strInput) {

        String tempVal;

        if (strInput.trim().length() == 0) {

            Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
            return false;
        } else {

            tempVal = strInput.replace(",", ".");

            // Counts separators by how much the string shrinks when dots are removed: "1,2.5"
            // becomes "1.2.5", length 5 against 3, so 2 separators and a rejection; "12,5" gives 1
            // and passes.
            if ((tempVal.length() - tempVal.replace(".", "").length()) > 1) {

                Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newVal) {
        // Fetched on every call; only the persistent cases use it, to write.
        SharedPreferences globSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor;

        // Switching on a String needs a non-null key; each preference registered above was found
        // by its key, so each has one.
        switch (preference.getKey()) {

            case "KEYFIELD_NAME_KEY":
                // Names are checked only for being non-blank after trimming: "  " is rejected,
                // while " A " is accepted and saved untrimmed.
                if (newVal.toString().trim().length() == 0) {
                    Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;

                }

                break;

            case "KEYFIELD_ID_START_KEY":
                // Blank text, text that is no whole number, anything below 1 and anything above 50
                // are rejected. The same rule applies to every ID start, bar start and bar length
                // below.
                if (newVal.toString().trim().length() == 0 || Utility.intValue(newVal) < 1 || Utility.intValue(newVal) > 50) {
                    Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;

            // ID values need only be non-blank; their content is not checked.
            case "KEYFIELD_ID_VALUE_KEY":
                if (newVal.toString().trim().length() == 0) {
                    Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;

            case "KEYFIELD_BAR_START_KEY":
                // The blank test runs first, so intValue is never called on blank text; the bounds
                // are inclusive, so 1 and 50 pass while 0 and 51 fail.
                if (newVal.toString().trim().length() == 0 || Utility.intValue(newVal) < 1 || Utility.intValue(newVal) > 50) {
                    Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;

                }
                break;
            case "KEYFIELD_BAR_LEN_KEY":

                if (newVal.toString().trim().length() == 0 || Utility.intValue(newVal) < 1 || Utility.intValue(newVal) > 50) {
                    Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;

            // Forwards the chosen unit number to the host, falling back to 1 when the value does
            // not parse as an int, e.g. "2" gives 2 and "x" gives 1. The new unit is accepted in
            // both cases.
            case "KEY_HB_UNIT":
                int hbUnitVal;
                try{
                    hbUnitVal = Integer.valueOf(newVal.toString().trim());
                } catch (Exception e) {
                    hbUnitVal = 1;
                }

                // mListener is used with no null check here, so this case needs a host that
                // implements IUserActions.
                mListener.updateNotifications(hbUnitVal);
                break;

            //Field 2
            case "FIELD2_NAME_KEY":
                if (newVal.toString().trim().length() == 0) {
                    Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;

                }
                break;
            case "FIELD2_ID_START_KEY":
                if (newVal.toString().trim().length() == 0 || Utility.intValue(newVal) < 1 || Utility.intValue(newVal) > 50) {
                    Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;
            case "FIELD2_ID_VALUE_KEY":
                if (newVal.toString().trim().length() == 0) {
                    Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;
            case "FIELD2_BAR_START_KEY":
                if (newVal.toString().trim().length() == 0 || Utility.intValue(newVal) < 1 || Utility.intValue(newVal) > 50) {
                    Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;

                }
                break;
            case "FIELD2_BAR_LEN_KEY":
                if (newVal.toString().trim().length() == 0 || Utility.intValue(newVal) < 1 || Utility.intValue(newVal) > 50) {
                    Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;

                }
                break;

            case "FIELD2_PERSITENT_KEY":

                // A checkbox's newVal arrives as a Boolean whose text is "true" or "false"; only a
                // change to unchecked clears anything, and turning the box on writes nothing
                // extra.
                if (!Boolean.parseBoolean(newVal.toString().trim())) {
                    editor = globSharedPrefs.edit();
                    // Switching persistence off empties the remembered FIELD2_KEY value, so it is
                    // not carried into the next entry. Fields 3, 4, 5 and 1 below follow the same
                    // rule with their own keys.
                    editor.putString("FIELD2_KEY", "");
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so later reads in this process already see the blank value.
                    editor.apply();
                }
                break;

            //Field 3
            case "FIELD3_NAME_KEY":
                if (newVal.toString().trim().length() == 0) {
                    Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;

                }
                break;

            case "FIELD3_ID_START_KEY":
                if (newVal.toString().trim().length() == 0 || Utility.intValue(newVal) < 1 || Utility.intValue(newVal) > 50) {
                    Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;

            case "FIELD3_ID_VALUE_KEY":
                if (newVal.toString().trim().length() == 0) {
                    Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;

            case "FIELD3_BAR_START_KEY":
                if (newVal.toString().trim().length() == 0 || Utility.intValue(newVal) < 1 || Utility.intValue(newVal) > 50) {
                    Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;

                }
                break;

            case "FIELD3_BAR_LEN_KEY":
                if (newVal.toString().trim().length() == 0 || Utility.intValue(newVal) < 1 || Utility.intValue(newVal) > 50) {
                    Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;

                }
                break;


            case "FIELD3_PERSITENT_KEY":

                if (!Boolean.parseBoolean(newVal.toString().trim())) {
                    editor = globSharedPrefs.edit();
                    editor.putString("FIELD3_KEY", "");
                    editor.apply();
                }
                break;

                // Field 4, and field 5 under the same rules

                case "FIELD5_NAME_KEY":
                case "FIELD4_NAME_KEY":
                if (newVal.toString().trim().length() == 0) {
                    Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;

                }
                break;
            case "FIELD5_ID_START_KEY":
            case "FIELD4_ID_START_KEY":
                if (newVal.toString().trim().length() == 0 || Utility.intValue(newVal) < 1 || Utility.intValue(newVal) > 50) {
                    Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;
            case "FIELD5_ID_VALUE_KEY":
            case "FIELD4_ID_VALUE_KEY":
                if (newVal.toString().trim().length() == 0) {
                    Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;
            case "FIELD5_BAR_START_KEY":
            case "FIELD4_BAR_START_KEY":
                if (newVal.toString().trim().length() == 0 || Utility.intValue(newVal) < 1 || Utility.intValue(newVal) > 50) {
                    Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;

                }
                break;
            case "FIELD5_BAR_LEN_KEY":
            case "FIELD4_BAR_LEN_KEY":
                if (newVal.toString().trim().length() == 0 || Utility.intValue(newVal) < 1 || Utility.intValue(newVal) > 50) {
                    Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;

                }
                break;


            // Clearing is kept per field because each persistent box blanks its own stored key.
            case "FIELD4_PERSITENT_KEY":

                if (!Boolean.parseBoolean(newVal.toString().trim())) {
                    editor = globSharedPrefs.edit();
                    editor.putString("FIELD4_KEY", "");
                    editor.apply();
                }
                break;

            case "FIELD5_PERSITENT_KEY":

                if (!Boolean.parseBoolean(newVal.toString().trim())) {
                    editor = globSharedPrefs.edit();
                    editor.putString("FIELD5_KEY", "");
                    editor.apply();
                }
                break;

            // The FIELD1 keys get the same checks as the KEYFIELD keys above.
            case "FIELD1_NAME_KEY":
                if (newVal.toString().trim().length() == 0) {
                    Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;

                }
                break;
            case "FIELD1_ID_START_KEY":
                if (newVal.toString().trim().length() == 0 || Utility.intValue(newVal) < 1 || Utility.intValue(newVal) > 50) {
                    Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;
            case "FIELD1_ID_VALUE_KEY":
                if (newVal.toString().trim().length() == 0) {
                    Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;
            case "FIELD1_BAR_START_KEY":
                if (newVal.toString().trim().length() == 0 || Utility.intValue(newVal) < 1 || Utility.intValue(newVal) > 50) {
                    Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;

                }
                break;
            case "FIELD1_BAR_LEN_KEY":
                if (newVal.toString().trim().length() == 0 || Utility.intValue(newVal) < 1 || Utility.intValue(newVal) > 50) {
                    Toast.makeText(getActivity(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;

                }
                break;


            case "FIELD1_PERSITENT_KEY":

                if (!Boolean.parseBoolean(newVal.toString().trim())) {
                    editor = globSharedPrefs.edit();
                    editor.putString("FIELD1_KEY", "");
                    editor.apply();
                }
                break;

            // Any key without a case of its own is accepted unchanged.
            default:
                break;
        }

        // Reached by every case that did not return false, so the new value is saved.
        return true;
    }


}
