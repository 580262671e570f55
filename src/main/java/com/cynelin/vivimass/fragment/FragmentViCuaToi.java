/*
 * Shows a grid of wallet menu entries, each identified by a string resource id. A tap while logged
 * in calls changeScreen, which opens the matching activity or, for phone transfer, calls the
 * host's listener. A tap while logged out opens the login screen and stores the entry's id in
 * noiDungSelect. onResume then replays that choice once Constants.isLogined is true. Entries with
 * no branch in changeScreen, such as ATM or statement, do nothing when tapped.
 */
package com.cynelin.vivimass.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.cynelin.vivimass.R;
import com.cynelin.vivimass.activity.GiaodienChuyenTienTheTaiKhoan;
import com.cynelin.vivimass.activity.GiaodienTokenHanMuc;
import com.cynelin.vivimass.activity.LoginMainActivity;
import com.cynelin.vivimass.activity.TransferMoneyActivity;
import com.cynelin.vivimass.activity.UpdateAccountInfoActivity;
import com.cynelin.vivimass.adapter.DanhMucGiuaAdapter;
import com.cynelin.vivimass.common.Constants;
import com.cynelin.vivimass.model.ItemDanhMuc;
import com.cynelin.vivimass.widget.ExpandableHeightGridView;

import java.util.ArrayList;

public class FragmentViCuaToi extends Fragment {
    private ExpandableHeightGridView listDanhMuc;
    private ArrayList<ItemDanhMuc> arrDanhMuc = new ArrayList<>();
    private DanhMucGiuaAdapter danhMucGiuaAdapter;
    private ViewGroup view;
    /**
     * Resource id of the entry waiting for login; 0 means nothing is pending, since no resource id
     * is 0.
     */
    int noiDungSelect = 0;

    FragmentViCuaToiListener fragmentViCuaToiListener;

    /**
     * Set by the host; without it, the phone-transfer entry does nothing.
     */
    public void setFragmentViCuaToi(FragmentViCuaToiListener fragmentViCuaToiListener) {
        this.fragmentViCuaToiListener = fragmentViCuaToiListener;
    }
    public interface FragmentViCuaToiListener {
        void chuyentienDienThoai();

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = (ViewGroup) inflater.inflate(R.layout.fragment_vi_cua_toi, container, false);
        initView(view);
        return view;
    }

    private void initView(final View view) {
        listDanhMuc = view.findViewById(R.id.layout_user_list_danh_muc);
        if (arrDanhMuc == null) {
            arrDanhMuc = new ArrayList<>();
        }
        // The list field outlives the view, and onCreateView runs again whenever the view is
        // rebuilt, so clearing it keeps the ten entries from being added twice.
        arrDanhMuc.clear();
        ItemDanhMuc itemDanhMuc = new ItemDanhMuc();
        itemDanhMuc.setNoiDung(R.string.financer_viewer_wallet_to_wallet);
        arrDanhMuc.add(itemDanhMuc);

        itemDanhMuc = new ItemDanhMuc();
        itemDanhMuc.setNoiDung(R.string.financer_viewer_wallet_to_bank_card);
        arrDanhMuc.add(itemDanhMuc);

        itemDanhMuc = new ItemDanhMuc();
        itemDanhMuc.setNoiDung(R.string.financer_viewer_wallet_to_dienthoai);
        arrDanhMuc.add(itemDanhMuc);

        itemDanhMuc = new ItemDanhMuc();
        itemDanhMuc.setNoiDung(R.string.financer_viewer_atm);
        arrDanhMuc.add(itemDanhMuc);

        itemDanhMuc = new ItemDanhMuc();
        itemDanhMuc.setNoiDung(R.string.financer_viewer_cmnd);
        arrDanhMuc.add(itemDanhMuc);

        itemDanhMuc = new ItemDanhMuc();
        itemDanhMuc.setNoiDung(R.string.nap_rut_muon_tien);
        arrDanhMuc.add(itemDanhMuc);

        itemDanhMuc = new ItemDanhMuc();
        itemDanhMuc.setNoiDung(R.string.tai_khoan_lien_ket);
        arrDanhMuc.add(itemDanhMuc);

        itemDanhMuc = new ItemDanhMuc();
        itemDanhMuc.setNoiDung(R.string.sao_ke);
        arrDanhMuc.add(itemDanhMuc);

        itemDanhMuc = new ItemDanhMuc();
        itemDanhMuc.setNoiDung(R.string.thay_doi);
        arrDanhMuc.add(itemDanhMuc);

        itemDanhMuc = new ItemDanhMuc();
        itemDanhMuc.setNoiDung(R.string.financer_viewer_Token_hanmuc);
        arrDanhMuc.add(itemDanhMuc);

        danhMucGiuaAdapter = new DanhMucGiuaAdapter(getActivity(), arrDanhMuc, listDanhMuc, false);
        listDanhMuc.setAdapter(danhMucGiuaAdapter);
        listDanhMuc.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(Constants.isLogined){
                    // position indexes arrDanhMuc, so the order of the adds above is the order the
                    // grid uses.
                    changeScreen(arrDanhMuc.get(position).getNoiDung());
                    // Clears any choice left pending from an earlier logged-out tap.
                    noiDungSelect = 0;
                }else{
                    // remember the choice so onResume can open it after login
                    startActivity(new Intent(getActivity(), LoginMainActivity.class));
                    // Setting this after startActivity still works, because the login screen
                    // starts asynchronously and onResume runs only when the user comes back.
                    noiDungSelect = arrDanhMuc.get(position).getNoiDung();
                }

            }
        });
    }

    /**
     * Matches on the resource id stored in each entry rather than on grid position, so reordering
     * the entries does not change where each one leads.
     */
    void changeScreen(int p) {
        if (p == R.string.financer_viewer_Token_hanmuc) {
            startActivity(new Intent(getActivity(), GiaodienTokenHanMuc.class));
        } else if (p == R.string.financer_viewer_wallet_to_wallet) {
            startActivity(new Intent(getActivity(), TransferMoneyActivity.class));
        } else if (p == R.string.financer_viewer_wallet_to_bank_card) {
            startActivity(new Intent(getActivity(), GiaodienChuyenTienTheTaiKhoan.class));
        } else if (p == R.string.thay_doi) {
            startActivity(new Intent(getActivity(), UpdateAccountInfoActivity.class));
        } else if (p == R.string.financer_viewer_wallet_to_dienthoai) {
            if (fragmentViCuaToiListener != null) {
                fragmentViCuaToiListener.chuyentienDienThoai();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(Constants.isLogined){
            // Example: a logged-out tap on the third entry stores
            // R.string.financer_viewer_wallet_to_dienthoai; after a successful login, this resume
            // calls changeScreen, which calls chuyentienDienThoai. If login is cancelled, the
            // choice stays pending until a later resume that is logged in.
            if(noiDungSelect != 0){
                changeScreen(noiDungSelect);
                // Reset so the next resume does not open the same screen again.
                noiDungSelect = 0;
            }
        }
    }
}
