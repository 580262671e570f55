/*
 * Reads a license XML file, stores a hex digest of one element's serialized text as an attribute
 * on another element, then writes the whole document back to the same path as encrypted bytes.
 * generateInitialHashSignature drives the flow: readFileBytes, then parseDocument, digestHex over
 * nodeToString, then documentToString, padToBlock and encryptString. All methods share static
 * state: licenseFilePath, licenseDocument, keyBytes and one Cipher. setLicenseAbsoluteFilePath
 * should run once before generateInitialHashSignature so the file name gets its directory. Text
 * constants come from decodeString, and most failures are only logged at debug level.
 */
package com.ralvelor.nfclib.license;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LicenseFileInterface {
	// source data and key for decodeString
	private static char[] encodedChars = new char[] { };
	/**
	 * Mixed into every decoded character together with the character's index, so equal stored
	 * characters at different positions decode differently.
	 */
	private static long stringKey = 6417250551456270582L;

	/**
	 * Holds only a file name at first; setLicenseAbsoluteFilePath prepends a directory. The fields
	 * above are declared first so they are set before this initializer calls decodeString.
	 */
	private static String licenseFilePath = decodeString(15, '\0', 165).intern();
	/**
	 * Set by generateInitialHashSignature; it is null if parsing failed.
	 */
	private static Document licenseDocument = null;
	private static byte[] keyBytes = new byte[] { };
	/**
	 * One Cipher is shared by all encryptions and is re-initialized on each call. It stays null if
	 * the lookup below throws, because that failure is only logged.
	 */
	private static Cipher cipher = null;

	static {
        try {
            cipher = Cipher.getInstance(decodeString(17, '\0', 180).intern());
        } catch (NoSuchAlgorithmException e) {
            new CustomModules().getLogger().log(ILogger.LogLevel.DEBUG, decodeString(20, '\uee30', 0).intern(), e.getMessage());
        } catch (NoSuchPaddingException e) {
            new CustomModules().getLogger().log(ILogger.LogLevel.DEBUG, decodeString(20, '\uee30', 0).intern(), e.getMessage());
        }
    }
	
	/**
	 * Sizes the buffer from file.length() before opening the file. For a missing file, length is
	 * 0, so the method returns an empty array after logging the open failure.
	 */
	private static byte[] readFileBytes(final String filename) {
		File file = new File(filename);
		final int byteCount = (int)file.length();
		byte[] byteArray = new byte[byteCount];
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(file));
			int offset = 0;
			// A read may return fewer bytes than asked for, so offset advances by each count until
			// the buffer is full.
			while (offset < byteCount) {
				final int inc = bis.read(byteArray, offset, byteCount - offset);
				if (inc > 0) {
					offset += inc;
				}
			}
		} catch (final FileNotFoundException e) {
            new CustomModules().getLogger().log(ILogger.LogLevel.DEBUG, decodeString(20, '\uee30', 0).intern(), e.getMessage());
		} catch (final IOException e) {
            new CustomModules().getLogger().log(ILogger.LogLevel.DEBUG, decodeString(20, '\uee30', 0).intern(), e.getMessage());
		} finally {
			// Closing in finally releases the stream even when a read fails.
			try {
				if (bis != null) {
					bis.close();
				}
			} catch (final FileNotFoundException e) {
                new CustomModules().getLogger().log(ILogger.LogLevel.DEBUG, decodeString(20, '\uee30', 0).intern(), e.getMessage());
			} catch (final IOException e) {
                new CustomModules().getLogger().log(ILogger.LogLevel.DEBUG, decodeString(20, '\uee30', 0).intern(), e.getMessage());
			}
		}
		// After a failed read, the bytes that were never filled stay zero.
		return byteArray;
	}
	
	public static void generateInitialHashSignature() {		
		try {
			// read the license file and generate the first-time signature
			byte[] fileContent = readFileBytes(licenseFilePath);
			licenseDocument = parseDocument(new String(fileContent, Charset.forName(decodeString(5, '\0', 20).intern())));
			Node licenseSection = licenseDocument.getElementsByTagName(decodeString(9, '\0', 25).intern()).item(0);
			// The digest covers only the first element with this tag name. The attribute goes on
			// the first element with the other tag name, so changes outside the hashed element
			// don't alter the signature.
			String signature = digestHex(nodeToString(
					licenseDocument.getElementsByTagName(decodeString(7, '\u2228', 42).intern()).item(0)
					));
			((Element)licenseSection).setAttribute(decodeString(5, '\0', 34).intern(), signature);
					
			// The document is serialized again with the new attribute, then encrypted, and the
			// result replaces the readable XML at the same path.
			byte[] fileContent2 = encryptString(documentToString(licenseDocument));
			OutputStream os = new FileOutputStream(new File(licenseFilePath));
			os.write(fileContent2);				    
			os.close();

		} catch (IOException e) {
            new CustomModules().getLogger().log(ILogger.LogLevel.DEBUG, decodeString(20, '\uee30', 0).intern(), e.getMessage());
		}
		
	}

	/**
	 * Zero-pads the UTF text to a 16-byte multiple and encrypts it with keyBytes and an all-zero
	 * 16-byte IV. It returns null if init or doFinal throws. Example: 45 bytes become 48 before
	 * encryption.
	 */
	private static byte[] encryptString(String signature) {
		
		SecretKeySpec secretKey = new SecretKeySpec(keyBytes, decodeString(3, '\u4aed', 39).intern());
		byte[] iv = new byte[16];
		Arrays.fill( iv, (byte) 0x00 );
        byte[] encryptedByteStream = null;
        byte[] input = padToBlock(signature.getBytes(Charset.forName(decodeString(5, '\0', 20).intern())));
        try {
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
			encryptedByteStream = cipher.doFinal(input);

		} catch (InvalidKeyException e) {
            new CustomModules().getLogger().log(ILogger.LogLevel.DEBUG, decodeString(20, '\uee30', 0).intern(), e.getMessage());
		} catch (IllegalBlockSizeException e) {
            new CustomModules().getLogger().log(ILogger.LogLevel.DEBUG, decodeString(20, '\uee30', 0).intern(), e.getMessage());
		} catch (BadPaddingException e) {
            new CustomModules().getLogger().log(ILogger.LogLevel.DEBUG, decodeString(20, '\uee30', 0).intern(), e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
            new CustomModules().getLogger().log(ILogger.LogLevel.DEBUG, decodeString(20, '\uee30', 0).intern(), e.getMessage());
		}
		return encryptedByteStream;
	}
	
	private static String digestHex(final String message) {
        String hashString;
        try {
            MessageDigest hashMethod = MessageDigest.getInstance(decodeString(3, '\0', 49).intern());
            hashMethod.update(message.getBytes(Charset.forName(decodeString(5, '\0', 20).intern())));
            byte[] digest = hashMethod.digest();
            // Signum 1 makes the digest a positive number, so toString(16) drops leading zero
            // nibbles. A digest that starts with byte 0x0A gives 31 characters, and the loop then
            // prepends one character.
            hashString = new BigInteger(1, digest).toString(16);
            // left-pad to 32 characters
            while (hashString.length() < 32) {
                hashString = decodeString(1, '\u3afd', 52).intern().concat(hashString);

            }

        } catch (final NoSuchAlgorithmException e) {
            // The method declares no checked exceptions, so a missing algorithm reaches the caller
            // wrapped in this unchecked exception.
            throw new NxpNfcLibException(e);
        }
        
        return hashString;
    }

    /**
     * Parses from an in-memory character stream. It returns null and keeps no error details when
     * the parser cannot be built, the XML is malformed, or reading fails.
     */
    private static Document parseDocument(String fileContent) {

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory
                .newInstance();
        // do not resolve external entities
        dbFactory.setExpandEntityReferences(false);
        try {
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // parser does not support these features
        }
        DocumentBuilder dBuilder;
        Document doc = null;
        try {
            dBuilder = dbFactory.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(fileContent));
            is.setEncoding(decodeString(5, '\0', 20).intern());
            doc = dBuilder.parse(is);

        } catch (ParserConfigurationException e) {
        } catch (SAXException e) {
        } catch (IOException e) {
        }
        return doc;
    }

    /**
     * Serializes a single node with one output property set. On a transform error it prints a
     * message and returns whatever text was written so far, which may be empty.
     */
    private static String nodeToString(Node node) {
        StringWriter nodeString = new StringWriter();
        try {
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(decodeString(8, '\ua4f1', 53).intern(),
                    decodeString(5, '\0', 20).intern());

            transformer.transform(new DOMSource(node), new StreamResult(
                    nodeString));
        } catch (TransformerException e) {
            String errorMessage = decodeString(34, '\0', 61).intern();
            System.out.println(errorMessage);
        }

        // return String
        return nodeString.toString();

    }
    
    /**
     * Same serialization as nodeToString, applied to the whole document, so the file and the
     * signed element are produced with the same output setting.
     */
    private static String documentToString(Document document) {
        StringWriter nodeString = new StringWriter();
        try {
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(decodeString(8, '\ua4f1', 53).intern(),
                    decodeString(5, '\0', 20).intern());

            transformer.transform(new DOMSource(document), new StreamResult(
                    nodeString));
        } catch (TransformerException e) {
            String errorMessage = decodeString(34, '\0', 61).intern();
            System.out.println(errorMessage);
        }

        // return String
        return nodeString.toString();

    }

	/**
	 * Appends zero bytes up to the next multiple of 16 and returns null or empty input unchanged.
	 */
	private static byte[] padToBlock(byte[] in) {
		if (in == null) {
			return in;
		}
		if (0 == in.length) {
			return in;
		}
		// The outer % 16 keeps an exact multiple unchanged: a length of 16 gives 0 extra, and 17
		// gives 15 extra, for 32 in total.
		final int extra = ((16) - (in.length % 16)) % 16;

		final byte[] t = new byte[in.length + extra];
		System.arraycopy(in, 0, t, 0, in.length);
		return t;
	}
	/**
	 * On null, prints a message and leaves the path as it was. Each call prepends to the current
	 * path, so a second call adds a second directory in front.
	 */
	public static void setLicenseAbsoluteFilePath(String absoluteFilePath) {
		if (absoluteFilePath == null) {
			String errorMessage = decodeString(69, '\u5c67', 74).intern();
			System.out.println(errorMessage);
		    return;
		}

		// Accepts either the platform separator or one other single-character separator at the
		// end, so no separator is doubled.
		if (absoluteFilePath.endsWith(File.separator) || absoluteFilePath.endsWith(decodeString(1, '\u19e7', 164).intern())) {
			licenseFilePath = absoluteFilePath + licenseFilePath;
		} else {
			licenseFilePath = absoluteFilePath + File.separator + licenseFilePath;
		}
	}

	// decodes a string stored in encodedChars
	private static String decodeString(int length, char mask, int offset) {
		char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			chars[i] = (char) (int) (encodedChars[offset + i] ^ i * stringKey ^ mask);
		}
		return new String(chars);
	}
}
