/*
 * Carries a response code, a message and a list of QCResult entries, and each entry prints itself
 * as JSON. An instance built with new starts with an empty result list rather than null.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

import java.util.ArrayList;

public class ObjectThongTinQuangCao {

    public Integer msgCode;
    public String msgContent;
    public ArrayList<QCResult> result = new ArrayList<>();

    public class QCResult {
        public long time;
        public String timeDay;
        public String nameImage; // hinh ảnh gốc
        public String id;
        public int trangThai;
        public int type;
        public int pos;
        /**
         * VMApp and vMApp are separate fields, so Gson maps JSON keys that differ only in case to
         * different members.
         */
        public int VMApp;
        public int vMApp;
        public String nameSave; // tên ảnh lưu mobile
        public int appId;
        public int funcId;
        public String tuyChonHienThi;
        public String nameSaveEn;
        public String nameSave3g; // ảnh mobile 3g

        @Override
        public String toString() {
            return new Gson().toJson(QCResult.this);
        }
    }


    @Override
    public String toString() {
        return new Gson().toJson(ObjectThongTinQuangCao.this);
    }
}
