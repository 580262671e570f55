/*
 * Defines one locally stored record as a Room entity, whose table Room derives from the class and
 * whose public fields each become a column. The getters and setters only read and write those
 * fields, with no checks or conversion. Room builds instances through the no-argument constructor
 * and then fills each field from its column. toString renders the whole object as JSON with Gson,
 * which names entries after the Java fields rather than the columns.
 */
package com.cynelin.vivimass.db;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.Gson;

@Entity
public class ObjectItemVIDOfflineSaveDataInDevice {

    /**
     * Room assigns a fresh id when a row is inserted with this left at 0, so new records should
     * leave it unset. The column is named tblid, so any query must use that name rather than
     * offlineId.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "tblid")
    public long offlineId;
    public String uId;
    public long timeCreate;
    /**
     * A new object starts with "1". A record loaded by Room gets the stored column value instead,
     * because Room sets the fields after construction.
     */
    public String TBTTId = "1";
    public String idVid;
    public String moneyTo;
    public String checkSumPass;
    public String content;
    public String codePay;
    public long money;
    public int moneyValueOnlineCard;
    public int moneyValueOfflineCard;
    public int fee;
    public int offsetSaveCard;
    public String cmdSaveInCard;
    public String checkSum;
    public int kieuChuyenTien;

    /**
     * Room calls this constructor to build an object for each row it reads, then writes each field
     * from the matching column.
     */
    public ObjectItemVIDOfflineSaveDataInDevice() {
    }

    public long getOfflineId() {
        return offlineId;
    }

    public void setOfflineId(long offlineId) {
        this.offlineId = offlineId;
    }

    public String getuId() {
        return uId;
    }

    public void setuId(String uId) {
        this.uId = uId;
    }

    public long getTimeCreate() {
        return timeCreate;
    }

    public void setTimeCreate(long timeCreate) {
        this.timeCreate = timeCreate;
    }

    public String getTBTTId() {
        return TBTTId;
    }

    public void setTBTTId(String TBTTId) {
        this.TBTTId = TBTTId;
    }

    public String getIdVid() {
        return idVid;
    }

    public void setIdVid(String idVid) {
        this.idVid = idVid;
    }

    public String getMoneyTo() {
        return moneyTo;
    }

    public void setMoneyTo(String moneyTo) {
        this.moneyTo = moneyTo;
    }

    public String getCheckSumPass() {
        return checkSumPass;
    }

    public void setCheckSumPass(String checkSumPass) {
        this.checkSumPass = checkSumPass;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCodePay() {
        return codePay;
    }

    public void setCodePay(String codePay) {
        this.codePay = codePay;
    }

    public long getMoney() {
        return money;
    }

    public void setMoney(int money) {
        this.money = money;
    }

    public int getMoneyValueOnlineCard() {
        return moneyValueOnlineCard;
    }

    public void setMoneyValueOnlineCard(int moneyValueOnlineCard) {
        this.moneyValueOnlineCard = moneyValueOnlineCard;
    }

    public int getMoneyValueOfflineCard() {
        return moneyValueOfflineCard;
    }

    public void setMoneyValueOfflineCard(int moneyValueOfflineCard) {
        this.moneyValueOfflineCard = moneyValueOfflineCard;
    }

    public int getFee() {
        return fee;
    }

    public void setFee(int fee) {
        this.fee = fee;
    }

    public int getOffsetSaveCard() {
        return offsetSaveCard;
    }

    public void setOffsetSaveCard(int offsetSaveCard) {
        this.offsetSaveCard = offsetSaveCard;
    }

    public String getCmdSaveInCard() {
        return cmdSaveInCard;
    }

    public void setCmdSaveInCard(String cmdSaveInCard) {
        this.cmdSaveInCard = cmdSaveInCard;
    }

    public String getCheckSum() {
        return checkSum;
    }

    public void setCheckSum(String checkSum) {
        this.checkSum = checkSum;
    }

    public int getKieuChuyenTien() {
        return kieuChuyenTien;
    }

    public void setKieuChuyenTien(int kieuChuyenTien) {
        this.kieuChuyenTien = kieuChuyenTien;
    }

    @NonNull
    @Override
    public String toString() {
        // Gson reflects over every field, so the id appears under offlineId, not tblid. Null
        // strings are left out of the output under Gson's default settings.
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
