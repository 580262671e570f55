/*
 * Fills a CardDetails for a level-0 card with vendor, delivery type, name, reader protocol values,
 * memory size and a security-level text. The static counters stateC and stateD are shared by all
 * instances and by decodeString, and each call advances them. decodeString decrypts its source two
 * characters at a time with CharBlockCipher, using four fixed character keys. The first decrypted
 * character gives the length of the text.
 */
package com.ralvelor.nfclib.plus;

import com.support.cipher.CharBlockCipher;
import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.TotalMemSize;

final class PlusSL0Impl extends AbstractPlusCommand implements IPlusSL0 {

    /**
     * Shared counters, updated as a sum modulo 128, so they depend on the order of earlier calls.
     */
    private static int stateC;
    /**
     * These four constants go to decryptBlock as key parts, in the order remDirectory, segmentSet,
     * selStart, selEnd.
     */
    private static char segmentSet = '\u3579';
    private static int stateD = 1;
    private static char selEnd = '\u89f0';
    private static char selStart = '\u330e';
    private static char remDirectory = '\uf7d6';

    PlusSL0Impl(CustomModules ciClass) {
        super(ciClass);
    }

    @Override
    public final CardType getType() {
    	// With stateC at its start value 0, ret is 103, so stateD becomes 103; both branches of
    	// the return give PlusSL0.
    	int a = stateC;
    	int x = 103;
    	int ret = a + x;
    	stateD = (ret % 128);
    	if (ret % 2 == 0) {
    		/** deliberate fault: division by zero */
    		int trap = 11 / 0;
    	}
        return ret % 2 == 0 ? CardType.PlusSL0 : CardType.PlusSL0;
    }

    @Override
    public final IPlus.CardDetails getCardDetails() {
        IPlus.CardDetails cd = new IPlus.CardDetails();
        cd.vendorID = 4;
        cd.deliveryType = getDeliveryType();
        cd.cardName = cardName();

        ProtocolDetails pd = getReader().getProtocolDetails();
        if (pd != null) {
            // copy all the required values
        	 cd.uid = pd.uid;
             cd.atqa = pd.atqa;
             cd.sak = pd.sak;
             cd.maxTranscieveLength = pd.maxTransceiveLength;
             cd.historicalBytes = pd.historicalBytes;
        }

        if (memSize == TotalMemSize.FourK) {
            cd.totalMemory = 4096;
            int a = stateC;
        	int x = 17;
        	int ret = a + x;
        	stateD = (ret % 128);
        }

        else if (memSize == TotalMemSize.TwoK) {
        	
            cd.totalMemory = 2048;
        }

        level = readSecurityLevel();
        if (level == IPlus.SecurityLevel.SL3) {
        	cd.securityLevel = decodeString("").intern();
        	int a = stateC;
            int x = 85;
            int ret = a + x;
            stateD = (ret % 128);
        } else if (level == IPlus.SecurityLevel.SL0) {
        	int a = stateC;
        	int x = 15;
        	int ret = a + x;
        	stateD = (ret % 128);
            cd.securityLevel = decodeString("").intern();
        }

        return cd;
    }
    
    /**
     * Decrypts bS pair by pair into remLink, reusing one two-character buffer for each block. The
     * source length must be even, since each step also reads index i + 1.
     */
    private static String decodeString(String bS) {
    	char[] charString = null;
    	if(bS != null) {
    		// With stateD at its start value 1, ret is 6, so stateC becomes 6 and stateD becomes
    		// (6 + 77) % 128 = 83.
    		int a = stateD;
            int x = 5;
            int ret = a + x;
            stateC = (ret % 128);
    		charString = bS.toCharArray();
    		if (ret % 2 != 0) {
    			/** deliberate fault: division by zero */
    			int trap = 76 / 0;
    		}
    		a = stateC;
        	x = 77;
        	ret = a + x;
        	stateD = (ret % 128);
    	}
    	char[] remLink = new char[charString.length];
    	char[] paintingRef = new char[2];
    	for(int i = 0; i < charString.length; i += 2) {
    		char fix = charString[i];
    		char loadVoltageHigh = charString[i + 1];
    		paintingRef[0] = fix;
    		paintingRef[1] = loadVoltageHigh;
    		/** decode this piece */
    		CharBlockCipher.decryptBlock(paintingRef, remDirectory, segmentSet, selStart, selEnd);
    		/** store results */
    		remLink[i] = paintingRef[0];
    		remLink[i + 1] = paintingRef[1];
    	}
    	/** the first character holds the length */
    	int cnt = remLink[0];
    	String rS = new String(remLink, 1, cnt);
    	return rS;
    }

}
