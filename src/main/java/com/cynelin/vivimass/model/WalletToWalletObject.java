/*
 * Serializable, so it can travel through Java serialization such as Intent extras; it has no
 * toString, and amount is a String.
 */
package com.cynelin.vivimass.model;

import java.io.Serializable;

public class WalletToWalletObject implements Serializable {
	private static final long serialVersionUID = 1L;
	public String token;
	public String notificationPhone;
	public String walletNoReceiver;
	public String amount;
	public String description;
	public boolean ishiden;
	public int walletType;
}
