/*
 * Declares the same card-level and NDEF additions as INTAG5Link. It also reads and sets the host
 * interface configuration, which NTAG5Constants.HostConf limits to DISABLED or GPIO_PWM.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.ndef.INdefMessage;

/**
 * NTAG5Switch operations.
 */
public interface INTAG5Switch extends INTAG5Boost {
	CardType getType();
	INdefMessage readNDEF();
	NTAG5Constants.HostConf getHostIfConfiguration(byte flags);
	String getDeliveryType();
	boolean isNXP();
	boolean isT5T();
	byte[] getManufacturerUID();
	byte[] getUID();
	int getBlocksize();
	int getNumBlocks();
	int getTotalMemory();
	void clear();
	void formatT5T();
	void setHostIfConfiguration(byte flags, NTAG5Constants.HostConf conf);
	void writeNDEF(INdefMessage ndef);
}
