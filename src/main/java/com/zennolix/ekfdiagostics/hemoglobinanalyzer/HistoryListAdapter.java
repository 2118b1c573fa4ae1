/*
 * Turns the shared list of TestResult records into history rows, each showing the key field value
 * and the hemoglobin reading converted to the display unit. The constructor reads the unit
 * preference once, so a later change shows only after a new adapter is built, which
 * HistoryListFragment does in each onResume. The list is held by reference, so rows reflect
 * changes the owner makes before calling notifyDataSetChanged.
 */
package com.zennolix.ekfdiagostics.hemoglobinanalyzer;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;

public class HistoryListAdapter  extends BaseAdapter {

    private final ArrayList< TestResult > testResult;
    private final Context context;
    public static final String HB_PREFIX = "Hb";
    private  int hb_unit;


    public HistoryListAdapter(Context context, ArrayList< TestResult > testResult) {
        super();
        this.context = context;
        this.testResult = testResult;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        try {
            hb_unit = Integer.valueOf(prefs.getString(context.getString(R.string.key_hb_unit), "1"));
        }
        catch (Exception e) {
            // A stored value that is not an integer is replaced by "1" in preferences, so later
            // readers such as HistoryDetailFragment.displayReading can parse it.
            hb_unit = 1;
            prefs.edit().putString(context.getString(R.string.key_hb_unit), "1").apply();
        }
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        // Rows are recycled: a new history_item layout is inflated only when the list offers no
        // old view.
        if (view==null) {
            LayoutInflater inflator =  (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflator.inflate(R.layout.history_item,parent,false);
        }

        TextView textViewKeyfield = (TextView) view.findViewById(R.id.textView1);
        textViewKeyfield.setText(testResult.get(position).keyfieldValue);

        TextView textViewHbUnit = (TextView) view.findViewById(R.id.textView3);
        TextView textViewHb = (TextView) view.findViewById(R.id.textView2);

        String sHb = testResult.get(position).hbReading;
        String sunit = testResult.get(position).hbUnit;
        double reading;
        int unit=1;
        try {
            unit = Integer.valueOf(sunit);
        }
        catch (Exception e) {
        }
        // hbReading carries the two-character "Hb" prefix that HistoryListFragment adds, and it is
        // cut off here. The conversion below matches HistoryDetailFragment.displayReading, e.g.
        // 145 with display code 1 shows 14.5 g/dL.
        int hb = Integer.valueOf(sHb.substring(2).trim());


        if (hb_unit == 1) {
            reading = hb / 10.0d;
            textViewHbUnit.setText("g/dL");
            if (unit == 3)
                textViewHb.setText(Utility.valueFormat(reading / 0.6205));
            else
                textViewHb.setText(Utility.valueFormat(reading));

        } else if (hb_unit == 2) {
            reading = hb;
            textViewHbUnit.setText("g/L");
            if (unit == 3)
                textViewHb.setText(Integer.toString((int) (reading / 0.6205)));
            else
                textViewHb.setText(Integer.toString((int) (reading)));
        } else {
            reading = hb / 10.0d;
            textViewHbUnit.setText("mmol/L");
            textViewHb.setText(Utility.valueFormat(reading));

            if (unit == 3)
                textViewHb.setText(Utility.valueFormat(reading));
            else
                textViewHb.setText(Utility.valueFormat(reading * 10 * 0.06205));
        }
        return view;
    }
    @Override
    public int getCount() {
        return testResult.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position, so click handlers look up records by position in their
        // own list.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();

    }
}
