/*
 * Shared base for fund-transfer screens: it formats amounts, checks phone numbers, shows server
 * error messages and tracks the chosen bank, branch and province. Clicks on the bank or branch
 * view open a picker dialog, and each pick flows into setBank or setBranchs, which store the
 * choice and restyle its label. setProvince clears bank and branch, so a bank and branch must be
 * picked again after each province change. The fee and amount constants are public so subclasses
 * can read them. The static fomatAmount can be used without an activity.
 */
package com.cynelin.vivimass.base;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cynelin.vivimass.R;
import com.cynelin.vivimass.common.Branch;
import com.cynelin.vivimass.common.Common;
import com.cynelin.vivimass.common.CommonToken;
import com.cynelin.vivimass.common.Currency;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.dialog.BanksDialog;
import com.cynelin.vivimass.dialog.BranchesDialog;
import com.cynelin.vivimass.model.Bank;
import com.cynelin.vivimass.model.IbObject;
import com.cynelin.vivimass.model.Province;
import com.cynelin.vivimass.widget.AlertDialog;
import com.cynelin.vivimass.widget.EditTextEx;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

public class TransferBaseActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Log tag passed to every VMLog call in this class.
     */
    public static final String TAG = "devlog";

    public final static int PHI_LIEN_NGAN_HANG_LON_NHAT = 11000;
    public final static int PHI_LON_NHAT_THE = 3300;

    public final static int PHI_LIEN_NGAN_HANG = 3300;
    public final static int PHI_LON_NHAT = 3000;
    public final static int PHI_MOI_NHO_NHAT = 330;

    public final static int SO_TIEN_TRUNG_GIAN_TINH_PHI = 5000000;
    public final static int PHI_NHO_NHAT = 1000;

    public final static int SO_TIEN_MAX_THE=300000000;
    //Transfer by card
    public final static int SO_TIEN_TRUNG_GIAN_TINH_PHI_THE = 20000000;
    public final static int PHI_NHO_NHAT_THE = 1100;
    public final static int PHI_TRUNG_BINH_THE = 2200;
    public final static int SO_TIEN_MAX_TK=2000000000;
    public final static int PHI_THE_LIEN_NGAN_HANG = 3300;

    public EditTextEx amount,receiverName;
    public Button btnBranchInfo;
    public Button btnProvinceInfo;
    public TextView btnBankInfo;
    public EditTextEx edComment;

    public Bank bank;
    public Branch branch;
    public Province province;

    /**
     * Shows a server error in an alert dialog; a null message is ignored, and any non-null message
     * must be an IbObject or the cast throws.
     */
    @Override
    public void handleMessErr(Object message) {

        if (message == null)
            return;
        IbObject ibObject = (IbObject) message;
        // The description is looked up from the message code and may act as a format string for
        // the amount built below.
        String value = getErrorCodeDescription(ibObject.msg.msgCode);
        if (ibObject.msg.msgCode.equals("CT160401") || ibObject.msg.msgCode.equals("XX160401")) {
            // Keeps only the digits of the server text, e.g. "limit 5,000,000" becomes "5000000",
            // which Currency then renders into the description's placeholder.
            String str = ibObject.msg.msgContent.replaceAll("\\D", "");
            Currency sAmount = new Currency(this, str);
            value = String.format(value, sAmount.toString());
        }
        else if (ibObject.msg.msgCode.equals("CT160402") || ibObject.msg.msgCode.equals("XX160402")) {
            String str = ibObject.msg.msgContent.replaceAll("\\D", "");
            Currency sAmount = new Currency(this, str);
            value = String.format(value, sAmount.toString());
        }
        else if (ibObject.msg.msgCode.equals("CT160403") || ibObject.msg.msgCode.equals("XX160403")) {
        }
        else if (ibObject.msg.msgCode.equals("CT160404") || ibObject.msg.msgCode.equals("XX160404") || ibObject.msg.msgCode.equals("TB160404") || ibObject.msg.msgCode.equals("TD160404")) {

            String str = ibObject.msg.msgContent.replaceAll("\\D", "");
            Currency sAmount = new Currency(this, str);
            value = String.format(value, sAmount.toString());


        }

        // The dismiss callback does nothing, so closing the dialog only hides it.
        AlertDialog dialog = new AlertDialog(value, new AlertDialog.AlertDialogListener() {
            @Override
            public void onDismiss(boolean isOk) {

            }
        });
        dialog.show(getSupportFragmentManager(), "alertSuccess");

    }

    /**
     * Null or empty input is rejected before matching.
     */
    boolean isPhone(String str) {
        if (str == null || str.length() == 0)
            return false;
        return isPhonePattern_VI.matcher(str).matches();
    }

    static Pattern isPhonePattern_VI;

    static {
        // With matches() the whole string must fit one alternative, so exactly 10 or 11 digits
        // pass: "0912345678" passes, while "091234567" and "+84912345678" fail.
        isPhonePattern_VI = Pattern.compile("^\\d{10}|\\d{11}$");
    }

    /**
     * Always passes in this class.
     */
    public boolean checkInput() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are bound after super.onCreate so the layout set there can be searched.
        amount = findViewById(R.id.amount);
        receiverName = findViewById(R.id.receiverName);
        btnBankInfo = findViewById(R.id.bank);
        btnBranchInfo = findViewById(R.id.branch);
    }

    public void transfer(String token) {
        CommonToken.isAllowUsingToken(getApplicationContext());
    }

    /**
     * Called when a view has been clicked.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view) {
        // The keyboard is hidden before any dialog opens; clicks on other view ids do nothing
        // beyond this.
        Common.hideKeyBoard(this);
        switch (view.getId()) {

            case R.id.bank: {
                VMLog.d(TAG, "getName1: " + this.getClass().getSimpleName());
                BanksDialog dialog = new BanksDialog(this, banks, new BanksDialog.BanksDialogListener() {

                    @Override
                    public void onSelectedItem(int index, Bank item) {
                        // A picked bank goes through setBank, which fills its name and SMS fields
                        // from the banks list.
                        setBank(item);
                    }

                }, false);

                dialog.show(getSupportFragmentManager(), "banks");
                break;
            }

            case R.id.branch: {
                final BranchesDialog dialog = new BranchesDialog(this, branches, new BranchesDialog.BranchesDialogListener() {
                    @Override
                    public void onSelectedItem(int index, Branch question) {
                        setBranchs(question);
                    }
                });
                dialog.show();
                break;
            }
        }
    }

    /**
     * Stores the chosen branch, clears the error mark on its button and turns the province, branch
     * and bank labels black to show they are filled.
     */
    public void setBranchs(Branch branchs) {
        branch = branchs;
        btnBranchInfo.setError(null);
        btnBranchInfo.setText(branchs.NAME_VI.trim());

        btnProvinceInfo.setTextColor(Color.BLACK);
        btnBranchInfo.setTextColor(Color.BLACK);
        if (btnBankInfo != null) {
            btnBankInfo.setTextColor(Color.BLACK);
        }
    }

    /**
     * A null bank is ignored, leaving the current bank and label unchanged.
     */
    public void setBank(Bank bank) {

        if (bank == null) {
            return;
        }
        VMLog.d(TAG, "setBank : idBank : " + bank.ID);
        VMLog.d(TAG, "setBank : bankCode : " + bank.CODE);
        this.bank = bank;

        // Copies NAME_VI and SMS from the entry with the same ID onto the passed object, so a bank
        // holding only an ID still gets a label; if none matches, the object's own values are
        // used.
        if (banks != null) {
            for (int i = 0; i < banks.size(); i++) {
                Bank banksCheck = banks.get(i);
                if (banksCheck.ID == this.bank.ID) {
                    this.bank.NAME_VI = banksCheck.NAME_VI;
                    this.bank.SMS = banksCheck.SMS;
                    VMLog.d(TAG, "setBank : this.bank.SMS : " + this.bank.SMS);
                    VMLog.d(TAG, "setBank : this.bank.NAME_VI : " + bank.NAME_VI);
                    break;
                }
            }
        }
        VMLog.d(TAG, "setBank : btnBankInfo : " + btnBankInfo);
        if (btnBankInfo != null) {
            btnBankInfo.setError(null);
            btnBankInfo.setText(bank.NAME_VI.trim());
            btnBankInfo.setTextColor(Color.BLACK);
        }
    }

    /**
     * Picking a province resets bank and branch to null and puts back their placeholder labels in
     * grey, so they must be picked again for the new province.
     */
    public void setProvince(Province province) {
        VMLog.d(TAG, "setProvince : =============> START : " + province.ID);

        if (btnBankInfo != null) {
            btnBankInfo.setText(R.string.label_BankInfo);
        }
        btnBranchInfo.setText(R.string.label_BranchInfo);

        this.bank = null;
        this.branch = null;
        this.province = province;
        btnProvinceInfo.setError(null);
        btnProvinceInfo.setText(province.NAME_VI.trim());

        btnProvinceInfo.setTextColor(Color.BLACK);
        btnBranchInfo.setTextColor(Color.parseColor("#919191"));
        if (btnBankInfo != null) {
            btnBankInfo.setTextColor(Color.parseColor("#919191"));
        }
    }

    /**
     * Groups an amount's digits with dots from the right, e.g. "1234567" gives "1.234.567"; null
     * gives "".
     */
    public static String fomatAmount(String strAmount) {
        if (strAmount == null) {
            return "";
        }

        try {
            VMLog.d(TAG,"fomatAmount : amount:" + strAmount);
            // A trailing fraction of zeros is removed, so the trailing ".0" from a double's text is dropped:
            // "1500.0" becomes "1500".
            String sAmount = strAmount.replaceAll("\\.0+$","");
            // Text in scientific form, e.g. "1.5E7", is parsed and rewritten as plain digits,
            // "15000000", which then becomes "15.000.000"; if parsing fails the stripped input is
            // grouped as is.
            if(strAmount.contains("E")) {

                try {
                    double dAmount = Double.parseDouble(strAmount);
                    DecimalFormat format = new DecimalFormat("#");
                    format.setMaximumFractionDigits(8);
                    sAmount = "" + format.format(dAmount);
                    VMLog.d(TAG,"fomatAmount : sAmount:" + sAmount);

                    sAmount = sAmount.replaceAll("\\.0+$","");

                } catch (Exception ex) {

                }

            }


            // Insert a dot separator every three digits from the right
            String result = "";
            int count = 1;
            for (int i = sAmount.length() - 1; i >= 0; i--) {
                String tmp = Character.toString(sAmount.charAt(i));
                result = tmp + result;
                // A dot goes in after every third character counted from the right, but never
                // before the first character, so "123456" gives "123.456" and not ".123.456".
                if (count % 3 == 0 && count > 0 && i != 0) {
                    result = "." + result;
                }
                count++;

            }

            return result.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
            // On any failure the method falls back to the input's digits alone, ungrouped.
            BigDecimal number = new BigDecimal(strAmount.toString().replaceAll("\\D", ""));
            return number.toString();
        }
    }
}
