/*
 * Integer codes for the kind of card an account uses: local, Visa, JCB and Mastercard.
 */
package com.cynelin.vivimass.common;

public interface CARD_TYPE {
	public static final int ACC_USED_CARD_LOCAL = 8;
	public static final int ACC_USED_CARD_VISA = 9;
	public static final int ACC_USED_CARD_JCB = 10;
	public static final int ACC_USED_CARD_MASTER = 11;
}
