package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.license.LicenseManager;

import java.util.Arrays;

public class DESFireFactory {
    // Counters driving the opaque branch conditions below.
    private static int handlerState = 1;
    private static long decodeKey;
    private static final byte[] NTAG413_VERSION;
    private static DESFireFactory instance;
    private static char[] decodeChars;
    private static int exchangeState;
    static {
        initDecodeChars();
        NTAG413_VERSION = new byte[0];
        DESFireFactory.instance = null;
        int step = handlerState + 61;
        exchangeState = step % 128;
        int parity = step % 2;
    }

    DESFireFactory() {
    }

    public static DESFireFactory getInstance() {
        int step = handlerState + 105;
        exchangeState = step % 128;
        licensed: {
            if ((step % 2 != 0 ? 0 : 1) != 0) {
                if (!LicenseManager.isLicenseValid()) {
                    break licensed;
                }
            } else {
                boolean licenseValid = LicenseManager.isLicenseValid();
                try {
                    int trap = 7 / 0;
                } catch (Throwable e) {
                    throw e;
                }
                if (!licenseValid) {
                    break licensed;
                }
            }
            DESFireFactory current = DESFireFactory.instance;
            if (current == null) {
                DESFireFactory factory = new DESFireFactory();
                DESFireFactory.instance = factory;
                int next = exchangeState + 49;
                handlerState = next % 128;
                if ((next % 2 == 0 ? 34 : 7) != 34) {
                    return factory;
                }
                try {
                    ((DESFireFactory) null).baseHashCode();
                    return factory;
                } catch (Throwable e) {
                    throw e;
                }
            }
            int next = exchangeState + 21;
            handlerState = next % 128;
            if (next % 2 == 0) {
                try {
                    ((DESFireFactory) null).baseHashCode();
                    return current;
                } catch (Throwable e) {
                    throw e;
                }
            }
            return current;
        }
        throw new NxpNfcLibException(DESFireFactory.decodeString(71, '\u0000', 0).intern());
    }

    public IDESFireEV1 getDESFire(CustomModules module) {
        int step = handlerState + 81;
        exchangeState = step % 128;
        int parity = step % 2;
        int present = 1;
        if ((parity != 0 ? 1 : 0) != 0) {
            int marker;
            try {
                int trap = 16 / 0;
                marker = module == null ? 38 : 4;
            } catch (Throwable e) {
                throw e;
            }
            if (marker != 4) {
                return null;
            }
        } else if ((module == null ? 0 : present) == 0) {
            return null;
        }
        if (!LicenseManager.isDESFireEV1Allowed()) {
            throw new NxpNfcLibException(DESFireFactory.decodeString(34, '\u2533', 71).intern());
        }
        DESFireEV1 card = new DESFireEV1(module);
        int next = exchangeState + 47;
        handlerState = next % 128;
        if (next % 2 == 0) {
            try {
                int trap = 65 / 0;
                return card;
            } catch (Throwable e) {
                throw e;
            }
        }
        return card;
    }

    public IDESFireEV1PredictableChallenge getDESFireEV1PredictableChallenge(CustomModules module) {
        int step = handlerState + 103;
        int next = step % 128;
        exchangeState = next;
        int parity = step % 2;
        if ((module == null ? 5 : 60) != 5) {
            if (!LicenseManager.isDESFireEV1Allowed()) {
                throw new NxpNfcLibException(DESFireFactory.decodeString(34, '\u2533', 71).intern());
            }
            return new DESFireEV1PredictableChallenge(module);
        }
        next += 109;
        handlerState = next % 128;
        if ((next % 2 == 0 ? 75 : 43) != 43) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }
        return null;
    }

    public IDESFireEV2 getDESFireEV2(CustomModules module) {
        int zero = 0;
        if ((module == null ? 0 : 1) != 1) {
            int next = exchangeState + 43;
            handlerState = next % 128;
            if (next % 2 == 0) {
                try {
                    int trap = 54 / 0;
                    return null;
                } catch (Throwable e) {
                    throw e;
                }
            }
            return null;
        }
        if (!LicenseManager.isDESFireEV2Allowed()) {
            throw new NxpNfcLibException(DESFireFactory.decodeString(34, '\0', 105).intern());
        }
        DESFireEV2 card = new DESFireEV2(module);
        int next = exchangeState + 91;
        handlerState = next % 128;
        if ((next % 2 != 0 ? 1 : zero) != 1) {
            try {
                int length = ((Object[]) null).length;
                return card;
            } catch (Throwable e) {
                throw e;
            }
        }
        return card;
    }

    public IDESFireEV3 getDESFireEV3(CustomModules module) {
        int step = handlerState + 117;
        exchangeState = step % 128;
        missing: {
            if (step % 2 != 0) {
                int marker;
                try {
                    ((DESFireFactory) null).baseHashCode();
                    marker = module == null ? 61 : 15;
                } catch (Throwable e) {
                    throw e;
                }
                if (marker == 61) {
                    break missing;
                }
            } else if ((module == null ? 0 : 1) == 0) {
                break missing;
            }
            if (!LicenseManager.isDESFireEV2Allowed()) {
                throw new NxpNfcLibException(DESFireFactory.decodeString(34, '\0', 105).intern());
            }
            DESFireEV3 card = new DESFireEV3(module);
            int next = exchangeState + 1;
            handlerState = next % 128;
            int parity = next % 2;
            return card;
        }
        int next = exchangeState + 79;
        handlerState = next % 128;
        if (next % 2 == 0) {
            try {
                int length = ((Object[]) null).length;
                return null;
            } catch (Throwable e) {
                throw e;
            }
        }
        return null;
    }

    public INTag413DNA getNTag413DNA(CustomModules module) {
        int step = exchangeState + 99;
        int next = step % 128;
        handlerState = next;
        int parity = step % 2;
        int zero = 0;
        missing: {
            if (parity == 0) {
                try {
                    int length = ((Object[]) null).length;
                } catch (Throwable e) {
                    throw e;
                }
                if (module == null) {
                    break missing;
                }
            } else if ((module == null ? 16 : 72) == 16) {
                break missing;
            }
            if (!LicenseManager.isNtagAllowed()) {
                throw new NxpNfcLibException(DESFireFactory.decodeString(34, '\0', 139).intern());
            }
            return new NTag413DNA(module);
        }
        next += 57;
        exchangeState = next % 128;
        if ((next % 2 == 0 ? 1 : zero) == 0) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }
        return null;
    }

    public IMIFAREIdentity getMIFAREIdentity(CustomModules module) {
        MIFAREIdentity identity = new MIFAREIdentity(module);
        int step = handlerState + 85;
        exchangeState = step % 128;
        if ((step % 2 != 0 ? 1 : 0) != 1) {
            return identity;
        }
        try {
            int trap = 83 / 0;
            return identity;
        } catch (Throwable e) {
            throw e;
        }
    }

    public IDESFireLight getDESFireLight(CustomModules module) {
        DESFireLightImpl light = new DESFireLightImpl(module);
        int step = exchangeState + 81;
        handlerState = step % 128;
        int parity = step % 2;
        return light;
    }

    public INTAG424DNA getNTAG424DNA(CustomModules module) {
        int step = handlerState + 111;
        int next = step % 128;
        exchangeState = next;
        int parity = step % 2;
        if ((module == null ? 95 : 21) != 95) {
            if (!LicenseManager.isNtagAllowed()) {
                throw new NxpNfcLibException(DESFireFactory.decodeString(34, '\0', 173).intern());
            }
            return new NTAG424DNAImpl(module);
        }
        next += 19;
        handlerState = next % 128;
        int nextParity = next % 2;
        return null;
    }

    public INTAG424DNATT getNTAG424DNATT(CustomModules module) {
        if ((module == null ? 1 : 0) != 1) {
            if (!LicenseManager.isNtagAllowed()) {
                throw new NxpNfcLibException(DESFireFactory.decodeString(37, '\u059a', 207).intern());
            }
            NTAG424DNATTImpl tag = new NTAG424DNATTImpl(module);
            int step = handlerState + 67;
            exchangeState = step % 128;
            if ((step % 2 != 0 ? 81 : 26) != 26) {
                try {
                    ((DESFireFactory) null).baseHashCode();
                    return tag;
                } catch (Throwable e) {
                    throw e;
                }
            }
            return tag;
        }
        int step = handlerState + 1;
        int next = exchangeState = step % 128;
        int parity = step % 2;
        int last = next + 69;
        handlerState = last % 128;
        if ((last % 2 == 0 ? 0 : 1) != 1) {
            try {
                int trap = 82 / 0;
                return null;
            } catch (Throwable e) {
                throw e;
            }
        }
        return null;
    }

    public boolean isCardDESFireEV1(CustomModules module) {
        byte[] version = this.getVersionFromDESFireCard(module, CardType.DESFireEV1);
        if (version == null) {
            return false;
        }
        if (version.length == 28) {
            int step = handlerState + 39;
            int next = step % 128;
            exchangeState = next;
            if (step % 2 != 0 ? (version[1] == 5 ? 0 : 1) == 0 : version[0] == 4) {
                if (version[3] == 1) {
                    int second = next + 1;
                    handlerState = second % 128;
                    if (second % 2 == 0 ? version[1] != 1 : (version[1] == 1 ? 1 : 0) != 1) {
                        return false;
                    }
                    int third = next + 69;
                    handlerState = third % 128;
                    if ((third % 2 == 0 ? 47 : 69) != 47) {
                        return true;
                    }
                    try {
                        ((DESFireFactory) null).baseHashCode();
                        return true;
                    } catch (Throwable e) {
                        throw e;
                    }
                }
                return false;
            }
        }
        int step = exchangeState + 45;
        handlerState = step % 128;
        int parity = step % 2;
        return false;
    }

    public boolean isCardDESFireEV2(CustomModules module) {
        int step = exchangeState + 25;
        handlerState = step % 128;
        missing: {
            byte[] version;
            if (step % 2 == 0) {
                version = this.getVersionFromDESFireCard(module, CardType.DESFireEV2);
                try {
                    int trap = 99 / 0;
                } catch (Throwable e) {
                    throw e;
                }
                if (version == null) {
                    break missing;
                }
            } else {
                version = this.getVersionFromDESFireCard(module, CardType.DESFireEV2);
                if ((version == null ? 54 : 2) == 54) {
                    break missing;
                }
            }
            if (version.length == 28) {
                int next = exchangeState + 103;
                handlerState = next % 128;
                int parity = next % 2;
                if (version[0] == 4) {
                    return version[3] == 18;
                }
            }
            int next = exchangeState + 97;
            handlerState = next % 128;
            if ((next % 2 == 0 ? 95 : 88) != 95) {
                return false;
            }
            try {
                int trap = 20 / 0;
                return false;
            } catch (Throwable e) {
                throw e;
            }
        }
        int next = handlerState + 79;
        exchangeState = next % 128;
        if (next % 2 != 0) {
            try {
                ((DESFireFactory) null).baseHashCode();
                return false;
            } catch (Throwable e) {
                throw e;
            }
        }
        return false;
    }

    public boolean isCardNTag413DNA(CustomModules module) {
        int step = handlerState + 97;
        exchangeState = step % 128;
        int parity = step % 2;
        byte[] version = this.getVersionFromNTag413Card(module);
        boolean absent = false;
        if (version == null) {
            int next = exchangeState + 111;
            handlerState = next % 128;
            return (next % 2 == 0 ? 66 : 71) != 71 ? true : absent;
        }
        if (version.length >= 7) {
            int next = exchangeState + 105;
            handlerState = next % 128;
            return (next % 2 == 0 ? 75 : 87) != 75
                    ? Arrays.equals(Arrays.copyOf(version, 7), DESFireFactory.NTAG413_VERSION)
                    : Arrays.equals(Arrays.copyOf(version, 30), DESFireFactory.NTAG413_VERSION);
        }
        return false;
    }

    private byte[] getVersionFromNTag413Card(CustomModules module) {
        byte[] version = new byte[0];
        IDESFireEV1 desfire = new DESFireEV2(module);
        queried: {
            Throwable error;
            failed: {
                try {
                    version = desfire.getVersion();
                    if ((version.length < 3 ? 66 : 27) == 27) {
                        break queried;
                    }
                } catch (Exception ex) {
                    error = ex;
                    break failed;
                }
                int step = handlerState + 95;
                exchangeState = step % 128;
                int parity = step % 2;
                try {
                    module.getLogger().log(ILogger.LogLevel.DEBUG, "", DESFireFactory.decodeString(27, '\u0000', 244).intern());
                    desfire.getReader().close();
                    desfire.getReader().connect();
                    desfire.setCommandSet(IDESFireEV1.CommandSet.ISO);
                    version = desfire.getVersion();
                } catch (Exception ex) {
                    error = ex;
                    break failed;
                }
                int next = exchangeState + 17;
                handlerState = next % 128;
                int nextParity = next % 2;
                break queried;
            }
            module.getLogger().log(ILogger.LogLevel.DEBUG, "", error.getMessage(), error);
        }
        if ((version.length <= 3 ? 1 : 0) != 0) {
            try {
                module.getLogger().log(ILogger.LogLevel.DEBUG, "", DESFireFactory.decodeString(27, '\u0000', 271).intern());
                desfire.getReader().close();
                desfire.getReader().connect();
                desfire.setCommandSet(IDESFireEV1.CommandSet.ISO);
                version = desfire.getVersion();
            } catch (Exception ex) {
                module.getLogger().log(ILogger.LogLevel.DEBUG, "", ex.getMessage(), ex);
            }
        }
        Throwable error;
        try {
            if ((desfire.getReader().isConnected() ? 44 : 99) == 99) {
                return version;
            }
        } catch (Exception ex) {
            error = ex;
            module.getLogger().log(ILogger.LogLevel.DEBUG, "", error.getMessage(), error);
            return version;
        }
        int step = handlerState + 105;
        exchangeState = step % 128;
        int parity = step % 2;
        try {
            desfire.getReader().close();
            return version;
        } catch (Exception ex) {
            error = ex;
        }
        module.getLogger().log(ILogger.LogLevel.DEBUG, "", error.getMessage(), error);
        return version;
    }

    private byte[] getVersionFromDESFireCard(CustomModules module, CardType desfireCardType) {
        int step = handlerState + 15;
        exchangeState = step % 128;
        int parity = step % 2;
        int zero = 0;
        byte[] version = new byte[0];
        IDESFireEV1 desfire;
        if ((desfireCardType == CardType.DESFireEV1 ? 0 : 1) != 0) {
            if ((desfireCardType == CardType.DESFireEV2 ? 74 : 35) != 74) {
                if (desfireCardType == CardType.NTag413DNA) {
                    desfire = new DESFireEV2(module);
                } else {
                    desfire = null;
                }
            } else {
                if (!LicenseManager.isDESFireEV2Allowed()) {
                    throw new NxpNfcLibException(DESFireFactory.decodeString(34, '\0', 105).intern());
                }
                desfire = new DESFireEV2(module);
            }
        } else {
            if (!LicenseManager.isDESFireEV1Allowed()) {
                throw new NxpNfcLibException(DESFireFactory.decodeString(34, '\u2533', 71).intern());
            }
            desfire = new DESFireEV1(module);
        }
        queried: {
            if (desfire != null) {
                Throwable error;
                failed: {
                    try {
                        version = desfire.getVersion();
                        if ((version.length < 3 ? 50 : 45) == 45) {
                            break queried;
                        }
                    } catch (Exception ex) {
                        error = ex;
                        break failed;
                    }
                    int next = handlerState + 19;
                    exchangeState = next % 128;
                    int nextParity = next % 2;
                    try {
                        module.getLogger().log(ILogger.LogLevel.DEBUG, "", DESFireFactory.decodeString(27, '\u0000', 244).intern());
                        desfire.getReader().close();
                        desfire.getReader().connect();
                        desfire.setCommandSet(IDESFireEV1.CommandSet.ISO);
                        version = desfire.getVersion();
                        break queried;
                    } catch (Exception ex) {
                        error = ex;
                    }
                }
                module.getLogger().log(ILogger.LogLevel.DEBUG, "", error.getMessage(), error);
            }
        }
        if (version.length <= 3) {
            int next = exchangeState + 71;
            handlerState = next % 128;
            int nextParity = next % 2;
            Throwable error;
            failed: {
                try {
                    module.getLogger().log(ILogger.LogLevel.DEBUG, "", DESFireFactory.decodeString(27, '\u0000', 271).intern());
                    if (desfire == null) {
                        return version;
                    }
                } catch (Exception ex) {
                    error = ex;
                    break failed;
                }
                int retry = exchangeState + 3;
                handlerState = retry % 128;
                int retryBranch = retry % 2 == 0 ? 1 : zero;
                try {
                    if (retryBranch != 1) {
                        desfire.getReader().close();
                        desfire.getReader().connect();
                        desfire.setCommandSet(IDESFireEV1.CommandSet.ISO);
                        return desfire.getVersion();
                    }
                    desfire.getReader().close();
                    desfire.getReader().connect();
                    desfire.setCommandSet(IDESFireEV1.CommandSet.ISO);
                    version = desfire.getVersion();
                } catch (Exception ex) {
                    error = ex;
                    break failed;
                }
                try {
                    ((DESFireFactory) null).baseHashCode();
                    return version;
                } catch (Exception ex) {
                    error = ex;
                } catch (Throwable ex) {
                    throw ex;
                }
            }
            module.getLogger().log(ILogger.LogLevel.DEBUG, "", error.getMessage(), error);
        }
        return version;
    }

    public boolean isCardMIFAREIdentity(CustomModules module) {
        try {
            IMIFAREIdentity identity = new MIFAREIdentity(module);
            notFound: {
                Throwable failure;
                Throwable error;
                failed: {
                    byte[] fci;
                    try {
                        try {
                            identity.getReader().close();
                            identity.getReader().connect();
                            fci = identity.selectMIFAREIdentityAppAndReturnFCI();
                            if ((fci != null ? 31 : 62) != 31) {
                                break notFound;
                            }
                        } catch (Exception ex) {
                            error = ex;
                            break failed;
                        }
                    } catch (Throwable ex) {
                        failure = ex;
                        identity.getReader().close();
                        throw failure;
                    }
                    int step = handlerState + 57;
                    exchangeState = step % 128;
                    int parity = step % 2;
                    mismatch: {
                        try {
                            try {
                                if (fci.length <= 0) {
                                    break notFound;
                                }
                                if ((fci[0] & 0xff) != 170
                                        || ((fci[2] & 0xff) != 193 ? 0 : 1) != 1 && (fci[2] & 0xff) != 194) {
                                    break mismatch;
                                }
                                if ((MIFAREIdentityUtility.getInstance().getFCIInfoObjectForC1Type(fci).getIdentityType()
                                        .contains(DESFireFactory.decodeString(15, '\u0000', 298).intern()) ? 26 : 80) == 80) {
                                    break mismatch;
                                }
                            } catch (Exception ex) {
                                error = ex;
                                break failed;
                            }
                        } catch (Throwable ex) {
                            failure = ex;
                            identity.getReader().close();
                            throw failure;
                        }
                        int next = handlerState + 33;
                        exchangeState = next % 128;
                        int nextParity = next % 2;
                        try {
                            try {
                                identity.getReader().close();
                            } catch (Exception ex) {
                                error = ex;
                                break failed;
                            }
                        } catch (Throwable ex) {
                            failure = ex;
                            identity.getReader().close();
                            throw failure;
                        }
                        identity.getReader().close();
                        int last = exchangeState + 89;
                        handlerState = last % 128;
                        int lastParity = last % 2;
                        return true;
                    }
                    identity.getReader().close();
                    return false;
                }
                try {
                    module.getLogger()
                            .log(ILogger.LogLevel.DEBUG, DESFireFactory.decodeString(11, '\u66d7', 313).intern(),
                            new StringBuilder().append(DESFireFactory.decodeString(18, '\u1b6c', 324).intern())
                            .append(error.getMessage()).toString());
                    identity.getReader().close();
                } catch (Throwable ex) {
                    failure = ex;
                    identity.getReader().close();
                    throw failure;
                }
                identity.getReader().close();
                identity.getReader().close();
                return false;
            }
            identity.getReader().close();
            int step = handlerState + 49;
            exchangeState = step % 128;
            int parity = step % 2;
            identity.getReader().close();
            return false;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isCardDESFireEV3(byte[] versionInfo) {
        if (versionInfo != null && versionInfo.length == 28) {
            int step = exchangeState + 35;
            int next = step % 128;
            handlerState = next;
            int parity = step % 2;
            if (versionInfo[0] == 4 && versionInfo[1] == 1
                    && (((versionInfo[2] != 1 ? 48 : 59) == 59 || (versionInfo[2] == 2 ? 13 : 48) == 13)
                    && (versionInfo[3] == 51 ? 1 : 83) == 1)) {
                next += 53;
                int later = next % 128;
                exchangeState = later;
                int laterParity = next % 2;
                if (versionInfo[6] == 5) {
                    later += 113;
                    handlerState = later % 128;
                    int lastParity = later % 2;
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isCardDESFireEV3C(byte[] versionInfo) {
        int base = handlerState;
        int step = base + 47;
        exchangeState = step % 128;
        missing: {
            if (step % 2 != 0) {
                try {
                    int length = ((Object[]) null).length;
                } catch (Throwable e) {
                    throw e;
                }
                if (versionInfo == null) {
                    break missing;
                }
            } else if (versionInfo == null) {
                break missing;
            }
            base += 7;
            int next = base % 128;
            exchangeState = next;
            if ((base % 2 != 0 ? (versionInfo.length == 38 ? 1 : 0) == 1 : versionInfo.length == 28) && versionInfo[0] == 4) {
                next += 107;
                int later = next % 128;
                handlerState = later;
                int parity = next % 2;
                if (versionInfo[1] == 1) {
                    later += 117;
                    exchangeState = later % 128;
                    if ((((later % 2 != 0 ? 93 : 86) != 86 ? versionInfo[4] == 1 : (versionInfo[2] != 1 ? 3 : 20) == 20)
                            || versionInfo[2] == 2)
                            && versionInfo[3] == 51 && versionInfo[6] == 4) {
                        return true;
                    }
                }
            }
        }
        int last = handlerState + 15;
        exchangeState = last % 128;
        if (last % 2 != 0) {
            try {
                int length = ((Object[]) null).length;
                return false;
            } catch (Throwable e) {
                throw e;
            }
        }
        return false;
    }

    // Decodes a string from the character table using the given key and position.
    private static String decodeString(int length, char key, int offset) {
        int step = handlerState + 125;
        exchangeState = step % 128;
        if (step % 2 != 0) {}
        char[] chars = new char[length];
        for (int index = 0; (index < length ? 0 : 1) != 1; index++) {
            chars[index] = (char) (int) (decodeChars[offset + index] ^ index * decodeKey ^ key);
        }
        String finalString = new String(chars);
        int next = handlerState + 77;
        exchangeState = next % 128;
        int parity = next % 2;
        return finalString;
    }

    static void initDecodeChars() {
        DESFireFactory.decodeChars = new char[0];
        DESFireFactory.decodeKey = 5967707798695939140L;
    }

    // Throws any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private int baseHashCode() {
        return super.hashCode();
    }
}
