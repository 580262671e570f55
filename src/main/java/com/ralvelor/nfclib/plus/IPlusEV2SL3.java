/*
 * Adds the EV2 SL3 data commands to the EV1 SL3 interface: single and multi-block read and write,
 * value block write and read, increment, decrement, increment-transfer and restore, plus a
 * proximity check. Reads take a ReadMode and writes take a WriteMode from IPlusSL3, choosing MAC
 * or encryption for command and response. Increment, decrement, increment-transfer and restore
 * take a useKeyAB flag instead of a mode.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.interfaces.IKeyData;

public interface IPlusEV2SL3 extends IPlusEV1SL3 {
    void restore(boolean useKeyAB, int blockNumber);
    void write(WriteMode cipherMode, int blockNumber, byte[] data);
    void writeValue(WriteMode cipherMode, int blockNumber, int value, byte addr);
    void writeValue(WriteMode cipherMode, int blockNumber, ValueBlockInfo valueBlockInfo);
    void multiBlockWrite(WriteMode cipherMode, int blockNumber, int length, byte[] data);
    void increment(boolean useKeyAB, int blockNumber, int data);
    void incrementTransfer(boolean useKeyAB, int srcBlockNumber, int destBlockNumber, int data);
    void decrement(boolean useKeyAB, int blockNumber, int data);
    byte[] multiBlockRead(ReadMode cipherMode, int blockNumber, int length);
    byte[] read(ReadMode cipherMode, int blockNumber);
    ValueBlockInfo readValue(ReadMode cipherMode, int blockNumber);
    void proximityCheck(IKeyData keyData, int maxRndResponseTime);
}
