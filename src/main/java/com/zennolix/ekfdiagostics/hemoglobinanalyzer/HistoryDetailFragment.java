/*
 * Shows one saved hemoglobin test in read-only form. onCreateView binds every view in findViews,
 * then populateFields fills them from the 14-entry "message" string array in the arguments, and
 * displayReading converts the stored reading into the unit chosen in preferences. The record id
 * and the raw timestamp go into static fields, so every instance shares them and they outlive the
 * fragment. Button clicks and the display-mode update go to the host activity through
 * IUserActions, which is set only when the attached context implements it.
 */
package com.zennolix.ekfdiagostics.hemoglobinanalyzer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.TimeFormatException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HistoryDetailFragment extends Fragment implements View.OnClickListener{
   public static final String TAG ="HistoryDetailFragment";
   public static final Integer SCAN_RESULT  =  1001;
   public static final Integer EMAIL_RESULT  =  1002;

    /**
     * Record id parsed from message[0]. It is static, so the most recently populated detail view
     * sets it, and the delete button reads it.
     */
    private static Integer ITEM_ID;
    static String TIME_STAMP;

    /**
     * Both are read from the arguments in onCreateView. Bundle.getBoolean gives false for a
     * missing key, and both stay null when there are no arguments at all.
     */
    Boolean displayMode,connectionStatus;

    TextView key_text;
    TextView field2_text;
    TextView   field3_text;
    TextView  field4_text;
    TextView   field5_text;

    EditText etkey_field;
    EditText etfield2;
    EditText etfield3;
    EditText etfield4;
    EditText etfield5;

    TextView mTvHbUnit,
            mTvHbPrefix,mTvHbReading,
            mTvConnectionStatus,
            mTimeStamp;


    IUserActions mListener;
    ImageView  imgVConnectionStatus;

    private ImageButton mbtnEmail, mbtnHistory, mbtnDelete;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // mListener stays null unless the host implements IUserActions, and onStart swallows the
        // NullPointerException that follows.
        if (context instanceof IUserActions) {
            mListener =  (IUserActions) context;
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_historydetail, container, false);
        findViews(v);
        if (getArguments()!=null) {
            // HistoryListFragment.onItemClick fixes the array layout: id, timestamp, reading,
            // unit, then a name and a value for each of the key field and fields 2 to 5.
            String[] message = getArguments().getStringArray("message");
            if (message !=null) {
                populateFields(v, message);
            }

            connectionStatus = getArguments().getBoolean("CONNECTION_STATE");
            displayMode = getArguments().getBoolean("DISPLAY_MODE");
        }
        return v;
    }



    @Override
    public void onStart() {

        // updateDisplay runs before super.onStart. A NullPointerException from an unset listener
        // is caught and ignored, so the fragment still starts.
        try {
            mListener.updateDisplay(displayMode);
        }
        catch (NullPointerException e) {
        }
        super.onStart();
    }

    /**
     * Needs at least 14 non-null entries, because every index is read unconditionally and a
     * shorter array throws ArrayIndexOutOfBoundsException. A label is replaced only when its text
     * is non-blank; otherwise the layout's default text stays.
     */
    private void populateFields(View v, String[] message) {

        SimpleDateFormat dateFormat =  new SimpleDateFormat(Utility.APP_DATE_FORMAT+" "+ Utility.APP_TIME_FORMAT);


        // message[0] has the form "ID" plus digits, e.g. "ID42" gives ITEM_ID 42. Without the
        // prefix, ITEM_ID keeps whatever value an earlier instance set.
        if (message[0].startsWith("ID")) {
            ITEM_ID = Integer.valueOf(message[0].substring(2));
        }

        if (message[1].trim().length()!=0) {
            // substring(1) strips the one-character prefix ("T" from the list), which leaves epoch
            // milliseconds.
            TIME_STAMP = message[1].substring(1);
            String sTIME_STAMP = TIME_STAMP;
            try {
                // Long.valueOf throws NumberFormatException on non-digits. The generic handler
                // catches it, so unparsable text is shown as stored.
                Date date =  new Date(Long.valueOf(TIME_STAMP));
                sTIME_STAMP = dateFormat.format(date);
            }
            catch (TimeFormatException e) {
                sTIME_STAMP = TIME_STAMP;
            }
            catch (Exception e) {
                sTIME_STAMP = TIME_STAMP;
            }

            mTimeStamp.setText(sTIME_STAMP);

        }


        if (message[2].trim().length()!=0) {

            // substring(2) drops the two-character "Hb" prefix. The remaining integer is divided
            // by 10 for the g/dL and mmol/L displays.
            String sHb = message[2].substring(2).trim();
            String sunit = message[3].trim();
            displayReading(sHb, sunit);

        }

        // The key field is always shown. Fields 2 to 5 below are hidden, label included, when
        // their value is blank.
        if (message[4].trim().length()!=0)
            key_text.setText(message[4]);

        if (message[5].trim().length()!=0) {
            etkey_field.setText(message[5]);
        }

        if (message[6].trim().length()!=0)
            field2_text.setText(message[6]);

        if (message[7].trim().length() != 0) {
            etfield2.setText(message[7]);
        } else {
            etfield2.setVisibility(View.GONE);
            field2_text.setVisibility(View.GONE);

        }

        if (message[8].trim().length()!=0)
            field3_text.setText(message[8]);

        if (message[9].trim().length() != 0) {
            etfield3.setText(message[9]);
        } else {
            etfield3.setVisibility(View.GONE);
            field3_text.setVisibility(View.GONE);
        }

        if (message[10].trim().length()!=0)
            field4_text.setText(message[10]);

        if (message[11].trim().length() != 0) {
            etfield4.setText(message[11]);
        } else {
            etfield4.setVisibility(View.GONE);
            field4_text.setVisibility(View.GONE);
        }

        if (message[12].trim().length()!=0)
            field5_text.setText(message[12]);

        if (message[13].trim().length() != 0) {
            etfield5.setText(message[13]);
        } else {
            etfield5.setVisibility(View.GONE);
            field5_text.setVisibility(View.GONE);

        }
        key_text = (TextView) v.findViewById(R.id.textView1);
        field2_text = (TextView) v.findViewById(R.id.textView2);
        field3_text = (TextView) v.findViewById(R.id.textView3);
        field4_text = (TextView) v.findViewById(R.id.textView4);


    }


    /**
     * Reads the display unit code from preferences (default "1") and the record's stored unit
     * code, then writes converted text into mTvHbReading and mTvHbUnit. Integer.valueOf on the
     * preference or on sHb throws if either is not numeric, while a non-numeric sunit falls back
     * to unit 1.
     */
    private void displayReading(String sHb, String sunit) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int hb_unit = Integer.valueOf(prefs.getString(getResources().getString(R.string.key_hb_unit), "1"));
        double reading;
        int hb = Integer.valueOf(sHb.trim());
        int unit = 1;

        try {
            unit = Integer.valueOf(sunit);
        } catch (Exception e) {
        }

        // Code 1, g/dL: hb 145 gives 14.5. With stored unit 3 it is 14.5 / 0.6205, about 23.37,
        // before Utility.valueFormat formats it.
        if (hb_unit == 1) {
            reading = hb / 10.0d;
            mTvHbUnit.setText("g/dL");
            if (unit == 3)
                mTvHbReading.setText(Utility.valueFormat(reading / 0.6205));
            else
                mTvHbReading.setText(Utility.valueFormat(reading));
        } else if (hb_unit == 2) {
            // Code 2, g/L: hb is used directly, so 145 shows "145". With unit 3, 145 / 0.6205 is
            // about 233.68, and the int cast truncates it to "233".
            reading = hb;
            mTvHbUnit.setText("g/L");
            if (unit == 3)
                mTvHbReading.setText(Integer.toString((int) (reading / 0.6205)));
            else
                mTvHbReading.setText(Integer.toString((int) (reading)));

        } else {
            // Any other code shows mmol/L. Unit 3 keeps hb / 10, e.g. 14.5; any other unit gives
            // hb * 0.06205, so 145 becomes about 9.00.
            reading = hb / 10.0d;
            mTvHbUnit.setText("mmol/L");
            mTvHbReading.setText(Utility.valueFormat(reading));

            if (unit == 3)
                mTvHbReading.setText(Utility.valueFormat(reading));
            else
                mTvHbReading.setText(Utility.valueFormat(reading * 10 * 0.06205));

        }

        mTvHbReading.setTextColor(getResources().getColor(R.color.colorPrimary));
        mTvHbUnit.setTextColor(getResources().getColor(R.color.colorPrimary));
    }

    /**
     * Must run before populateFields, which writes into the views found here. The edit texts are
     * made non-focusable so the record is display-only, and all three buttons send their clicks to
     * onClick.
     */
    private void findViews(View v) {
        mbtnEmail = (ImageButton) v.findViewById(R.id.imgbtn_email);
        mbtnHistory = (ImageButton) v.findViewById(R.id.imgbtn_history);
        mbtnDelete = (ImageButton) v.findViewById(R.id.imgbtn_delete);

        etkey_field = (EditText) v.findViewById(R.id.editText1);

        etfield2 = (EditText) v.findViewById(R.id.editText2);
        etfield3 = (EditText) v.findViewById(R.id.editText3);
        etfield4 = (EditText) v.findViewById(R.id.editText4);
        etfield5 = (EditText) v.findViewById(R.id.editText5);


        etkey_field.setFocusable(false);

        etfield2.setFocusable(false);
        etfield3.setFocusable(false);
        etfield4.setFocusable(false);
        etfield5.setFocusable(false);




        imgVConnectionStatus =(ImageView) v.findViewById(R.id.connection_indication);

        mbtnEmail.setOnClickListener(this);
        mbtnHistory.setOnClickListener(this);
        mbtnDelete.setOnClickListener(this);


        mTvHbReading = (TextView) v.findViewById(R.id.hb_reading);
        mTvHbUnit = (TextView) v.findViewById(R.id.hb_unit);
        mTvHbPrefix = (TextView) v.findViewById(R.id.hb_label);
        mTvConnectionStatus = (TextView)v.findViewById(R.id.connection_status);
        mTimeStamp = (TextView) v.findViewById(R.id.time_stamp);

        // Labels textView1..5 pair with editText1..5: the key field, then fields 2 to 5.
        key_text = (TextView) v.findViewById(R.id.textView1);
        field2_text = (TextView) v.findViewById(R.id.textView2);
        field3_text = (TextView) v.findViewById(R.id.textView3);
        field4_text = (TextView) v.findViewById(R.id.textView4);
        field5_text = (TextView) v.findViewById(R.id.textView5);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.imgbtn_history) {
            // The fragment removes itself before asking the host to show the history list.
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
            mListener.startHistoryLauncher();
        } else if (id == R.id.imgbtn_delete) {
            // ITEM_ID is unboxed to int here, so an "ID" entry in this or an earlier detail view
            // must have set it.
            mListener.requestToDeleteDialog(ITEM_ID);
        } else if (id == R.id.imgbtn_email) {
            // An IOException from sendEmail is logged with its stack trace and not shown to the
            // user.
            try {
                mListener.sendEmail();
            } catch (IOException e) {
                Log.e(TAG, Utility.exceptionStacktraceToString(e));
            }
        }

    }

}
