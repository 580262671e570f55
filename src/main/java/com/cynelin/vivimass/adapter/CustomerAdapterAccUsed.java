/*
 * Shows each saved entry of list as a row whose title combines the bank name, the first non-blank
 * name or number field and the amount, coloured blue at the chosen position pos. Taps on the edit,
 * delete and notice controls pass the row's object to the listener. xoaItem removes an entry by id
 * from the caller's list and redraws. The static edit flag is raised before the edit callback
 * runs.
 */
package com.cynelin.vivimass.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynelin.vivimass.R;
import com.cynelin.vivimass.model.ObjectAddNewAccUsedInput;

import java.util.List;

/**
 * Rows of the saved ("frequent") entries list: name, edit and delete icons, and for the bill
 * types (12, 16, 29) the switch of the periodic bill notice. edit is set while an entry is being
 * edited from this list, and the transfer screens clear it once they have used it.
 */
public class CustomerAdapterAccUsed extends BaseAdapter {
    /**
     * Static, so it is shared by every instance and outlives the adapter; in this class only the
     * edit tap sets it.
     */
    public static boolean edit = false;

    private final Context context;
    private final List<ObjectAddNewAccUsedInput> list;
    private final CustomerAdapterAccUsedListener listener;
    /**
     * -1 matches no row, so every title is black until setPos is called.
     */
    private int pos = -1;

    public interface CustomerAdapterAccUsedListener {
        void CustomerAdapterAccUsedListener_onEdit(ObjectAddNewAccUsedInput obj);

        void CustomerAdapterAccUsedListener_onDelete(ObjectAddNewAccUsedInput obj);

        void CustomerAdapterAccUsedListener_onShowLoading();

        void CustomerAdapterAccUsedListener_onHideLoading();

        void CustomerAdapterAccUsedListener_onDismiss();

        void batTatThongBaoDinhKy(ObjectAddNewAccUsedInput obj);
    }

    public CustomerAdapterAccUsed(Context context, List<ObjectAddNewAccUsedInput> list, CustomerAdapterAccUsedListener listener) {
        this.context = context;
        this.list = list;
        this.listener = listener;
    }

    /** Marks the row at pos as the chosen one. */
    public void setPos(int pos) {
        this.pos = pos;
        notifyDataSetChanged();
    }

    /**
     * Removes only the first entry whose id equals the given id, skipping entries with a null id;
     * the break also stops the loop before the shifted indexes are read. An unmatched id leaves
     * the list unchanged but still redraws.
     */
    public void xoaItem(String id) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id != null && list.get(i).id.equals(id)) {
                list.remove(i);
                break;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns the first of these fields, in this order of priority, that is not null and not
     * blank, trimmed. For example, a null aliasName and "  An " as tenNguoiThuHuong give "An".
     * When every field is empty the result is "".
     */
    static String tenHienThi(ObjectAddNewAccUsedInput obj) {
        String[] ten = {obj.aliasName, obj.tenNguoiThuHuong, obj.AccOwnerName, obj.cardOwnerName, obj.soDienThoai,
                obj.cellphoneNumber, obj.maKhachHang, obj.BankNumber, obj.bankNumber, obj.cardNumber, obj.toAccWallet};
        for (String s : ten) {
            if (s != null && !s.trim().isEmpty()) {
                return s.trim();
            }
        }
        return "";
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when there is no recycled one; everything below is reset on
        // each call, so a reused row shows the current entry.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_tai_khoan_thuong_dung, null);
        }
        final ObjectAddNewAccUsedInput obj = list.get(position);
        TextView tvTieuDe = convertView.findViewById(R.id.item_tai_khoan_thuong_dung_tieu_de);
        String ten = tenHienThi(obj);
        // For example, bankName "ABC", display name "An" and amount 150000 give "ABC - An" and a
        // second line with the amount formatted by TienIch.fomatAmount plus " đ". An amount of 0
        // or less adds no line.
        if (obj.bankName != null && !obj.bankName.isEmpty()) {
            ten = obj.bankName + " - " + ten;
        }
        if (obj.amount > 0) {
            ten += "\n" + com.cynelin.vivimass.common.TienIch.fomatAmount(String.valueOf(obj.amount)) + " đ";
        }
        tvTieuDe.setText(ten);
        // Set for every row, so a recycled view does not keep the blue of an earlier chosen
        // position.
        tvTieuDe.setTextColor(position == pos ? Color.BLUE : Color.BLACK);
        ImageView iv = convertView.findViewById(R.id.item_tai_khoan_thuong_dung_iv);
        iv.setImageResource(R.drawable.icon_tk_lienket);
        // The lambdas capture obj, so each rebind points the icons at this row's entry and not at
        // one from an earlier binding.
        convertView.findViewById(R.id.item_tai_khoan_thuong_dung_iv_delete).setOnClickListener(v -> {
            if (listener != null) listener.CustomerAdapterAccUsedListener_onDelete(obj);
        });
        convertView.findViewById(R.id.item_tai_khoan_thuong_dung_iv_edit).setOnClickListener(v -> {
            // Set before the listener runs, so code reached from onEdit already sees edit as true.
            edit = true;
            if (listener != null) listener.CustomerAdapterAccUsedListener_onEdit(obj);
        });
        View rlUpdate = convertView.findViewById(R.id.layout_tktd_update);
        // Only types 12, 16 and 29 show the notice switch. For other types it is hidden, and a
        // click listener left from an earlier binding cannot be tapped while the switch is GONE.
        if (obj.type == 12 || obj.type == 16 || obj.type == 29) {
            rlUpdate.setVisibility(View.VISIBLE);
            rlUpdate.setOnClickListener(v -> {
                if (listener != null) listener.batTatThongBaoDinhKy(obj);
            });
        } else {
            rlUpdate.setVisibility(View.GONE);
        }
        return convertView;
    }
}
