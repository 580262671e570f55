/*
 * Presents a full-screen list of Province names and reports the row the user taps. The constructor
 * copies the given data into the dialog's own list and creates the adapter. onCreate then sets up
 * the window and layout and attaches that adapter. When a row is tapped, the listener receives the
 * position and Province, and the dialog dismisses itself.
 */
package com.cynelin.vivimass.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cynelin.vivimass.R;
import com.cynelin.vivimass.model.Province;

import java.util.ArrayList;

public class IssueDialog extends Dialog {

    /**
     * Called with the tapped row index and the Province bound to that row.
     */
    public static interface IssueDialogListener {
        void onSelectedItem(int position, Province data);
    }

    Context context;
    IssueDialogListener listener;

    ListView listView;
    ArrayList<Province> provinces = new ArrayList<>();
    AdapterDropDown adapter;

    /**
     * Must run after setContentView, because the ListView is found in the layout set there.
     */
    public void inits() {
        listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Fills the screen with a transparent window, so only the layout's own backgrounds show.
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(R.layout.dialog_issue);
        inits();
    }


    public IssueDialog(Activity context_, ArrayList<Province> data, IssueDialogListener listener) {
        super(context_, android.R.style.Theme);
        this.listener = listener;
        // Copies the caller's list, so later changes to data do not alter the rows. Null data
        // leaves an empty list and an empty dialog.
        this.provinces = new ArrayList<>();
        // Created before onCreate, so inits always has an adapter to attach.
        this.adapter = new AdapterDropDown();
        this.context = context_;
        if (data != null) {
            this.provinces.addAll(data);
        }

    }

    public class AdapterDropDown extends BaseAdapter {

        public class ViewHolder {
            public TextView title;
        }

        @Override
        public int getCount() {
            return provinces.size();
        }

        @Override
        public Object getItem(int position) {
            return provinces.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are reused: a fresh view is inflated and tagged with its holder only when no
            // recycled view is offered.
            if (convertView == null) {
                ViewHolder holder = new ViewHolder();
                View view = View.inflate(context, R.layout.dialog_issue_item, null);
                holder.title = view.findViewById(R.id.title);
                view.setTag(holder);
                convertView = view;
            }

            final Province item = provinces.get(position);
            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.title.setText(item.NAME_VI);

            // The listener is set again on every bind, so a recycled view reports its current
            // position and item, not the ones it showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener, a tap does nothing and the dialog stays open.
                    if (listener != null) {
                        listener.onSelectedItem(position, item);
                        dismiss();
                    }
                }
            });

            return convertView;
        }
    }

}
