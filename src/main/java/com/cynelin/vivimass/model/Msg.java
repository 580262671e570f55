/*
 * Message fields in which msgCode is a String, unlike the int msgCode of MessResult.
 */
package com.cynelin.vivimass.model;

public class Msg {

	public String msgContent;
	public String txnID;
	public String msgCode;
	public int msgType;
}
