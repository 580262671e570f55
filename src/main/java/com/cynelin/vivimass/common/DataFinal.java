package com.cynelin.vivimass.common;

import com.cynelin.vivimass.model.AccountInfor;
import com.cynelin.vivimass.model.ObjectThongTinQuangCao;
import com.cynelin.vivimass.model.VIDObjectModel;

/**
 * The session data shared by the screens: the logged-in wallet, the V-ID card read at login, and
 * the banners loaded at start-up. Null when absent.
 */
public class DataFinal {
    public static AccountInfor accountInfor;
    public static VIDObjectModel.ObjectResultHoiCongViec dataTheDaNang;
    public static ObjectThongTinQuangCao thongTinQuangCao;
}
