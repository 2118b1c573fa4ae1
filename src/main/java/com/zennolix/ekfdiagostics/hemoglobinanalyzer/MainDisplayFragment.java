/*
 * Runs the main measurement screen. It shows hemoglobin readings that the host activity pushes in,
 * collects a key field plus up to four optional fields, and passes validated records back to the
 * host through the IUserActions listener. onCreateView reads the field flags from the arguments,
 * then updateViews calls clearUI to reset the form and refill persistent fields. A save goes
 * saveData, then isValidationCheckOK, then either a direct host save or the requestToUpdateData
 * confirmation, then savePopulatedValues and clearUI. The shared state is READING_RECEIVED,
 * SAVE_COUNT and displayMode; onClick and isDataSaved read it to decide whether unsaved work
 * exists.
 */
package com.zennolix.ekfdiagostics.hemoglobinanalyzer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.util.Date;

/*
  * A simple {@link Fragment} subclass.
 */
public class MainDisplayFragment extends Fragment implements View.OnClickListener
{

    public static final String TAG = "MainDisplayFragment";
    public static final String HB_PREFIX = "Hb";
    public static final Integer SCAN_RESULT = 1001;
    public static final Integer EMAIL_RESULT = 1002;

    /**
     * Capture time of the last save attempt, as epoch milliseconds in decimal. It is static, so
     * every instance of this fragment shares it.
     */
    static String TIME_STAMP;

    // Variables related to connection information
    TextView mTvConnectionStatus;
    ImageView imgVConnectionStatus;

    // View references related to hemoglobin information
    TextView mTvHbReading;
    TextView mTvHbPrefix;
    TextView mTvHbUnit;
    TextView mTimeStamp;
    EditText etkey_field,etfield2,etfield3,etfield4,etfield5;

    /**
     * Unit code of the last reading: 1 for g/dL, 2 for g/L, 3 for mmol/L. Any other incoming code
     * is stored as 3. It is static, like HB_READING, so it is shared across instances.
     */
    private static int HB_UNIT;
    /**
     * Raw integer reading as a decimal string, not scaled. For example, hex 8C is stored as "140"
     * whatever the unit, so HB_UNIT is needed to read it correctly.
     */
    private static String HB_READING;

    /**
     * Set in onAttach only when the host implements IUserActions; otherwise it stays null.
     */
    IUserActions mListener;
    FrameLayout frame_save,frame_scan;



    // Persistent field info
    Boolean isField2Persistent,isField3Persistent,isField4Persistent,isField5Persistent;

    // Mandatory field info
    Boolean isField2Manadatory,isField3Manadatory,isField4Manadatory,isField5Manadatory;

    // Feature enable info
     Boolean isField2Enable,isField3Enable,isField4Enable,isField5Enable;


    // Indicator to track continuous readings
    Boolean displayMode,connectionStatus;
    SharedPreferences sharedPref;

    private ImageButton mbtnSave,mbtnScan,mbtnEmail,mbtnHistory;


    // Feature enable flag
     Boolean FEATURE_HISTORY_ENABLE = true;
     Boolean FEATURE_EMAIL_ENABLE = true;
     Boolean FEATURE_SCAN_ENABLE = true;
     /**
      * True while a displayed reading has not been saved. clearUI, a completed save and an
      * incoming zero reading all reset it to false.
      */
     Boolean READING_RECEIVED = false;
     /**
      * Saves since the last clearUI. clearUI resets it to 0, so after a completed save, which ends
      * in clearUI, it is 0 again.
      */
     Integer SAVE_COUNT = 0;
     /**
      * True from onCreateView until the first clearUI, so the persistent-data toast is skipped on
      * the initial form reset.
      */
     private Boolean startedMainDisplay;

    public MainDisplayFragment()
    {
    }

    /*
     * Setup Listener instance for the context, so that Activity.java can be referenced as IUserActions instance
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof IUserActions)
        {
            mListener = (IUserActions) context;
        }
    }


    /*
     * Inflate fragment and find view references
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view =inflater.inflate(R.layout.fragment_monitor, container, false);
        startedMainDisplay = true;
        // Must be set before findViews, which reads the configured field names from these
        // preferences.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        findViews(view);


         /*
          * Retrieve connection information, if received
          */
        if(getArguments()!=null)
        {
            // Missing keys default to false.
            connectionStatus = getArguments().getBoolean("CONNECTION_STATE");
            displayMode = getArguments().getBoolean("DISPLAY_MODE");
            String deviceName = getArguments().getString("DEVICE_NAME");

            // An empty device name shows the no-device message and a non-empty one shows
            // connecting. A null name leaves the status text as the layout set it.
            if(deviceName!= null && deviceName.length() == 0)
            {
                mTvConnectionStatus.setText(R.string.no_device_connected);
            }

            else if(deviceName!= null && deviceName.length() != 0)
            {
                mTvConnectionStatus.setText(R.string.connecting);
            }

            // Each flag defaults to false when absent, so a field not named in the arguments is
            // hidden, optional and not persisted.
            isField2Enable = getArguments().getBoolean("FIELD2_ENABLE",false);
            isField3Enable = getArguments().getBoolean("FIELD3_ENABLE",false);
            isField4Enable = getArguments().getBoolean("FIELD4_ENABLE",false);
            isField5Enable = getArguments().getBoolean("FIELD5_ENABLE",false);

            isField2Persistent = getArguments().getBoolean("FIELD2_PERSISTENT",false);
            isField3Persistent = getArguments().getBoolean("FIELD3_PERSISTENT",false);
            isField4Persistent = getArguments().getBoolean("FIELD4_PERSISTENT",false);
            isField5Persistent = getArguments().getBoolean("FIELD5_PERSISTENT",false);

            isField2Manadatory = getArguments().getBoolean("FIELD2_MANDATORY",false);
            isField3Manadatory = getArguments().getBoolean("FIELD3_MANDATORY",false);
            isField4Manadatory = getArguments().getBoolean("FIELD4_MANDATORY",false);
            isField5Manadatory = getArguments().getBoolean("FIELD5_MANDATORY",false);

            // Must run after every flag above is set. It hides disabled fields and calls clearUI,
            // which reads the enable and persistent flags.
            updateViews();

        }

        return view;
    }

    @Override
    public void onStart()
    {
        try
        {
            // Pushes the current display mode to the host each time the fragment starts. A
            // NullPointerException, as from a null listener, is swallowed so that super.onStart
            // still runs.
            mListener.updateDisplay(displayMode);
        }
        catch (NullPointerException e)
        {

        }



        super.onStart();
    }

    /*
     * Find views for all primary widgets which are on the main dashboard
     */
    private void findViews(View view)
    {
        frame_scan = (FrameLayout) view.findViewById(R.id.frame_scan);
        frame_save = (FrameLayout) view.findViewById(R.id.frame_save);

        mbtnSave = (ImageButton) view.findViewById(R.id.imgbtn_save);
        mbtnScan = (ImageButton) view.findViewById(R.id.imgbtn_scan);
        mbtnEmail = (ImageButton) view.findViewById(R.id.imgbtn_email);
        mbtnHistory = (ImageButton) view.findViewById(R.id.imgbtn_history);
        frame_save.setVisibility(View.VISIBLE);
        frame_scan.setVisibility(View.VISIBLE);

        etkey_field = (EditText) view.findViewById(R.id.editText1);
        etfield2 = (EditText) view.findViewById(R.id.editText2);
        etfield3 = (EditText) view.findViewById(R.id.editText3);
        etfield4 = (EditText) view.findViewById(R.id.editText4);
        etfield5 = (EditText) view.findViewById(R.id.editText5);

        // Hints come from user-configured field names in the default shared preferences; a name
        // that was never set gives an empty hint.
        String keyFieldName  = sharedPref.getString(getResources().getString(R.string.key_fied_namekey), "");
        String field2Name   = sharedPref.getString(getResources().getString(R.string.field2_namekey), "");
        String field3Name  = sharedPref.getString(getResources().getString(R.string.field3_namekey), "");
        String field4Name = sharedPref.getString(getResources().getString(R.string.field4_namekey), "");
        String field5Name   = sharedPref.getString(getResources().getString(R.string.field5_namekey), "");

        etkey_field.setHint(keyFieldName);
        etfield2.setHint(field2Name);
        etfield3.setHint(field3Name);
        etfield4.setHint(field4Name);
        etfield5.setHint(field5Name);


        imgVConnectionStatus = (ImageView) view.findViewById(R.id.connection_indication);
        imgVConnectionStatus.setVisibility(View.INVISIBLE);

        mbtnSave.setOnClickListener(this);
        mbtnScan.setOnClickListener(this);
        mbtnEmail.setOnClickListener(this);
        mbtnHistory.setOnClickListener(this);

        // Find Hb output and status display zones
        mTvHbReading= (TextView)view.findViewById(R.id.hb_reading);
        mTvHbUnit= (TextView)view.findViewById(R.id.hb_unit);
        mTvHbPrefix = (TextView)view.findViewById(R.id.hb_label);
        mTvConnectionStatus = (TextView) view.findViewById(R.id.connection_status);

        // Keeps the soft keyboard hidden when the screen opens, even though the form has text
        // fields.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }



    @Override
    public void onClick(View view)
    {
        // The trimmed texts are used by the scan and history branches; the save branch reads the
        // fields again inside saveData.
        final String key = etkey_field.getText().toString().trim();
        final String field2 = etfield2.getText().toString().trim();
        final String field3 = etfield3.getText().toString().trim();
        final String field4 = etfield4.getText().toString().trim();
        final String field5 = etfield5.getText().toString().trim();
        int id = view.getId();

        if (id == R.id.imgbtn_save)
        {

            // Saving proceeds only for a pending reading with no save since the last clearUI. With
            // no reading, the user is told there is nothing new to save.
            if(!READING_RECEIVED)
            {
                showToast(getActivity(), R.string.no_new_reading, Toast.LENGTH_SHORT);
            }

            else if(SAVE_COUNT == 0)
            {

                saveData();

            }

            else
            {
                showToast(getActivity(),R.string.data_already_saved, Toast.LENGTH_SHORT);
            }

        }

        else if (id == R.id.imgbtn_scan)
        {

            if(FEATURE_SCAN_ENABLE)
            {
                // Hands the current trimmed field values to the host for the scanner.
                mListener.launchScanner(key,field2,field3,field4,field5);
            }

            else
            {
                showToast(getActivity(),R.string.feature_not_availabe, Toast.LENGTH_SHORT);
            }

        }

        else if (id == R.id.imgbtn_email)
        {
            if(FEATURE_EMAIL_ENABLE)
            {
                try
                {
                    // An IOException from the host is shown as a feature-unavailable toast rather
                    // than propagated.
                    mListener.sendEmail();
                }
                catch (IOException e)
                {
                    showToast(getActivity(), R.string.feature_not_availabe, Toast.LENGTH_SHORT);
                }
            }

            else
            {
                showToast(getActivity(),R.string.feature_not_availabe, Toast.LENGTH_SHORT);
            }
        }

        else if (id == R.id.imgbtn_history)
        {
            // Request to save saved data, else, proceed to history activity
            if ((displayMode
                    && ((key.trim().length() != 0 || field2.trim().length() != 0
                    || field3.trim().length() != 0 || field4.trim().length() != 0
                    || field5.trim().length() != 0 || READING_RECEIVED)
                    && SAVE_COUNT == 0)))
            {
                // Asks the host to prompt for saving when three things hold: display mode is on,
                // any field has text or a reading is pending, and nothing was saved since the last
                // clearUI. For example, a typed key "P17" with no reading still triggers the
                // prompt. Unlike isDataSaved, text in persistent fields counts here too.
                mListener.requestToSaveDialog();
            }

            else
            {
                try
                {
                    // A NullPointerException from this call, as with a null listener, is swallowed
                    // and the tap does nothing.
                    mListener.startHistoryLauncher();
                }
                catch (NullPointerException e)
                {

                }
            }
        }
    }


    /**
     * Returns true only when the key field is non-empty and every field that is both enabled and
     * mandatory is non-empty. Each failing field gets an error marker and requests focus in turn,
     * so the last failing field checked ends up focused. Fields that are not enabled or not
     * mandatory have their error cleared.
     */
    private boolean isValidationCheckOK(String key, String field2,String field3,String field4,String field5)
    {
        boolean hasError = false;

        // Is key field blank
        if (key== null || key.length() == 0)
        {
            etkey_field.setError(getString(R.string.mandatory_field));
            etkey_field.requestFocus();
            hasError = true;
        }

        else
        {
            // Clears an error left by an earlier failed attempt.
            etkey_field.setError(null);
        }

        // Is Field 2 mandatory
        if(isField2Enable && isField2Manadatory)
        {
            if(field2 == null || field2.length() == 0)
            {
                etfield2.setError(getString(R.string.mandatory_field));
                etfield2.requestFocus();
                hasError = true;
            }

        }

        else
        {
            etfield2.setError(null);
        }


        // Is Field 3 mandatory
        if(isField3Enable && isField3Manadatory)
        {
            if(field3 == null || field3.length() == 0)
            {
                etfield3.setError(getString(R.string.mandatory_field));
                etfield3.requestFocus();
                hasError = true;
            }

        }

        else
        {
            etfield3.setError(null);
        }


        // Is Field 4 mandatory
        if(isField4Enable && isField4Manadatory)
        {
            if(field4 == null|| field4.length() == 0)
            {
                etfield4.setError(getString(R.string.mandatory_field));
                etfield4.requestFocus();
                hasError = true;
            }

        }

        else
        {
            etfield4.setError(null);
        }

        // Is Field 5 mandatory
        if(isField5Enable && isField5Manadatory)
        {
            if(field5 == null || field5.length() == 0)
            {
                etfield5.setError(getString(R.string.mandatory_field));
                etfield5.requestFocus();
                hasError = true;
            }

        }

        else
        {
            etfield5.setError(null);
        }


        if(hasError)
        {
            return false;
        }

        return true;
    }


    /*
     * Clear UI of all key-value data or shared pref data
     * Clear all views including persistent keys only if there is no persistent pref data previously saved
     */
    protected void clearUI()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean hasPersistentKeys = false;


        // Clear common fields
        etkey_field.setText("");
        etfield2.setText("");
        etfield3.setText("");
        etfield4.setText("");
        etfield5.setText("");

        // Enabled persistent fields are refilled with the values savePopulatedValues stored, so
        // their text carries over from one record to the next. Disabled persistent fields stay
        // empty.
        if(isField2Persistent && isField2Enable)
        {
            etfield2.setText(sharedPreferences.getString("FIELD2_KEY",""));

            if(etfield2.getText().toString().trim().length() != 0 )
                hasPersistentKeys = true;

        }

        if(isField3Persistent && isField3Enable)
        {
            etfield3.setText(sharedPreferences.getString("FIELD3_KEY",""));

            if(etfield3.getText().toString().trim().length() != 0)
                hasPersistentKeys = true;
        }

        if(isField4Persistent && isField4Enable)
        {
            etfield4.setText(sharedPreferences.getString("FIELD4_KEY",""));

            if(etfield4.getText().toString().trim().length() != 0)
                hasPersistentKeys = true;
        }

        if(isField5Persistent && isField5Enable)
        {
            etfield5.setText(sharedPreferences.getString("FIELD5_KEY",""));

            if(etfield5.getText().toString().trim().length() != 0)
                hasPersistentKeys = true;
        }

        // Tells the user that persistent values remain, except on the first clear after the view
        // is created.
        if(hasPersistentKeys)
        {
            if (!startedMainDisplay)
                showToast(getActivity(), R.string.persistent_data_delete, Toast.LENGTH_SHORT);
        }

        startedMainDisplay = false;

        // Puts the placeholder for the preferred unit back in the display, then marks the form as
        // fresh and unsaved.
        updateHbDisplay();
        displayMode = true;

        // Every save path ends in clearUI, so after a save SAVE_COUNT is 0 and no reading is
        // pending.
        SAVE_COUNT = 0;
        READING_RECEIVED = false;

    }


    /*
     * Utility method to display toast message
     */
    private void showToast( Context ctx, int resourceId, int duration)
    {
        Toast toast = Toast.makeText(ctx, resourceId, duration);
        toast.show(); //finally display it
    }

    /*
     *  Method to update Hb reading on UI (updated by Activity)
     */
    public void updateHbReading(String hbData,int unit)
    {
        // The extracted payload is parsed as hexadecimal and narrowed to int. For example, "8C"
        // gives 140, which shows as 14.0 g/dL for unit 1, 140 g/L for unit 2, and 14.0 mmol/L
        // otherwise.
        int rawValue = (int) Long.parseLong(Utility.extractValue(hbData.trim()), 16);
        HB_UNIT = unit;
        HB_READING = Integer.toString(rawValue);

        if(unit == 1)
        {
            double hemoglobinValue = (double) rawValue / 10;
            mTvHbUnit.setText("g/dL");

            // Raw 0 gives 0.0, which fails this check, so a zero reading resets the display to its
            // placeholder and clears the pending flag. Any raw value of 1 or more is shown.
            if(hemoglobinValue > 0.01)
                mTvHbReading.setText(Double.toString(hemoglobinValue));

            else
            {
                updateHbDisplay();
                READING_RECEIVED = false;
            }
        }

        else if(unit == 2)
        {
            double hemoglobinValue = rawValue;
            mTvHbUnit.setText("g/L");

            // As in the g/dL branch, a raw value of 1 or more is shown and 0 resets the display.
            if(hemoglobinValue > 0.1)
                mTvHbReading.setText(Integer.toString((int)hemoglobinValue));

            else
            {
                updateHbDisplay();
                READING_RECEIVED = false;
            }
        }

        else
        {
            // Any unit code other than 1 or 2 is treated and stored as 3, with the same
            // divide-by-ten scaling as g/dL. For example, raw 1 gives 0.1, which passes the
            // threshold below.
            HB_UNIT = 3;
            double hemoglobinValue = rawValue / 10.0;

            mTvHbUnit.setText("mmol/L");

            if(hemoglobinValue > 0.006205)
                mTvHbReading.setText(Double.toString(hemoglobinValue));

            else {
                updateHbDisplay();
                READING_RECEIVED = false;
            }
        }
    }

    /*
     * Update Key field string after scanned by barcode reader
     */
    public void updateKeyField(String key)
    {
        etkey_field.setText(key);
    }

    /*
     * Update Optional field string after scanned by barcode reader
     */
    public void updateField2(String name)
    {
        // Like the other field setters, this sets the text whether or not the field is enabled. A
        // hidden field still takes the value, but saveData sends an empty string for it.
        etfield2.setText(name);
    }

    public void updateField3(String name)
    {
        etfield3.setText(name);
    }

    public void updateField4(String name)
    {
        etfield4.setText(name);
    }

    public void updateField5(String name)
    {
        etfield5.setText(name);
    }


    /*
     * Validate the entered data and save the current reading. If a record with the same key
     * field already exists, ask the user before updating it.
     */
    public void saveData()
    {
        final String key = etkey_field.getText().toString().trim();

        final String field2;
        // A disabled field is sent as an empty string even if it holds text, for example from a
        // setter call.
        if(isField2Enable)
        {
            field2 = etfield2.getText().toString().trim();
        }

        else
        {
            field2 = "";
        }

        final String field3;
        if(isField3Enable)
        {
            field3 = etfield3.getText().toString().trim();
        }

        else
        {
            field3 = "";
        }

        final String field4;
        if(isField4Enable)
        {
            field4 = etfield4.getText().toString().trim();
        }

        else
        {
            field4 = "";
        }

        final String field5;
        if(isField5Enable)
        {
            field5 = etfield5.getText().toString().trim();
        }

        else
        {
            field5 = "";
        }

        // Epoch milliseconds as a decimal string. It is taken before validation, so the static
        // value changes even when validation fails.
        TIME_STAMP = String.format("%d", new Date().getTime());

        if (isValidationCheckOK(key,field2,field3,field4,field5))
        {
            // Check if record existing with the same key field
            if (mListener.isRecordAvailable(key)) // Active transaction exists
            {
                // When the key already exists, this only shows a dialog and returns. The save, the
                // counter updates and the form reset happen later, in the dialog's positive
                // handler.
                requestToUpdateData(TIME_STAMP, HB_READING,HB_UNIT,key,field2,field3,field4,field5);
            }

            else // Save current transaction
            {

                // The first argument is true here for a new record and false in the
                // confirmed-overwrite path.
                mListener.saveData(true, TIME_STAMP, HB_READING, HB_UNIT,key,field2,field3,field4,field5);
                SAVE_COUNT++;
                READING_RECEIVED = false;
                // savePopulatedValues must run before clearUI. clearUI empties the fields and then
                // reloads the persistent ones from preferences, so the reverse order would store
                // empty text.
                savePopulatedValues();
                clearUI();
            }
        }
    }



    /*
     * Method to notify active Activity if control can move to other activity
     */

    public boolean isDataSaved()
    {
        final String key = etkey_field.getText().toString().trim();
        final String field2 = etfield2.getText().toString().trim();
        final String field3 = etfield3.getText().toString().trim();
        final String field4 = etfield4.getText().toString().trim();
        final String field5 = etfield5.getText().toString().trim();


        // Returns false (unsaved) only in display mode with no save since the last clearUI, and
        // only when there is a key, text in a non-persistent field, or a pending reading.
        // Persistent fields are ignored because clearUI refills them, so a persistent field
        // holding text on its own still counts as saved.
        if(displayMode                                            // On UI update or clear UI mode

                && ((key.trim().length() != 0                            // Some data greater than zero
                || (field2.trim().length() != 0 && !isField2Persistent)
                || (field3.trim().length() != 0 && !isField3Persistent)
                || (field4.trim().length() != 0 && !isField4Persistent)
                || (field5.trim().length() != 0 && !isField5Persistent)
                || READING_RECEIVED)
                && SAVE_COUNT == 0))                                   // None of the data is saved
        {
            return false;
        }

        else
        {
            return true;
        }
    }



    /*
     * If we are trying to save duplicate record, display dialog asking whether to update it. Update if user
     * accepts, else abandon this transaction
     */

    public void requestToUpdateData(final String timeStamp, final String hbReading, final int hbUnit,
                                    final String keyfieldValue, final String field2Value, final String field3Value, final String field4Value,  final String field5Value)
    {
        // The dialog is asynchronous: this method returns at once, without waiting for the user's
        // answer.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.request_to_update_message);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Uses the values captured when saveData ran, not the current field text, and
                // repeats the new-record steps from saveData in the same order.
                mListener.saveData(false, timeStamp, hbReading, hbUnit,keyfieldValue,field2Value,field3Value,field4Value,field5Value);
                SAVE_COUNT++;
                READING_RECEIVED = false;
                savePopulatedValues();
                clearUI();
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {

            // Declining leaves the form, the pending reading and SAVE_COUNT unchanged, so the user
            // can change the key and save again.
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Do nothing (do not save)
            }
        });

        builder.create().show();
    }

    /*
     * Update view visibility based on enabled/disable flags
     */
    private void updateViews()
    {

        // Only hides disabled fields. Enabled ones keep the visibility the layout gives them.
        if(!isField2Enable)
            etfield2.setVisibility(View.GONE);

        if(!isField3Enable)
            etfield3.setVisibility(View.GONE);

        if(!isField4Enable)
            etfield4.setVisibility(View.GONE);

        if(!isField5Enable)
            etfield5.setVisibility(View.GONE);

        // The initial form reset runs after visibility is set.
        clearUI();
    }


    /*
     *  Method to restore default value and preferences unit of Hemoglobin
     */
     void updateHbDisplay()
    {
        int val;

        try
        {
            // The unit preference is stored as a string; a missing value defaults to "1", which is
            // g/dL.
            val = Integer.valueOf(sharedPref.getString(getResources().getString(R.string.key_hb_unit), "1"));
        }
        catch (Exception ex)
        {
            // A value that is not a number, or is not stored as a string, is overwritten with "1"
            // so that later reads succeed.
            sharedPref.edit().putString(getString(R.string.key_hb_unit), "1").apply();
            val = 1;
        }


        if(val == 1)
        {
            mTvHbUnit.setText("g/dL");
            mTvHbReading.setText("--.-");
        }

        else if(val == 2)
        {
            mTvHbUnit.setText("g/L");
            // g/L readings are shown as whole numbers, so this placeholder has no decimal point.
            mTvHbReading.setText("---");
        }

        else
        {
            mTvHbUnit.setText("mmol/L");
            mTvHbReading.setText("--.-");
        }

        // Both texts are set back to the primary colour on every reset.
        mTvHbReading.setTextColor(getResources().getColor(R.color.colorPrimary));
        mTvHbUnit.setTextColor(getResources().getColor(R.color.colorPrimary));
    }

    /*
     * Save populated shared preferences data
     */
    private void savePopulatedValues()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor;

        editor = prefs.edit();

        // Writes every persistent field, enabled or not, so a disabled persistent field stores its
        // current text. clearUI reads a stored value back only when its field is enabled.
        if(isField2Persistent)
        {
            editor.putString("FIELD2_KEY", etfield2.getText().toString().trim());
        }

        if(isField3Persistent)
        {
            editor.putString("FIELD3_KEY", etfield3.getText().toString().trim());
        }

        if(isField4Persistent)
        {
            editor.putString("FIELD4_KEY", etfield4.getText().toString().trim());
        }

        if(isField5Persistent)
        {
            editor.putString("FIELD5_KEY", etfield5.getText().toString().trim());
        }

        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // the clearUI that follows already sees the new values.
        editor.apply();

    }

}
