/*
 * Identifies which Ultralight- or NTAG-family card is on the tag by sending the 0x60 command and
 * matching its reply byte for byte against version constants. An 8-byte reply starting with 0x00
 * is sorted by its third byte: 0x03 leads to the Ultralight EV1 and Nano constants, and 0x04 leads
 * to the NTAG constants. A failed exchange, or a reply of another shape, hands over to
 * detectLegacyCardType, which reconnects and probes with authenticate and page-read commands
 * instead.
 */
package com.ralvelor.nfclib;

import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IApduHandler;
import com.ralvelor.nfclib.ntag.NTagFactory;
import com.ralvelor.nfclib.ultralight.UltralightEV1;
import com.ralvelor.nfclib.ultralight.UltralightNano;

import java.util.Arrays;

/**
 * Helper class to detect Mifare ultralight.
 *
 */
final class CardTypeDetector2 extends BaseCardReader{

	@Override
	public final  CardType detectCardType(CustomModules module) throws NxpNfcLibException{

		byte[] responseData = null;

		// Called only for its side effect; the returned instance is not kept.
		NTagFactory.getInstance();

		/** Check if it is Ultralight EV1*/
		try {

			// The exact length and content of this reply decide the card type below.
			responseData= module.getTransceive().apduExchange(CustomModules.getUtility().append((byte)0x60, new byte[0][]));	

		} catch (NxpNfcLibException e) {
			// A failed exchange sends detection to the legacy probes instead of reporting an
			// error.
			return detectLegacyCardType(module);
		}
		// A null reply skips all checks and ends at UnknownCard.
		if(responseData != null){
			// Only an 8-byte reply beginning with 0x00 is matched here; for example, a 4-byte
			// reply goes to the legacy probes.
			if(responseData.length == 8 && responseData[0] == 0x00){
				// The third byte selects the family; a value other than 0x03 or 0x04 falls through
				// to UnknownCard at the end.
				if(responseData[2] == 0x03 ){
					// If Android cannot give a MifareUltralight view of the tag, no Ultralight
					// type is returned, even when the reply would match.
					if (MifareUltralight.get(getTag()) == null) {
						return CardType.UnknownCard;
					}
					if (Arrays.equals(responseData, UltralightEV1.getUltralightEV1Version_11())) {
						//Card type is Ultralight EV1
						return CardType.UltralightEV1_11;
					}
					if (Arrays.equals(responseData, UltralightEV1.getUltralightEV1Version_21())) {
						//Card type is Ultralight EV1
						return CardType.UltralightEV1_21;
					}
					// Either of two reply constants maps to the same Nano 40 type; the same holds
					// for Nano 48 below.
					if (Arrays.equals(responseData, UltralightNano.getUltralightNanoVersion_40_17pf()) ||
						 (Arrays.equals(responseData, UltralightNano.getUltralightNanoVersion_40_50pf()))) {
						//Card type is Ultralight Nano 40
						return CardType.UltralightNano_40;
					}
					if (Arrays.equals(responseData, UltralightNano.getUltralightNanoVersion_48_17pf()) ||
							 (Arrays.equals(responseData, UltralightNano.getUltralightNanoVersion_48_50pf()))) {
						//Card type is Ultralight Nano 48
						return CardType.UltralightNano_48;
					} else {
						return CardType.UnknownCard;
					}
				}else if(responseData[2] == 0x04){
					// Stays UnknownCard when no constant below matches; the first matching branch
					// wins.
					CardType cardType = CardType.UnknownCard;
					if (Arrays.equals(responseData, HistoricalBytesConstants.NTAG210_VERSION)) {
						cardType = CardType.NTag210;
					} else if (Arrays.equals(responseData, HistoricalBytesConstants.NTAG212_VERSION)) {
						cardType = CardType.NTag212;
					} else if (Arrays.equals(responseData, HistoricalBytesConstants.NTAG213_VERSION)) {
						cardType = CardType.NTag213;
					} else if (Arrays.equals(responseData, HistoricalBytesConstants.NTAG215_VERSION)) {
						cardType = CardType.NTag215;
					} else if (Arrays.equals(responseData, HistoricalBytesConstants.NTAG216_VERSION)) {
						cardType = CardType.NTag216;
					}else if (Arrays.equals(responseData, HistoricalBytesConstants.NTAG213F_VERSION)) {
						cardType = CardType.NTag213F;
					}else if (Arrays.equals(responseData, HistoricalBytesConstants.NTAG216F_VERSION)) {
						cardType = CardType.NTag216F;
					}else if (Arrays.equals(responseData, HistoricalBytesConstants.NTAG216F_VERSION_ALT)) {
						// NTag216F accepts two distinct replies, as NTagI2C1K does further down.
						cardType = CardType.NTag216F;
					}else if (Arrays.equals(responseData, HistoricalBytesConstants.NTAG_I2C_1K_VERSION)) {
						cardType = CardType.NTagI2C1K;
					}
					else if (Arrays.equals(responseData, HistoricalBytesConstants.NTAG_I2C_1K_VERSION_ALT)) {
						cardType = CardType.NTagI2C1K;
					}
					else if (Arrays.equals(responseData, HistoricalBytesConstants.NTAG_I2C_2K_VERSION)) {
						cardType = CardType.NTagI2C2K;
					}
					else if (Arrays.equals(responseData, HistoricalBytesConstants.NTAG_I2C_PLUS_1K_VERSION)) {
						cardType = CardType.NTagI2CPlus1K;
					}
					else if (Arrays.equals(responseData, HistoricalBytesConstants.NTAG_I2C_PLUS_2K_VERSION)) {
						cardType = CardType.NTagI2CPlus2K;
					}
					else if (Arrays.equals(Arrays.copyOfRange(responseData, 0, responseData.length - 1),
							Arrays.copyOfRange(HistoricalBytesConstants.NTAG210U_VERSION, 0, HistoricalBytesConstants.NTAG210U_VERSION.length - 1))) {
						cardType = CardType.NTag210u;
					} else if (Arrays.equals(Arrays.copyOfRange(responseData, 0, responseData.length - 1),
							Arrays.copyOfRange(HistoricalBytesConstants.NTAG210U_VERSION_2, 0, HistoricalBytesConstants.NTAG210U_VERSION_2.length - 1))) {
						cardType = CardType.NTag210u;
					} else if (Arrays.equals(Arrays.copyOfRange(responseData, 0, responseData.length - 1),
							Arrays.copyOfRange(HistoricalBytesConstants.NTAG210U_VERSION_3, 0, HistoricalBytesConstants.NTAG210U_VERSION_3.length - 1))) {
						cardType = CardType.NTag210u;
					}else if (Arrays.equals(Arrays.copyOfRange(responseData, 0, responseData.length - 1),
							Arrays.copyOfRange(HistoricalBytesConstants.NTAG210U_VERSION_4, 0, HistoricalBytesConstants.NTAG210U_VERSION_4.length - 1))) {
						cardType = CardType.NTag210u;
					}else if (Arrays.equals(responseData, HistoricalBytesConstants.NTAG213_TT_VERSION)) {
						cardType = CardType.NTag213TagTamper;
					}
					return cardType;		
				}
			}else {
				return detectLegacyCardType(module);
			} 
		}
		// Reached for a null reply, or for an 8-byte 0x00 reply whose third byte is neither 0x03
		// nor 0x04.
		return CardType.UnknownCard;
		

	}
	

	/** Tells apart Ultralight C, NTAG203 and Ultralight by an authenticate (0x1A) and a page read (0x30). */
	private CardType detectLegacyCardType(CustomModules module) {
       		    	
	       IApduHandler transceive = module.getTransceive();
	       
			  byte[] response = null;
			   try {
				   // Closes any open connection and connects again, so the authenticate probe runs
				   // on a new connection rather than straight after the earlier 0x60 exchange.
				   if(module.getTransceive().getReader().isConnected()){
					   module.getTransceive().getReader().close();
				   }
				   if(!module.getTransceive().getReader().isConnected()){
					   module.getTransceive().getReader().connect();
				   }
				   // This reply is checked at the end for the Ultralight C pattern.
				   response = transceive.apduExchange(CustomModules.getUtility().append((byte) 0x1A, (byte)0x00));
			   } catch (NxpNfcLibException e1) {
				   
				   // Authenticate threw, so a read of page 0x20 decides; a failed read is
				   // swallowed and leaves response null.
				   try {
					   response = transceive.apduExchange(CustomModules.getUtility().append((byte) 0x30, (byte)0x20));
				   } catch (NxpNfcLibException e) {}
	
				   // Any reply of at least two bytes to the page read counts as NTag203X;
				   // otherwise a SAK of 0x00 from NfcA marks a plain Ultralight.
				   if((response != null) && (response.length >= 2)) {
					   return CardType.NTag203X;
				   } else {
					   if(NfcA.get(getTag()).getSak() == 0x00) {
						   return CardType.Ultralight;
					   } else {
						   return CardType.UnknownCard;
					   }
				   }
			   }
			   // A reply starting with 0x00 is treated like a failed authenticate, but only after
			   // another close and reconnect before the page read.
			   if (response[0] == 0x00)	{
				   response = null;
				   try {
					   if(module.getTransceive().getReader().isConnected()){
						   module.getTransceive().getReader().close();
					   }
					   if(!module.getTransceive().getReader().isConnected()){
						   module.getTransceive().getReader().connect();
					   }
					   response = transceive.apduExchange(CustomModules.getUtility().append((byte) 0x30, (byte)0x20));
				   } catch (NxpNfcLibException e) {}
	
				   if((response != null) && (response.length >= 2)) {
					   return CardType.NTag203X;
				   }else {
					   if(NfcA.get(getTag()).getSak() == 0x00) {
						   return CardType.Ultralight;
					   } else {
						   return CardType.UnknownCard;
					   }
				   }
			   }	
			   // Ultralight C needs a 9-byte reply whose first byte is 0xAF, for example 0xAF
			   // followed by eight bytes; anything else is UnknownCard.
			   if(response != null && (response.length == 9) && (response[0] == (byte) 0xAF)) {
				   return CardType.UltralightC; 
			   } else {
				   return CardType.UnknownCard;
			   }
	}

}
