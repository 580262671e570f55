/*
 * Sign-in for a personal wallet by phone number, built on the business sign-in layout with the
 * business code field and one image hidden. The phone field starts with the saved user name. The
 * password icon opens InputPasswordBottomSheet once a number is there, and the password entered
 * goes to the listener with the trimmed phone as a LoginInput. The business and V-ID switches go
 * to the listener and the back bar goes to the host activity. Without a listener set through
 * setListener, sign-in and both switches do nothing.
 */
package com.cynelin.vivimass.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cynelin.vivimass.R;
import com.cynelin.vivimass.activity.GiaoDienDangKyCaNhanActivity;
import com.cynelin.vivimass.activity.LoginMainActivity;
import com.cynelin.vivimass.activity.LoginMainForgotPassActivity;
import com.cynelin.vivimass.common.UserInfor;
import com.cynelin.vivimass.dialog.InputPasswordBottomSheet;
import com.cynelin.vivimass.model.LoginInput;
import com.cynelin.vivimass.widget.BottomSheetListener;

/**
 * Personal (phone) wallet login. It shares the business login's layout without the business code
 * field, reads the phone number and the password, and hands the login data to the host.
 */
public class LoginCaNhanFragment extends Fragment {
    private EditText edPhone;
    /**
     * Set by the host through setListener; every call site checks it for null.
     */
    private LoginCaNhan_Listener listener;

    public void setListener(LoginCaNhan_Listener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_doanh_nghiep, container, false);
        view.findViewById(R.id.doanh_nghiep_ed_ma_so).setVisibility(View.GONE);
        view.findViewById(R.id.imageView10).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.tvTitleLogin)).setText(getString(R.string.dang_nhap));
        edPhone = view.findViewById(R.id.doanh_nghiep_ed_so_phone);
        // Pre-fills only when a saved name exists; null or empty leaves the field as the layout
        // gives it.
        String sTemp = UserInfor.getUserName(getActivity());
        if (sTemp != null && !sTemp.isEmpty()) {
            edPhone.setText(sTemp);
        }
        view.findViewById(R.id.btnSignUp).setOnClickListener(v -> startActivity(new Intent(getActivity(), GiaoDienDangKyCaNhanActivity.class)));
        view.findViewById(R.id.btnQuenMatKhau).setOnClickListener(v -> startActivity(new Intent(getActivity(), LoginMainForgotPassActivity.class)));
        view.findViewById(R.id.login_commerce_btn_doanh_nhan).setOnClickListener(v -> {
            if (listener != null) listener.suKienChonDoanhNghiep();
        });
        view.findViewById(R.id.login_commerce_btn_vi_id).setOnClickListener(v -> {
            if (listener != null) listener.suKienChonVID();
        });
        // The host must be a LoginMainActivity, or this cast fails.
        view.findViewById(R.id.thanh_toan_dien_rl_actionbar).setOnClickListener(v -> ((LoginMainActivity) getActivity()).onBackPressed());
        view.findViewById(R.id.imv_password).setOnClickListener(v -> {
            // A blank or spaces-only number sets an error on the field and opens no sheet.
            if (edPhone.getText().toString().trim().isEmpty()) {
                edPhone.setError(getString(R.string.place_register_show_mess_input_so_vi_dt));
                return;
            }
            InputPasswordBottomSheet sheet = new InputPasswordBottomSheet();
            sheet.setListner(new BottomSheetListener() {
                @Override
                public void onEnter(String pwd) {
                    dangNhapCaNhan(pwd);
                }

                // Only onEnter matters here; closing the sheet without a password does nothing.
                @Override
                public void onButtonClick() {
                }

                @Override
                public void onDissmiss() {
                }
            });
            sheet.show(getChildFragmentManager(), "input");
        });
        return view;
    }

    /**
     * Reads the phone field at call time, so an edit made while the sheet was open is what gets
     * sent.
     */
    void dangNhapCaNhan(String password) {
        LoginInput input = new LoginInput();
        input.user = edPhone.getText().toString().trim();
        input.pass = password;
        if (listener != null) {
            listener.suKienDangNhapVaoCaNhan(input);
        }
    }

    /**
     * The host sends the login and switches to the business or V-ID card login.
     */
    public interface LoginCaNhan_Listener {
        void suKienDangNhapVaoCaNhan(LoginInput input);

        void suKienChonDoanhNghiep();

        void suKienChonVID();
    }
}
