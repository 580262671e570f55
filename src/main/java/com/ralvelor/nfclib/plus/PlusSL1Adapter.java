/*
 * Adapts a Plus card in security level 1 to the Classic-style card interface by forwarding almost
 * every call to an optional IMFClassic delegate supplied at construction. Each delegating method
 * throws NotSupportedException when no delegate is set, while getReader falls back to the
 * transceive module's reader and getType and getPlusType return fixed values. Methods also advance
 * two static counters, stateA and stateB, kept modulo 128; the parity of each new value picks
 * which branch runs, and the counters are shared by all instances. doOriginalityCheck relies on
 * readOriginalityData, which sends an APDU through the transceive module and sets apduExchanged.
 * Exception messages come from decodeString, which needs decodeKey set by the static initializer
 * first.
 */
package com.ralvelor.nfclib.plus;

import com.support.cipher.BitPermutation;
import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.exceptions.NotSupportedException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;

class PlusSL1Adapter extends PlusCardBase implements IPlusSL1 {
    // Counters that drive the opaque branch conditions.
    private static int stateA;
    /**
     * Key handed to BitPermutation.permute and mixed into every character after the prefix in
     * decodeString; it is only assigned by initDecodeKey, which the static initializer calls
     * before the first decode.
     */
    private static long decodeKey;
    /**
     * Methods write one counter as the other counter plus an odd constant modulo 128, so both stay
     * within 0..127 and an int sum can never overflow.
     */
    private static int stateB;
    /**
     * Target of the Classic-style calls; it stays null when the one-argument constructor is used,
     * and then those calls throw NotSupportedException instead of reaching a card.
     */
    private IMFClassic classicDelegate = null;

    static {
        // Start value for the counter chain; stateA keeps its default of 0 at this point.
        stateB = 1;
        // The key must be set before the decode call that follows, because decodeString reads it.
        initDecodeKey();
        // The decoded text is only interned here; the call also sets stateA to stateB 1 plus 89,
        // which is 90, before the next step reads it.
        decodeString("").intern();
        // With stateA at 90 the step is 189, stateB becomes 61, and since 189 is odd the
        // comparison yields 27, so the guarded block is skipped on class load.
        int step = stateA + 99;
        stateB = step % 128;
        if ((step % 2 == 0 ? 56 : 27) == 56) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * Without a delegate, the delegating methods throw NotSupportedException and getReader uses
     * the reader of the transceive module.
     */
    public PlusSL1Adapter(final CustomModules modules) {
        super(modules);
    }

    /**
     * Classic operations are forwarded to the given delegate, and the reference is stored as
     * passed.
     */
    public PlusSL1Adapter(final CustomModules modules, final IMFClassic delegate) {
        super(modules);
        this.classicDelegate = delegate;
    }

    @Override
    public final boolean isFNUID(final byte[] uId) {
        // With stateB at 1 the step is 76, stateA becomes 76, and the even step selects 93, so the
        // else-if arm with the plain null check runs.
        int step = stateB + 75;
        stateA = step % 128;
        available: {
            if ((step % 2 != 0 ? 99 : 93) != 93) {
                IMFClassic delegate = this.classicDelegate;
                try {
                    ((PlusSL1Adapter) null).superHashCode();
                } catch (Throwable e) {
                    throw e;
                }
                if (delegate == null) {
                    break available;
                }
            } else if (this.classicDelegate == null) {
                break available;
            }
            // Reached only after a delegate was found; its answer is returned as is, after one
            // more counter update.
            boolean fnuid = this.classicDelegate.isFNUID(uId);
            int nextStep = stateA + 95;
            stateB = nextStep % 128;
            int parity = nextStep % 2;
            return fnuid;
        }
        // Reached through the labelled break when no delegate is set, with a message built by
        // decodeString.
        throw new NotSupportedException(decodeString("").intern());
    }

    @Override
    public final boolean isRandomUID(final byte[] uId) {
        // The parity of stateA plus 63 picks the arm; with stateA at 0 the step is 63, which is
        // odd, maps to 90 and takes the plain null check.
        int step = stateA + 63;
        stateB = step % 128;
        available: {
            if ((step % 2 == 0 ? 13 : 90) != 90) {
                IMFClassic delegate = this.classicDelegate;
                try {
                    int quotient = 72 / 0;
                } catch (Throwable e) {
                    throw e;
                }
                if (delegate == null) {
                    break available;
                }
            } else if (this.classicDelegate == null) {
                break available;
            }
            // The UID bytes go to the delegate unchanged; any length rule belongs to the delegate.
            boolean randomUID = this.classicDelegate.isRandomUID(uId);
            int nextStep = stateB + 47;
            stateA = nextStep % 128;
            int parity = nextStep % 2;
            return randomUID;
        }
        throw new NotSupportedException(decodeString("").intern());
    }

    @Override
    public final int getSectorCount() {
        // The null check runs first and throws directly, so a missing delegate never reaches the
        // delegate call.
        int step = stateB + 79;
        stateA = step % 128;
        int parity = step % 2;
        IMFClassic delegate = this.classicDelegate;
        if (delegate == null) {
            throw new NotSupportedException(decodeString("").intern());
        }
        // The sector count is whatever the delegate reports; the counter update after the call
        // leaves it unchanged.
        int sectorCount = delegate.getSectorCount();
        int nextStep = stateA + 109;
        stateB = nextStep % 128;
        if ((nextStep % 2 == 0 ? 1 : 0) != 0) {
            try {
                ((PlusSL1Adapter) null).superHashCode();
                return sectorCount;
            } catch (Throwable e) {
                throw e;
            }
        }
        return sectorCount;
    }

    @Override
    public final int getBlockCount() {
        // Same shape as getSectorCount: counter step, null check, delegate call, counter step.
        int step = stateA + 101;
        stateB = step % 128;
        int parity = step % 2;
        IMFClassic delegate = this.classicDelegate;
        if (delegate == null) {
            throw new NotSupportedException(decodeString("").intern());
        }
        int blockCount = delegate.getBlockCount();
        int nextStep = stateB + 99;
        stateA = nextStep % 128;
        int nextParity = nextStep % 2;
        return blockCount;
    }

    @Override
    public final int getBlockCountInSector(final int sector) {
        int step = stateA + 123;
        stateB = step % 128;
        int parity = step % 2;
        IMFClassic delegate = this.classicDelegate;
        if (delegate == null) {
            throw new NotSupportedException(decodeString("").intern());
        }
        // The sector index is passed through without a range check, so out-of-range handling is up
        // to the delegate.
        int blockCountInSector = delegate.getBlockCountInSector(sector);
        int nextStep = stateB + 67;
        stateA = nextStep % 128;
        if ((nextStep % 2 != 0 ? 62 : 43) != 62) {
            return blockCountInSector;
        }
        try {
            int length = ((Object[]) null).length;
            return blockCountInSector;
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public final int blockToSector(final int blockNo) {
        // Here an odd step selects 69 and the arm that holds the try block, while an even step
        // takes the plain null check; e.g. stateB 0 gives 89, which is odd.
        int step = stateB + 89;
        stateA = step % 128;
        available: {
            if ((step % 2 != 0 ? 69 : 79) != 69) {
                if (this.classicDelegate == null) {
                    break available;
                }
            } else {
                IMFClassic delegate = this.classicDelegate;
                try {
                    ((PlusSL1Adapter) null).superHashCode();
                } catch (Throwable e) {
                    throw e;
                }
                if (delegate == null) {
                    break available;
                }
            }
            // Block-to-sector mapping comes entirely from the delegate's layout; sectorToBlock
            // gives the reverse direction.
            int blockToSector = this.classicDelegate.blockToSector(blockNo);
            int nextStep = stateA + 105;
            stateB = nextStep % 128;
            if ((nextStep % 2 == 0 ? 71 : 64) != 64) {
                try {
                    ((PlusSL1Adapter) null).superHashCode();
                    return blockToSector;
                } catch (Throwable e) {
                    throw e;
                }
            }
            return blockToSector;
        }
        throw new NotSupportedException(decodeString("").intern());
    }

    @Override
    public final int sectorToBlock(final int sector) {
        int step = stateA + 37;
        stateB = step % 128;
        available: {
            if ((step % 2 == 0 ? 65 : 84) != 84) {
                IMFClassic delegate = this.classicDelegate;
                try {
                    int length = ((Object[]) null).length;
                } catch (Throwable e) {
                    throw e;
                }
                if (delegate == null) {
                    break available;
                }
            } else if (this.classicDelegate == null) {
                break available;
            }
            // Like blockToSector, the result depends only on the delegate's layout, so the two
            // stay consistent only if the delegate's are.
            int sectorToBlock = this.classicDelegate.sectorToBlock(sector);
            int nextStep = stateB + 89;
            stateA = nextStep % 128;
            int parity = nextStep % 2;
            return sectorToBlock;
        }
        throw new NotSupportedException(decodeString("").intern());
    }

    @Override
    public final void authenticateSectorWithKeyA(final int sector, final byte[] key) {
        int step = stateB + 35;
        stateA = step % 128;
        int parity = step % 2;
        // The delegate is read once into a local so the null check and the call use the same
        // reference.
        IMFClassic delegate = this.classicDelegate;
        if (delegate == null) {
            throw new NotSupportedException(decodeString("").intern());
        }
        // Key A authentication is carried out by the delegate; this adapter keeps no
        // authentication state, and the later block methods reach the card through the same
        // delegate.
        delegate.authenticateSectorWithKeyA(sector, key);
        int nextStep = stateA + 71;
        stateB = nextStep % 128;
        if ((nextStep % 2 == 0 ? 7 : 83) != 83) {
            try {
                int length = ((Object[]) null).length;
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    @Override
    public final void authenticateSectorWithKeyB(final int sector, final byte[] key) {
        int step = stateA + 123;
        stateB = step % 128;
        int parity = step % 2;
        IMFClassic delegate = this.classicDelegate;
        if (delegate == null) {
            throw new NotSupportedException(decodeString("").intern());
        }
        // Same as the key A path, differing only in which delegate method is called.
        delegate.authenticateSectorWithKeyB(sector, key);
        int nextStep = stateB + 81;
        stateA = nextStep % 128;
        int nextParity = nextStep % 2;
    }

    @Override
    public final byte[] readBlock(final int blockNumber) {
        int step = stateB + 1;
        stateA = step % 128;
        int parity = step % 2;
        IMFClassic delegate = this.classicDelegate;
        if (delegate == null) {
            throw new NotSupportedException(decodeString("").intern());
        }
        // The block array from the delegate is returned as the same reference, not copied here.
        byte[] block = delegate.readBlock(blockNumber);
        int nextStep = stateA + 43;
        stateB = nextStep % 128;
        if ((nextStep % 2 == 0 ? 42 : 32) != 42) {
            return block;
        }
        try {
            int length = ((Object[]) null).length;
            return block;
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public final void writeBlock(final int blockNumber, final byte[] data) {
        int step = stateA + 105;
        stateB = step % 128;
        int parity = step % 2;
        IMFClassic delegate = this.classicDelegate;
        if (delegate == null) {
            throw new NotSupportedException(decodeString("").intern());
        }
        // The data array goes to the delegate untouched; block number and data length are checked,
        // if at all, by the delegate.
        delegate.writeBlock(blockNumber, data);
        int nextStep = stateB + 25;
        stateA = nextStep % 128;
        if ((nextStep % 2 != 0 ? 0 : 1) != 0) {
            return;
        }
        try {
            ((PlusSL1Adapter) null).superHashCode();
            return;
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public final void increment(final int blockNumber, final int value) {
        int step = stateB + 27;
        stateA = step % 128;
        int parity = step % 2;
        IMFClassic delegate = this.classicDelegate;
        if (delegate == null) {
            throw new NotSupportedException(decodeString("").intern());
        }
        // increment, decrement, transfer and restore are each forwarded one to one, so any order
        // the card needs between them is left to the caller.
        delegate.increment(blockNumber, value);
        int nextStep = stateB + 85;
        stateA = nextStep % 128;
        int nextParity = nextStep % 2;
    }

    @Override
    public final void decrement(final int blockNumber, final int value) {
        int step = stateA + 79;
        stateB = step % 128;
        int parity = step % 2;
        IMFClassic delegate = this.classicDelegate;
        if (delegate == null) {
            throw new NotSupportedException(decodeString("").intern());
        }
        // Value and block number are passed through without sign or range checks.
        delegate.decrement(blockNumber, value);
        int nextStep = stateA + 55;
        stateB = nextStep % 128;
        if ((nextStep % 2 == 0 ? 15 : 50) != 15) {
            return;
        }
        try {
            ((PlusSL1Adapter) null).superHashCode();
            return;
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public final void transfer(final int blockNumber) {
        int step = stateA + 51;
        stateB = step % 128;
        int parity = step % 2;
        IMFClassic delegate = this.classicDelegate;
        if (delegate == null) {
            throw new NotSupportedException(decodeString("").intern());
        }
        // The delegate is given only the block number.
        delegate.transfer(blockNumber);
        int nextStep = stateA + 101;
        stateB = nextStep % 128;
        if ((nextStep % 2 == 0 ? 79 : 26) != 79) {
            return;
        }
        try {
            int quotient = 97 / 0;
            return;
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public final void restore(final int blockNumber) {
        int step = stateB + 19;
        stateA = step % 128;
        int parity = step % 2;
        IMFClassic delegate = this.classicDelegate;
        if (delegate == null) {
            throw new NotSupportedException(decodeString("").intern());
        }
        // Restore is forwarded like transfer, with the block number as its only argument.
        delegate.restore(blockNumber);
        int nextStep = stateA + 25;
        stateB = nextStep % 128;
        int nextParity = nextStep % 2;
    }

    @Override
    public final byte[] transceive(final byte[] command) {
        int step = stateB + 27;
        stateA = step % 128;
        int marker = step % 2 != 0 ? 78 : 87;
        // This path uses the base class transceive rather than the delegate, so it does not depend
        // on a delegate being set.
        byte[] response = super.transceive(command);
        if (marker == 78) {
            try {
                ((PlusSL1Adapter) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
        int nextStep = stateA + 17;
        stateB = nextStep % 128;
        if ((nextStep % 2 == 0 ? 0 : 1) != 0) {
            return response;
        }
        try {
            ((PlusSL1Adapter) null).superHashCode();
            return response;
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public final int getMaxTransceiveLength() {
        int step = stateB + 103;
        stateA = step % 128;
        available: {
            if ((step % 2 != 0 ? 80 : 7) != 7) {
                IMFClassic delegate = this.classicDelegate;
                try {
                    ((PlusSL1Adapter) null).superHashCode();
                } catch (Throwable e) {
                    throw e;
                }
                if (delegate == null) {
                    break available;
                }
            } else if (this.classicDelegate == null) {
                break available;
            }
            // The limit is asked of the delegate, although transceive itself goes through the base
            // class; without a delegate this throws.
            int maxTransceiveLength = this.classicDelegate.getMaxTransceiveLength();
            int nextStep = stateB + 79;
            stateA = nextStep % 128;
            int parity = nextStep % 2;
            return maxTransceiveLength;
        }
        throw new NotSupportedException(decodeString("").intern());
    }

    @Override
    public final void setAuthConfig(final int mode, final byte[] firstValue, final byte[] secondValue, final byte[] thirdValue) {
        int step = stateA + 13;
        stateB = step % 128;
        int parity = step % 2;
        // Serves as the value picked for an even nextStep after the delegate call.
        int one = 1;
        available: {
            // The parity of stateA plus 13 picks the arm; e.g. stateA 0 gives 13, parity 1, so the
            // else-if null check runs.
            if ((parity == 0 ? 1 : 0) != 0) {
                IMFClassic delegate = this.classicDelegate;
                try {
                    int quotient = 41 / 0;
                } catch (Throwable e) {
                    throw e;
                }
                if (delegate == null) {
                    break available;
                }
            } else if (this.classicDelegate == null) {
                break available;
            }
            // The mode and all three arrays reach the delegate unchanged; none is checked here.
            this.classicDelegate.setAuthConfig(mode, firstValue, secondValue, thirdValue);
            int nextStep = stateB + 123;
            stateA = nextStep % 128;
            if ((nextStep % 2 != 0 ? 0 : one) != 0) {
                return;
            }
            try {
                int length = ((Object[]) null).length;
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
        throw new NotSupportedException(decodeString("").intern());
    }

    @Override
    public final void personalizedUid(final byte option) {
        int step = stateB + 63;
        stateA = step % 128;
        int parity = step % 2;
        IMFClassic delegate = this.classicDelegate;
        if (delegate == null) {
            throw new NotSupportedException(decodeString("").intern());
        }
        // The option byte is forwarded as is.
        delegate.personalizedUid(option);
        int nextStep = stateB + 27;
        stateA = nextStep % 128;
        if ((nextStep % 2 != 0 ? 72 : 64) != 72) {
            return;
        }
        try {
            int quotient = 20 / 0;
            return;
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public final byte[] getUID() {
        int step = stateB + 1;
        stateA = step % 128;
        // flag is 1 for an even step, e.g. stateB 1 gives 2, and that selects the plain null
        // check.
        int flag = step % 2 != 0 ? 0 : 1;
        IMFClassic delegate = this.classicDelegate;
        available: {
            if (flag != 0) {
                if (delegate == null) {
                    break available;
                }
            } else {
                try {
                    int length = ((Object[]) null).length;
                } catch (Throwable e) {
                    throw e;
                }
                if (delegate == null) {
                    break available;
                }
            }
            // The UID comes from the delegate, not from the base class.
            byte[] uid = this.classicDelegate.getUID();
            int nextStep = stateB + 35;
            stateA = nextStep % 128;
            int parity = nextStep % 2;
            return uid;
        }
        throw new NotSupportedException(decodeString("").intern());
    }

    @Override
    public final byte[] getManufacturerUID() {
        int step = stateA + 121;
        stateB = step % 128;
        int parity = step % 2;
        IMFClassic delegate = this.classicDelegate;
        if (delegate == null) {
            throw new NotSupportedException(decodeString("").intern());
        }
        // Returned from the delegate without copying.
        byte[] manufacturerUID = delegate.getManufacturerUID();
        int nextStep = stateA + 91;
        stateB = nextStep % 128;
        if ((nextStep % 2 == 0 ? 1 : 0) != 0) {
            try {
                int quotient = 19 / 0;
                return manufacturerUID;
            } catch (Throwable e) {
                throw e;
            }
        }
        return manufacturerUID;
    }

    @Override
    public final boolean isNXP() {
        int step = stateA + 19;
        stateB = step % 128;
        available: {
            // An odd step selects 68 and the plain null check; e.g. stateA 0 gives 19, which is
            // odd.
            if ((step % 2 == 0 ? 14 : 68) != 14) {
                if (this.classicDelegate == null) {
                    break available;
                }
            } else {
                IMFClassic delegate = this.classicDelegate;
                try {
                    ((PlusSL1Adapter) null).superHashCode();
                } catch (Throwable e) {
                    throw e;
                }
                if (delegate == null) {
                    break available;
                }
            }
            boolean nxp = this.classicDelegate.isNXP();
            int nextStep = stateB + 63;
            stateA = nextStep % 128;
            int parity = nextStep % 2;
            return nxp;
        }
        throw new NotSupportedException(decodeString("").intern());
    }

    @Override
    public final byte[] getATQA() {
        int step = stateA + 25;
        stateB = step % 128;
        int parity = step % 2;
        IMFClassic delegate = this.classicDelegate;
        if (delegate == null) {
            throw new NotSupportedException(decodeString("").intern());
        }
        // ATQA bytes come straight from the delegate.
        byte[] atqa = delegate.getATQA();
        int nextStep = stateA + 61;
        stateB = nextStep % 128;
        if ((nextStep % 2 == 0 ? 1 : 0) != 0) {
            try {
                int length = ((Object[]) null).length;
                return atqa;
            } catch (Throwable e) {
                throw e;
            }
        }
        return atqa;
    }

    @Override
    public final short getSAK() {
        int step = stateA + 79;
        stateB = step % 128;
        int parity = step % 2;
        IMFClassic delegate = this.classicDelegate;
        if (delegate == null) {
            throw new NotSupportedException(decodeString("").intern());
        }
        // The SAK is returned as the short the delegate gives.
        short sak = delegate.getSAK();
        int nextStep = stateA + 51;
        stateB = nextStep % 128;
        int nextParity = nextStep % 2;
        return sak;
    }

    @Override
    public final byte[] getManufacturerData() {
        int step = stateB + 95;
        stateA = step % 128;
        int parity = step % 2;
        IMFClassic delegate = this.classicDelegate;
        if (delegate == null) {
            throw new NotSupportedException(decodeString("").intern());
        }
        // Returned from the delegate without copying.
        byte[] manufacturerData = delegate.getManufacturerData();
        int nextStep = stateA + 103;
        stateB = nextStep % 128;
        int nextParity = nextStep % 2;
        return manufacturerData;
    }

    @Override
    public final IMFClassic.CardDetails getCardDetails() {
        int step = stateB + 31;
        // The new stateA is kept in state and reused: state plus 77 feeds stateB, so stateB 1
        // gives step 32, stateA 32 and then stateB 109.
        int state = step % 128;
        stateA = state;
        int parity = step % 2;
        IMFClassic delegate = this.classicDelegate;
        if ((delegate != null ? 1 : 0) == 0) {
            throw new NotSupportedException(decodeString("").intern());
        }
        state += 77;
        stateB = state % 128;
        int marker = state % 2 == 0 ? 83 : 79;
        // The details object is whatever the delegate builds; this adapter adds nothing to it.
        IMFClassic.CardDetails cardDetails = delegate.getCardDetails();
        if (marker != 79) {
            try {
                int quotient = 23 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }
        return cardDetails;
    }

    @Override
    public IReader getReader() {
        // This method is not final and never throws for a missing delegate; it falls back to the
        // transceive module's reader instead.
        int step = stateB + 21;
        int state = step % 128;
        stateA = state;
        if ((step % 2 != 0 ? 25 : 77) != 77) {
            IMFClassic delegate = this.classicDelegate;
            int zero = 0;
            int missing;
            try {
                int quotient = 29 / 0;
                missing = delegate == null ? 1 : zero;
            } catch (Throwable e) {
                throw e;
            }
            if (missing != 1) {
                state += 55;
                stateB = state % 128;
                int parity = state % 2;
                return this.classicDelegate.getReader();
            }
        } else if (this.classicDelegate != null) {
            state += 55;
            stateB = state % 128;
            int parity = state % 2;
            return this.classicDelegate.getReader();
        }
        // Fallback when no delegate is set; modules is a field inherited from the base class.
        return modules.getTransceive().getReader();
    }

    @Override
    public final String getDeliveryType() {
        // The delegate check comes before any counter update, so a missing delegate leaves both
        // counters as they were.
        IMFClassic delegate = this.classicDelegate;
        if ((delegate != null ? 0 : 1) == 1) {
            throw new NotSupportedException(decodeString("").intern());
        }
        int step = stateB + 83;
        stateA = step % 128;
        int marker = step % 2 != 0 ? 96 : 71;
        String deliveryType = delegate.getDeliveryType();
        if (marker == 96) {
            try {
                int quotient = 52 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }
        int nextStep = stateA + 35;
        stateB = nextStep % 128;
        if (nextStep % 2 == 0) {
            try {
                int quotient = 13 / 0;
                return deliveryType;
            } catch (Throwable e) {
                throw e;
            }
        }
        return deliveryType;
    }

    @Override
    public CardType getType() {
        int step = stateA + 101;
        stateB = step % 128;
        int parity = step % 2;
        // Always PlusSL1, whether or not a delegate is set.
        CardType type = CardType.PlusSL1;
        int nextStep = stateA + 33;
        stateB = nextStep % 128;
        int nextParity = nextStep % 2;
        return type;
    }

    @Override
    public final int getTotalMemory() {
        // stateB is read once into state; stateA is written three times and ends as the current
        // stateB plus 9 modulo 128, e.g. 10 when stateB is 1, and this method leaves stateB
        // unchanged.
        int state = PlusSL1Adapter.stateB;
        int step = state + 119;
        stateA = step % 128;
        int parity = step % 2;
        IMFClassic delegate = this.classicDelegate;
        if ((delegate != null ? 20 : 98) != 20) {
            throw new NotSupportedException(decodeString("").intern());
        }
        state += 63;
        stateA = state % 128;
        int stateParity = state % 2;
        // Total memory comes only from the delegate.
        int totalMemory = delegate.getTotalMemory();
        int nextStep = PlusSL1Adapter.stateB + 9;
        stateA = nextStep % 128;
        int nextParity = nextStep % 2;
        return totalMemory;
    }

    @Override
    public final IPlus.SubType getPlusType() {
        int step = stateA + 111;
        stateB = step % 128;
        int parity = step % 2;
        // The sub type is fixed at UNKNOWN; this adapter does not ask the card for it.
        IPlus.SubType type = IPlus.SubType.UNKNOWN;
        int nextStep = stateB + 111;
        stateA = nextStep % 128;
        if ((nextStep % 2 != 0 ? 1 : 0) != 0) {
            try {
                int quotient = 23 / 0;
                return type;
            } catch (Throwable e) {
                throw e;
            }
        }
        return type;
    }

    @Override
    public final boolean doOriginalityCheck(IKeyData keySet) {
        int step = stateB + 67;
        stateA = step % 128;
        int parity = step % 2;
        // A null key set is rejected as a usage error before any card exchange takes place.
        if (keySet == null) {
            throw new UsageException(decodeString("").intern());
        }
        // The exchange runs first; only a response that is neither null nor empty lets
        // verification run.
        byte[] enc_key = readOriginalityData();
        if ((enc_key != null ? 79 : 36) != 36) {
            int nextStep = stateB + 109;
            stateA = nextStep % 128;
            int nextParity = nextStep % 2;
            if (enc_key.length != 0) {
                // verifyOriginalityData is inherited and is given true, the key set, the constant
                // 36868 and an empty array; its result is not read, so true here means it returned
                // without throwing.
                verifyOriginalityData(true, keySet, 36868, new byte[0]);
                return true;
            }
        }
        // A null or empty response ends here with PICCException.
        throw new PICCException(decodeString("").intern());
    }

    @Override
    public final byte[] readOriginalityData() {
        int step = stateB + 125;
        stateA = step % 128;
        // Both arms of the conditional send the same empty command array, so the parity only moves
        // the counters, and the raw response is returned as given.
        byte[] response = (step % 2 != 0 ? 58 : 70) != 70 ? modules.getTransceive().apduExchange(new byte[] {})
                : modules.getTransceive().apduExchange(new byte[] {});
        // The inherited flag is set once the exchange returns, even when the response is null or
        // empty.
        apduExchanged = true;
        return response;
    }

    // Decodes an obfuscated string constant.
    private static String decodeString(String data) {
        // Indexing starts at 4 because the first four permuted characters act as the mixing prefix
        // and are dropped from the result.
        int stateCounter = 4;
        int step = stateB + 89;
        int state = step % 128;
        stateA = state;
        int parity = step % 2;
        char[] dataChars;
        // A null input skips toCharArray and goes straight into the permutation as null.
        if (data == null) {
            dataChars = null;
        } else {
            state += 27;
            stateB = state % 128;
            if ((state % 2 == 0 ? 81 : 97) != 81) {
                dataChars = data.toCharArray();
            } else {
                dataChars = data.toCharArray();
                try {
                    int length = ((Object[]) null).length;
                } catch (Throwable e) {
                    throw e;
                }
            }
            int nextStep = stateA + 1;
            stateB = nextStep % 128;
            int nextParity = nextStep % 2;
        }

        // Reorders the characters by decodeKey; the loop below then changes this permuted array in
        // place.
        char[] resultChars = BitPermutation.permute(decodeKey, dataChars);

        while (stateCounter < resultChars.length) {
            int loopStep = stateA + 71;
            stateB = loopStep % 128;
            // On an odd loopStep, each character from index 4 on is XORed with one of the first
            // four, chosen by index modulo 4, and with (index minus 4) times decodeKey, then
            // narrowed to char; e.g. index 6 mixes with index 2 and two times the key.
            if ((loopStep % 2 == 0 ? 1 : 0) != 1) {
                resultChars[stateCounter] = (char) (int) (resultChars[stateCounter] ^ resultChars[stateCounter % 4] ^ (stateCounter - 4) * decodeKey);
                stateCounter++;
                continue;
            }
            resultChars[stateCounter] = (char) (int) (resultChars[stateCounter] ^ resultChars[stateCounter + 4] | (stateCounter - 4) * decodeKey);
            stateCounter += 83;
        }

        // The four prefix characters are dropped, so the string is four shorter than the array.
        return new String(resultChars, 4, resultChars.length - 4);
    }

    /**
     * Sets the fixed key that decodeString reads; the static initializer calls it before the first
     * decode.
     */
    static void initDecodeKey() {
        decodeKey = -1159147459067467376L;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
