/*
 * Represents an EV2 card in Security Level 3 by reusing the SL3 behaviour of PlusEV1SL3Card2 while
 * declaring the IPlusEV2SL3 interface. Each overridden operation passes its arguments unchanged to
 * the superclass implementation and, for reads, returns that result as is, so card state and any
 * required call order are exactly those of the inherited code. Declaring the overrides final stops
 * any further subclass from replacing them. Card details, including the reported security level,
 * come from the inherited getCardDetails.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * Internal class - implementation of the EV2 card in level 3 security.
 */
final class PlusEV2SL3Card extends PlusEV1SL3Card2 implements IPlusEV2SL3 {

    /**
     * @see PlusEV1SL3Card2
     */
    PlusEV2SL3Card(CustomModules module) {
        // The superclass constructor sets cardSelected to true, so each new instance starts out
        // marked as selected.
        super(module);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void restore(boolean useKeyAB, int blockNumber) {
        super.restore(useKeyAB, blockNumber);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void write(WriteMode cipherMode, int blockNumber, byte[] data) {
        super.write(cipherMode, blockNumber, data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void writeValue(WriteMode cipherMode, int blockNumber,
            int value, byte addr) {
        // Both writeValue overloads forward to the matching superclass overload; the caller picks
        // between a raw value plus address byte and a ValueBlockInfo.
        super.writeValue(cipherMode, blockNumber, value, addr);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void writeValue(WriteMode cipherMode, int blockNumber,
            ValueBlockInfo valueBlockInfo) {
        super.writeValue(cipherMode, blockNumber, valueBlockInfo);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void multiBlockWrite(WriteMode cipherMode, int blockNumber,
            int length, byte[] data) {
        super.multiBlockWrite(cipherMode, blockNumber, length, data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void increment(boolean useKeyAB, int blockNumber, int data) {
        super.increment(useKeyAB, blockNumber, data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void incrementTransfer(boolean useKeyAB, int srcBlockNumber,
            int destBlockNumber, int data) {
        super.incrementTransfer(useKeyAB, srcBlockNumber, destBlockNumber, data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void decrement(boolean useKeyAB, int blockNumber, int data) {
        super.decrement(useKeyAB, blockNumber, data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final byte[] multiBlockRead(ReadMode cipherMode, int blockNumber,
            int length) {
        // This method does not copy or length-check the bytes returned by the superclass.
        return super.multiBlockRead(cipherMode, blockNumber, length);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final byte[] read(ReadMode cipherMode, int blockNumber) {
        return super.read(cipherMode, blockNumber);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final ValueBlockInfo readValue(ReadMode cipherMode, int blockNumber) {
        return super.readValue(cipherMode, blockNumber);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void proximityCheck(IKeyData keyData, int maxRndResponseTime) {
        super.proximityCheck(keyData, maxRndResponseTime);
    }

}
