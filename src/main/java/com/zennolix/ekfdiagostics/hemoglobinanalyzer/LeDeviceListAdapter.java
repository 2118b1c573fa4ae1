/*
 * Binds a caller-supplied list of HbDevices to list rows. Each row shows the device name after
 * Utility.renameDevice, the device address, a text colour set by discovery state, and an icon
 * chosen by name prefix. The adapter keeps the caller's list reference, so the row count follows
 * that list.
 */
package com.zennolix.ekfdiagostics.hemoglobinanalyzer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public  class LeDeviceListAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<HbDevices> bleDevices;
    public LeDeviceListAdapter(Context ctx, ArrayList<HbDevices> devices) {
        context = ctx;
        bleDevices = devices;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Rows are recycled: the ble_device layout is inflated only when the list has no old view
        // to reuse.
        if (convertView==null)
        {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView= inflater.inflate(R.layout.ble_device, parent, false);
        }
        // Text, colour and icon are all set on every call, because a recycled row still holds the
        // previous device's values.
        TextView textView1 = (TextView)convertView.findViewById(R.id.textView1);
        textView1.setText(Utility.renameDevice(bleDevices.get(position).getDeviceName()));
        TextView textView2 = (TextView)convertView.findViewById(R.id.textView2);
        textView2.setText(bleDevices.get(position).getDeviceAddress());
        // Discovered devices are drawn in the primary colour, the others in the layout's colour.
        if (bleDevices.get(position).isDiscovered()){
            textView2.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            textView1.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        } else {
            textView2.setTextColor(context.getResources().getColor(android.R.color.secondary_text_light));
            textView1.setTextColor(context.getResources().getColor(android.R.color.secondary_text_light));
        }
        ImageView img = (ImageView)convertView.findViewById(R.id.grid_item_image);
        // The prefix test ignores case, so "DiaSpectTM_01" becomes "DIASPECTTM_01" and gets the
        // device icon; any other name gets the unknown icon.
        if (bleDevices.get(position).getDeviceName().toUpperCase().startsWith("DIASPECTTM_"))
            img.setImageResource(R.drawable.zennolix_device);
        else
            img.setImageResource(R.drawable.ic_action_unknown);
        return convertView;
    }

    @Override
    public int getCount() {
        return bleDevices.size();
    }

    @Override
    public Object getItem(int position) {
        // Always returns null, so callers must read devices from their own list by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

}
