package com.ralvelor.nfclib;

/** The card families and types the library detects. */
public enum CardType {
    UnknownCard,
    MIFAREClassic, MIFAREClassicEV1,
    Ultralight, UltralightC, UltralightEV1_11, UltralightEV1_21, UltralightNano_40, UltralightNano_48,
    NTag203X, NTag210, NTag210u, NTag212, NTag213, NTag215, NTag216, NTag213F, NTag216F, NTag213TagTamper,
    NTagI2C1K, NTagI2C2K, NTagI2CPlus1K, NTagI2CPlus2K,
    NTag413DNA, NTAG424DNA, NTAG424DNATagTamper,
    NTAG5Boost, NTAG5Link, NTAG5Switch,
    ICodeSLI, ICodeSLIS, ICodeSLIL, ICodeSLIX, ICodeSLIXS, ICodeSLIXL, ICodeSLIX2, ICodeDNA,
    DESFireEV1, DESFireEV2, DESFireEV3, DESFireLight, MIFAREIdentity,
    PlusSL0, PlusSL1, PlusSL3, PlusEV1SL0, PlusEV1SL1, PlusEV1SL3, PlusEV2SL0, PlusEV2SL1, PlusEV2SL3;

    /** The name a card's details show for this type. */
    public String getTagName() {
        return name();
    }
}
