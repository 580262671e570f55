/*
 * Shows a list of strings in a full-width PopupWindow that drops down below an anchor view. The
 * status argument decides which of two side panels in the layout becomes visible. Tapping a row
 * dismisses the popup and then reports the row's position to the QuanLyPopupListener. Tapping the
 * root layout or the second transparent panel only dismisses it.
 */
package com.cynelin.vivimass.token;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cynelin.vivimass.R;

import java.util.ArrayList;

public class PopupOptions extends PopupWindow {
    /**
     * STATUS_TRAI makes panelPhai visible and STATUS_PHAI makes panelTranparent visible;
     * STATUS_FULL, or any other value, leaves both hidden.
     */
    public static final int STATUS_FULL = 1;
    public static final int STATUS_TRAI = 2;
    public static final int STATUS_PHAI = 3;

    private int status_hien_tai = 1;
    private Context context;
    private QuanLyPopupListener listener;
    View layout;
    private ArrayList<String> data;

    private ListView lv;
    private AdapterListGia adapterListLoaiThietBi;

    /**
     * The popup shows data in the order given, and the position passed to the listener is an index
     * into that list.
     */
    public PopupOptions(Context context, int status, ArrayList<String> data) {
        super(context);
        this.context = context;
        this.data = data;

        layout = View.inflate(context, R.layout.popup_options,  null);
        setContentView(layout);

        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // The popup spans the full width and is as tall as its rows need.
        setWidth(WindowManager.LayoutParams.FILL_PARENT);
        // A background drawable is set so that, with outside touch and focus enabled, a touch
        // outside the window dismisses it.
        setBackgroundDrawable(new BitmapDrawable());

        setOutsideTouchable(true);
        setFocusable(true);
        layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }

        });

        LinearLayout panelTranparent = (LinearLayout) layout.findViewById(R.id.popup_options_panel_tranparent);
        panelTranparent.setVisibility(View.GONE);
        LinearLayout panelPhai = (LinearLayout) layout.findViewById(R.id.popup_options_panel_phai);
        panelPhai.setVisibility(View.GONE);

        try {
            if (status == STATUS_TRAI) {
                panelPhai.setVisibility(View.VISIBLE);
            } else if (status == STATUS_PHAI) {
                panelTranparent.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }


        LinearLayout panelTranparent2 = (LinearLayout) layout.findViewById(R.id.popup_options_panel_tranparent_2);
        panelTranparent2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }

        });

        lv = (ListView) layout.findViewById(R.id.popup_loai_thiet_bi_lv);

        adapterListLoaiThietBi = new AdapterListGia();
        lv.setAdapter(adapterListLoaiThietBi);


    }

    /**
     * getCount returns 0 when data is null. getItem returns null for a position past the end, and
     * every item id is 0.
     */
    private class AdapterListGia extends BaseAdapter {

        public AdapterListGia() {

        }

        @Override
        public int getCount() {
            if(data != null){
                return data.size();
            }else{
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            if(data != null && data.size() > position){
                return data.get(position);
            }else{
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A holder is made only for newly inflated rows; recycled rows already carry it as
            // their tag.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.item_popup_options, null);

                ViewHolder holder = new ViewHolder();
                holder.tvName = (TextView) convertView.findViewById(R.id.item_popup_options_tv);

                convertView.setTag(holder);
            }

            String str = data.get(position);
            // A null entry skips setText.
            if(str != null){
                ViewHolder holder = (ViewHolder) convertView.getTag();
                holder.tvName.setText(str + "");
            }

            // The click listener is rebound on every call so that it captures this row's position.
            // The popup is dismissed before the listener is notified.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                    if(listener != null){
                        listener.PopupOptionsListener_onSelected(position);
                    }
                }
            });

            return convertView;
        }

        public class ViewHolder {
            public TextView tvName;
        }
    }

    public void setListener(QuanLyPopupListener listener) {
        this.listener = listener;
    }

    /**
     * Places the popup just below the anchor view v, as showAsDropDown does.
     */
    public void show(View v){
        showAsDropDown(v);
    }

    public interface QuanLyPopupListener {

        public void PopupOptionsListener_onSelected(int position);

    }




}
