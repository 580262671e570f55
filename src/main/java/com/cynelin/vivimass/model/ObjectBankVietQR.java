package com.cynelin.vivimass.model;

/**
 * A bank of the VietQR list (asset bank_vietqr): its BIN, short code and name.
 */
public class ObjectBankVietQR {
    private String bin;
    private String code;
    private String name;

    public String getBin() {
        return bin;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
