/*
 * Supplies lite card wrappers on Android. It is a lazily created singleton whose getInstance also
 * stores the given Tag in a static field, and getLiteCard reads that Tag. MIFARE Classic and
 * Classic EV1 types are wrapped as ClassicLiteCard through ClassicFactory; all other types go to
 * LiteCardFactory.
 */
package com.ralvelor.nfclib.lite;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.classic.ClassicFactory;
import com.ralvelor.nfclib.interfaces.ICardLite;

public class AndroidLiteCardFactory extends LiteCardFactory {

	private static AndroidLiteCardFactory instance = null;
	/**
	 * Shared by every caller; each getInstance call replaces it, even with null, so getLiteCard
	 * uses the most recently supplied Tag.
	 */
	private static Tag tag;

	AndroidLiteCardFactory() {
	}

	public static AndroidLiteCardFactory getInstance(final Tag tag) {
		if (AndroidLiteCardFactory.instance == null) {
			AndroidLiteCardFactory.instance = new AndroidLiteCardFactory();
		}
		AndroidLiteCardFactory.tag = tag;
		return AndroidLiteCardFactory.instance;
	}

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.lite.LiteCardFactory#getLiteCard(com.ralvelor.nfclib.CustomModules, com.ralvelor.nfclib.CardType)
	 */
	@Override
	public ICardLite getLiteCard(final CustomModules customModules, final CardType type) {
		ICardLite card = null;
		final ClassicFactory factory = ClassicFactory.getInstance();

		switch (type) {
		case MIFAREClassic:
			// MifareClassic.get returns null when the tag lacks the MIFARE Classic technology.
			card = new ClassicLiteCard(factory.getClassic(MifareClassic.get(AndroidLiteCardFactory.tag)));
			break;
		case MIFAREClassicEV1:
			card = new ClassicLiteCard(factory.getClassicEV1(MifareClassic.get(AndroidLiteCardFactory.tag)));
			break;
		default:
			// Types without Android-specific handling fall back to the base factory's choice.
			card = super.getLiteCard(customModules, type);
		}
		return card;
	}
}
