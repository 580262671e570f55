/*
 * Identifies which ICODE or NTAG 5 variant a tag is from its UID, and hands out a new wrapper
 * object for each variant, all built on the same CustomModules context. Detection reads the UID
 * from the reader's protocol details, tests two flag bits of byte 4 and the product byte 5, and,
 * for tags with both flags set, asks an NTAG 5 Boost wrapper for NXP system info to tell NTAG 5
 * variants apart. The isTag checks and getICodeType all run that detection anew on each call. The
 * factory itself is a lazily created singleton gated by LicenseManager, and the NTAG 5 getters add
 * their own license gate.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.license.LicenseManager;

/**
 * Factory to provide contextual ICODE objects.
 */
public class ICodeFactory {
	/**
	 * Created on the first getInstance call that passes the license check, then shared by later
	 * calls.
	 */
	private static ICodeFactory instance = null ;

	/**
	 * Singleton; use getInstance()
	 */
	private ICodeFactory() {
	}
	

	public static ICodeFactory getInstance() {
		// The license is checked on every call, so a later call can throw even after the instance
		// exists.
		if (!LicenseManager.isLicenseValid()) throw new NxpNfcLibException(decodeString(71,'\uaaf4',0).intern());
	        if (instance == null) {
	            instance = new ICodeFactory();

	        } 
	        return instance;
	}

	/**
	 * Static, so it needs no instance and no license check; it accepts only an 8-byte UID whose
	 * bytes at index 6 and 7 are 0x04 and 0xE0, and null details give false.
	 */
	public static boolean isICODE(ProtocolDetails protocolDetails) {
	    boolean returnFlag = false;
	    
	      if(protocolDetails!=null && protocolDetails.uid.length==8)
	      {
				if(protocolDetails.uid[6] == (byte) 0x04 && 
						protocolDetails.uid[7] == (byte) 0xE0) {
	    		returnFlag = true;
	    	}
	    } 
	      return returnFlag;
	}
	
	/**
	 * Runs the full detection, which may send a system info command to the tag when both flag bits
	 * are set.
	 */
	public CardType getICodeType(CustomModules custModules) {
		CardType cardType = detectCardType(custModules);
		return cardType;
	}

	/**
	 * Function to provide contextual ICODE DNA instance
	 * 
	 * @param custModules
	 *            - context information
	 * @return contextual ICODE DNA instance
	 */
	public IICodeDNA getICodeDNA(CustomModules custModules) {
		// Each of these getters builds a new wrapper per call and does not check that the tag is
		// actually of that type.
		ICodeDNA iCodeDNA = new ICodeDNA(custModules);
		
		return iCodeDNA;
	}

	/**
	 * Function to provide contextual ICODE SLIX instance
	 * 
	 * @param custModules
	 *            - context information
	 * @return contextual ICODE SLIX instance
	 */
	public IICodeSLIX getICodeSLIX(CustomModules custModules) {
		ICodeSLIX iCodeSLIX = new ICodeSLIX(custModules);
		return iCodeSLIX;
	}
	
	/**
	 * Function to provide contextual ICODE SLIX2 instance
	 * 
	 * @param custModules
	 *            - context information
	 * @return contextual ICODE SLIX2 instance
	 */
	public IICodeSLIX2 getICodeSLIX2(CustomModules custModules) {
		ICodeSLIX2 iCodeSLIX2 = new ICodeSLIX2(custModules);
		return iCodeSLIX2;
	}
	
	/**
	 * Function to provide contextual ICODE SLI instance
	 * 
	 * @param custModules
	 *            - context information
	 * @return contextual ICODE SLI instance
	 */
	public IICodeSLI getICodeSLI(CustomModules custModules) {
		ICodeSLI iCodeSLI = new ICodeSLI(custModules);
		return iCodeSLI;
	}

	/**
	 * Function to provide contextual ICODE SLIXS instance
	 * 
	 * @param custModules
	 *            - context information
	 * @return contextual ICODE SLIXS instance
	 */
	public IICodeSLIXS getICodeSLIXS(CustomModules custModules){
		ICodeSLIXS iCodeSLIXS = new ICodeSLIXS(custModules);
		return iCodeSLIXS;
	}

	/**
	 * Function to provide contextual ICODE SLIS instance
	 * 
	 * @param custModules
	 *            - context information
	 * @return contextual ICODE SLIS instance
	 */
	public IICodeSLIS getICodeSLIS(CustomModules custModules){
		ICodeSLIS iCodeSLIS = new ICodeSLIS(custModules);
		return iCodeSLIS;
	}

	/**
	 * Function to provide contextual ICODE SLIXL instance
	 * 
	 * @param custModules
	 *            - context information
	 * @return contextual ICODE SLIXL instance
	 */
	public IICodeSLIXL getICodeSLIXL(CustomModules custModules){
		ICodeSLIXL iCodeSLIXL = new ICodeSLIXL(custModules);
		return iCodeSLIXL;
	}
	/**
	 * Function to provide contextual ICODE SLIL instance
	 * 
	 * @param custModules
	 *            - context information
	 * @return contextual ICODE SLIL instance
	 */
	public IICodeSLIL getICodeSLIL(CustomModules custModules){
		ICodeSLIL iCodeSLIL = new ICodeSLIL(custModules);
		return iCodeSLIL;
	}
	
	private CardType detectCardType(CustomModules custModules) {
		CardType cardType = CardType.UnknownCard;
		ProtocolDetails protocolDetails = custModules.getTransceive().getReader().getProtocolDetails();
		byte[] tagUid = protocolDetails.uid;
		// UIDs of four bytes or fewer return UnknownCard without logging, because bytes 4 and 5
		// are read below.
		if (tagUid.length <= 4 ) {
			 return cardType;
		}else{ 	
			  custModules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString(5,'\0',71).intern(), CustomModules.getUtility().dumpHex(tagUid,decodeString(14,'\0',76).intern(),decodeString(1,'\u3876',90).intern()));
		}
        
                // UID byte 4 carries the feature flag bits, UID byte 5 the product type
                boolean isNTAG5 =  (tagUid[4] & (byte) 0x10) != 0 ;
                custModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(6,'\ub5f0',91).intern(), decodeString(1,'\u3876',90).intern() + isNTAG5);
                // Example: uid[4] = 0x18 sets both this bit and the 0x10 bit, which sends
                // detection into the system info query below; 0x10 alone or 0x08 alone skips it.
                boolean isSLICacher=  (tagUid[4] &  (byte) 0x08) != 0 ;
                custModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(7,'\u7e4e',97).intern(), decodeString(1,'\u3876',90).intern() + isSLICacher);
		if(isNTAG5){
			if(isSLICacher){
				// Fallback from the string table, kept when the system info is null or is not 14
				// hex characters long.
				String sensorVal = decodeString(1,'\0',104).intern(); 
				// This goes through getNTAG5Boost, so a tag with both flags set can make detection
				// throw when NTAG use is not licensed.
				INTAG5Boost iNTAG5Boost = getNTAG5Boost(custModules);
				// the last byte of the NXP system info tells the NTAG 5 variant
				String systemInfo = CustomModules.getUtility().byteToHexString(iNTAG5Boost.getNXPSystemInfo((byte)0x02));
	            if(systemInfo != null){
	            	int systemInfoLength = systemInfo.length();
	            	// Fourteen hex characters are seven bytes of system info, and the last two
	            	// characters are the final byte; for example a string ending in 64 yields 0x64
	            	// and NTAG5Boost.
	            	if(systemInfoLength == 14){
	            		sensorVal = systemInfo.substring(systemInfoLength - 2);
	            	}	                    
	            }
	            // A value other than 0x20, 0x60 or 0x64 falls through to the product-byte switch,
	            // where byte 5 equal to 0x01 then gives ICodeDNA.
	            if(Integer.parseInt(sensorVal, 16) == 0x20){                            
	                return CardType.NTAG5Switch;                            
	            }
	  	     	else if(Integer.parseInt(sensorVal, 16) == 0x60){
	                return CardType.NTAG5Link;                 
	            }else if(Integer.parseInt(sensorVal, 16) == 0x64){
			   		return CardType.NTAG5Boost; 
			 } 
			}	
		}
       // Maps the product byte together with the two flags; for example byte 5 = 0x02 with the
       // 0x10 bit set gives ICodeSLIXS and without it ICodeSLIS, and any product byte other than
       // 0x01, 0x02 or 0x03 returns UnknownCard.
       switch(tagUid[5]){
        	 case 0x01:
        		 // For 0x01 the flags split four ways: both set gives ICodeDNA, 0x10 only
        		 // ICodeSLIX, 0x08 only ICodeSLIX2, neither ICodeSLI.
        		 if(isNTAG5 && isSLICacher){
        			 return CardType.ICodeDNA;
        		 }else if(isNTAG5){
        			 return CardType.ICodeSLIX;
        		 }else if(isSLICacher){
        			 return CardType.ICodeSLIX2;
        		 }else
        			 return CardType.ICodeSLI;	
        	 case 0x02:
    			 if(isNTAG5){
    				 return CardType.ICodeSLIXS;
    			 }else{
    				 return CardType.ICodeSLIS;
    			 }
        	 case 0x03:
        		 if(isNTAG5){
        			 return CardType.ICodeSLIXL;
        		 }else{
        			 return CardType.ICodeSLIL;
        		 }
        	 default:
            	 cardType = CardType.UnknownCard;
             	 return cardType;
		
        }
	}

	/**
	 * Each isTag method reruns the whole detection, including its logging and any system info
	 * command, rather than reusing an earlier result.
	 */
	public boolean isTagICodeDNA(CustomModules cust) {
		boolean result = false;
		if(detectCardType(cust) == CardType.ICodeDNA){
			result = true;
		}else{
			result = false;
		}
		return result;
	}

	public boolean isTagICodeSLI(CustomModules cust) {
		boolean result = false;
		if(detectCardType(cust) == CardType.ICodeSLI){
			result = true;
		}
		
		return result;
	}
	
	public boolean isTagICodeSLIS(CustomModules cust) {
		boolean result = false;
		if(detectCardType(cust) == CardType.ICodeSLIS){
			result = true;
		}else{
			result = false;
		}
		return result;
	}

	public boolean isTagICodeSLIL(CustomModules cust) {
		boolean result = false;
		if(detectCardType(cust) == CardType.ICodeSLIL){
			result = true;
		}else{
			result = false;
		}
		return result;
	}
	
	public boolean isTagICodeSLIX(CustomModules cust) {
		boolean result = false;
		if(detectCardType(cust) == CardType.ICodeSLIX){
			result = true;
		}else{
			result = false;
		}
		return result;
	}

	public boolean isTagICodeSLIXS(CustomModules cust) {
		boolean result = false;
		if(detectCardType(cust) == CardType.ICodeSLIXS){
			result = true;
		}else{
			result = false;
		}
		return result;
	}

	public boolean isTagICodeSLIXL(CustomModules cust) {
		boolean result = false;
		if(detectCardType(cust) == CardType.ICodeSLIXL){
			result = true;
		}else{
			result = false;
		}
		return result;
	}

	/**
	 * True only when byte 5 is 0x01 and the 0x08 bit is set without the 0x10 bit.
	 */
	public boolean isTagICodeSLIX2(CustomModules cust) {
		boolean result = false;
		if(detectCardType(cust) == CardType.ICodeSLIX2){
			result = true;
		}else{
			result = false;
		}
		return result;
	}

	
	/**
	 * A null context returns null before the license is checked; otherwise a denied NTAG license
	 * throws, and a new wrapper is built on every call.
	 */
	public INTAG5Boost getNTAG5Boost(CustomModules cust) {
	    
	    if (cust == null) 
	    {
	      
	      return null;
	    }
	    else
	    {
	      if (!LicenseManager.isNtagAllowed()) {
	          throw new NxpNfcLibException(decodeString(37,'\u5458',105).intern());
	        }
	      return new NTAG5BoostImpl(cust);
	    }
	  }
	
	/**
	 * Same null and license handling as getNTAG5Boost, returning a new Link wrapper.
	 */
	public INTAG5Link getNTAG5Link(CustomModules cust) {
	    
	    if (cust == null) {
	      
	      return null;
	    }
	    else
	    {
	      if (!LicenseManager.isNtagAllowed()) {
	          throw new NxpNfcLibException(decodeString(36,'\u1270',142).intern());
	        }
	      return new NTAG5LinkImpl(cust);
	    }
	  }
	
	/**
	 * Same null and license handling as getNTAG5Boost, returning a new Switch wrapper.
	 */
	public INTAG5Switch getNTAG5Switch(CustomModules cust) {
	    
	    if (cust == null) {
	      
	      return null;
	    }
	    else
	    {
	      if (!LicenseManager.isNtagAllowed()) {
	          throw new NxpNfcLibException(decodeString(38,'\0',178).intern());
	        }
	      return new NTAG5SwitchImpl(cust);
	    }
	  }
	// decodes an encoded string from the string table
	private static String decodeString(int key_iv,char ivStr,int size){
		// Builds a string of key_iv characters read from stringTable starting at index size,
		// XORing each with its position times decodeKey and with ivStr; the cast to char keeps
		// only the low 16 bits of the result.
		char[] result = new char[key_iv];
		for(int count=0;count<key_iv;count++){
			result[count]=(char)(stringTable[count + (size)] ^ count*decodeKey ^ ivStr);
		}
		return new String(result);
	}
	private static char[] stringTable = null;
	private static long decodeKey = 0l;

	 /* Initialization for Data*/
	 static {
	     // Runs when the class is loaded, so the table and key are set before getInstance or any
	     // other static method can reach decodeString.
	     initTables();
	 }
	 
	 static void initTables(){
	   stringTable = new char[] {};
decodeKey = -3823443905191735732L;}

}
