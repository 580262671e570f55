package com.cynelin.vivimass.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynelin.vivimass.R;
import com.cynelin.vivimass.model.ItemDanhMuc;
import com.cynelin.vivimass.widget.ExpandableHeightGridView;

import java.util.List;

/**
 * The "my wallet" action grid: each cell shows the item's title (string resource noiDung) over its
 * icon (iconDaiDien, a placeholder when unset), in the row_home cell of the home grid.
 */
public class DanhMucGiuaAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<ItemDanhMuc> listData;
    /** coDinhChieuCao true keeps the grid at its own height; false lets it grow to show every row. */
    public DanhMucGiuaAdapter(Activity activity, List<ItemDanhMuc> listData, GridView gridView, boolean coDinhChieuCao) {
        this.activity = activity;
        this.listData = listData;
        if (gridView instanceof ExpandableHeightGridView) {
            ((ExpandableHeightGridView) gridView).setExpanded(!coDinhChieuCao);
        }
    }

    @Override
    public int getCount() {
        return listData == null ? 0 : listData.size();
    }

    @Override
    public ItemDanhMuc getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.row_home, parent, false);
        }
        ItemDanhMuc item = getItem(position);
        TextView tvName = view.findViewById(R.id.tvName);
        ImageView imvIcon = view.findViewById(R.id.imvIcon);
        Integer noiDung = item.getNoiDung();
        tvName.setText(noiDung != null && noiDung != 0 ? activity.getString(noiDung) : item.getTenMuc());
        Integer icon = item.getIconDaiDien();
        imvIcon.setImageResource(icon != null && icon != 0 ? icon : R.drawable.ic_placeholder);
        return view;
    }
}
