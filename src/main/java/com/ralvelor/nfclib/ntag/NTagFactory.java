package com.ralvelor.nfclib.ntag;

import com.support.cipher.BitPermutation;
import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.desfire.DESFireFactory;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.license.LicenseManager;

import java.util.Arrays;

/**
 * This class is a factory responsible for getting the handle to ntag
 * operations.
 */
/**
 * @brief NTAG card factory class
 */
public class NTagFactory {
	private CardType cardType = null;
	private static NTagFactory instance = null;
	// Default constructor
	protected NTagFactory() {
	}

	/**
	 * This is a SingleTon Implementation, so the default constructor is
	 * protected. Throws {@link NxpNfcLibException} if the license is not valid.
	 * 
	 * @return the single {@link NTagFactory} instance
	 */
	public static NTagFactory getInstance() {
		if (!LicenseManager.isLicenseValid()) {
			throw new NxpNfcLibException(decodeString("").intern());
		}
		if (null == instance) {
			instance = new NTagFactory();
		}
		return instance;
	}

	/**
	 * This api can be used to get true card type of the ntag cards.
	 */
	public CardType getNTagType(CustomModules customModules) {
		cardType = CardType.UnknownCard;
		byte[] responseData = null;
		try {
			responseData = AbstractNTag.probeVersion(customModules);
			customModules.getLogger().log(ILogger.LogLevel.DEBUG,
					decodeString("").intern(), CustomModules.getUtility().dumpBytes(responseData));
		} catch (RuntimeException exception) {
			customModules.getLogger().log(ILogger.LogLevel.ERROR,
					decodeString("").intern(), exception.getMessage());
			return CardType.UnknownCard;
		}
		if (Arrays.equals(responseData, NTag210.getVersionBytes())) {
			cardType = CardType.NTag210;
		} else if (Arrays.equals(responseData, NTag212Impl.getVersionBytes())) {
			cardType = CardType.NTag212;
		} else if (Arrays.equals(responseData, NTag213215216.getNTag213VersionBytes())) {
			cardType = CardType.NTag213;
		} else if (Arrays.equals(responseData, NTag213215216.getNTag215VersionBytes())) {
			cardType = CardType.NTag215;
		} else if (Arrays.equals(responseData, NTag213215216.getNTag216VersionBytes())) {
			cardType = CardType.NTag216;
		} else if (Arrays.equals(responseData, NTag213215216.getNTag213FVersionBytes())) {
			cardType = CardType.NTag213F;
		} else if (Arrays.equals(responseData, NTag213215216.getNTag216FVersionBytes())) {
			cardType = CardType.NTag216F;
		} else if (Arrays.equals(responseData, NTag213215216.getNTag216FAlternateVersionBytes())) {
			cardType = CardType.NTag216F;
		} else if (Arrays.equals(responseData, NTagI2C.getI2C1KVersionBytes())) {
			cardType = CardType.NTagI2C1K;
		} else if (Arrays.equals(responseData, NTagI2C.getI2C1KAlternateVersionBytes())) {
			cardType = CardType.NTagI2C1K;
		} else if (Arrays.equals(responseData, NTagI2C.getI2C2KVersionBytes())) {
			cardType = CardType.NTagI2C2K;
		} else if (Arrays.equals(responseData, NTAGI2Cplus.getPlus1KVersionBytes())) {
			cardType = CardType.NTagI2CPlus1K;
		} else if (Arrays.equals(responseData, NTAGI2Cplus.getPlus2KVersionBytes())) {
			cardType = CardType.NTagI2CPlus2K;
		} else if (Arrays.equals(Arrays.copyOfRange(responseData, 0, responseData.length - 1),
				Arrays.copyOfRange(NTag210u.getFirstVersionBytes(), 0, NTag210u.getFirstVersionBytes().length - 1)))
			cardType = CardType.NTag210u;
		else if (Arrays.equals(Arrays.copyOfRange(responseData, 0, responseData.length - 1),
				Arrays.copyOfRange(NTag210u.getSecondVersionBytes(), 0, NTag210u.getSecondVersionBytes().length - 1)))
			cardType = CardType.NTag210u;
		else if (Arrays.equals(Arrays.copyOfRange(responseData, 0, responseData.length - 1),
				Arrays.copyOfRange(NTag210u.getThirdVersionBytes(), 0, NTag210u.getThirdVersionBytes().length - 1)))
			cardType = CardType.NTag210u;
		else if(Arrays.equals(Arrays.copyOfRange(responseData, 0, responseData.length - 1),
				Arrays.copyOfRange(NTag210u.getFourthVersionBytes(), 0, NTag210u.getFourthVersionBytes().length - 1)))
			cardType = CardType.NTag210u;
		else if (Arrays.equals(responseData, NTag213TagTamperImpl.getEmptyBytes()))  
			cardType = CardType.NTag213TagTamper;
		return cardType;
	}

	/**
	 * This api is used to get a valid instance of {@link INTag203x}.
	 */
	public INTag203x getNTAG203x(CustomModules apduCommands) {
		return new NTag203x(apduCommands);
	}

	/**
	 * This api is used to get a valid instance of {@link INTag210}.
	 */
	public INTag210 getNTAG210(CustomModules apduCommands) {
		return new NTag210(apduCommands);
	}

	/**
	 * This api is used to get a valid instance of {@link INTag212}.
	 */
	public INTag212 getNTAG212(CustomModules apduCommands) {
		return new NTag212Impl(apduCommands);
	}

	/**
	 * This api is used to get a valid instance of {@link INTag213215216}
	 */
	public INTag213215216 getNTAG213(CustomModules apduCommands) {
		return new NTag213215216(apduCommands, CardType.NTag213);
	}

	/**
	 * This api is used to get a valid instance of {@link INTag213215216}
	 */
	public INTag213215216 getNTAG215(CustomModules apduCommands) {
		return new NTag213215216(apduCommands, CardType.NTag215);
	}

	/**
	 * This api is used to get a valid instance of {@link INTag213215216}
	 */
	public INTag213215216 getNTAG216(CustomModules apduCommands) {
		return new NTag213215216(apduCommands, CardType.NTag216);
	}

	/**
	 * This api is used to get a valid instance of {@link INTag213F216F}
	 */
	public INTag213F216F getNTAG213F(CustomModules apduCommands) {
		return new NTag213F216F(apduCommands, CardType.NTag213F);
	}

	/**
	 * This api is used to get a valid instance of {@link INTag213F216F}
	 */
	public INTag213F216F getNTAG216F(CustomModules apduCommands) {
		return new NTag213F216F(apduCommands, CardType.NTag216F);
	}

	/**
	 * This api is used to get a valid instance of {@link INTagI2C}
	 */
	public INTagI2C getNTAGI2C1K(CustomModules apduCommands) {
		return new NTagI2C(apduCommands, CardType.NTagI2C1K);
	}

	/**
	 * This api is used to get a valid instance of {@link INTagI2C}
	 */
	public INTagI2C getNTAGI2C2K(CustomModules apduCommands) {
		return new NTagI2C(apduCommands, CardType.NTagI2C2K);
	}

	/**
	 * This API gets the instance of {@link INTAGI2Cplus} class.
	 */
	public INTAGI2Cplus getNTAGI2CPlus1K(CustomModules apduCommands) {
		return new NTAGI2Cplus(apduCommands, CardType.NTagI2CPlus1K);
	}

	/**
	 * This API gets the instance of {@link INTAGI2Cplus} class.
	 */
	public INTAGI2Cplus getNTAGI2CPlus2K(CustomModules apduCommands) {
		return new NTAGI2Cplus(apduCommands, CardType.NTagI2CPlus2K);
	}

	/**
	 * This api is used to get a valid instance of {@link INTag210u}.
	 */
	public INTag210u getNTAG210u(CustomModules apduCommands) {
		return new NTag210u(apduCommands);
	}
	/**
	 * This api is used to get a valid instance of {@link INTag213TagTamper}.
	 */
	
	public INTag213TagTamper getNTAG213TagTamper(CustomModules apduCommands) {
		return new NTag213TagTamperImpl(apduCommands);
	}

	/**
	 * This api runs various pretest to check whether the tag is NTAG203X.
	 */
	public boolean isTagNTAG203x(CustomModules customModules) {
		if (((cardType = getNTagType(customModules)) == CardType.UnknownCard)) {
			byte[] response = null;
			try {
				customModules.getTransceive().getReader().close();
				try {
					customModules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x1A, (byte) 0));
					return false;
				} catch (NxpNfcLibException exception) {
					customModules.getTransceive().getReader().close();
					try {
						response = customModules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x30, (byte) 0x20));
					} catch (NxpNfcLibException exception2) {
						customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString("").intern(), exception.getMessage());
					}
					if (response != null && response.length >= 2) {
						customModules.getTransceive().getReader().close();
						return true;
					}
					customModules.getTransceive().getReader().close();
					return false;
				}
			} catch (RuntimeException exception) {
				customModules.getTransceive().getReader().close();
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString("").intern(), exception.getMessage());
			}
		}
		return false;
	}

	/**
	 * This api runs various pretest to check whether the tag is NTAG210.
	 */
	public boolean isTagNTAG210(CustomModules customModules) {
		if ((cardType = getNTagType(customModules)) != CardType.NTag210) {
			return false;
		}
		return true;
	}

	/**
	 * This api runs various pretest to check whether the tag is NTAG210u.
	 */
	public boolean isTagNTAG210u(CustomModules customModules) {
		if ((cardType = getNTagType(customModules)) != CardType.NTag210u) {
			return false;
		}
		return true;
	}

	/**
	 * This api runs various pretest to check whether the tag is NTAG212.
	 */
	public boolean isTagNTAG212(CustomModules customModules) {
		if ((cardType = getNTagType(customModules)) == CardType.NTag212) {
			return true;
		}
		return false;
	}

	/**
	 * This api runs various pretest to check whether the tag is NTAG213.
	 */
	public boolean isTagNTAG213(CustomModules customModules) {
		if ((cardType = getNTagType(customModules)) != CardType.NTag213) {
			return false;
		}
		return true;
	}

	/**
	 * This api runs various pretest to check whether the tag is NTAG215.
	 */
	public boolean isTagNTAG215(CustomModules customModules) {
		if ((cardType = getNTagType(customModules)) != CardType.NTag215) {
			return false;
		}
		return true;
	}

	/**
	 * This api runs various pretest to check whether the tag is NTAG216.
	 */
	public boolean isTagNTAG216(CustomModules customModules) {
		if ((cardType = getNTagType(customModules)) != CardType.NTag216) {
			return false;
		}
		return true;
	}

	/**
	 * This api runs various pretest to check whether the tag is NTAG213F.
	 */
	public boolean isTagNTAG213F(CustomModules customModules) {
		if ((cardType = getNTagType(customModules)) != CardType.NTag213F) {
			return false;
		}
		return true;
	}

	/**
	 * This api runs various pretest to check whether the tag is NTAG216F.
	 */
	public boolean isTagNTAG216F(CustomModules customModules) {
		if ((cardType = getNTagType(customModules)) != CardType.NTag216F) {
			return false;
		}
		return true;
	}

	/**
	 * This api checks if the tag is I2C 1k tag.
	 */
	public boolean isTagNTAGI2C1K(CustomModules customModules) {
		if ((cardType = getNTagType(customModules)) != CardType.NTagI2C1K) {
			return false;
		}
		return true;
	}

	/**
	 * This api checks if the tag is I2C 2k tag.
	 */
	public boolean isTagNTAGI2C2K(CustomModules customModules) {
		if ((cardType = getNTagType(customModules)) != CardType.NTagI2C2K) {
			return false;
		}
		return true;
	}

	/**
	 * This api checks if the tag is 1k I2CPlus tag.
	 */
	public boolean isTagNTAGI2CPlus1K(CustomModules customModules) {
		if ((cardType = getNTagType(customModules)) != CardType.NTagI2CPlus1K) {
			return false;
		}
		return true;
	}

	/**
	 * This api checks if the tag is 2k I2CPlus tag.
	 */
	public boolean isTagNTAGI2CPlus2K(CustomModules customModules) {
		if ((cardType = getNTagType(customModules)) != CardType.NTagI2CPlus2K) {
			return false;
		}
		return true;
	}

	public boolean isTagNTAG213TagTamper(CustomModules customModules) {
		if ((cardType = getNTagType(customModules)) != CardType.NTag213TagTamper) {
			return false;
		}
		return true;
	}
	
	/**
	 * This api runs various pretest to check whether the tag is NTAG413 DNA.
	 * 
	 * @return boolean
	 */
	public boolean isTagNTAG413DNA(CustomModules customModules) {
		return DESFireFactory.getInstance().isCardNTag413DNA(customModules);
	}
	/**
	 * State used to decode strings
	 */
    private static int opCounter;
    private static int stateCounter;
    private static long decodeKey;

    static {
        opCounter = 1;
        initKey();
        instance = null;
        opCounter = (stateCounter + 23) % 128;
    }

    // Decodes an obfuscated string constant.
    private static String decodeString(String encoded) {
        stateCounter = (opCounter + 7) % 128;
        char buffer[] = encoded != null ? encoded.toCharArray() : ((char [] ) (null));
        buffer = BitPermutation.permute(decodeKey, buffer);
        for (int i = 4; i < buffer.length; i++)
        {
            buffer[i] = (char) (buffer[i] ^ buffer[i % 4] ^ (i - 4) * decodeKey);
        }

        String decoded = new String(buffer, 4, buffer.length - 4);
        opCounter = (stateCounter + 115) % 128;
        return decoded;
    }

    static void initKey() {
    	decodeKey = -1222658707276444991L;
    }
}
