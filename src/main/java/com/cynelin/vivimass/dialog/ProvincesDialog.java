/*
 * Shows a full-screen, untitled list of provinces and reports the row the user taps to a
 * ProvincesDialogListener, then closes. The static show builds the dialog from
 * BaseActivity.provinces. The constructor copies that list into the dialog's own ArrayList, so
 * later changes to the source list do not add or remove rows. onCreate sets up the window,
 * inflates the layout, wires the back button and title, and only then calls inits to attach the
 * adapter.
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cynelin.vivimass.R;
import com.cynelin.vivimass.base.BaseActivity;
import com.cynelin.vivimass.model.Province;

import java.util.ArrayList;

public class ProvincesDialog extends Dialog {
    ListView listView;
    ArrayList<Province> provinces = new ArrayList<Province>();
    ProvincesDialogListener listener;
    AdapterDropDown adapter;
    /**
     * Activity passed to the constructor, used by the adapter to inflate each row.
     */
    Context context;

    public interface ProvincesDialogListener {
        /**
         * Chọn Item
         *
         * @param position
         * @param object
         */
        void onSelectedItem(int position, Province object);
    }


    public static void show(final Activity activity, final ProvincesDialogListener listener) {
        ProvincesDialog transferReceipt = new ProvincesDialog(activity, BaseActivity.provinces, listener);
        transferReceipt.show();
    }

    /**
     * Must run after setContentView, because before that findViewById finds no ListView to attach
     * the adapter to.
     */
    public void inits() {
        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Transparent window background, so only the layout's own background shows; the
        // MATCH_PARENT layout below makes the dialog fill the screen.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(R.layout.dialog_province);

        ImageButton backImageButton =(ImageButton) findViewById(R.id.dialog_province_btn_back);
        backImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView txtTitle =(TextView) findViewById(R.id.dialog_province_tv_title);
        txtTitle.setText(getContext().getResources().getString(R.string.register_account_link_province));

        inits();

    }


    public ProvincesDialog(Activity context, ArrayList<Province> object, ProvincesDialogListener listener) {
        super(context, android.R.style.Theme);
        this.listener = listener;
        provinces = new ArrayList<Province>();
        adapter = new AdapterDropDown();
        this.context = context;
        // A null list leaves the dialog empty, with zero rows and no crash.
        if (object != null) {
            provinces.addAll(object);
        }
    }

    public class AdapterDropDown extends BaseAdapter {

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
            // Every row reports id 0; rows are told apart only by position.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row view gets its ViewHolder as a tag, and a recycled view keeps the tag it
            // already has, so the getTag cast below works in both cases.
            if (convertView == null) {
                ViewHolder holder = new ViewHolder();
                View v = View.inflate(context, R.layout.dialog_bank_item, null);
                holder.title = (TextView) v.findViewById(R.id.title);
                v.setTag(holder);
                convertView = v;
            }
            final Province item = provinces.get(position);
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // NAME_VI must be non-null, since trim is called on it directly.
            holder.title.setText(item.NAME_VI.trim());
            // The click listener is set again on every bind, because a recycled view would
            // otherwise still report the position and Province it showed before.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // With no listener, a tap does nothing and the dialog stays open.
                    if (listener != null) {
                        listener.onSelectedItem(position, item);
                        dismiss();
                    }

                }
            });
            return convertView;
        }

        public class ViewHolder {
            public TextView title;
        }
    }

}
