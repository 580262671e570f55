/*
 * Builds the login screen, where the user picks a login type, opens a login method, switches
 * language or opens links, and everything it decides is handed to the host activity. Three buttons
 * forward taps to a caller-supplied listener. The password icon opens an OTP bottom sheet whose
 * entered value starts the host's NFC service and shows a card-tap bottom sheet. The host then
 * drives that sheet through setPasswordError, showChamThe and dismissChamThe. The language choice
 * lives in shared preferences under "language" (0 = Vietnamese, 1 = English), is applied through
 * setLocale, and each visible text is refreshed by calling onConfigurationChanged directly.
 */
package com.cynelin.vivimass.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.activity.ListHinhNenActivity;
import com.cynelin.vivimass.activity.LoginMainActivity;
import com.cynelin.vivimass.activity.MainActivity;
import com.cynelin.vivimass.activity.NhanDangKhuonMatTheActivity;
import com.cynelin.vivimass.activity.NhanDangTiengNoiActivity;
import com.cynelin.vivimass.activity.QRCodeActivity;
import com.cynelin.vivimass.base.BaseActivity;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.dialog.ChamTheBottomSheet;
import com.cynelin.vivimass.dialog.InputOTPBottomSheet;
import com.cynelin.vivimass.widget.BottomSheetListener;

import java.util.Locale;

/**
 * Must be hosted by LoginMainActivity: several handlers cast getActivity() to it, so any other
 * host throws ClassCastException when those handlers run.
 */
public class LoginTheDanangFragment extends Fragment {
    private String TAG = "LoginTheDanang";
    private TextView btnCaNhan, btnDoanhNghiep, btnVID;
    /**
     * Set through setListener; while it is null, taps on the three login-type buttons do nothing.
     */
    private LoginTheDaNangFragment_Listener listener;
    private TextView btnLogin, btnToken, tvChangeLanguage;
    private TextView btnHuongDan;
    private ImageView btnGioiThieu;
    private ImageView imvHinhNen, imvPassword, imvFace, imvVoice, imvFingerPrint;
    private ImageView imvEng, imvViet;
    private TextView tvPhienBan, tvGiayPhep, tvTitle, tvTitleLogin;
    private boolean bSave = false;
    private boolean bDangNhapVanTay = false;
    private boolean bFeatureEnable;
    /**
     * Assigned in initViews, so onConfigurationChanged and the language handlers depend on
     * onCreateView having run first.
     */
    private SharedPreferences mPrefs;
    private boolean onReadyIdentify = false;
    private boolean smsIncomming = false;
    /**
     * Shared by the flag icons and the popup: 0 selects the "vi" locale and 1 selects "en", and it
     * is reloaded from preferences before each toggle.
     */
    int mCurrentSelectedLang = 0;
    /**
     * Created lazily on the first OTP entry and reused afterwards, so its listener is attached
     * only once.
     */
    ChamTheBottomSheet chamTheBottomSheet;

    /**
     * Callbacks the host implements for the three login-type buttons and for a card-tap request.
     */
    public interface LoginTheDaNangFragment_Listener {

        void suKiemBamNutDangNhapCynelin();

        void suKienChonDoanhNghiep();

        void suKienChonVID();

        void ycChamThe();
    }

    public void setListener(LoginTheDaNangFragment_Listener listener) {
        this.listener = listener;
    }

    /**
     * Inflates the layout, wires the login-type buttons and the close action, then delegates the
     * rest of the setup to initViews.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.login_the_da_nang_dialog, container, false);
        btnCaNhan       = v.findViewById(R.id.login_commerce_btn_ca_nhan);
        btnDoanhNghiep  = v.findViewById(R.id.login_commerce_btn_doanh_nhan);
        btnVID          = v.findViewById(R.id.login_commerce_btn_the_da_nang);

        btnCaNhan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.suKiemBamNutDangNhapCynelin();
                }
            }
        });
        btnDoanhNghiep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.suKienChonDoanhNghiep();
                }
            }
        });

        // Looks up the same view already held in btnVID and attaches the third listener callback
        // to it.
        v.findViewById(R.id.login_commerce_btn_the_da_nang).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.suKienChonVID();
                }
            }
        });

        // Finishes the whole host activity, not only this fragment.
        v.findViewById(R.id.giaodienchinh_action_bar_btn_notification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        initViews(v);
        return v;
    }

    /**
     * Binds the remaining views and sets up the version label, language state, background image,
     * popup menu and the login-method icons.
     */
    private void initViews(View v) {
        imvHinhNen          = v.findViewById(R.id.imvHinhNen);
        imvPassword         = v.findViewById(R.id.imvPassword);
        imvFace             = v.findViewById(R.id.imvFace);
        imvVoice            = v.findViewById(R.id.imvVoice);
        imvFingerPrint      = v.findViewById(R.id.imvFingerPrint);
        btnLogin            = v.findViewById(R.id.btnLogin);
        btnToken            = v.findViewById(R.id.btnToken);
        tvChangeLanguage    = v.findViewById(R.id.tvChangeLanguage);
        btnHuongDan         = v.findViewById(R.id.btn_huong_dan);
        btnGioiThieu        = v.findViewById(R.id.btn_gioi_thieu);
        imvEng              = v.findViewById(R.id.imvEng);
        imvViet             = v.findViewById(R.id.imvViet);
        tvTitle             = v.findViewById(R.id.chi_tiet_so_tiet_kiem_tv_title);

        btnGioiThieu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), QRCodeActivity.class);
                startActivity(intent);
            }
        });

        v.findViewById(R.id.thanh_toan_dien_rl_actionbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((LoginMainActivity) getActivity()).onBackPressed();
            }
        });

        LinearLayout lnGiayPhep = (LinearLayout) v.findViewById(R.id.ln_giay_phep);
        lnGiayPhep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens an external page with ACTION_VIEW, so the system picks which app shows it.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.sbv.gov.vn/webcenter/portal/vi/menu/trangchu/ttsk/ttsk_chitiet?leftWidth=20%25&showFooter=false&showHeader=false&dDocName=SBV331391&rightWidth=0%25&centerWidth=80%25&_afrLoop=7766401783015000#%40%3F_afrLoop%3D7766401783015000%26centerWidth%3D80%2525%26dDocName%3DSBV331391%26leftWidth%3D20%2525%26rightWidth%3D0%2525%26showFooter%3Dfalse%26showHeader%3Dfalse%26_adf.ctrl-state%3Dm6wjtbt77_120"));
                startActivity(intent);
            }
        });

        tvPhienBan          = v.findViewById(R.id.tv_phienban);
        tvGiayPhep          = v.findViewById(R.id.tvGiayPhep);
        tvTitleLogin        = v.findViewById(R.id.tvTitleLogin);
        // Fallback label used only if the package lookup below fails.
        String currentVersion = getString(R.string.settings_currentVersion)+" 2.0"; // default

        try {
            // Replaces the fallback with versionName from the installed package, e.g. the version
            // string followed by " 2.0" becomes the same string followed by the real versionName.
            PackageInfo pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
            currentVersion = getString(R.string.settings_currentVersion)+" "+pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        tvPhienBan.setText(currentVersion);
        tvChangeLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iCaiDat = new Intent(getActivity(), TienIch.class);
                startActivity(iCaiDat);
            }
        });

        mPrefs = getActivity().getSharedPreferences("viviet share preference", Context.MODE_PRIVATE);
        // Language 0 shows the Vietnamese flag at full alpha (255) and dims the English one to 80;
        // any other value does the reverse.
        int iTemp = mPrefs.getInt("language", 0);
        if(iTemp == 0){
            imvViet.setImageAlpha(255);
            imvEng.setImageAlpha(80);
        } else {
            imvViet.setImageAlpha(80);
            imvEng.setImageAlpha(255);
        }

        // A wallpaper URL saved under this key is loaded with Glide; a missing or empty value
        // falls back to the bundled bg_home drawable.
        String imageUrl = mPrefs.getString(ListHinhNenActivity.Companion.getHINH_NEN_DANG_NHAP(),"");
        if(imageUrl != null && !imageUrl.isEmpty()) {
            Glide.with(requireContext())
                    .load(imageUrl)
                    .into(imvHinhNen);
        } else {
            Glide.with(requireContext())
                    .load(R.drawable.bg_home)
                    .into(imvHinhNen);
        }

        imvViet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when English (1) is current: (1 + 1) % 2 = 0 switches to Vietnamese,
                // while tapping an already selected Vietnamese flag returns early.
                mCurrentSelectedLang =  mPrefs.getInt("language", 0);
                if(mCurrentSelectedLang == 0){
                    return;
                }
                mCurrentSelectedLang = (mCurrentSelectedLang + 1) % 2;

                mPrefs.edit().putInt("language", mCurrentSelectedLang).apply();
                setLocale(mCurrentSelectedLang);
                // Sets the host-level changeLanguage flag after the locale switch.
                LoginMainActivity.Companion.setChangeLanguage(true);

                // Reads the value just written back from preferences to set the flag opacities.
                if(mPrefs.getInt("language", 0) == 0){
                    imvViet.setImageAlpha(255);
                    imvEng.setImageAlpha(80);
                } else {
                    imvViet.setImageAlpha(80);
                    imvEng.setImageAlpha(255);
                }
            }
        });

        imvEng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the Vietnamese handler: runs only when 0 is current, and (0 + 1) % 2 =
                // 1 switches to English.
                mCurrentSelectedLang =  mPrefs.getInt("language", 0);
                if(mCurrentSelectedLang == 1){
                    return;
                }
                mCurrentSelectedLang = (mCurrentSelectedLang + 1) % 2;

                mPrefs.edit().putInt("language", mCurrentSelectedLang).apply();
                setLocale(mCurrentSelectedLang);
                LoginMainActivity.Companion.setChangeLanguage(true);

                if(mPrefs.getInt("language", 0) == 0){
                    imvViet.setImageAlpha(255);
                    imvEng.setImageAlpha(80);
                } else {
                    imvViet.setImageAlpha(80);
                    imvEng.setImageAlpha(255);
                }
            }
        });

        ImageView imvMore = v.findViewById(R.id.btn_gioi_thieu);
        imvMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap inflates a new popup anchored under the icon.
                View view_popup = LayoutInflater.from(requireContext()).inflate(R.layout.popup_main, null);
                PopupWindow popupWindow = new PopupWindow(view_popup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                mCurrentSelectedLang = mPrefs.getInt("language", 0);
                ImageView imvLanguage = view_popup.findViewById(R.id.imvLanguage);
                TextView tvLanguage = view_popup.findViewById(R.id.tvLanguage);
                // The popup always offers the language that is not active: with 0 current it shows
                // the UK icon and the English label.
                if (mCurrentSelectedLang == 0) {
                    imvLanguage.setImageResource(R.drawable.ic_lan_uk);
                    tvLanguage.setText(getString(R.string.settings_lang_eng));
                } else {
                    imvLanguage.setImageResource(R.drawable.ic_lan_vietnam);
                    tvLanguage.setText(getString(R.string.settings_lang_vie));
                }
                view_popup.findViewById(R.id.btnChangeLanguage).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips the value read when the popup opened; unlike the flag handlers, it
                        // does not refresh the flag opacities.
                        mCurrentSelectedLang = (mCurrentSelectedLang + 1) % 2;

                        // Uses commit, which writes synchronously, whereas the flag handlers use
                        // apply.
                        mPrefs.edit().putInt("language", mCurrentSelectedLang).commit();
                        setLocale(mCurrentSelectedLang);
                        LoginMainActivity.Companion.setChangeLanguage(true);
                        popupWindow.dismiss();
                    }
                });
                // Focusable and outside-touchable, so a tap outside closes the popup; the
                // transparent background keeps the layout's own look.
                popupWindow.setOutsideTouchable(true);
                popupWindow.setFocusable(true);
                popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                popupWindow.showAsDropDown(imvMore);
            }
        });

        imvPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogInputOTP();
            }
        });

        imvFace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Face login needs the embedder held by LoginMainActivity; while it is null, an
                // alert is shown instead of starting the activity.
                if (LoginMainActivity.Companion.getEmbedder() == null) {
                    ((BaseActivity) getActivity()).showAlertDialog(null, "Chức năng đang được cài đặt, vui lòng bật internet để hoàn tất cài đặt và sử dụng");
                } else {
                    Intent i = new Intent(getActivity(), NhanDangKhuonMatTheActivity.class);
                    // Face and voice login both start with request code 12.
                    startActivityForResult(i, 12);
                }
            }
        });

        imvFingerPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fingerprint login only shows a coming-soon toast.
                Toast.makeText(getActivity(), getString(R.string.text_functioncommingsoon), Toast.LENGTH_SHORT).show();
            }
        });

        imvVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), NhanDangTiengNoiActivity.class);
                startActivityForResult(i, 12);
            }
        });
    }

    /**
     * First step of password login: a new OTP sheet is shown each time, and only its onEnter
     * callback moves the flow on.
     */
    private void showDialogInputOTP() {
        InputOTPBottomSheet dialog = new InputOTPBottomSheet();
        dialog.setOtpListener(new BottomSheetListener(){

            @Override
            public void onEnter(String input) {
                // The entered value is passed on as the password for the NFC step.
                showDialogChamThe(input);
            }
            @Override
            public void onButtonClick() {
                
            }

            @Override
            public void onDissmiss() {
               
            }
        });
        dialog.show(getChildFragmentManager(), "input");
    }

    /**
     * Starts the host's NFC service with the password, then shows the card-tap sheet; dismissing
     * the sheet stops that service.
     */
    private void showDialogChamThe(String pass) {
        ((LoginMainActivity) getActivity()).initNFCService(pass);
        // Created once; later calls reuse the same sheet and listener.
        if (chamTheBottomSheet == null){
            chamTheBottomSheet = new ChamTheBottomSheet();
            chamTheBottomSheet.setOtpListener(new BottomSheetListener() {

                @Override
                public void onEnter(String input) {

                }

                @Override
                public void onButtonClick() {
                    // The sheet's button returns to OTP entry so the password can be typed again.
                    showDialogInputOTP();
                }

                @Override
                public void onDissmiss() {
                    VMLog.d(TAG, "onDissmiss ChamTheBottomSheet");
                    ((LoginMainActivity) getActivity()).stopNFCService();
                }
            });
        }
        // Shows the sheet each time this method runs, including when the same instance is reused.
        chamTheBottomSheet.show(getChildFragmentManager(), "dialog");
    }

    /**
     * Called by the host with the NFC result: null closes the card-tap sheet, any other text shows
     * as an error on it. It expects showDialogChamThe to have created the sheet first.
     */
    public void setPasswordError(String errorMsg) {
        if (errorMsg == null) {
            chamTheBottomSheet.dismiss();
        }else {
            chamTheBottomSheet.showError(errorMsg);
        }
    }

    /**
     * Passes a status message to the card-tap sheet; like setPasswordError, it needs the sheet to
     * exist.
     */
    public void showChamThe(String msg) {
        chamTheBottomSheet.showChamThe(msg);
    }

    /**
     * Does nothing once the fragment is detached, or when the sheet was never created or is not
     * visible.
     */
    public void dismissChamThe() {
        if (getActivity() == null) return;
        if (chamTheBottomSheet != null && chamTheBottomSheet.isVisible()) {
            chamTheBottomSheet.dismiss();
        }
    }

    /**
     * Starts MainActivity in a new task that stays out of recents, finishes the host, then ends
     * the process with System.exit(0); the packageName argument is not read.
     */
    public void forceRunApp(Context context, String packageName){
        Intent LaunchIntent   = new Intent(getActivity(), MainActivity.class);
        LaunchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(LaunchIntent);
        getActivity().finish();
        System.exit(0);
    }

    /**
     * Also called directly by setLocale, so texts are reloaded from resources in the new locale
     * even when the system sends no configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        VMLog.d(TAG, "onConfigurationChanged : " + mPrefs.getInt("language", 0));
        btnCaNhan.setText(getString(R.string.dien_thoai));
        btnDoanhNghiep.setText(getString(R.string.title_doanh_nghiep));
        btnVID.setText(getString(R.string.the_v_id));
        btnLogin.setText(getString(R.string.dang_nhap));
        tvTitle.setText(getString(R.string.app_name));
        tvGiayPhep.setText(getString(R.string.giay_phep_vi_dien_tu));
        tvTitleLogin.setText(getString(R.string.dang_nhap));
        // Rebuilds the version label the same way initViews does, so the prefix follows the new
        // language.
        String currentVersion = getString(R.string.settings_currentVersion)+" 2.0"; // default
        try {
            PackageInfo pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
            currentVersion = getString(R.string.settings_currentVersion)+" "+pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        tvPhienBan.setText(currentVersion);


    }

    /**
     * Maps 0 to "vi" and any other value to "en", sets it as the JVM default and on the activity's
     * resources, then refreshes the visible texts.
     */
    private void setLocale(int mCurrentLanguage) {
        Locale myLocale;
        if(mCurrentLanguage == 0){
            myLocale = new Locale("vi");
        } else{
            myLocale = new Locale("en");
        }
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        // Applies a fresh Configuration that sets only the locale to the activity's resources;
        // this affects later string lookups but does not recreate views.
        getActivity().getResources().updateConfiguration(config, null);
        // Without this call the labels set earlier would keep the old language until the screen is
        // rebuilt.
        onConfigurationChanged(config);
    }
}
