package com.ralvelor.nfclib.classic;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;

import com.ralvelor.nfclib.CardType;

/** MIFARE Classic EV1 over android.nfc.tech.MifareClassic. */
public class MFClassicEV1 extends MFClassic implements IMFClassicEV1 {

    public MFClassicEV1(MifareClassic mifareClassic) {
        super(mifareClassic);
    }

    public static IMFClassicEV1 getClassicEV1(Tag tag) {
        MifareClassic classic = tag == null ? null : MifareClassic.get(tag);
        return classic == null ? null : new MFClassicEV1(classic);
    }

    @Override
    public CardType getType() {
        return CardType.MIFAREClassicEV1;
    }

    /**
     * The originality signature of a Classic EV1 needs NXP's originality key and public key, which
     * this library does not hold, so the check never reports an original card.
     */
    @Override
    public boolean doOriginalityCheck() {
        return false;
    }
}
