/*
 * Maps a CardType to an ICardLite adapter. It asks the matching family factory singleton for the
 * card object built on the given CustomModules, then wraps that object in the family's lite
 * adapter. The Ultralight and NTag adapters also receive the CustomModules, while the ICode
 * adapter gets only the card. The class holds no fields, and each successful call builds a new
 * adapter. Any type not listed is rejected by the default branch.
 */
package com.ralvelor.nfclib.lite;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.NotSupportedException;
import com.ralvelor.nfclib.icode.ICodeFactory;
import com.ralvelor.nfclib.interfaces.ICardLite;
import com.ralvelor.nfclib.ntag.NTagFactory;
import com.ralvelor.nfclib.ultralight.UltralightFactory;

/**
 * Hands out the uniform ICardLite access for a detected card type, through the (licence-gated)
 * family factories. Platform factories add the types that need the platform's tag.
 */
public abstract class LiteCardFactory {

    /**
     * customModules goes unchanged to the factory getter and, for the Ultralight and NTag
     * branches, to the adapter as well, so both work on the same modules. The method is public and
     * non-final, so a subclass can override it to add branches.
     */
    public ICardLite getLiteCard(CustomModules customModules, CardType type) {
        // A null type makes the enum switch throw NullPointerException before any case is reached.
        switch (type) {
            case Ultralight:
                return new UltralightCardLite(UltralightFactory.getInstance().getUltralight(customModules), customModules);
            case UltralightC:
                return new UltralightCardLite(UltralightFactory.getInstance().getUltralightC(customModules), customModules);
            // Both EV1 variants map to the same getUltralightEV1 call; the type value itself is
            // not passed to the factory.
            case UltralightEV1_11:
            case UltralightEV1_21:
                return new UltralightCardLite(UltralightFactory.getInstance().getUltralightEV1(customModules), customModules);
            // Both Nano variants likewise share one getUltralightNano call, and the type is not
            // passed on.
            case UltralightNano_40:
            case UltralightNano_48:
                return new UltralightCardLite(UltralightFactory.getInstance().getUltralightNano(customModules), customModules);
            // Each NTag type, including the I2C and I2C plus variants, has its own NTagFactory
            // getter and is wrapped in TagCardLite.
            case NTag203X:
                return new TagCardLite(NTagFactory.getInstance().getNTAG203x(customModules), customModules);
            case NTag210:
                return new TagCardLite(NTagFactory.getInstance().getNTAG210(customModules), customModules);
            case NTag210u:
                return new TagCardLite(NTagFactory.getInstance().getNTAG210u(customModules), customModules);
            case NTag212:
                return new TagCardLite(NTagFactory.getInstance().getNTAG212(customModules), customModules);
            case NTag213:
                return new TagCardLite(NTagFactory.getInstance().getNTAG213(customModules), customModules);
            case NTag215:
                return new TagCardLite(NTagFactory.getInstance().getNTAG215(customModules), customModules);
            case NTag216:
                return new TagCardLite(NTagFactory.getInstance().getNTAG216(customModules), customModules);
            case NTag213F:
                return new TagCardLite(NTagFactory.getInstance().getNTAG213F(customModules), customModules);
            case NTag216F:
                return new TagCardLite(NTagFactory.getInstance().getNTAG216F(customModules), customModules);
            case NTag213TagTamper:
                return new TagCardLite(NTagFactory.getInstance().getNTAG213TagTamper(customModules), customModules);
            case NTagI2C1K:
                return new TagCardLite(NTagFactory.getInstance().getNTAGI2C1K(customModules), customModules);
            case NTagI2C2K:
                return new TagCardLite(NTagFactory.getInstance().getNTAGI2C2K(customModules), customModules);
            case NTagI2CPlus1K:
                return new TagCardLite(NTagFactory.getInstance().getNTAGI2CPlus1K(customModules), customModules);
            case NTagI2CPlus2K:
                return new TagCardLite(NTagFactory.getInstance().getNTAGI2CPlus2K(customModules), customModules);
            // ICode adapters are built from the card alone; customModules reaches them only
            // through the factory getter.
            case ICodeSLI:
                return new ICodeLiteCard(ICodeFactory.getInstance().getICodeSLI(customModules));
            case ICodeSLIS:
                return new ICodeLiteCard(ICodeFactory.getInstance().getICodeSLIS(customModules));
            case ICodeSLIL:
                return new ICodeLiteCard(ICodeFactory.getInstance().getICodeSLIL(customModules));
            case ICodeSLIX:
                return new ICodeLiteCard(ICodeFactory.getInstance().getICodeSLIX(customModules));
            case ICodeSLIXS:
                return new ICodeLiteCard(ICodeFactory.getInstance().getICodeSLIXS(customModules));
            case ICodeSLIXL:
                return new ICodeLiteCard(ICodeFactory.getInstance().getICodeSLIXL(customModules));
            case ICodeSLIX2:
                return new ICodeLiteCard(ICodeFactory.getInstance().getICodeSLIX2(customModules));
            case ICodeDNA:
                return new ICodeLiteCard(ICodeFactory.getInstance().getICodeDNA(customModules));
            // Every CardType without a case ends here, and the NotSupportedException message is
            // type.getTagName().
            default:
                throw new NotSupportedException(type.getTagName());
        }
    }
}
