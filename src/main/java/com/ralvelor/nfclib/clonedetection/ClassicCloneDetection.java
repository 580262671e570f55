package com.ralvelor.nfclib.clonedetection;

import com.support.cipher.TableBlockCipher;
import com.ralvelor.nfclib.exceptions.CloneDetectedException;
import com.ralvelor.nfclib.utils.NxpLogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper to detect clone MIFARE Classic cards from their UID and to check
 * whether the Tag is NXP made or not.
 */
public class ClassicCloneDetection {

    private static ArrayList<byte[]> signatures  = new ArrayList<byte[]>();	
    private static Map<byte[], String> signatureNames = new HashMap<byte[], String>();

    private static final byte[] signatureKey01 = new byte[] {
    };

    private static final byte[] signatureKey02 = new byte[] {
    };

    private static final byte[] signatureKey03 = new byte[] {
    };

    private static final byte[] signatureKey04 = new byte[] {
    };

    private static final byte[] signatureKey05 = new byte[] {
    };

    private static final byte[] signatureKey06 = new byte[] {
    };

    private static final byte[] signatureKey07 = new byte[] {
    };

    private static final byte[] signatureKey08 = new byte[] {
    };

    private static final byte[] signatureKey09 = new byte[] {
    };

    private static final byte[] signatureKey10 = new byte[] {
    };

    private static final byte[] signatureKey11 = new byte[] {
    };

    private static final byte[] signatureKey12 = new byte[] {
    };

    private static final byte[] signatureKey13 = new byte[] {
    };

    private static final byte[] signatureKey14 = new byte[] {
    };

    private static final byte[] signatureKey15 = new byte[] {
    };

    private static final byte[] signatureKey16 = new byte[] {
    };

    private static final byte[] signatureKey17 = new byte[] {
    };

    private static final byte[] signatureKey18 = new byte[] {
    };

    private static final byte[] signatureKey19 = new byte[] {
    };

    private static final byte[] signatureKey20 = new byte[] {
    };

    private static final byte[] signatureKey21 = new byte[] {
    };

    private static final byte[] signatureKey22 = new byte[] {
    };

    private static final byte[] signatureKey23 = new byte[] {
    };

    private static final byte[] signatureKey24 = new byte[] {
    };

    private static final byte[] signatureKey25 = new byte[] {
    		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
    		(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
    		(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
    		(byte) 0xFF
    };

    private static final byte[] signatureKey26 = new byte[] {
    		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
    		(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0x00,
    		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
    		(byte) 0xFF
    };

    private static final byte[] signatureKey27 = new byte[] {
    		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
    		(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
    		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xFF, (byte) 0xFF,
    		(byte) 0xFF
    };

    private static final byte[] signatureKey28 = new byte[] {
    		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
    		(byte) 0xFF, (byte) 0x00, (byte) 0xFF, (byte) 0x00, (byte) 0xFF,
    		(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
    		(byte) 0xFF
    };

    private static final byte[] signatureKey29 = new byte[] {
    		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
    		(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
    		(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
    		(byte) 0x00
    };

    /* Holds an Integer cipher Table for Decoding of String message  */
    private static int[] cipherTable;

    /**
     * Returns true if the UID is not from an NXP manufactured tag.
     */
    public static boolean checkNxpCard(byte[] _uid) throws CloneDetectedException {
        // First byte of UID is manufacturer. 4 == NXP
    	return _uid[0] != (byte)0x04 ? true : false;
    }

    private static byte[] maskBytes(byte[] buffer, byte[] maskVector){ 

        byte[] maskedBuffer = new byte[16];
        // We use part of the key as a mask on the buffer to create a masked buffer
        for (int i = 0; i < maskVector.length; i++) {
        	maskedBuffer[i] = (byte)(buffer[i] & maskVector[i]);
        }
        return maskedBuffer;
    }

    public static boolean detectCloneCard(byte[] id) throws CloneDetectedException {

        // an id that cannot be checked against every signature is not accepted as genuine
        if (id == null) {
            return true;
        }
        for (byte[] currentSignature : signatures) {
            if (id.length < currentSignature.length) {
                return true;
            }
        }

        try {
        	// scan for all known clone cards until we find one or reach the end of our list
            for (byte[] currentSignature : signatures) {
            	// mask the buffer to get a masked id
            	byte[] maskedId = maskBytes(id, currentSignature);
            	String infoString = "";
            	// get the key for the masked id
            	for(byte[] key : signatureNames.keySet()){
            		if(Arrays.equals(maskedId, key)){
            			infoString = signatureNames.get(key);
            			break;
            		}
            	}
            	if (!infoString.isEmpty()) {
            		NxpLogUtils.d(decodeString(new int[]{}, 4).intern(), infoString);
            		return true;
            	}            	
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }
    /**
     * Method to initiate table
     */
    static void initCloneTable() {
        cipherTable = new int[]{};
    }

    /**
     * Method to return decoded string
     * @param inputArray The encoded message which needs to be decrypted
     * @param stringLenth The exact length of the message/String. This avoids any junk character to be added in the decoded output
     * @return the decoded string
     */
    private static String decodeString(int[] inputArray, int stringLenth) {

        char[] inArray = new char[4];
        // Initialize character array for the returned message
        char[] outArray = new char[inputArray.length << 1];
        // Copy the Cipher Table to decrypt
        int[] Ckey = cipherTable.clone();
        // Hit the cipher table decryption function
        for (int offcet = 0; offcet < inputArray.length; offcet += 2) {
            // Format the input array into the char array
            inArray[0] = (char) (inputArray[offcet] >> 16);
            inArray[1] = (char) inputArray[offcet];
            inArray[2] = (char) (inputArray[offcet + 1] >> 16);
            inArray[3] = (char) inputArray[offcet + 1];
            TableBlockCipher.process(inArray, Ckey, false);
            // Format the out come into the output String array
            outArray[offcet << 1] = inArray[0];
            outArray[(offcet << 1) + 1] = inArray[1];
            outArray[(offcet << 1) + 2] = inArray[2];
            outArray[(offcet << 1) + 3] = inArray[3];
        }
        // Create the output String
        return new String(outArray, 0, stringLenth);
    }

    /*************************** INITIALIZE CONSTANTS **********************************************/
    
    // statically initialize signature list
    static {
    	// static method call to initialize the cipher table for string decoding
    	initCloneTable();

    	String exceptionString = decodeString(new int[] {}, 7).intern();

    	signatureNames.put(signatureKey01, decodeString(new int[] {}, 5).intern());
    	signatureNames.put(signatureKey02, decodeString(new int[] {}, 5).intern());
    	signatureNames.put(signatureKey03, decodeString(new int[] {}, 5).intern());

    	signatureNames.put(signatureKey04, decodeString(new int[] {}, 5).intern());
    	signatureNames.put(signatureKey05, decodeString(new int[] {}, 5).intern());
    	signatureNames.put(signatureKey06, decodeString(new int[] {}, 5).intern());
    	signatureNames.put(signatureKey07, decodeString(new int[] {}, 7).intern());
    	signatureNames.put(signatureKey08, decodeString(new int[] {}, 7).intern());
    	signatureNames.put(signatureKey09, decodeString(new int[] {}, 7).intern());
    	signatureNames.put(signatureKey10, decodeString(new int[] {}, 7).intern());
    	signatureNames.put(signatureKey11, decodeString(new int[] {}, 7).intern());

    	signatureNames.put(signatureKey12, decodeString(new int[] {}, 19).intern());
    	signatureNames.put(signatureKey13, decodeString(new int[] {}, 19).intern());
    	signatureNames.put(signatureKey14, decodeString(new int[] {}, 19).intern());
    	signatureNames.put(signatureKey15, decodeString(new int[] {}, 19).intern());

    	signatureNames.put(signatureKey16, exceptionString);
    	signatureNames.put(signatureKey17, exceptionString);
    	signatureNames.put(signatureKey18, exceptionString);
    	signatureNames.put(signatureKey19, exceptionString);
    	signatureNames.put(signatureKey20, exceptionString);
    	signatureNames.put(signatureKey21, exceptionString);
    	signatureNames.put(signatureKey22, exceptionString);
    	signatureNames.put(signatureKey23, exceptionString);
    	signatureNames.put(signatureKey24, exceptionString);

    	signatures.add(signatureKey25);
    	signatures.add(signatureKey26);
    	signatures.add(signatureKey27);
    	signatures.add(signatureKey28);
    	signatures.add(signatureKey29);
    }
}
