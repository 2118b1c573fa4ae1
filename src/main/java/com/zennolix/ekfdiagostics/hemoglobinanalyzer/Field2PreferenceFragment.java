/*
 * Shows the settings screen for the second field, loaded from preferences_field2, and keeps its
 * inputs in step with the field's enable checkbox. onCreate adds the preference hierarchy.
 * onCreateView runs after it, looks the preferences up by their string-resource keys, registers
 * this fragment as their change listener and sets a click listener on the enable box. Each edit to
 * a registered preference then passes through onPreferenceChange. That method refuses blank or
 * out-of-range values with a toast, and clears the stored FIELD2_KEY value when persistence is
 * switched off. On start, the host activity is asked to update its display.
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

public class Field2PreferenceFragment extends PreferenceFragmentCompat implements
		Preference.OnPreferenceChangeListener {
	public static final String TAG = "PrefFragment";

	private double OFFSET;
	private double Hb_MIN;
	private double Hb_MAX;

	/**
	 * Set in onAttach only when the host activity implements IUserActions; otherwise it stays
	 * null.
	 */
	IUserActions mListener;
	/**
	 * Passed to the host in onStart; no code in this class assigns it.
	 */
	Boolean displayMode;

	EditTextPreference field2Name;
	CheckBoxPreference field2_enable;
	CheckBoxPreference field2_persistent;
	CheckBoxPreference field2_mandatory;

	EditTextPreference field2_id_start;
	EditTextPreference field2_id_val;
	EditTextPreference field2_code_start;
	EditTextPreference field2_code_len;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Adding the hierarchy here, before onCreateView, is what lets the findPreference lookups
		// there find these preferences; onCreatePreferences adds nothing.
		addPreferencesFromResource(R.xml.preferences_field2);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof IUserActions) {
			mListener = (IUserActions) context;
		}
	}

	@Override
	public void onStart() {

		// The catch absorbs the NullPointerException thrown when no IUserActions host was
		// attached, so the screen still starts.
		try {
			mListener.updateDisplay(displayMode);
		} catch (NullPointerException e) {

		}
		super.onStart();

	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Each lookup returns null if the key is missing from the XML, which makes the listener
		// calls below throw. A preference of a different type makes the cast throw
		// ClassCastException.
		field2Name = (EditTextPreference) findPreference(getResources()
				.getText(R.string.field2_namekey));

		field2_id_start = (EditTextPreference) findPreference(getResources()
				.getText(R.string.key_field2_id_startkey));
		field2_id_val = (EditTextPreference) findPreference(getResources()
				.getText(R.string.key_field2_id_valkey));
		field2_code_start = (EditTextPreference) findPreference(getResources()
				.getText(R.string.key_field2_barval_startkey));
		field2_code_len = (EditTextPreference) findPreference(getResources()
				.getText(R.string.key_field2_barval_lenkey));

		field2_enable = (CheckBoxPreference) findPreference(getResources()
				.getText(R.string.field2_enablekey));
		field2_persistent= (CheckBoxPreference) findPreference(getResources()
				.getText(R.string.field2_persistentkey));
		field2_mandatory = (CheckBoxPreference) findPreference(getResources()
				.getText(R.string.field2_mandatorykey));

		// The enable and mandatory boxes are not registered, so their changes are saved without
		// passing through onPreferenceChange.
		field2Name.setOnPreferenceChangeListener(this);
		field2_id_start.setOnPreferenceChangeListener(this);
		field2_id_val.setOnPreferenceChangeListener(this);
		field2_code_start.setOnPreferenceChangeListener(this);
		field2_code_len.setOnPreferenceChangeListener(this);
		field2_persistent.setOnPreferenceChangeListener(this);

		// A disabled field opens with its dependent options cleared and locked. setChecked stores
		// false directly without calling onPreferenceChange, so FIELD2_KEY is not cleared by this
		// step.
		if(!field2_enable.isChecked()){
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

		// The checkbox has already toggled when this listener runs, so isChecked reads the new
		// state. Re-enabling only unlocks the options and does not restore the checks removed
		// above.
		field2_enable.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if(!field2_enable.isChecked()){
					field2_persistent.setEnabled(false);
					field2_mandatory.setEnabled(false);
					field2Name.setEnabled(false);
					field2_id_start.setEnabled(false);
					field2_id_val.setEnabled(false);
					field2_code_start.setEnabled(false);
					field2_code_len.setEnabled(false);
				}else{
					field2_persistent.setEnabled(true);
					field2_mandatory.setEnabled(true);
					field2Name.setEnabled(true);
					field2_id_start.setEnabled(true);
					field2_id_val.setEnabled(true);
					field2_code_start.setEnabled(true);
					field2_code_len.setEnabled(true);
				}
				// Returning false leaves the click unhandled, so the library's default handling
				// still continues.
				return false;
			}

		});

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	private void openPasswordConfigurationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getLayoutInflater();
		builder.setTitle(R.string.settings_password);
		builder.setCancelable(false);

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.create();
		// show builds the dialog and displays it. Both button handlers are empty, so either button
		// only closes the dialog, and back cannot cancel it.
		builder.show();
	}

	/**
	 * Accepts a comma as the decimal separator: " 3,5 " becomes "3.5", which gives 3.5. Blank
	 * input or input such as "1.2.3" throws NumberFormatException.
	 */
	protected double formatValues(Object newValue2) {
		return Double.parseDouble(newValue2.toString().trim()
				.replace(",", "."));
	}

	/**
	 * Checks only for blank input and for more than one decimal separator. A toast explains each
	 * refusal, while other characters pass.
	 */
	private boolean isValidValue(String value) {
		if (value.trim().length() == 0) {
			Toast.makeText(this.getActivity(), R.string.invalid_value,
					Toast.LENGTH_SHORT).show();
			return false;
		} else {
			value = value.replace(",", ".");
			// Counts separators by the length lost when dots are removed: "1,2.3" becomes "1.2.3",
			// which is 5 minus 3 = 2 separators, so it is refused.
			if (value.length() - value.replace(".", "").length() > 1) {
				Toast.makeText(this.getActivity(), R.string.invalid_value,
						Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		return true;

	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Fetched on every change because only the persistence cases write to it.
		final SharedPreferences SHARED_PREFERENCES = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor;

		// Keys are matched against literal strings, so a preference takes part only if its XML key
		// equals one of them. A key matching no case falls through and is accepted.
		switch (preference.getKey()) {
		case "KEY_HB_UNIT":
			int newVal = 1;
			try {
				newVal = Integer.valueOf(newValue.toString().trim());
			} catch (Exception e) {
				// keep the default unit
			}

			// Unlike in onStart, mListener is not guarded here, so this branch needs a host that
			// implements IUserActions.
			mListener.updateNotifications(newVal);
			break;

		// Start positions and lengths of every field share this check. Example: 0, -1, 1.5 and 51
		// are refused, 1 and 50 accepted.
		case "KEYFIELD_ID_START_KEY":
		case "KEYFIELD_BAR_START_KEY":
		case "KEYFIELD_BAR_LEN_KEY":
		case "FIELD1_ID_START_KEY":
		case "FIELD1_BAR_START_KEY":
		case "FIELD1_BAR_LEN_KEY":
		case "FIELD2_ID_START_KEY":
		case "FIELD2_BAR_START_KEY":
		case "FIELD2_BAR_LEN_KEY":
		case "FIELD3_ID_START_KEY":
		case "FIELD3_BAR_START_KEY":
		case "FIELD3_BAR_LEN_KEY":
		case "FIELD4_ID_START_KEY":
		case "FIELD4_BAR_START_KEY":
		case "FIELD4_BAR_LEN_KEY":
			
			// positions and lengths must be whole numbers from 1 to 50
			if ((newValue.toString().trim().length() == 0)
					|| Utility.intValue(newValue) < 1
					|| Utility.intValue(newValue) > 50)
					 {
				Toast.makeText(getActivity(), R.string.invalid_value,
						Toast.LENGTH_SHORT).show();
				
				// Returning false refuses the edit, and the preference keeps its previous value.
				return false;
			}
			break;

		case "FIELD1_ID_VALUE_KEY":
		case "FIELD2_ID_VALUE_KEY":
		case "FIELD3_ID_VALUE_KEY":
		case "FIELD4_ID_VALUE_KEY":
		case "KEYFIELD_ID_VALUE_KEY":
		case "KEYFIELD_NAME_KEY":
		case "FIELD1_NAME_KEY":
		case "FIELD2_NAME_KEY":
		case "FIELD3_NAME_KEY":
		case "FIELD4_NAME_KEY":	
			
			// Whitespace-only text is refused too, but accepted text is stored as typed,
			// surrounding spaces included.
			if ((newValue.toString().trim().length() == 0))
					 {
				Toast.makeText(getActivity(), R.string.invalid_value,
						Toast.LENGTH_SHORT).show();
				
				return false;
			}
			break;

		case "FIELD1_PERSITENT_KEY":
			
			// The checkbox supplies a Boolean, whose text is "true" or "false". Anything else
			// parses as false.
			boolean isPersistent = Boolean.parseBoolean((newValue.toString().trim()));
			if (isPersistent == false) {
				editor = SHARED_PREFERENCES.edit();
				editor.putString("FIELD1_KEY", "");
				// apply writes in the background, so a read straight after may still see the old
				// value in storage.
				editor.apply();
			}
			break;
		case "FIELD2_PERSITENT_KEY":
			
			isPersistent = Boolean.parseBoolean((newValue.toString().trim()));
			if (isPersistent == false) {
				editor = SHARED_PREFERENCES.edit();
				editor.putString("FIELD2_KEY", "");
				editor.apply();
			}
			break;
		case "FIELD3_PERSITENT_KEY":
			
			isPersistent = Boolean.parseBoolean((newValue.toString().trim()));
			if (isPersistent == false) {
				editor = SHARED_PREFERENCES.edit();
				editor.putString("FIELD3_KEY", "");
				editor.apply();
			}
			break;
			
		case "FIELD4_PERSITENT_KEY":
			
			isPersistent = Boolean.parseBoolean((newValue.toString().trim()));
			if (isPersistent == false) {
				editor = SHARED_PREFERENCES.edit();
				editor.putString("FIELD4_KEY", "");
				editor.apply();
			}
			break;
	
		}

		// Accepting stores newValue in the preference.
		return true;
	}

}
