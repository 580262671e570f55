/*
 * Business login screen: the user enters a company code and phone number, then signs in either
 * with a password from a bottom sheet or with a fingerprint. Both paths end in
 * dangNhapDoanhNghiep, which builds a LoginInput and passes it to the listener set through
 * setListener. The fingerprint path goes through signIn, which uses a value stored by ManageSeed
 * as the password. The screen also switches between Vietnamese and English using the "language"
 * int in shared preferences, relabels its views, and fills the fields from values saved by
 * UserInfor.
 */
package com.cynelin.vivimass.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.activity.GiaoDienDangKyViDoanhNghiep;
import com.cynelin.vivimass.activity.ListHinhNenActivity;
import com.cynelin.vivimass.activity.LoginMainActivity;
import com.cynelin.vivimass.activity.LoginMainForgotPassActivity;
import com.cynelin.vivimass.base.BaseActivity;
import com.cynelin.vivimass.common.UserInfor;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.dialog.InputPasswordBottomSheet;
import com.cynelin.vivimass.model.LoginInput;
import com.cynelin.vivimass.token.ManageSeed;
import com.cynelin.vivimass.widget.BottomSheetListener;
import com.cynelin.vivimass.widget.FingerPrintDialog;

import java.util.Locale;

public class LoginDoanhNghiepFragment  extends Fragment {
    private TextView btnDoanhNghiep, btnCaNhan, btnVID, btnSignUp, btnHuongDan, btnQuenMatKhau;
    private EditText edMaDoanhNghiep, edPhone;
    private ImageView imvPassword, imvFingerPrint, imvViet, imvEng, imvHinhNen;
    private TextView tvPhienBan, tvGiayPhep, tvTitleLogin, tvTitle;
    /**
     * Log tag used by the VMLog calls in save and signIn.
     */
    private String TAG = "devuser";
    private SharedPreferences mPrefs;
    private FingerPrintDialog fingerPrintDialog;
    private boolean bSave = false;
    private boolean bDangNhapVanTay = false;
    private boolean onReadyIdentify = false;
    private boolean smsIncomming = false;
    private boolean bFeatureEnable;
    /**
     * Mirrors the "language" preference: 0 is Vietnamese and 1 is English.
     */
    int mCurrentSelectedLang=0;
    /**
     * Gets the login and navigation events. While it is null, those clicks and login attempts are
     * dropped.
     */
    private LoginDoanhNghiep_Listener listener;
    public void setListener(LoginDoanhNghiep_Listener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_login_doanh_nghiep, container, false);
        // This preferences file holds both the language choice and the login wallpaper URI read
        // below.
        mPrefs = getActivity().getSharedPreferences("viviet share preference",
                Context.MODE_PRIVATE);
        imvHinhNen = ((ImageView) view.findViewById(R.id.imv_hinh_nen));
        edMaDoanhNghiep = ((EditText) view.findViewById(R.id.doanh_nghiep_ed_ma_so));
        edPhone = ((EditText)view.findViewById(R.id.doanh_nghiep_ed_so_phone));
        btnSignUp = ((TextView)view.findViewById(R.id.btnSignUp));
        btnQuenMatKhau = ((TextView)view.findViewById(R.id.btnQuenMatKhau));
        btnHuongDan = ((TextView)view.findViewById(R.id.btn_huong_dan));
        btnCaNhan = ((TextView)view.findViewById(R.id.login_commerce_btn_ca_nhan));
        btnDoanhNghiep = ((TextView)view.findViewById(R.id.login_commerce_btn_doanh_nhan));
        btnVID = ((TextView)view.findViewById(R.id.login_commerce_btn_vi_id));
        imvPassword = ((ImageView)view.findViewById(R.id.imv_password));
        imvFingerPrint = ((ImageView)view.findViewById(R.id.imageView10));
        imvEng = ((ImageView)view.findViewById(R.id.imvEng));
        imvViet = ((ImageView)view.findViewById(R.id.imvViet));
        tvPhienBan = ((TextView) view.findViewById(R.id.tv_phienban));
        tvGiayPhep = ((TextView)view.findViewById(R.id.tvGiayPhep));
        tvTitleLogin = ((TextView)view.findViewById(R.id.tvTitleLogin));
        tvTitle = ((TextView)view.findViewById(R.id.chi_tiet_so_tiet_kiem_tv_title));
        // Default label in case the package lookup below fails. On success it is replaced with the
        // installed versionName.
        String s = getString(R.string.settings_currentVersion) + (" " + "2.0");
        try {
            PackageInfo pInfo = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
            String currentVersionName = pInfo.versionName;
            s = getString(R.string.settings_currentVersion) + (" " + currentVersionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        tvPhienBan.setText(s);
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(getActivity(), GiaoDienDangKyViDoanhNghiep.class);
                startActivity(in);
            }
        });
        btnVID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to the ID login is left to the host through the listener.
                if(listener != null){
                    listener.suKienChonVID();
                }
            }
        });
        btnQuenMatKhau.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(getActivity(), LoginMainForgotPassActivity.class);
                startActivity(in);
            }
        });
        btnCaNhan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Switching to the personal login is also delegated to the host.
                if(listener != null){
                    listener.suKienDangNhapCaNhan();
                }
            }
        });
        // The action bar click is forwarded as a back press. The cast requires the host activity
        // to be a LoginMainActivity, or it throws ClassCastException.
        view.findViewById(R.id.thanh_toan_dien_rl_actionbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginMainActivity) getActivity()).onBackPressed();
            }
        });
        mPrefs = getActivity().getSharedPreferences("viviet share preference",
                Context.MODE_PRIVATE);
        // Alpha 255 marks the selected language flag and 80 dims the other. A missing key reads as
        // 0, so Vietnamese is the default.
        if(mPrefs.getInt("language",0)==0){
            imvViet.setImageAlpha(255);
            imvEng.setImageAlpha(80);
        }else {
            imvViet.setImageAlpha(80);
            imvEng.setImageAlpha(255);
        }
        // A wallpaper picked elsewhere is stored as a URI string. An empty value falls back to the
        // bundled bg_home drawable.
        String uriImage = mPrefs.getString(ListHinhNenActivity.Companion.getHINH_NEN_DANG_NHAP(), "");
        if(uriImage != null && !uriImage.isEmpty()){
            Glide.with(requireContext()).load(uriImage).into(imvHinhNen);
        }else{
            Glide.with(requireContext()).load(R.drawable.bg_home).into(imvHinhNen);
        }
        imvViet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the flag that is already selected does nothing. From 1, (1 + 1) % 2
                // gives 0, so the value toggles to Vietnamese.
                mCurrentSelectedLang = mPrefs.getInt("language", 0);
                if (mCurrentSelectedLang == 0){
                    return;
                }
                mCurrentSelectedLang = (mCurrentSelectedLang + 1) % 2;
                // apply() writes to disk in the background but updates the in-memory preferences
                // at once, so the read below already sees the new value.
                mPrefs.edit().putInt("language", mCurrentSelectedLang).apply();
                setLocale(mCurrentSelectedLang);
                // Tells LoginMainActivity that the language changed.
                LoginMainActivity.Companion.setChangeLanguage(true);
                if(mPrefs.getInt("language",0)==0){
                    imvViet.setImageAlpha(255);
                    imvEng.setImageAlpha(80);
                }else {
                    imvViet.setImageAlpha(80);
                    imvEng.setImageAlpha(255);
                }
            }
        });
        imvEng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the Vietnamese handler: from 0, (0 + 1) % 2 gives 1, which selects
                // English.
                mCurrentSelectedLang = mPrefs.getInt("language", 0);
                if (mCurrentSelectedLang == 1){
                    return;
                }
                mCurrentSelectedLang = (mCurrentSelectedLang + 1) % 2;
                mPrefs.edit().putInt("language", mCurrentSelectedLang).apply();
                setLocale(mCurrentSelectedLang);
                LoginMainActivity.Companion.setChangeLanguage(true);
                if(mPrefs.getInt("language",0)==0){
                    imvViet.setImageAlpha(255);
                    imvEng.setImageAlpha(80);
                }else {
                    imvViet.setImageAlpha(80);
                    imvEng.setImageAlpha(255);
                }
            }
        });

        // Fills in the company code and phone saved from an earlier login, if there are any.
        String sTemp = UserInfor.getMaDoanhNghiep(getActivity());
        if (sTemp != null && !sTemp.isEmpty()) {
            edMaDoanhNghiep.setText(sTemp);
        }

        sTemp = UserInfor.getUserName(getActivity());
        if (sTemp != null && !sTemp.isEmpty()) {
            edPhone.setText(sTemp);
        }


        // Created once per fragment instance. On a successful scan it sets the fingerprint flag
        // and signs in through the stored value.
        if (fingerPrintDialog == null) {
            fingerPrintDialog = new FingerPrintDialog();
            fingerPrintDialog.setFingerPrintDialogListener(new FingerPrintDialog.FingerPrintDialogListener() {
                @Override
                public void onSuccess() {
                    bDangNhapVanTay = true;
                    signIn();
                    onReadyIdentify = false;
                }

                @Override
                public void onCancel() {
                }
            });
        }

        imvFingerPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against a click arriving after the fragment has been detached from its
                // activity.
                if (getActivity() == null) {
                    return;
                }

                String sTemp = UserInfor.getMaDoanhNghiep(getActivity());
                sTemp = UserInfor.getMaDoanhNghiep(getActivity());
                // Fingerprint login needs a company code saved by an earlier login. Without one,
                // an alert asks the user to log in once first.
                if (sTemp == null || sTemp.isEmpty()) {

                    ((BaseActivity) (getActivity())).showAlertDialog(null, getString(R.string.ban_can_dang_nhap_1_lan));

                    return;
                }

                // Both fields must be non-empty before a scan starts; an empty one gets an inline
                // error instead.
                if (edMaDoanhNghiep.getText().toString().isEmpty()) {
                    edMaDoanhNghiep.setError(getString(R.string.nhap_ma_doanh_nghiep));
                    return;
                }
                if (edPhone.getText().toString().isEmpty()) {
                    edPhone.setError(getString(R.string.place_register_show_mess_input_so_vi_dt));
                    return;
                }

                int currentapiVersion = Build.VERSION.SDK_INT;
                // The fingerprint dialog is shown only on API 23 (M) and up. On older devices the
                // click has no effect.
                if (currentapiVersion >= Build.VERSION_CODES.M) {
                    fingerPrintDialog.show(getChildFragmentManager(), "dialog");
                }
            }
        });


        // Password path: the fields are validated first, then the bottom sheet collects the
        // password.
        imvPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (edMaDoanhNghiep.getText().toString().isEmpty()) {
                    edMaDoanhNghiep.setError(getString(R.string.nhap_ma_doanh_nghiep));
                    return;
                }
                if (edPhone.getText().toString().isEmpty()) {
                    edPhone.setError(getString(R.string.place_register_show_mess_input_so_vi_dt));
                    return;
                }

                InputPasswordBottomSheet inputPasswordBottomSheet = new InputPasswordBottomSheet();
                inputPasswordBottomSheet.setListner(new BottomSheetListener() {
                    @Override
                    public void onEnter(String pwd) {
                        // The entered password goes straight into building the login request. The
                        // other two callbacks do nothing.
                        dangNhapDoanhNghiep(pwd);
                    }

                    @Override
                    public void onButtonClick() {

                    }

                    @Override
                    public void onDissmiss() {

                    }
                });
                inputPasswordBottomSheet.show(getChildFragmentManager(), "input");

            }
        });



        return view;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Dismisses a visible fingerprint dialog so it is not left open while the screen is
        // paused.
        if (fingerPrintDialog != null && fingerPrintDialog.isVisible()) {
            fingerPrintDialog.dismiss();
        }
    }
    /**
     * Resets every label and hint from resources, so after a locale change the text appears in the
     * new language. It is called by the system and also directly from setLocale.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        VMLog.d("devuser", "onConfigurationChanged : " + mPrefs.getInt("language",0));
        btnCaNhan.setText(getString(R.string.dien_thoai));
        btnDoanhNghiep.setText(getString(R.string.title_doanh_nghiep));
        btnVID.setText(getString(R.string.the_v_id));
        edPhone.setHint(getString(R.string.dialoglogin_username));
        btnSignUp.setText(getString(R.string.dialog_login_commercer_signUp));
        btnQuenMatKhau.setText(getString(R.string.dialog_login_commercer_quenmatkhau));
        tvGiayPhep.setText(getString(R.string.giay_phep_vi_dien_tu));
        tvTitleLogin.setText(getString(R.string.dang_nhap));
        edMaDoanhNghiep.setHint(getString(R.string.so_the_doanh_nghiep));
        tvTitle.setText(getString(R.string.app_name));
        // The version label is rebuilt the same way as in onCreateView, with the same fallback.
        String s = getString(R.string.settings_currentVersion) + (" " + "2.0");
        try {
            PackageInfo pInfo = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
            String currentVersionName = pInfo.versionName;
            s = getString(R.string.settings_currentVersion) + (" " + currentVersionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        tvPhienBan.setText(s);
    }


    /**
     * Starts another installed app through its launcher intent and then finishes the host
     * activity. If the package has no launch intent, it returns without doing anything.
     */
    public void forceRunApp(final Context context, final String packageApp) {
        PackageManager pm = context.getPackageManager();
        Intent app = pm.getLaunchIntentForPackage(packageApp);
        if (app == null) {
            return;
        }
        // NEW_TASK lets a context that is not an activity start the app, and EXCLUDE_FROM_RECENTS
        // keeps the launched task out of the recents list.
        app.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(app);
        getActivity().finish();
    }
    /**
     * Value 0 selects Vietnamese and any other value selects English. Both the JVM default locale
     * and the activity's resources are switched.
     */
    private void setLocale(int languageValue) {
        Locale myLocale;
        if(languageValue==0){
            myLocale = new Locale("vi");
        }else{
            myLocale = new Locale("en");
        }
        Locale.setDefault(myLocale);
        // A fresh Configuration carries only the new locale into updateConfiguration.
        Configuration config = new Configuration();
        config.locale = myLocale;
        getActivity().getResources().updateConfiguration(config, null);
        // Called directly so the labels refresh right away in the new language.
        onConfigurationChanged(config);
    }
    /**
     * Turns the form plus a password into a LoginInput and passes it to the listener. The company
     * code is checked again because this method is entered from both login paths.
     */
    private void dangNhapDoanhNghiep(String password) {
        if (edMaDoanhNghiep.getText().toString().isEmpty()) {
            edMaDoanhNghiep.setError(getString(R.string.nhap_ma_doanh_nghiep));
            return;
        }

        // input.pass receives the typed password, or the stored value when called from signIn.
        LoginInput input = new LoginInput();
        input.pass = password;

        String sTemp = edPhone.getText().toString();

        // A masked number shown in the field is replaced by the stored user name
        if (sTemp.contains("*")) {
            sTemp = UserInfor.getUserName(getActivity());
        }

        // If no user name is stored, or it is masked too, the field text is sent as it is,
        // asterisks included.
        if (sTemp == null || sTemp.contains("*")) {
            sTemp = edPhone.getText().toString();
        }

        input.user = sTemp;
        input.companyCode = edMaDoanhNghiep.getText().toString();


        // Without a listener the request is built and then discarded.
        if(listener != null){
            listener.suKienDangNhapVaoDoanhNghiep(input);
        }
    }
    /**
     * Saves login details. When saving passwords is allowed, it stores the company code, the
     * password and the phone number. Otherwise it deletes the stored password and keeps only the
     * phone number.
     */
    public void save(String pass) {
        if (UserInfor.isAllowSavePassword(getActivity())) {

            UserInfor.setMaDoanhNghiep(getActivity(), edMaDoanhNghiep.getText().toString());
            UserInfor.setPassword(getActivity(), pass);

            String sTemp = edPhone.getText().toString();

            // A masked phone number is never saved over the stored user name.
            if (!sTemp.contains("*")) {
                VMLog.e(TAG, "save : sTemp : " + sTemp);
                UserInfor.setUserName(getActivity(), sTemp);
            }
        } else {
            // In this branch the company code is not updated, so a previously saved code stays in
            // place.
            UserInfor.deletePassword(getActivity());

            String sTemp = edPhone.getText().toString();

            if (!sTemp.contains("*")) {
                VMLog.e(TAG, "save 2 : sTemp : " + sTemp);
                UserInfor.setUserName(getActivity(), sTemp);
            }
        }
    }

    /**
     * Fingerprint sign-in. It reads two values from ManageSeed, and both must be non-empty. The
     * first is then used as the password in dangNhapDoanhNghiep.
     */
    void signIn() {

        String seedStart = ManageSeed.getKeyMKTK(getActivity());
        // Logs only whether the value exists, not the value itself.
        VMLog.e(TAG, "onFinished : seedStart : " + (seedStart != null && seedStart.length() > 0));

        String sIdTk = ManageSeed.getKeyTK(getActivity());
        VMLog.e(TAG, "onFinished : sIdTk : " + sIdTk);

        // When either value is missing, the loading screen is hidden, an alert asks for one normal
        // login first, and the fingerprint flag is cleared.
        if (seedStart == null || seedStart.length() <= 0 || sIdTk == null || sIdTk.length() <= 0) {
            ((BaseActivity) getActivity()).hideLoadingScreen();
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

            dialog.setMessage(getString(R.string.ban_can_dang_nhap_1_lan))
                    .setTitle(getString(R.string.financer_viewer_reg_notification));


            dialog.setPositiveButton(getString(R.string.neutral_button_label), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });


            dialog.show();


            bDangNhapVanTay = false;
            return;
        }

        // Reuses the password flow, with the stored value standing in for a typed password.
        dangNhapDoanhNghiep(seedStart);
    }



    /**
     * Callbacks the host implements: a completed login request, a switch to the ID login, and a
     * switch to the personal login.
     */
    public interface LoginDoanhNghiep_Listener{
        void suKienDangNhapVaoDoanhNghiep(LoginInput input);
        void suKienChonVID();
        void suKienDangNhapCaNhan();
    }
}
