/*
 * Statement page with totals, a balance and a list of TransDemo entries. Each entry keeps amount
 * as text, and fomatAmount turns it into a grouped display string.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class SaoKeDemo {
    public int total;
    public String userbalance;
    public String username;
    public ArrayList<TransDemo> transactionList;
    public boolean promotionStatus;     /* true   la dang chuong trinh khuyen mai*/
    public double promotionTotal;

    public static class TransDemo {

        public String transTime;
        public int VMApp;
        public int type;
        public String fromAcc;
        public String toAcc;
        public String amount;
        public String nameBenefit;
        public String bankAcc;
        public String bankShortName;

        public double feeAmount;    /* phi*/
        public double totalAmount;
        public double totalAmountToAcc;
        public String transDesc;
        public String nameUsed;

        public int donViXacThuc;
        public int kieuXacThuc;
        public double totalPromotion;
        public double totalPromotionToAcc;

        public String giftName;
        /**
         * Returns an empty string for a null amount. Otherwise it expands E notation, splits off
         * any fraction at the first '.', groups the integer part in threes from the right with
         * '.', and appends the fraction after ','. For example, "1234567.5" gives the integer
         * "1234567" and the fraction ",5", and the result is "1.234.567,5". "1.0E7" goes through
         * DecimalFormat to "10000000" and becomes "10.000.000".
         */
        public String fomatAmount() {
            if (null == amount) {
                return "";
            }
            String result = "";
            try {
                String moneyDingtinh = amount;
                // Only a trailing ".0" is removed.
                if (moneyDingtinh.endsWith(".0")) {
                    moneyDingtinh = moneyDingtinh.substring(0, moneyDingtinh.length() - 2);
                }
                if (moneyDingtinh.contains("E")) { // scientific notation
                    try {
                        // Parses the original amount, not the trimmed copy. If parsing fails, the
                        // empty catch leaves the text as it was and grouping runs on it.
                        double tt = Double.parseDouble(amount);
                        DecimalFormat df = new DecimalFormat("#");
                        // The pattern # has no grouping, and with up to 8 fraction digits it
                        // writes the value in plain positional form.
                        df.setMaximumFractionDigits(8);
                        moneyDingtinh = df.format(tt) + "";
                        if (moneyDingtinh.endsWith(".0")) {
                            moneyDingtinh = moneyDingtinh.substring(0, moneyDingtinh.length() - 2);
                        }
                    } catch (Exception e) {

                    }
                }
                // group digits by thousands with '.'; a fraction is kept after ','
                String fraction = "";
                int dot = moneyDingtinh.indexOf('.');
                if (dot >= 0) {
                    fraction = "," + moneyDingtinh.substring(dot + 1);
                    moneyDingtinh = moneyDingtinh.substring(0, dot);
                }
                int i = moneyDingtinh.length();
                int dem = 1;
                for (i = i - 1; i >= 0; i--) {
                    result = Character.toString(moneyDingtinh.charAt(i)) + result;
                    // dem counts the chars placed so far, so a '.' goes before every third char
                    // from the right, but never before the first char of the string.
                    if (dem % 3 == 0 && dem > 0 && i != 0) {
                        result = "." + result;
                    }
                    dem++;
                }
                result = result + fraction;
            } catch (Exception e) {
                e.printStackTrace();
                // Fallback when anything above throws. It keeps only the digits of amount, so any
                // fraction digits are joined onto the integer.
                result = new BigDecimal(amount.toString().replaceAll("\\D", "")).toString();
            }
            return result.toString();
        }

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }


}
