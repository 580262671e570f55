/*
 * Collects a phone number, a login password and a six-character PIN, checks them locally, and
 * posts a sign-up request; on success it opens a confirmation screen. initView binds the views,
 * applies the saved background and the terms label for the chosen language, and wires the sign-up
 * button. That button runs kiemTraDieuKien, fills the shared input object and calls
 * NetworkRequest. The response goes to PVCOMBANK_handleSignUpPerson, which decodes it, parses a
 * MessResult and branches on msgCode. The same input object is serialized both as the request body
 * and as an extra for the next screen.
 */
package com.cynelin.vivimass.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.base.BaseActivity;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.common.VVCommon;
import com.cynelin.vivimass.dialog.DialogHuongDanNapTien;
import com.cynelin.vivimass.model.AccountInfor;
import com.cynelin.vivimass.model.MessResult;
import com.cynelin.vivimass.network.NetworkRequest;
import com.cynelin.vivimass.network.NetworkRequestListener;
import com.cynelin.vivimass.notification.GMCUtil;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class GiaoDienDangKyCaNhanActivity extends BaseActivity {
    private String TAG = "hungkm";
    private ImageView imvHinhNen;
    private EditText edPhone, edName, edNameAlias, edPass,
            edPassToken, edMail, edtIdCard, edtAccBank;
    private Button btnDone;
    private TextView tvDKSD, tvTitle;
    /**
     * Request payload built once per activity. Each valid tap overwrites its phone, pass and ids,
     * and its toString form is both sent to the server and passed to the confirmation screen.
     */
    AccountInfor input = new AccountInfor();
    private ImageView imvPass, imvRePass;
    /**
     * Used with matches(), so the whole string must fit one alternative: "0912345678" (10 digits)
     * and "09123456789" (11) pass, while 9 or 12 digits, or any non-digit, fail.
     */
    Pattern isPhonePattern_VI = Pattern.compile("^\\d{10}|\\d{11}$");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dang_ky_account);
        initView();
    }

    private void initView() {
        imvHinhNen = findViewById(R.id.laout_my_acc_information_imv_hinh_nen);

        // An empty default means no saved background, so the bundled bg_home is shown; otherwise
        // the stored string is handed to Glide as the load source.
        String hinhNen = mPrefs.getString(ListHinhNenActivity.Companion.getHINH_NEN_MUC(), "");
        if (hinhNen.isEmpty()) {
            Glide.with(this).load(R.drawable.bg_home).into(imvHinhNen);

        } else {
            Glide.with(this).load(hinhNen).into(imvHinhNen);

        }

        tvTitle = findViewById(R.id.layout_dang_ky_account_tv_title);
        tvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        tvDKSD = findViewById(R.id.reg_vi_ca_nhan_tv_dieu_khoan);

        edPhone = findViewById(R.id.layout_dang_ky_account_tv_phone);
        edName = findViewById(R.id.layout_dang_ky_account_tv_acc_name);
        edNameAlias = findViewById(R.id.layout_dang_ky_account_tv_acc_name_alias);
        edPass = findViewById(R.id.layout_dang_ky_account_tv_passwords);
        edPassToken = findViewById(R.id.layout_dang_ky_account_tv_RePasswords);
        edMail = findViewById(R.id.layout_dang_ky_account_tv_email);
        edtIdCard = findViewById(R.id.layout_dang_ky_account_tv_card);
        edtAccBank = findViewById(R.id.layout_dang_ky_account_tv_bank);
        imvPass = findViewById(R.id.imvPass);
        imvRePass = findViewById(R.id.imvRePass);
        // Reads a different preferences file from mPrefs. A missing key yields 0, which selects
        // the Vietnamese label; any other value selects English.
        int lang = getSharedPreferences("viviet share preference", MODE_PRIVATE).getInt("language", 0);

        if (lang == 0) {
            tvDKSD.setText(Html.fromHtml("<b>Tôi đồng ý với các </b>" + "<a href=\"https://www.google.com\">điều khoản</a>" + " <b> đăng ký tài khoản</b>"));
        } else {
            tvDKSD.setText(Html.fromHtml("<b>I agree with the </b>" + "<a href=\"https://www.google.com\">terms</a>" + " <b> register an account</b>"));
        }
        tvDKSD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the terms label opens this dialog in mode 2, with no fragment argument.
                DialogHuongDanNapTien dialogHuongDanNapTien = new DialogHuongDanNapTien(null,2);
                dialogHuongDanNapTien.show(getSupportFragmentManager(), "nt");
            }
        });
        btnDone = (Button) findViewById(R.id.layout_dang_ky_account_btnSignUp);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is sent unless every local check passes; each failing check shows its
                // own message and stops the tap.
                if (kiemTraDieuKien()) {
                    // Phone and password are trimmed before storing; the app, function and device
                    // ids are copied from GMCUtil constants on each tap.
                    input.phone = edPhone.getText().toString().trim();
                    input.pass = edPass.getText().toString().trim();
                    input.appId = GMCUtil.APP_ID;
                    input.funcId = GMCUtil.FUNC_ID;
                    input.deviceId = GMCUtil.DEVICE_ID;
                    VMLog.d("hungkm","input dk: "+input.phone);
                    // Posts to the financial root URL plus the createNewAcc2 path. A transport
                    // error only shows the generic failure toast, and the listener shows and hides
                    // the loading screen around the request.
                    NetworkRequest.INSTANCE.callPostRequest(GiaoDienDangKyCaNhanActivity.this, NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/account/createNewAcc2", input.toString(), new NetworkRequestListener() {
                        @Override
                        public void onError(String message) {
                            Toast.makeText(GiaoDienDangKyCaNhanActivity.this, getString(R.string.dang_ky_that_bai), Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onSuccess(String data) {
                            // The raw response string is decoded and branched on in the handler
                            // below.
                            PVCOMBANK_handleSignUpPerson(data);

                        }

                        @Override
                        public void startRequest() {
                            showLoadingScreen();
                        }

                        @Override
                        public void finishRequest() {
                            hideLoadingScreen();
                        }
                    });
                    showLoadingScreen();
                }
            }
        });
        imvPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an input type exactly equal to text with VISIBLE_PASSWORD counts as shown. Any other
                // value, including whatever the layout starts with, is treated as hidden, so the
                // first tap reveals the password.
                if (edPass.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                    imvPass.setImageResource(R.drawable.icon_spy_hide);
                    edPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    imvPass.setImageResource(R.drawable.icon_spy);
                    edPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                // Keeps the cursor at the end of the text after the input type changes; skipped
                // when the field is empty.
                if (edPass.length() > 0) edPass.setSelection(edPass.length());
            }
        });

    }

    private void confirmSusscess(Object data) {
        try {
            VMLog.e(TAG, "confirmSusscess : data = " + (String) data);
            // Parses the response directly, without the decoding step the handler below applies.
            // Code 1 shows success and stores the phone as the account id, any other code shows
            // the server's message, and exceptions are only printed.
            MessResult mesResult = new Gson().fromJson((String) data, MessResult.class);
            if (mesResult != null) {
                if (mesResult.msgCode == 1) {
                    Toast.makeText(GiaoDienDangKyCaNhanActivity.this, getString(R.string.dang_ky_thanh_cong), Toast.LENGTH_SHORT).show();
                    DataFinal.accountInfor = new AccountInfor();
                    DataFinal.accountInfor.id = edPhone.getText().toString();
                    VMLog.e(TAG, "go to confirm");

                } else
                    Toast.makeText(GiaoDienDangKyCaNhanActivity.this, mesResult.msgContent, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean kiemTraDieuKien() {
        // Emptiness is checked first, so a blank phone or password gives the fill-in message
        // rather than a format message.
        if ((edPhone.getText().toString().length() == 0) || (edPass.getText().toString().length() == 0)) {
            Toast.makeText(GiaoDienDangKyCaNhanActivity.this, getString(R.string.xin_nhap_day_du_thong_tin), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!isPhone(edPhone.getText().toString())) {
            Toast.makeText(GiaoDienDangKyCaNhanActivity.this, getString(R.string.nhap_sdt_again), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!validateViVietPassword(edPass.getText().toString())) {
            Toast.makeText(GiaoDienDangKyCaNhanActivity.this, getString(R.string.kiem_tra_lai_mat_khau), Toast.LENGTH_SHORT).show();
            return false;
        } else if (edPassToken.getText().toString().length() != 6) {
            edPassToken.setError(getString(R.string.vitoken_pin_invalid));
            return false;
        }

        return true;
    }

    private boolean isPhone(String phone) {
        // Null or empty returns false before the pattern is tried.
        if (phone == null || phone.length() == 0) {
            return false;
        } else {
            return isPhonePattern_VI.matcher(phone).matches();
        }
    }

    private boolean validateViVietPassword(String passWord) {
        if (passWord.length() == 0) {
            return false;
        }
        // For example, "abc12" (5 chars) or a 21-char string is rejected here. Lengths 6 to 20 go
        // on to VVCommon.isVVPassword for the remaining rules.
        if (passWord.length() < 6
                || passWord.length() > 20) {

            return false;
        }
        return VVCommon.isVVPassword(passWord);
    }


    protected void PVCOMBANK_handleSignUpPerson(Object data) {
        VMLog.d(TAG, "PVCOMBANK_handleSignUpPerson : =======> START");
        String value;
        try {
            // The response is passed through TienIch.giaiMaDuLieu before JSON parsing. If Gson
            // yields null, the method ends with no toast at all.
            value = TienIch.giaiMaDuLieu((String) data);
            MessResult mesResult = new Gson().fromJson(value, MessResult.class);

            if (mesResult != null) {
                if (mesResult.msgCode == 1) {
                    Toast.makeText(GiaoDienDangKyCaNhanActivity.this, getString(R.string.dang_ky_thanh_cong), Toast.LENGTH_SHORT).show();
                    // The phone is stored as the account id in the shared DataFinal before
                    // seedStart is read. If result lacks seedStart, the JSONException reaches the
                    // catch, so the user sees the success toast and then the failure toast, and
                    // stays on this screen.
                    DataFinal.accountInfor = new AccountInfor();
                    DataFinal.accountInfor.id = edPhone.getText().toString();

                    JSONObject jsonObject = new JSONObject(mesResult.result.toString());
                    String seedstart = jsonObject.getString("seedStart");

                    VMLog.d(TAG, "go to confirm");
                    // The extras carry the serialized input, the seed, the trimmed PIN and the
                    // trimmed password. finish() then removes this screen, so Back does not return
                    // to the form.
                    Intent intent1 = new Intent(GiaoDienDangKyCaNhanActivity.this, LoginMainConfirmSiginActivity.class);
                    intent1.putExtra("LOGIN_CONFIRM_TAG", input.toString());
                    intent1.putExtra("seedstart", seedstart);
                    intent1.putExtra("pintoken", edPassToken.getText().toString().trim());
                    intent1.putExtra("passlogin", edPass.getText().toString().trim());
                    startActivity(intent1);
                    finish();


                } else if(mesResult.msgCode ==3){
                    Toast.makeText(GiaoDienDangKyCaNhanActivity.this, mesResult.msgContent, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(GiaoDienDangKyCaNhanActivity.this, getResources().getString(R.string.dang_ky_that_bai), Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e1) {
            // Any parse, decode or cast failure lands here and is reported with the generic
            // failure toast.
            e1.printStackTrace();
            Toast.makeText(GiaoDienDangKyCaNhanActivity.this, getResources().getString(R.string.dang_ky_that_bai), Toast.LENGTH_LONG).show();

        }

    }


}
