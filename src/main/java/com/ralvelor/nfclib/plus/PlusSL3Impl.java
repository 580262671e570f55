/*
 * Fills a CardDetails for a level-3 card with vendor, delivery type, name, reader protocol values,
 * memory size and a security-level text. The static counters stateE and stateF are shared by all
 * instances and by decodeChars, and each branch advances them. decodeChars builds a string from a
 * starting character plus table deltas.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.TotalMemSize;

final class PlusSL3Impl extends AbstractPlusCommand implements IPlusSL3 {

    /**
     * FixedColSpan is read only when ActionField is null; both are indexed with offsets built from
     * indexOffset.
     */
    private static short[] FixedColSpan;
    private static int lengthBase = 114;
    private static int stateF = 1;
    private static int stateE;
    private static int indexOffset = -35136646;
    private static byte[] ActionField = {};
    private static int ShowForecolumn = 1631067882;

    protected PlusSL3Impl(CustomModules ciClass) {
        super(ciClass);
    }

    @Override
    public final IPlus.CardDetails getCardDetails() {

        IPlus.CardDetails cd = new IPlus.CardDetails();
        cd.vendorID = 4;
        cd.deliveryType = getDeliveryType();
        cd.cardName = cardName();

        ProtocolDetails pdetails = getReader().getProtocolDetails();
        if (pdetails != null) {
        	cd.uid = pdetails.uid;
            cd.atqa = pdetails.atqa;
            cd.sak = pdetails.sak;
            cd.maxTranscieveLength = pdetails.maxTransceiveLength;
            cd.historicalBytes = pdetails.historicalBytes;
        }

        if (memSize == TotalMemSize.FourK) {
        	int a = stateE;
            int x = 27;
            int ret = a + x;
            stateF = (ret % 128);

            cd.totalMemory = (ret % 2 == 0 ? 29922 : 4096);

        }

        else if (memSize == TotalMemSize.TwoK) {
        	int a = stateE;
            int x = 105;
            int ret = a + x;
            stateF = (ret % 128);
            cd.totalMemory = 2048;
            int a1 = stateF;
            int x1 = 89;
            int ret1 = a1 + x1;
            stateE = (ret1 % 128);
        }

        level = readSecurityLevel();
        if (level == IPlus.SecurityLevel.SL3) {
        	int a = stateE;
            int x = 83;
            int ret = a + x;
            stateF = (ret % 128);
        	cd.securityLevel = decodeChars(-1631067799, -98, (byte) -40, (short) 0, 35136646).intern();
        	int a1 = stateE;
            int x1 = 55;
            int ret1 = a1 + x1;
            stateF = (ret1 % 128);
        }

        else if (level == IPlus.SecurityLevel.SL0) {

        	int a = stateF;
            int x = 115;
            int ret = a + x;
            stateE = (ret % 128);

            if (ret % 2 != 0) {

            	cd.securityLevel = decodeChars(-1631067799, 119, (byte) 23, (short) 0, 35136661).intern();

            } else {

                cd.securityLevel = decodeChars(-1631067799, -98, (byte) 55, (short) 0, 35136661).intern();
            }
            int a1 = stateE;
            int x1 = 89;
            int ret1 = a1 + x1;
            stateF = (ret1 % 128);
        }

        return cd;
    }
    
    /**
     * Starts with the character a + ShowForecolumn and appends loop - 1 more. Each further
     * character adds (delta ^ c) to the previous one, where delta is a table entry plus d. Table
     * entries are read from index charToDecode downwards.
     */
    private static String decodeChars(int a, int b, byte c, short d, int e) {
    	StringBuilder stringBx = new StringBuilder();
    	int base = lengthBase;
    	int loop = b + base;
    	// loop is b + lengthBase; only a sum of exactly -1 (b = -115) takes the length from a
    	// table.
    	boolean frgIndex = (loop == -1);
    	if(frgIndex) {
    		/** the length is taken from the data table */
    		byte[] table = ActionField;
    		if(table != null) {
                int ret = stateE + 47;
                stateF = (ret % 128);
    			loop = (byte)(ret % 2 == 0 ? table[e >> indexOffset] >> base : table[indexOffset + e] + base);
    		}
    		else {
    			loop = (short)(FixedColSpan[indexOffset + e] + base);
    		}
    	}
    	if(loop > 0) {
            int ret = stateF + 85;
            stateE = (ret % 128);

            int maxShift;
    		if ((ret % 2 != 0)) {
    			maxShift = e << loop >>> 2 << indexOffset;
    		} else {
                // With e = 35136646 and loop = 16 this is 35136646 + 16 - 2 - 35136646 = 14, so
                // the loop reads entries 14 down to 0.
                maxShift = e + loop - 2 + indexOffset;
            }
    		int charToDecode = maxShift + (frgIndex ? 1 : 0);
    		char fc = (char)(a + ShowForecolumn);
    		stringBx.append(fc);
    		/** each further character is the previous one plus a table delta */
    		for(int i = 1; i < loop; i++) {
                int step = stateF + 55;
                stateE = (step % 128);
    			byte[] table = ActionField;
    			short delta;
    			if (table == null) {
    				delta = (short)(FixedColSpan[charToDecode] + d);
    			} else {
    				delta = (byte)(table[charToDecode] + d);
    			}
    			charToDecode--;
    			// The compound assignment narrows the sum to char, so the value wraps modulo
    			// 65536.
    			fc += delta ^ c;
    			stringBx.append(fc);
    		}
    	}
    	return stringBx.toString();
    }

}
