/*
 * A DialogFragment that shows banks in a ListView and hands the tapped one back through
 * BanksDialogListener. The constructor copies the list, so later changes to the caller's list do
 * not shift rows. The row adapter and the click handler both index into that copy, so a position
 * always maps to the same Bank. It reuses the province picker's layout and view ids.
 */
package com.cynelin.vivimass.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.cynelin.vivimass.R;
import com.cynelin.vivimass.model.Bank;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen bank picker over a copy of the given list, in the same form as ProvincesDialog.
 * Tapping a row reports it to the listener and closes the dialog. laThe is set when the bank is
 * chosen for a card rather than an account, which only changes the title.
 */
public class BanksDialog extends DialogFragment {
    private final Activity context;
    private final ArrayList<Bank> banks = new ArrayList<>();
    private final BanksDialogListener listener;
    private final boolean laThe;

    public interface BanksDialogListener {
        void onSelectedItem(int position, Bank object);
    }

    /**
     * A null list leaves the dialog empty rather than failing.
     */
    public BanksDialog(Activity context, List<Bank> banks, BanksDialogListener listener, boolean laThe) {
        this.context = context;
        this.listener = listener;
        this.laThe = laThe;
        if (banks != null) {
            this.banks.addAll(banks);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The framework's full Theme with no title bar, so the picker covers the whole screen.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_province, container, false);
        v.findViewById(R.id.dialog_province_btn_back).setOnClickListener(view -> dismiss());
        ((TextView) v.findViewById(R.id.dialog_province_tv_title)).setText(laThe ? R.string.chon_ngan_hang_the : R.string.label_BankInfo);
        ListView listView = v.findViewById(R.id.listView);
        // ArrayAdapter would put each Bank's toString into R.id.title; getView overwrites that
        // text with the trimmed NAME_VI, or "" when it is null.
        listView.setAdapter(new ArrayAdapter<Bank>(context, R.layout.dialog_bank_item, R.id.title, banks) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                String name = getItem(position).NAME_VI;
                ((TextView) row.findViewById(R.id.title)).setText(name == null ? "" : name.trim());
                return row;
            }
        });
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // With no listener a tap does nothing and the dialog stays open; only the back button
            // closes it then.
            if (listener != null) {
                listener.onSelectedItem(position, banks.get(position));
                dismiss();
            }
        });
        return v;
    }
}
