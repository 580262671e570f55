/*
 * Mail request with a subject, recipient, body and VMApp preset to 1, serialized to JSON by
 * toString.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

/**
 * Mail.
 */
public class SendMailSaoKe {
    public String tieuDe;
    public String sendTo;
    public String noiDung;
    public int VMApp  = 1;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
