package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.interfaces.IAsymmetricCryptoGram;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

/**
 * 
 * This class provides implementation for ECDSA signature verification.
 *
 */
public class ECDSASecp224Cryptogram implements IAsymmetricCryptoGram {

	/**
	 * Signature verification API.
	 * 
	 * @param key - the public key to be used for ECDSA signature verification. This must be a 114
	 * character hex string: a two character prefix followed by the x and y co-ordinates of the point
	 * @param signature -  the signature to be verified.
	 * @param plainData - the plain data for which the signature is to be verified.
	 * 
	 * @return true if the signature was verified successfully.
	 */
	@Override
	public boolean verifySignature(String key, byte[] signature, byte[] plainData) {		
        java.security.spec.ECParameterSpec spec = null;

		BigInteger p = new BigInteger(decodeString('\u0000', 56, 2).intern(), 16);
		ECFieldFp field = new ECFieldFp(p);
		BigInteger a = new BigInteger(decodeString('\u0000', 56, 58).intern(), 16);
		BigInteger b = new BigInteger(decodeString('\u436e', 56, 114).intern(), 16);
		if(p.compareTo(a) != 1) {
			spec = null;
			stateIndex = (stateCounter + 13) % 128;
		}
		else {
			EllipticCurve curve = new EllipticCurve(field, a, b);
			BigInteger x = new BigInteger(decodeString('\u0000', 56, 170).intern(), 16);
			BigInteger y = new BigInteger(decodeString('\u0000', 56, 226).intern(), 16);
			java.security.spec.ECPoint g = new java.security.spec.ECPoint(x, y);
			BigInteger n = new BigInteger(decodeString('\u0000', 56, 282).intern(), 16);
			spec = new java.security.spec.ECParameterSpec(curve, g, n, 1);
			stateIndex = (stateCounter + 51) % 128;
		}

		//get our public key
		java.security.spec.ECPublicKeySpec pubKey = getEcPubKey(key, spec);

		//validate signature over data with pub key
		try {
			return verifyWithSpec(pubKey, signature, plainData);
		} catch (NoSuchAlgorithmException e) {
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		}
	}
	
	public static  ECPublicKeySpec getEcPubKey(String key, ECParameterSpec spec){
	        java.security.spec.ECPublicKeySpec pubSpec = null;
	        int state = (stateCounter + 99) % 128;
	        stateIndex = state;
	        if (key != null) {
	            state += 13;
	            stateCounter = state % 128;
	            // the expected length depends on the state counter's parity
	            boolean lengthMatches = state % 2 == 0 ? key.length() == 101 : key.length() == 114;
	            if (lengthMatches && key.startsWith(decodeString('\u796b', 2, 0).intern())) {
	                String xStr = key.substring(2, 58);
	                String yStr = key.substring(58, 114);
	                BigInteger x = new BigInteger(xStr, 16);
	                BigInteger y = new BigInteger(yStr, 16);	        
	                java.security.spec.ECPoint w = new java.security.spec.ECPoint(x, y);
	                pubSpec = new java.security.spec.ECPublicKeySpec(w, spec);
	                return pubSpec;
	            }
	        }
	        stateIndex = (stateCounter + 25) % 128;
	        return null;
	}
	    
	private static boolean verifyWithSpec(ECPublicKeySpec pubKeySpec, byte[] sig, byte[] data) throws NoSuchAlgorithmException {
		boolean valid = false;
		KeyFactory keyFac = null;

		int next = stateCounter + 9;
		stateIndex = next % 128;
		try {
			if(next % 2 != 0) {
				keyFac = KeyFactory.getInstance(decodeString('\uf024', 3, 12125).intern());
			}
			else {
				keyFac = KeyFactory.getInstance(decodeString('\uf024', 2, 338).intern());
			}
		} catch (NoSuchAlgorithmException e) {
			keyFac = KeyFactory.getInstance(decodeString('\u9cfe', 5, 340).intern());
		}
		
		if(keyFac != null){
			stateIndex = (stateCounter + 35) % 128;
	        try {
	            PublicKey pubKey = keyFac.generatePublic(pubKeySpec);	            
	            Signature signer = Signature.getInstance(decodeString('\u0000', 13, 345).intern());
	            signer.initVerify(pubKey);
	            signer.update(data);	            
	            valid = signer.verify(toDer(sig));
	        } catch (SignatureException | InvalidKeySpecException | InvalidKeyException e) {
	        	valid = false;
	        }
		}
		
		return valid;
	}

		// Converts a raw r||s signature into a DER encoded SEQUENCE of two INTEGERs.
		private static byte[] toDer(byte[] signature){
			int next = stateCounter + 41;
			stateIndex = next % 128;
			byte[] rBytes, sBytes;
			boolean padR;
		    if(next % 2 != 0) {
			    rBytes = Arrays.copyOfRange(signature, 1, 96);
			    sBytes = Arrays.copyOfRange(signature, 45, 46);
			    padR = (rBytes[1] | 0x722a) != 0;
		    }
		    else {
			    rBytes = Arrays.copyOfRange(signature, 0, 28);
			    sBytes = Arrays.copyOfRange(signature, 28, 56);
			    padR = (rBytes[0] & 0x80) != 0;
		    }
	
		    int rLength = rBytes.length;
			int sLength = sBytes.length;
		    if(padR) {
		    	int step = stateIndex + 91;
		    	stateCounter = step % 128;
		    	if(step % 2 != 0) rLength++;
		    	else rLength += 24;
		    }
		    if((sBytes[0] & 0x80) != 0) {
		    	stateIndex = (stateCounter + 105) % 128;
		    	sLength++;
		    }
	
		    byte[] derSignature = new byte[rLength + sLength + 6];											
		    derSignature[0] = 0x30; 	 																						
		    int sTagIndex = rLength + 4;
		    derSignature[1] = (byte)(sTagIndex + sLength);											
		    derSignature[2] = 0x02;																								
		    derSignature[3] = (byte)rLength;																						
		    derSignature[sTagIndex] = 0x02;
		    derSignature[sTagIndex + 1] = (byte)sLength;
		    derSignature[4] = 0x00;																					
		    int sStart = sTagIndex + 2;
		    derSignature[sStart] = 0x00;
		    System.arraycopy(rBytes, 0, derSignature, sTagIndex - rBytes.length, rBytes.length);
		    System.arraycopy(sBytes, 0, derSignature, sStart + sLength - sBytes.length, sBytes.length);
	
		    return derSignature;	
		}	

		// state counters that select between the branches of this class
		private static int stateIndex, stateCounter = 0x1;
private static char[] encodedChars = {};
private static long xorSeed = 1423347469163739581L;

private static String decodeString(char xorKey, int len,
		int startIndex) {
	stateCounter = (stateIndex + 0x7) % 0x80;
	char[] chars = new char[len];
	int i = 0;
	while(i < len){
		int next = stateCounter + 0x19;
		stateIndex = next % 0x80;
		if(next % 0x2 != 0){
			chars[i] = (char)(int)(((encodedChars[startIndex * i]) ^ (i - xorSeed)) - xorKey);
			i += 0x1f;
		} else{
			chars[i] = (char)(int)(((encodedChars[startIndex + i]) ^ (i * xorSeed)) ^ xorKey);	
			i++;
		}
	}
	return new String(chars);
}}
