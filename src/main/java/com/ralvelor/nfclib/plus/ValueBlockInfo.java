/*
 * Immutable pair of a block's data value and address byte, set once in the constructor and read
 * through two getters.
 */
package com.ralvelor.nfclib.plus;

/**
 * Class for Value Block Information
 * 
 *
 */
public class ValueBlockInfo {
private final int dataValue;
private final byte addressByte;
	
	public ValueBlockInfo(int dataValue, byte addressByte) {
		
		this.dataValue = dataValue;
		this.addressByte = addressByte;
	}
	

	public byte getAddressByte() {
		return addressByte;
	}
	public int getDataValue() {
		return dataValue;
	}
	
}
