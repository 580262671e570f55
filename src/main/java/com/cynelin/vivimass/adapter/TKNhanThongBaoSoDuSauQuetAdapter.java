/*
 * Backs a list view of recipients, showing each one's phone number with its middle digits masked.
 * The adapter keeps the caller's list by reference, so once the view is notified, getCount and the
 * rows reflect any later changes to that list. getView inflates a row only when no recycled view
 * is given, caches its child views in a NguoiNhanHolder stored as the view's tag, and reads the
 * holder back through that tag on every call.
 */
package com.cynelin.vivimass.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynelin.vivimass.R;
import com.cynelin.vivimass.model.ObjectItemChuyenTienAnDanh;
import com.cynelin.vivimass.widget.RoundedImageView2;

import java.util.ArrayList;

public class TKNhanThongBaoSoDuSauQuetAdapter extends BaseAdapter {

    private Activity mContext;
    /**
     * Held by reference, not copied, and must be non-null because getCount calls size() on it.
     */
    private ArrayList<ObjectItemChuyenTienAnDanh> listNguoiNhan;

    public TKNhanThongBaoSoDuSauQuetAdapter(Activity context, ArrayList<ObjectItemChuyenTienAnDanh> listNguoiNhan) {
        this.mContext = context;
        this.listNguoiNhan = listNguoiNhan;
    }

    @Override
    public int getCount() {
        return listNguoiNhan.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public View getView(final int i, View view, ViewGroup parent) {
        LayoutInflater mInflater;
        if (view == null) {
            mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mInflater.inflate(R.layout.row_sdt_nhan_thong_bao_sau_quet, null);
            NguoiNhanHolder holder = new NguoiNhanHolder();
            holder.imvAvatar = (RoundedImageView2) view.findViewById(R.id.imv_avata);
            holder.imvDelete = (ImageView) view.findViewById(R.id.imv_delete);
            holder.tvTen = (TextView) view.findViewById(R.id.tvTen);
            holder.tvSDT = (TextView) view.findViewById(R.id.tvSDT);
            holder.tvAvatar = (TextView) view.findViewById(R.id.tv_avatar);
            holder.layoutClick = (LinearLayout) view.findViewById(R.id.layout_click);
            // The tag lets a recycled row skip the findViewById lookups; the getTag cast below
            // relies on every row inflated here carrying it.
            view.setTag(holder);
        }

        final NguoiNhanHolder mHolder = (NguoiNhanHolder) view.getTag();

        // Mask the phone number, keeping the first 3 and last 2 digits
        String sdt = listNguoiNhan.get(i).sdt;
        // Numbers of four characters or fewer are shown unchanged. Example: "1234567890" keeps
        // "123", the loop adds a star for each index 3 to 7, then "90" is appended, giving
        // "123*****90". A five-character number gets no stars at all.
        if(sdt.length()>4){
            String temp=sdt.substring(0,3);
            for(int j=temp.length();j<sdt.length()-2;j++){
                temp+="*";
            }
            temp+=sdt.substring(sdt.length()-2,sdt.length());
            sdt=temp;
        }

        mHolder.tvSDT.setText("- "+sdt);

        mHolder.layoutClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return view;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class NguoiNhanHolder {
        public RoundedImageView2 imvAvatar;
        public ImageView imvDelete;
        public TextView tvTen;
        public TextView tvSDT;
        public TextView tvAvatar;
        private LinearLayout layoutClick;
    }


}
