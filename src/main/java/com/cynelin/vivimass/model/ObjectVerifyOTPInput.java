/*
 * OTP check request holding phone, otp and a CynelinMH value preset to 1, printed as JSON.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class ObjectVerifyOTPInput {

    public String phone; // so dien thoai
    public int CynelinMH = 1;
    public String otp; //maOTP

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
