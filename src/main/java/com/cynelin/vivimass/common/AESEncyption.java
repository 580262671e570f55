/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, deriving the key from
 * a password on every call. Both public methods pass the password to getRaw, which runs PBKDF2
 * with HMAC-SHA1, wrap the result as an AES key and use the same constant initialization vector.
 * Decrypt reverses encrypt only when given the same password while these constants stay unchanged.
 */
package com.cynelin.vivimass.common;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEncyption {
    /**
     * Derived key length in bits; 128 bits is a 16-byte key, which selects AES-128.
     */
    private static final int keySize = 128;//bits
    private static final int pswdIterations = 10; 
    private static final String cypherInstance = "AES/CBC/PKCS5Padding";
    private static final String secretKeyInstance = "PBKDF2WithHmacSHA1";
    /**
     * Its 16 characters become the 16-byte IV that AES-CBC needs; changing it makes earlier
     * ciphertext undecryptable.
     */
    private static final String initializationVector = "8119745113154120"; //16 bytes IV
	/**
	 * Method For Encryption
	 * @param password
	 * @param textToEncrypt
	 * @return encrypted byte array
	 * @throws Exception
	 */
	public static byte[] encrypt(String password, byte[] textToEncrypt) throws Exception {
	    // The password serves as both the PBKDF2 input and the salt, so the same password always
	    // yields the same key.
	    SecretKeySpec secretKeySpec = new SecretKeySpec(getRaw(password, password), "AES");	    
	    Cipher cipher = Cipher.getInstance(cypherInstance);	    
	    IvParameterSpec ivParameterSpec = new IvParameterSpec(initializationVector.getBytes());	    
	    cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);	    
	    // doFinal pads the input up to a multiple of 16 bytes; an empty array encrypts to one
	    // 16-byte block.
	    byte[] encrypted = cipher.doFinal(textToEncrypt);	    
	    return encrypted;
	}
	/**
	 * Method For Decryption
	 * @param password
	 * @param textToDecrypt
	 * @return decrypted byte array
	 * @throws Exception
	 */
	public static byte[] decrypt(String password, byte[] textToDecrypt) throws Exception {
	    SecretKeySpec secretKeySpec = new SecretKeySpec(getRaw(password, password), "AES");	    
	    Cipher cipher = Cipher.getInstance(cypherInstance);	    
	    IvParameterSpec ivParameterSpec = new IvParameterSpec(initializationVector.getBytes());	    
	    cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);	    
	    // Throws if the input length is not a multiple of 16 bytes or if the padding does not
	    // check out after decryption.
	    byte[] decrypted = cipher.doFinal(textToDecrypt);	    
	    return decrypted;
	}		
	/**
	 * Runs PBKDF2 over plainText's characters with salt's bytes for 10 iterations, giving 16
	 * bytes. On either caught exception it returns an empty array, and the SecretKeySpec
	 * constructor in the callers then throws IllegalArgumentException.
	 */
	private static byte[] getRaw(String plainText, String salt) {
	    try {	    	
	        SecretKeyFactory factory = SecretKeyFactory.getInstance(secretKeyInstance);	    
	        KeySpec spec = new PBEKeySpec(plainText.toCharArray(), salt.getBytes(), pswdIterations, keySize);	    
	        return factory.generateSecret(spec).getEncoded();	    
	    } catch (InvalidKeySpecException e) {	    	
	        e.printStackTrace();	    
	    } catch (NoSuchAlgorithmException e) {	    	
	        e.printStackTrace();	    
	    }	    
	    return new byte[]{};
	}
	
}
