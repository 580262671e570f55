/*
 * Holds seven TextView references in one object, so code filling a single displayed record can
 * reach them together; nothing here assigns them.
 */
package com.cynelin.vivimass.model;

import android.widget.TextView;

public class TraCuuHolder {
    /******* Tra cứu ************/
    public TextView tvMaSo;
    public TextView tvSoTien;
    public TextView tvNgayGui;
    public TextView tvKyHan;
    public TextView tvLaiSuat;
    public TextView tvNgayDaoHan;
    public TextView tvHieuLuc;
}
