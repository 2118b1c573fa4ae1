/*
 * Lists every saved test result from the database and lets the user open one or delete records.
 * Each onResume builds a new HistoryListAdapter over the testResults list and calls refreshData,
 * which reloads all rows and adds the "Hb" and "T" prefixes that the adapter and
 * HistoryDetailFragment strip off. A tap hands the row's fields to the host to open the detail
 * view, and a long press shows a popup whose choices go through confirmation dialogs. The host
 * carries out deletes and navigation through IUserActions.
 */
package com.zennolix.ekfdiagostics.hemoglobinanalyzer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.zennolix.ekfdiagostics.hemoglobinanalyzer.database.DatabaseConnector;

import java.util.ArrayList;

public class HistoryListFragment extends ListFragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    public static final String TAG = "HistoryListFragment";
    private static final String TIME_PREFIX = "T";
    private static final String HB_PREFIX = "Hb";
    private final ArrayList< TestResult > testResults = new ArrayList< TestResult >();
    /**
     * Request codes for requestToDelete. Only DELETE_ALL is treated specially; any other code
     * deletes a single item.
     */
    private static final int DELETE = 301;
    private static final int DELETE_ALL = 302;
    TextView messageTv;


    Boolean displayMode;

    LayoutInflater mInflater;
    IUserActions mListener;
    ListView mListView;
    private HistoryListAdapter historyListAdapter;
    /**
     * True between presses. A long press clears it, and the next item click sets it back.
     */
    private Boolean isShort = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // getArguments() must be non-null here, since it is not checked. A missing key reads as
        // false.
        displayMode = getArguments().getBoolean("DISPLAY_MODE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.fragment_history, container, false);
        messageTv = (TextView)v.findViewById(R.id.message);

        return v;
    }

    @Override
    public void onStart() {

        try {
            // As in the detail view, a host that does not implement IUserActions leaves mListener
            // null, and the resulting NullPointerException is ignored.
            mListener.updateDisplay(displayMode);
        }
        catch (NullPointerException e) {
        }
        super.onStart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The Up button is consumed without any action. Other items return false so other handlers
        // may process them.
        if (item.getItemId() == android.R.id.home) {
            return true;
        }
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IUserActions) {
            mListener =  (IUserActions) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();


        // A new adapter each time picks up a changed unit preference, because the adapter reads it
        // only in its constructor. The adapter must exist before refreshData, which notifies it.
        setListAdapter(historyListAdapter = new HistoryListAdapter(getActivity(), testResults));
        refreshData();
        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);

    }

    private void refreshData() {
        // The list is emptied and the adapter told before reloading, so a deleted record's row
        // disappears even when the table is now empty.
        testResults.clear(); // clear list
        historyListAdapter.notifyDataSetChanged();


        DatabaseConnector databaseConnector =
                new DatabaseConnector(getActivity());

        databaseConnector.open();
        Cursor cursor = databaseConnector.getAllReadings();
        // The cursor starts before the first row, so moving exactly getCount() times visits each
        // row once.
        int max = cursor.getCount();

        for(int i = 0 ; i<max;i++) {
            cursor.moveToNext();

            TestResult result = new TestResult();

            int colId = cursor.getColumnIndex("_id");
            int colTimeStamp = cursor.getColumnIndex("timeStamp");
            int colReading = cursor.getColumnIndex("hbReading");
            int colHbUnit = cursor.getColumnIndex("hbUnit");
            int colKeyfieldName = cursor.getColumnIndex("keyfieldName");
            int colKeyfieldValue = cursor.getColumnIndex("keyfieldValue");
            int colField2Name = cursor.getColumnIndex("field2Name");
            int colField2Value = cursor.getColumnIndex("field2Value");
            int colField3Name = cursor.getColumnIndex("field3Name");
            int colField3Value = cursor.getColumnIndex("field3Value");
            int colField4Name = cursor.getColumnIndex("field4Name");
            int colField4Value = cursor.getColumnIndex("field4Value");
            int colField5Name = cursor.getColumnIndex("field5Name");
            int colField5Value = cursor.getColumnIndex("field5Value");

            result._id= cursor.getString(colId);
            // The prefixes are part of the contract: the adapter and the detail view cut 2
            // characters from hbReading and 1 from timeStamp.
            result.hbReading = HB_PREFIX + cursor.getString(colReading);
            result.hbUnit=cursor.getString(colHbUnit);
            result.timeStamp=TIME_PREFIX+ cursor.getString(colTimeStamp);
            result.keyfieldName = cursor.getString(colKeyfieldName);
            result.keyfieldValue = cursor.getString(colKeyfieldValue);
            result.field2Name = cursor.getString(colField2Name);
            result.field2Value = cursor.getString(colField2Value);
            result.field3Name = cursor.getString(colField3Name);
            result.field3Value = cursor.getString(colField3Value);
            result.field4Name = cursor.getString(colField4Name);
            result.field4Value = cursor.getString(colField4Value);
            result.field5Name = cursor.getString(colField5Name);
            result.field5Value = cursor.getString(colField5Value);

            testResults.add(result);
            historyListAdapter.notifyDataSetChanged();
        }

        // An empty table shows the no-history message; otherwise the message view is cleared.
        if (testResults.size()==0)
            messageTv.setText(R.string.no_history_found);
        else
            messageTv.setText("");

        cursor.close();
        databaseConnector.close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onItemLongClick( final AdapterView< ? > parent, View view, final int position, long id) {


        // The flag is cleared before the check, so the popup is always shown. Returning false
        // leaves the press unconsumed; if the list then delivers onItemClick for it, that click
        // sees isShort false, skips the detail view and resets the flag.
        isShort = false;

        if (isShort) {
            return false;
        } else {

            final PopupMenu popup = new PopupMenu(getActivity(), view);
            popup.getMenuInflater().inflate(R.menu.popup, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    switch (item.getItemId()) {
                        case R.id.delete:

                            String _id = testResults.get(position)._id;

                            // requestToDelete only shows the confirm dialog, so refreshData below
                            // runs before the user answers. The dialog's OK handler deletes the
                            // record and refreshes again.
                            requestToDelete(Integer.valueOf(_id), DELETE);
                            refreshData();
                            return true;

                        case R.id.delete_all:

                            // Delete all asks for confirmation in its own dialog, and nothing
                            // changes until the user presses OK.
                            requestToDeleteAll();
                            return true;

                        default:
                            return true;
                    }
                }

            });

            popup.show();
            return false;

        }

    }

    @Override
    public void onItemClick(AdapterView< ? > parent, View view, final int position, long id) {

        // Only a plain tap opens the detail view. A click that follows a long press just resets
        // isShort.
        if (isShort) {

            String _id = testResults.get(position)._id;

            String timeStamp = testResults.get(position).timeStamp;
            String hbValue = testResults.get(position).hbReading;
            String hbUnit = testResults.get(position).hbUnit;

            String keyfieldName = testResults.get(position).keyfieldName;
            String keyfieldValue = testResults.get(position).keyfieldValue;

            String field2Name = testResults.get(position).field2Name;
            String field2Value = testResults.get(position).field2Value;

            String field3Name = testResults.get(position).field3Name;
            String field3Value = testResults.get(position).field3Value;

            String field4Name = testResults.get(position).field4Name;
            String field4Value = testResults.get(position).field4Value;

            String field5Name = testResults.get(position).field5Name;
            String field5Value = testResults.get(position).field5Value;

            // The list removes itself and passes 14 strings in the order
            // HistoryDetailFragment.populateFields reads them: id, timestamp, reading, unit, then
            // name and value for the key field and fields 2 to 5. Integer.valueOf normalises the
            // id, e.g. "007" becomes "ID7", and throws if _id is not numeric.
            requireActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
            mListener.startHistoryDetailFragment(
                    "ID"+Integer.valueOf(_id),
                    timeStamp,
                    hbValue,
                    hbUnit,
                    keyfieldName, keyfieldValue,
                    field2Name, field2Value,
                    field3Name, field3Value,
                    field4Name, field4Value,
                    field5Name, field5Value);

        }

        isShort = true;

    }

    /**
     * Confirm dialog for removing all records. OK asks the host to delete everything and then
     * reloads the list; Cancel does nothing.
     */
    public void requestToDeleteAll() {

        final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        DialogInterface.OnClickListener listener;

        listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mListener.deleteAllHistory();
                refreshData();
                historyListAdapter.notifyDataSetChanged();
            }
        };

        b.setMessage(R.string.request_delete_all_message).setTitle(R.string.request_delete_title);

        b.setPositiveButton(R.string.ok, listener);
        b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()

        {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog alert = b.create();
        alert.show();

    }

    /**
     * Shows a confirm dialog for code. On OK, DELETE_ALL clears the whole history and any other
     * code, e.g. DELETE (301), removes record id; the list is reloaded either way. Both codes use
     * the same title, and only the message differs.
     */
    public void requestToDelete(final int id, final int code) {

        final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

        DialogInterface.OnClickListener listener;


        listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (code != DELETE_ALL) {
                    mListener.deleteHistoryItem(id);
                } else {
                    mListener.deleteAllHistory();
                }
                refreshData();
                historyListAdapter.notifyDataSetChanged();
            }

        };

        String msg;
        String header;

        if (code == DELETE_ALL) {
            msg = getResources().getString(R.string.request_delete_all_message);
            header = getResources().getString(R.string.request_delete_title);

        } else {
            msg = getResources().getString(R.string.request_delete_message);
            header = getResources().getString(R.string.request_delete_title);
        }

        b.setMessage(msg).setTitle(header);


        b.setPositiveButton(R.string.ok, listener);
        b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog alert = b.create();
        alert.show();

    }


}
