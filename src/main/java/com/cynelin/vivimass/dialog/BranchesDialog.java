/*
 * A plain Dialog that lists branch names and returns the tapped Branch through
 * BranchesDialogListener. The constructor copies the branches and builds a parallel list of
 * trimmed names at the same indexes. The adapter shows those names, while a click looks up the
 * Branch at the same position. Unlike BanksDialog it is a Dialog, not a DialogFragment.
 */
package com.cynelin.vivimass.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cynelin.vivimass.R;
import com.cynelin.vivimass.common.Branch;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen branch picker over a copy of the given list, in the same form as ProvincesDialog.
 * Tapping a row reports it to the listener and closes the dialog.
 */
public class BranchesDialog extends Dialog {
    private final ArrayList<Branch> branches = new ArrayList<>();
    private final ArrayList<String> names = new ArrayList<>();
    private final BranchesDialogListener listener;

    public interface BranchesDialogListener {
        void onSelectedItem(int position, Branch object);
    }

    public BranchesDialog(Activity context, List<Branch> branches, BranchesDialogListener listener) {
        super(context, android.R.style.Theme);
        this.listener = listener;
        if (branches != null) {
            this.branches.addAll(branches);
        }
        // Built once here, so names and branches always have the same length; a null NAME_VI shows
        // as an empty row.
        for (Branch b : this.branches) {
            names.add(b.NAME_VI == null ? "" : b.NAME_VI.trim());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features have to be requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(R.layout.dialog_province);
        findViewById(R.id.dialog_province_btn_back).setOnClickListener(v -> dismiss());
        ((TextView) findViewById(R.id.dialog_province_tv_title)).setText(R.string.label_BranchInfo);
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<>(getContext(), R.layout.dialog_bank_item, R.id.title, names));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Without a listener a tap neither reports anything nor closes the dialog.
            if (listener != null) {
                listener.onSelectedItem(position, branches.get(position));
                dismiss();
            }
        });
    }
}
