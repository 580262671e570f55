package com.cynelin.vivimass.model;

/**
 * These are separate code families that share values. ACC_USED_ALL, ACC_NO_TOKEN and
 * AUTHENTICATE_BY_TOKEN are all 0, so compare a value only within its own family. Because token is
 * 0, any request with an unset int typeAuthenticate means AUTHENTICATE_BY_TOKEN.
 */
public class ObjectStatus {

	/**
	 * Ví điện tử.
	 */
	public static final int ACC_USED_WALLET = 1;
	/**
	 * Ngân hàng người khác.
	 */
	public static final int ACC_USED_BANK = 2;
	/**
	 * Tài khoản CYNELIN hoặc thẻ ATM.
	 */
	public static final int ACC_USED_CARD = 3;
	/**
	 * Ngân hàng chính mình.
	 */
	public static final int ACC_USED_BANK_MYSELF = 4;
	/**
	 * Thẻ chính mình.
	 */
	public static final int ACC_USED_CARD_MYSELF = 5;
	/**
	 * Tân Nha
	 */
	public static final int ACC_USED_TAN_NHA = 7;
	/**
	 * Nap VI
	 */
	public static final int ACC_USED_NAP_VI = 8;
	/**
	 * Nap tien dien tu
	 */
	public static final int ACC_USED_NAP_TIEN_DIEN_TU = 14;
	/**
	 * Tu thien
	 */
	public static final int ACC_USED_TU_THIEN = 15;
	/**
	 * Tien dien.
	 */
	public static final int ACC_USED_TIEN_DIEN = 16;
	/**
	 * Truyen hinh.
	 */
	public static final int ACC_USED_TRUYEN_HINH = 17;
	public static final int ACC_USED_INTERNET = 18;
	/**
	 * Vi dien tu khac
	 */
	public static final int ACC_USED_VI_DIEN_TU_KHAC = 19;
	public static final int ACC_USED_NAP_TIEN_CHUNG_KHOAN = 21;
	public static final int ACC_USED_NAP_TIEN_HOC_PHI = 22;

	public static final int ACC_USED_TIET_KIEM = 23;

	public static final int ACC_USED_THANH_TOAN_TIEN_VAY = 24;
	public static final int ACC_USED_QUA_TANG = 25;
	public static final int ACC_USED_NHAN_TIEN_DI_DONG = 26;
	/** Chuyển tiền CMND. */
	public static final int ACC_USED_CHUYEN_TIEN_CMND = 27;
	/** Mượn tiền. */
	public static final int ACC_USED_MUON_TIEN = 28;
	public static final int ACC_USED_TIEN_NUOC = 29;
	/**
	 * 12 is declared out of order. Codes 6, 9, 10, 11, 13, 20, 31 and 32 are unused, so the values
	 * are not contiguous and cannot serve as array indices.
	 */
	public static final int ACC_USED_DIEN_THOAI = 12;

	public static final int ACC_USED_MAY_BAY = 30;

	/**
	 * 33 is the highest ACC_USED code.
	 */
	public static final int ACC_USED_NAPAS = 33;


	/**
	 * Tất cả tai khoản đã dùng.
	 */
	public static final int ACC_USED_ALL = 0;

	/**
	 * Tài khoản không có token.
	 */
	public static final int ACC_NO_TOKEN = 0;

	/**
	 * Tài khoản có token Mềm.
	 */
	public static final int ACC_HAD_SOFT_TOKEN = 1;

	/**
	 * Tài khoản có token Cứng.
	 */
	public static final int ACC_HAD_HARD_TOKEN = 2;

	/**
	 * Xac thuc OTP qua tin nhan SMS.
	 */
	public static final int AUTHENTICATE_BY_SMS_PHONE = 1;
	/**
	 * Xac thuc OTP qua email.
	 */
	public static final int AUTHENTICATE_BY_EMAIL = 2;
	/**
	 * Xac thuc OTP qua token.
	 */
	public static final int AUTHENTICATE_BY_TOKEN = 0;

}
