/*
 * Holds public references to one item's image, text and layout views so they can be set without
 * looking them up again.
 */
package com.cynelin.vivimass.widget;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ItemDanhMucViewHolder {
    public ImageView iconDaiDien;
    public ImageView iconDaiDienPhai;
    public TextView tvTieuDe;
    public TextView tvThongBao;
    public TextView tvPhienBan;
    public LinearLayout layoutContent;
}
