/*
 * Fills a CardDetails for a level-0 card with type, vendor, delivery type, name, reader protocol
 * values, memory size and a security-level text. The static counters sd and se are shared by all
 * instances and by decodeString. Each step sets one counter to the other plus a constant, modulo
 * 128, so what a call computes depends on the calls made before it.
 */
package com.ralvelor.nfclib.plus;

import com.support.cipher.ModularArithmetic;
import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.TotalMemSize;

class PlusEV1SL0Impl extends PlusCardBase2 implements IPlusEV1SL0 {

    /**
     * Shared counters, starting at 1 and 0; each update takes a non-negative sum modulo 128, so
     * both stay within 0 to 127.
     */
    private static int sd = 1;
    private static int se = 0;

    private static char shift = (char) 4;

    PlusEV1SL0Impl(CustomModules ciClass) {
        super(ciClass);
        this.configured = true;
    }

	/**
	 * Returns PlusEV1SL0 and advances both counters on the way: with se at its start value 0, ret
	 * is 105, so sd becomes 105 and se becomes (105 + 93) % 128 = 70.
	 */
	@Override
	public CardType getType() {
    	int a = se;
    	int x = 105;
    	int ret = a + x;
    	sd = (ret % 128);
    	CardType cardType = null;
    	cardType = CardType.PlusEV1SL0;
    	if ((ret % 2) == 0) {
    		/** deliberate fault: dereferences a null array */
    		int length = ((Object[]) null).length;
    	}
    	int a1 = sd;
    	int x1 = 93;
    	int ret1 = a1 + x1;
        se = (ret1 % 128);
    	return cardType;
    }

    @Override
    public IPlus.CardDetails getCardDetails() {

        IPlus.CardDetails cd = new IPlus.CardDetails();
        cd.vendorID = 4;
        cd.deliveryType = getDeliveryType();
        cd.cardName = cardName();

        // Protocol values are copied only when the reader reports them; otherwise those fields
        // keep whatever a new CardDetails starts with.
        ProtocolDetails pdetails = getReader().getProtocolDetails();
        if (pdetails != null) {
            // copy all the required values
            cd.uid = pdetails.uid;
            cd.atqa = pdetails.atqa;
            cd.sak = pdetails.sak;
            cd.maxTranscieveLength = pdetails.maxTransceiveLength;
            cd.historicalBytes = pdetails.historicalBytes;
        }

        // Only the 4K and 2K sizes set totalMemory, and any other size leaves it unset; both
        // branches also advance the counters.
        if (memSize == TotalMemSize.FourK) {
            int a = sd;
            int x = 113;
            int ret = a + x;
            se = (ret % 128);
            cd.totalMemory = 4096;
            int a1 = se;
            int x1 = 95;
            int ret1 = a1 + x1;
            sd = (ret1 % 128);
        } else if (memSize == TotalMemSize.TwoK) {
            int a = se;
            int x = 23;
            int ret = a + x;
            sd = (ret % 128);
            cd.totalMemory = 2048;
            int a1 = se;
            int x1 = 23;
            int ret1 = a1 + x1;
            sd = (ret1 % 128);
        }

        // The level is stored in the inherited field before a text is chosen; levels other than
        // SL3 and SL0 leave securityLevel unset.
        level = readSecurityLevel();
        if (level == IPlus.SecurityLevel.SL3) {
        	int a1 = sd;
            int x1 = 7;
            int ret1 = a1 + x1;
            se = (ret1 % 128);
        	cd.securityLevel = decodeString((byte) 93, 16, "").intern();
        } else if (level == IPlus.SecurityLevel.SL0) {
        	int a = se;
        	int x = 13;
        	int ret = a + x;
            sd = (ret % 128);
            // The SL0 text is picked by the parity of se + 13: with se at 70, ret is 83, which is
            // odd, so the second call is used.
            if((ret % 2) == 0) {
            	cd.securityLevel = decodeString((byte) 30, 113, "").intern();
            }
            else {
            	cd.securityLevel = decodeString((byte) 106, 16, "").intern();
            }
        }

        return cd;
    }
    
    /**
     * Builds b characters from bS. An odd last character is only reduced by a. The rest go in
     * pairs: equal characters are each reduced by a, and unequal ones are split by shift and
     * looked up in decodeRecur. Every index below b must exist in bS.
     */
    private static String decodeString(byte a, int b, String bS) {
    	int a1 = sd;
        int x = 45;
        int ret = a1 + x;
        se = (ret % 128);
    	char cB;
    	char[] charString = null;
    	if(bS != null) {
    		charString = bS.toCharArray();
    	}
    	char[] dC = decodeRecur;
    	char shift = PlusEV1SL0Impl.shift;
    	char[] result = new char[b];
    	/** if odd number of characters, deal with last character now */
    	if((b % 2) != 0) {
    		// Handling the last character first leaves b even, so the pair loop stays in range:
    		// with b = 5, result[4] comes from charString[4] and the loop covers 0 to 3.
    		b--;
    		result[b] = (char)(charString[b] - a);
    		int a1a = se;
            int x1a = 19;
            int ret1a = a1a + x1a;
            sd = (ret1a % 128);
    	}
    	/** deal with characters in pairs */
    	if(b > 1) {
    		int ret1a = se + 59;
            sd = (ret1a % 128);
    		for(int i = 0; i < b; i+=2) {
    			char c0 = charString[i];
    			char c1 = charString[i + 1];
    			if(c0 == c1) {
    				int a1a = se;
                    int x1a = 67;
                    int ret1a1 = a1a + x1a;
                    sd = (ret1a1 % 128);
    				/** equal characters are only offset */
    				result[i] = (char)(c0 - a);
    				result[i + 1] = (char)(c1 - a);
    			}
    			else {
    				
    				int r0 = ModularArithmetic.divide(c0, shift);
    				int col0 = ModularArithmetic.remainder(c0, shift);
    				int r1 = ModularArithmetic.divide(c1, shift);
    				int col1 = ModularArithmetic.remainder(c1, shift);
    				
    				if(col0 == col1) {
    					int a1a = sd;
                        int x1a = 41;
                        int ret1a1 = a1a + x1a;
                        se = (ret1a1 % 128);
    					/** I'm in the same column */
    					int r0a = ModularArithmetic.advance(r0, shift);
        				int r1a = ModularArithmetic.advance(r1, shift);
    					int row0 = ModularArithmetic.combine(r0a, col0, shift);
    					int row1 = ModularArithmetic.combine(r1a, col1, shift);
    					cB = dC[row0];
    					result[i] = cB;
    					cB = dC[row1];
    					result[i + 1] = cB;
    				}
    				else if(r0 == r1) {
    					/** i'm in the same row */
    					int c0a = ModularArithmetic.advance(col0, shift);
    					int c1a = ModularArithmetic.advance(col1, shift);
    					int row0 = ModularArithmetic.combine(r0, c0a, shift);
    					int row1 = ModularArithmetic.combine(r1, c1a, shift);
    					cB = dC[row0];
    					result[i] = cB;
    					cB = dC[row1];
    					result[i + 1] = cB;
    				}
    				else {
    					/** I'm in a quadrant */
    					int row0 = ModularArithmetic.combine(r0, col1, shift);
    					int row1 = ModularArithmetic.combine(r1, col0, shift);
    					cB = dC[row0];
    					result[i] = cB;
    					cB = dC[row1];
    					result[i + 1] = cB;
    				}
    			}
    		}
    	}
    	return new String(result);
    }
    
    private static char[] decodeRecur = {
    };
    
}
