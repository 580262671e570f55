package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class NoiDungTraCuu {
    //loại giao diện show
    public int typeShow;

    public String idShow;
    public int status;//Trạng thái số
    public long time = 0;
    /**
     * These defaults hold when Gson parses JSON without these keys, because the no-arg constructor
     * runs: sound is "default" and the text fields are "".
     */
    public String sound = "default";
    public int appId;
    public int funcID;//loại thông báo;
    public String alertId = "";//Id thông báo
    public int statusShow;//Hiện thông báo hay không
    public String alert = "";//nội dung thông báo
    public String alertContent = "";//chi tiết thông báo
    public String nameAlias = "";
    public int totalFunc = 0;//Số funcId
    public int badge;//Bộ đếm của các funcId
    public NoiDungTraCuu() {
    }
    @Override
    public String toString() {
        final Gson gson = new Gson();
        return gson.toJson(this);
    }
}
