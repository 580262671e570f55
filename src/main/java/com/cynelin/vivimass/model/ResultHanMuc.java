/*
 * Limit response holding a ThongTinHanMuc, whose transactionLimits list pairs each typeTransfer
 * with a oneTime value.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

import java.util.ArrayList;

public class ResultHanMuc {

    public int msgCode;
    public String msgContent;
    public ThongTinHanMuc result;

    /**
     * Non-static inner class, so each instance belongs to an enclosing ResultHanMuc. It also
     * carries defaults for token, otpConfirm and VMApp, which are used when it is serialized on
     * its own.
     */
    public class ThongTinHanMuc {

        public ArrayList<ThongTinHanMucItem> transactionLimits;
        public String token = "";
        public int appId;
        public int typeAuthenticate;
        public String idOwner;
        public String otpConfirm = "";
        public String companyCode;
        public int VMApp = 1;



        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    public class ThongTinHanMucItem {

        public long oneTime;
        public int typeTransfer;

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
