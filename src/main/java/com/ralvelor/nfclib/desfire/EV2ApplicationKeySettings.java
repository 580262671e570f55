package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.UsageException;

/**
 * Structure to hold EV2 Key Settings.
 */
public class EV2ApplicationKeySettings extends EV1ApplicationKeySettings {

    /**
     * Key settings 3 present byte value.
     */
    protected static final byte KEYSETTING3_PRESENT = (byte) 0x10;

    /**
     * Indication of application capability data.
     */
    protected boolean applicationCapabilityData = false;

    /**
     * Indication of application VC keys.
     */
    protected boolean applicationVCKeys = false;

    /**
     * Indication of application key sets.
     */
    protected boolean applicationKeySets = false;

    /**
     * Version of active key set.
     */
    protected int activeKeySetVersion = 0;

    /**
     * Number of key sets.
     */
    protected int numberOfKeySets = 0;

    /**
     * Maximum key size.
     */
    protected int maxKeySize = 0;

    /**
     * Right to roll key sets.
     */
    protected byte rollKeysetAccessRight = 0;

    EV2ApplicationKeySettings() {
    }

    /**
     * Constructor for byte size of key settings 1, key settings 2, key settings 3, active version of application
     * key set, number of application key sets, maximum key size and right to roll key sets.
     *
     * @param keySettings1          the key settings 1
     * @param keySettings2          the key settings 2
     * @param keySettings3          the key settings 3
     * @param appKeySetVersion      the app key set version
     * @param numberOfKeySets       the number of key sets
     * @param maxKeySize            the max key size
     * @param rollKeysetAccessRight the roll keyset access right
     */
    public EV2ApplicationKeySettings(byte keySettings1, byte keySettings2, byte keySettings3, byte appKeySetVersion,
                                     byte numberOfKeySets, byte maxKeySize, byte rollKeysetAccessRight) {
        super(keySettings1, keySettings2);
        if ((keySettings2 & KEYSETTING3_PRESENT) == KEYSETTING3_PRESENT) {

            setApplicationKeySets((keySettings3 & 0x01) == 0x01);

            setApplicationVCKeys((keySettings3 & 0x02) == 0x02);

            setApplicationCapabilityData((keySettings3 & 0x04) == 0x04);
        }

        if (isApplicationKeySetsSet()) {
            setActiveKeySetVersion(appKeySetVersion);
            setNumberOfKeySets(numberOfKeySets);
            setMaxKeySize(maxKeySize);
            setRollKeysetAccessRight(rollKeysetAccessRight);
        }

    }

    /**
     * Constructor for byte array (key settings 1, key settings 2, key settings 3, active version of application
     * key set, number of application key sets, maximum key size and right to roll key sets).
     *
     * @param keySettings the key settings bytes
     */
    public EV2ApplicationKeySettings(byte[] keySettings) {
        super(keySettings);
        if ((keySettings[1] & KEYSETTING3_PRESENT) == KEYSETTING3_PRESENT) {
            if (keySettings.length >= 3) {
                setApplicationKeySets((keySettings[2] & 0x01) == 0x01);

                setApplicationVCKeys((keySettings[2] & 0x02) == 0x02);

                setApplicationCapabilityData((keySettings[2] & 0x04) == 0x04);
            }
        }

        if (isApplicationKeySetsSet() && keySettings.length >= 4) {
            setActiveKeySetVersion(keySettings[3]);
        }
        if (isApplicationKeySetsSet() && keySettings.length >= 5) {
            setNumberOfKeySets(keySettings[4]);
        }
        if (isApplicationKeySetsSet() && keySettings.length >= 6) {
            setMaxKeySize(keySettings[5]);
        }
        if (isApplicationKeySetsSet() && keySettings.length >= 7) {
            setRollKeysetAccessRight((byte) (keySettings[6] & 0x07));
        }
    }

    /**
     * @param respArray EV2ApplicationKeySettings from the card
     * @return EV2ApplicationKeySettings
     */
    static EV2ApplicationKeySettings createEV2ApplicationKeySettings(byte[] respArray) {
        EV2ApplicationKeySettings appKeysSettings = new EV2ApplicationKeySettings();

        byte data = (byte) (respArray[0] & 0x0F);
        //bit 3 to know if application key settings are configuarable
        if ((data & 0x08) == 0x08) {
            appKeysSettings.setAppKeySettingsChangeable(true);
        } else {
            appKeysSettings.setAppKeySettingsChangeable(false);
        }

        //bit 0 to know if application Master key settings are configurable
        if ((data & 0x01) == 0x01) {
            appKeysSettings.setAppMasterKeyChangeable(true);
        } else {
            appKeysSettings.setAppMasterKeyChangeable(false);
        }

        //bit1 to know if authentication is required for Directory managment or File manangement.
        if ((data & 0x02) == 0x02) {
            appKeysSettings.setAuthenticationRequiredForFileManagement(false);
        } else {
            appKeysSettings.setAuthenticationRequiredForFileManagement(true);
        }

        //bit2 to know if authentication is required for Directory configuration data or File
        // configuration data.
        if ((data & 0x04) == 0x04) {
            appKeysSettings.setAuthenticationRequiredForFileConfigurationData(false);
        } else {
            appKeysSettings.setAuthenticationRequiredForFileConfigurationData(true);
        }

        // key setting to determine who can change keys
        appKeysSettings.appKeyChangeAccessRight = (byte) (((respArray[0] & 0xF0) >> 4) & 0xF);

        //byte 1 - max key count
        appKeysSettings.setMaxNumberOfApplicationKeys((byte) (respArray[1] & 0x0F));
        //byte 1 - crypto
        appKeysSettings.setKeyTypeOfApplicationKeys(getKeyTypeBaseOnKeySettingBytes(respArray[1]));

        appKeysSettings.setIsoFileIdentifierPresent(false);

        if (respArray.length >= 3) {
            appKeysSettings.setActiveKeySetVersion(respArray[2]);
        }
        if (respArray.length >= 4) {
            appKeysSettings.setApplicationKeySets(true);
            appKeysSettings.setNumberOfKeySets(respArray[3]);
        }
        if (respArray.length >= 5) {
            appKeysSettings.setMaxKeySize(respArray[4]);
        }
        if (respArray.length >= 6) {
            appKeysSettings.setRollKeysetAccessRight((byte) (respArray[5] & 0x07));
        }
        return appKeysSettings;
    }

    /**
     * Gets the application capability data is set.
     *
     * @return true, if application capability data is set, false otherwise
     */
    public boolean isApplicationCapabilityDataSet() {
        return applicationCapabilityData;
    }

    /**
     * Sets the application capability data.
     *
     * @param applicationCapabilityData the new application capability data
     */
    void setApplicationCapabilityData(boolean applicationCapabilityData) {
        this.applicationCapabilityData = applicationCapabilityData;
    }

    /**
     * Checks whether application VC keys are set.
     *
     * @return true, if application VC keys are set, false otherwise
     */
    public boolean isApplicationVCKeysSet() {
        return applicationVCKeys;
    }

    /**
     * Sets the application VC keys.
     *
     * @param applicationVCKeys the new application VC keys
     */
    void setApplicationVCKeys(boolean applicationVCKeys) {
        this.applicationVCKeys = applicationVCKeys;
    }

    /**
     * Checks whether application keys are set.
     *
     * @return true, if application keys are set, false otherwise
     */
    public boolean isApplicationKeySetsSet() {
        return applicationKeySets;
    }

    /**
     * Sets the application key sets.
     *
     * @param applicationKeySets the new application key sets
     */
    void setApplicationKeySets(boolean applicationKeySets) {
        this.applicationKeySets = applicationKeySets;
    }

    /**
     * Gets the active key set version.
     *
     * @return the active key set version
     */
    public int getActiveKeySetVersion() {
        return activeKeySetVersion;
    }

    /**
     * Gets the application key set version.
     *
     * @return the application key set version
     */
    int getApplicationKeySetVersion() {
        return activeKeySetVersion;
    }

    /**
     * Sets the active key set version.
     *
     * @param activeKeySetVersion the new active key set version
     */
    void setActiveKeySetVersion(int activeKeySetVersion) {
        this.activeKeySetVersion = activeKeySetVersion;
    }

    /**
     * @return number of key sets of the PICC application
     */
    public int getNumberOfKeySets() {
        return numberOfKeySets;
    }

    /**
     * @param numberOfKeySets number of key sets in the PICC
     */
    void setNumberOfKeySets(int numberOfKeySets) {
        this.numberOfKeySets = numberOfKeySets;
    }

    /**
     * Gets the max key size.
     *
     * @return the max key size
     */
    public int getMaxKeySize() {
        return maxKeySize;
    }

    /**
     * Sets the max key size.
     *
     * @param maxKeySize the new max key size
     */
    void setMaxKeySize(int maxKeySize) {
        this.maxKeySize = maxKeySize;
    }

    /**
     * Gets the right to roll keyset access right.
     *
     * @return the roll keyset access right
     */
    public byte getRollKeysetAccessRight() {
        return rollKeysetAccessRight;
    }

    /**
     * Sets the right to roll keyset access right.
     *
     * @param rollKeysetAccessRight the new right to roll keyset access right
     */
    void setRollKeysetAccessRight(byte rollKeysetAccessRight) {
        this.rollKeysetAccessRight = rollKeysetAccessRight;
    }

    /**
     * Gets the key settings as a byte array, without key settings 3 and the key set bytes.
     *
     * @return A byte array with the base key settings
     */
    public byte[] toByteArrayEV2() {
        return super.toByteArray();
    }

    /**
     * Gets the data representing the EV2 key settings as a byte array.
     *
     * @return A byte array which can be interpreted as EV2 key settings
     */
    @Override
    public byte[] toByteArray() {
        byte[] result = super.toByteArray();

        boolean isAppKeySetsPresent = false;
        if (applicationCapabilityData || applicationVCKeys || applicationKeySets) {
            result[1] |= KEYSETTING3_PRESENT;
            isAppKeySetsPresent = true;
        }

        byte keySetting3 = 0x00;

        byte[] finishingBytes = new byte[]{(byte) activeKeySetVersion, (byte) numberOfKeySets, (byte) maxKeySize,
                rollKeysetAccessRight};

        if (applicationCapabilityData) {
            keySetting3 |= 0x04;
        }
        if (applicationVCKeys) {
            keySetting3 |= 0x02;
        }
        boolean isRollKeySetSupported = false;
        if (applicationKeySets) {
            keySetting3 |= 0x01;
            isRollKeySetSupported = true;
        }

        if (isAppKeySetsPresent) {
            if (isRollKeySetSupported) {
                result = CustomModules.getUtility().append(new byte[][]{result, {keySetting3},
                        finishingBytes});
            } else {
                result = CustomModules.getUtility().append(new byte[][]{result, {keySetting3}});

            }
        }

        return result;
    }


    /**
     * The Class Builder.
     */
    public static class Builder extends EV1ApplicationKeySettings.Builder {
        // Counters that only select between equivalent and throwing branches.
        private static int flowCounter = 0;
        private static int flowState = 1;
        // State of the string decoder.
        private static char[] decodeTable = {};
        private static boolean decodeFromChars = true;
        private static int decodeShift = 61;
        private static boolean decodeFromBytes = true;
        /**
         * Indication of application capability data
         */
        private boolean applicationCapabilityData = false;
        /**
         * Indication of application VC keys.
         */
        private boolean applicationVCKeys = false;
        /**
         * Indication of application key sets.
         */
        private boolean applicationKeySets = false;
        /**
         * Active key set version.
         */
        private int activeKeySetVersion = 0;
        /**
         * Number of key sets.
         */
        private int numberOfKeySets = 2;
        /**
         * Maximum key size.
         */
        private int maxKeySize = 24;
        /**
         * Right to roll key sets.
         */
        private byte rollKeysetAccessRight = (byte) 0x0;

        /*
         * (non-Javadoc)
         * @see
         * com.ralvelor.nfclib.desfire.EV1ApplicationKeySettings.Builder#build()
         */
        @Override
        public EV1ApplicationKeySettings build() {
            int n = flowCounter + 9;
            flowState = n % 128;
            if (n % 2 == 0) {
                EV2ApplicationKeySettings result = buildInternal();
                int length = ((Object[]) null).length;
                return result;
            }
            return buildInternal();
        }

        /**
         * EV2 specific Builder patterns.
         * <p>
         * Application key change access rights.
         *
         * @param permission the new app key change access right
         * @return the builder
         * @see com.ralvelor.nfclib.desfire.EV1ApplicationKeySettings.Builder#setAppKeyChangeAccessRight(byte)
         */
        @Override
        public EV1ApplicationKeySettings.Builder setAppKeyChangeAccessRight(byte permission) {
            int n = flowState + 53;
            flowCounter = n % 128;
            int parity = n % 2;
            EV1ApplicationKeySettings.Builder result = setAppKeyChangeAccessRightInternal(permission);
            int n2 = flowCounter + 45;
            flowState = n2 % 128;
            int parity2 = n2 % 2;
            return result;
        }

        /**
         * Is the Application Key change to be allowed?.
         * <p>
         * true / false whether Application Master key settings are allowed to be
         * changed after creation of application.
         *
         * @param allow the allow
         * @return the builder
         * @see com.ralvelor.nfclib.desfire.EV1ApplicationKeySettings.Builder#setAppKeySettingsChangeable(boolean)
         */
        @Override
        public EV1ApplicationKeySettings.Builder setAppKeySettingsChangeable(boolean allow) {
            int n = flowState + 53;
            flowCounter = n % 128;
            int parity = n % 2;
            EV1ApplicationKeySettings.Builder result = setAppKeySettingsChangeableInternal(allow);
            int n2 = flowState + 117;
            flowCounter = n2 % 128;
            if (n2 % 2 != 0) {
                int n3 = 58 / 0;
            }
            return result;
        }

        /**
         * Is App Master key changeable?.
         * <p>
         * Allow App Master Key to be changeable or not.
         *
         * @param allow the allow
         * @return the builder
         * @see com.ralvelor.nfclib.desfire.EV1ApplicationKeySettings.Builder#setAppMasterKeyChangeable(boolean)
         */
        @Override
        public EV1ApplicationKeySettings.Builder setAppMasterKeyChangeable(boolean allow) {
            int n = flowState + 11;
            flowCounter = n % 128;
            int n2 = n % 2 == 0 ? 1 : 0;
            EV1ApplicationKeySettings.Builder result = setAppMasterKeyChangeableInternal(allow);
            if (n2 == 0) {
                int length = ((Object[]) null).length;
            }
            int n3 = flowState + 23;
            flowCounter = n3 % 128;
            if (n3 % 2 == 0) return result;
            int n4 = 62 / 0;
            return result;
        }

        /**
         * Is authentication required for Directory configuration data or File
         * configuration data for all files under a DF.
         *
         * @param authenticationRequired the authentication required for Directory
         *                               configuration data
         * @return the builder
         * @see com.ralvelor.nfclib.desfire.EV1ApplicationKeySettings.Builder#setAuthenticationRequiredForDirectoryConfigurationData(boolean)
         */
        @Override
        public EV1ApplicationKeySettings.Builder setAuthenticationRequiredForDirectoryConfigurationData(boolean authenticationRequired) {
            int n = flowState + 51;
            flowCounter = n % 128;
            int parity = n % 2;
            EV1ApplicationKeySettings.Builder result = setAuthenticationRequiredForDirectoryConfigurationDataInternal(authenticationRequired);
            int n2 = flowCounter + 97;
            flowState = n2 % 128;
            int parity2 = n2 % 2;
            return result;
        }

        /**
         * Sets the authentication required for file management.
         *
         * @param authenticationRequired to indicate if authentication is required or not
         * @return the builder
         * @see com.ralvelor.nfclib.desfire.EV1ApplicationKeySettings.Builder#setAuthenticationRequiredForFileManagement(boolean)
         */
        @Override
        public EV1ApplicationKeySettings.Builder setAuthenticationRequiredForFileManagement(boolean authenticationRequired) {
            int n = flowCounter + 7;
            flowState = n % 128;
            int parity = n % 2;
            EV1ApplicationKeySettings.Builder result = setAuthenticationRequiredForFileManagementInternal(authenticationRequired);
            int n2 = flowCounter + 39;
            flowState = n2 % 128;
            int parity2 = n2 % 2;
            return result;
        }

        /**
         * If set to true, it is indicated that one or more IDs of files should be
         * available under this application.
         *
         * @param idsPresent the ids present
         * @return the builder
         * @see com.ralvelor.nfclib.desfire.EV1ApplicationKeySettings.Builder#setIsoFileIdentifierPresent(boolean)
         */
        @Override
        public EV1ApplicationKeySettings.Builder setIsoFileIdentifierPresent(boolean idsPresent) {
            int n = flowState + 111;
            flowCounter = n % 128;
            int parity = n % 2;
            EV1ApplicationKeySettings.Builder result = setIsoFileIdentifierPresentInternal(idsPresent);
            int n2 = flowState + 57;
            flowCounter = n2 % 128;
            int parity2 = n2 % 2;
            return result;
        }

        /**
         * Type of cypher to be used for secure messaging for all applicaton keys
         * (Type of key is defined by this).
         *
         * @param keyType the key type of the application keys
         * @return the builder
         * @see com.ralvelor.nfclib.desfire.EV1ApplicationKeySettings.Builder#setKeyTypeOfApplicationKeys(com.ralvelor.nfclib.KeyType)
         */
        @Override
        public EV1ApplicationKeySettings.Builder setKeyTypeOfApplicationKeys(KeyType keyType) {
            int n = flowState + 109;
            flowCounter = n % 128;
            int parity = n % 2;
            EV1ApplicationKeySettings.Builder result = setKeyTypeOfApplicationKeysInternal(keyType);
            int n2 = flowState + 47;
            flowCounter = n2 % 128;
            int parity2 = n2 % 2;
            return result;
        }

        /**
         * Number of application keys in the application.
         *
         * @param maxNumberOfKeys the max number of keys
         * @return the builder
         * @see com.ralvelor.nfclib.desfire.EV1ApplicationKeySettings.Builder#setMaxNumberOfApplicationKeys(int)
         */
        @Override
        public EV1ApplicationKeySettings.Builder setMaxNumberOfApplicationKeys(int maxNumberOfKeys) {
            int n = flowCounter + 77;
            flowState = n % 128;
            int parity = n % 2;
            EV1ApplicationKeySettings.Builder result = setMaxNumberOfApplicationKeysInternal(maxNumberOfKeys);
            int n2 = flowCounter + 21;
            flowState = n2 % 128;
            if (n2 % 2 == 0) {
                int n3 = 66 / 0;
            }
            return result;
        }

        /**
         * Sets the app master key changeable internal.
         *
         * @param allow the allow
         * @return the builder
         */
        public EV2ApplicationKeySettings.Builder setAppMasterKeyChangeableInternal(boolean allow) {
            EV2ApplicationKeySettings.Builder builder = this;
            int n = flowCounter + 23;
            flowState = n % 128;
            if (n % 2 != 0) {
                super.setAppMasterKeyChangeable(allow);
            } else {
                super.setAppMasterKeyChangeable(allow);
                ((EV2ApplicationKeySettings.Builder) null).superHashCode();
            }
            return builder;
        }

        /**
         * Sets the authentication required for directory configuration data internal.
         *
         * @param authenticationRequired the authentication required
         * @return the builder
         */
        public EV2ApplicationKeySettings.Builder setAuthenticationRequiredForDirectoryConfigurationDataInternal(boolean authenticationRequired) {
            EV2ApplicationKeySettings.Builder builder = this;
            int n = flowState + 125;
            flowCounter = n % 128;
            int parity = n % 2;
            super.setAuthenticationRequiredForDirectoryConfigurationData(authenticationRequired);
            int n2 = flowCounter + 81;
            flowState = n2 % 128;
            int parity2 = n2 % 2;
            return builder;
        }

        /**
         * Sets the app key settings changeable internal.
         *
         * @param allow the allow
         * @return the builder
         */
        public EV2ApplicationKeySettings.Builder setAppKeySettingsChangeableInternal(boolean allow) {
            EV2ApplicationKeySettings.Builder builder = this;
            int n = flowState + 107;
            flowCounter = n % 128;
            int n2 = n % 2 == 0 ? 0 : 1;
            if (n2 == 1) {
                super.setAppKeySettingsChangeable(allow);
                int length = ((Object[]) null).length;
            } else {
                super.setAppKeySettingsChangeable(allow);
            }
            int n3 = flowState + 109;
            flowCounter = n3 % 128;
            int parity = n3 % 2;
            return builder;
        }

        /**
         * Sets the authentication required for file management internal.
         *
         * @param authenticationRequired the authentication required
         * @return the builder
         */
        public EV2ApplicationKeySettings.Builder setAuthenticationRequiredForFileManagementInternal(boolean authenticationRequired) {
            EV2ApplicationKeySettings.Builder builder = this;
            int n = flowCounter + 41;
            flowState = n % 128;
            if (n % 2 != 0) {
                super.setAuthenticationRequiredForFileManagement(authenticationRequired);
            } else {
                super.setAuthenticationRequiredForFileManagement(authenticationRequired);
                int length = ((Object[]) null).length;
            }
            return builder;
        }

        /**
         * Sets the app key change access right internal.
         *
         * @param permission the permission
         * @return the builder
         */
        public EV2ApplicationKeySettings.Builder setAppKeyChangeAccessRightInternal(byte permission) {
            EV2ApplicationKeySettings.Builder builder = this;
            int n = flowState + 7;
            flowCounter = n % 128;
            int n2 = n % 2 != 0 ? 1 : 0;
            if (!(n2 != 1)) {
                super.setAppKeyChangeAccessRight(permission);
                int n3 = 94 / 0;
            } else {
                super.setAppKeyChangeAccessRight(permission);
            }
            return builder;
        }

        /**
         * Sets the max number of application keys internal.
         *
         * @param maxNumberOfKeys the max number of keys
         * @return the builder
         */
        public EV2ApplicationKeySettings.Builder setMaxNumberOfApplicationKeysInternal(int maxNumberOfKeys) {
            int n = flowState + 75;
            flowCounter = n % 128;
            if (n % 2 == 0) {
                super.setMaxNumberOfApplicationKeys(maxNumberOfKeys);
            } else {
                super.setMaxNumberOfApplicationKeys(maxNumberOfKeys);
                int length = ((Object[]) null).length;
            }
            int n2 = flowState + 85;
            flowCounter = n2 % 128;
            int parity = n2 % 2;
            return this;
        }

        /**
         * Sets the iso file identifier present internal.
         *
         * @param idsPresent the IDs present
         * @return the builder
         */
        public EV2ApplicationKeySettings.Builder setIsoFileIdentifierPresentInternal(boolean idsPresent) {
            EV2ApplicationKeySettings.Builder builder = this;
            int n = flowState + 97;
            flowCounter = n % 128;
            if (n % 2 != 0) {
                super.setIsoFileIdentifierPresent(idsPresent);
                ((EV2ApplicationKeySettings.Builder) null).superHashCode();
            } else {
                super.setIsoFileIdentifierPresent(idsPresent);
            }
            int n2 = flowCounter + 41;
            flowState = n2 % 128;
            int parity = n2 % 2;
            return builder;
        }

        /**
         * Sets the key type of application keys internal.
         *
         * @param keyType the key type
         * @return the builder
         */
        public EV2ApplicationKeySettings.Builder setKeyTypeOfApplicationKeysInternal(KeyType keyType) {
            EV2ApplicationKeySettings.Builder builder = this;
            int n = flowState + 45;
            flowCounter = n % 128;
            int parity = n % 2;
            super.setKeyTypeOfApplicationKeys(keyType);
            int n2 = flowState + 75;
            flowCounter = n2 % 128;
            int parity2 = n2 % 2;
            return builder;
        }

        /**
         * Sets the application capability data to be set or not.
         *
         * @param applicationCapabilityData the new application capability data to be set or not
         * @return the builder
         */
        public EV2ApplicationKeySettings.Builder setApplicationCapabilityData(boolean applicationCapabilityData) {
            EV2ApplicationKeySettings.Builder builder = this;
            int n = flowState + 7;
            flowCounter = n % 128;
            int parity = n % 2;
            this.applicationCapabilityData = applicationCapabilityData;
            int n2 = flowCounter + 87;
            flowState = n2 % 128;
            if (n2 % 2 != 0) return builder;
            ((EV2ApplicationKeySettings.Builder) null).superHashCode();
            return builder;
        }

        /**
         * Sets the application VC keys.
         *
         * @param applicationVCKeys the new application VC keys
         * @return the builder
         */
        public EV2ApplicationKeySettings.Builder setApplicationVCKeys(boolean applicationVCKeys) {
            int state = flowState;
            int n = state + 113;
            flowCounter = n % 128;
            if (n % 2 == 0) {
                this.applicationVCKeys = applicationVCKeys;
            } else {
                this.applicationVCKeys = applicationVCKeys;
                int length = ((Object[]) null).length;
            }
            state += 113;
            flowCounter = state % 128;
            int parity = state % 2;
            return this;
        }

        /**
         * Sets the application key sets.
         *
         * @param applicationKeySets the new application key sets
         * @return the builder
         */
        public EV2ApplicationKeySettings.Builder setApplicationKeySets(boolean applicationKeySets) {
            EV2ApplicationKeySettings.Builder builder = this;
            int counter = flowCounter;
            int n = counter + 123;
            flowState = n % 128;
            int parity = n % 2;
            this.applicationKeySets = applicationKeySets;
            int n2 = counter + 33;
            flowState = n2 % 128;
            int parity2 = n2 % 2;
            return builder;
        }

        /**
         * Sets the active key set version.
         *
         * @param activeKeySetVersion the new active key set version
         * @return the builder
         */
        public EV2ApplicationKeySettings.Builder setActiveKeySetVersion(int activeKeySetVersion) {
            EV2ApplicationKeySettings.Builder builder = this;
            int n = flowState + 39;
            flowCounter = n % 128;
            int parity = n % 2;
            this.activeKeySetVersion = activeKeySetVersion;
            int n2 = flowCounter + 75;
            flowState = n2 % 128;
            if (n2 % 2 == 0) {
                int length = ((Object[]) null).length;
            }
            return builder;
        }

        /**
         * Sets the application key set version.
         *
         * @param activeKeySetVersion the new application key set version
         * @return the builder
         */
        public EV2ApplicationKeySettings.Builder setApplicationKeySetVersion(int activeKeySetVersion) {
            EV2ApplicationKeySettings.Builder builder = this;
            int n = flowCounter + 7;
            flowState = n % 128;
            int n2 = n % 2 == 0 ? 0 : 1;
            if (!(n2 != 0)) {
                this.activeKeySetVersion = activeKeySetVersion;
                int n3 = 79 / 0;
                return builder;
            }
            this.activeKeySetVersion = activeKeySetVersion;
            return builder;
        }

        /**
         * Sets the number of key sets.
         *
         * @param numberOfKeySets the number of key sets
         * @return the builder
         */
        public EV2ApplicationKeySettings.Builder setNumberOfKeySets(int numberOfKeySets) {
            EV2ApplicationKeySettings.Builder builder = this;
            int n = flowCounter + 79;
            flowState = n % 128;
            int n2 = n % 2 == 0 ? (numberOfKeySets >= 4 ? 0 : 1) : (numberOfKeySets < 2 ? 1 : 0);
            if (n2 == 1) throw new UsageException(decodeString(null, 127, null, "").intern());
            n2 = flowState + 43;
            flowCounter = n2 % 128;
            int parity = n2 % 2;
            if (numberOfKeySets <= 16) {
                this.numberOfKeySets = numberOfKeySets;
                return builder;
            }
            throw new UsageException(decodeString(null, 127, null, "").intern());
        }

        /**
         * Sets the max key size.
         *
         * @param maxKeySize the new max key size
         * @return the builder
         */
        public EV2ApplicationKeySettings.Builder setMaxKeySize(int maxKeySize) {
            EV2ApplicationKeySettings.Builder builder = this;
            int n = flowCounter + 53;
            flowState = n % 128;
            if (n % 2 == 0 ? maxKeySize <= 97 : maxKeySize <= 25) {
                this.maxKeySize = maxKeySize;
            } else {
                throw new UsageException(decodeString(null, 127, null, "").intern());
            }
            int n2 = flowState + 29;
            flowCounter = n2 % 128;
            int parity = n2 % 2;
            return builder;
        }

        /**
         * Sets the right to roll keyset access right.
         *
         * @param rollKeysetAccessRight the new right to roll keyset access right
         * @return the builder
         */
        public EV2ApplicationKeySettings.Builder setRollKeysetAccessRight(byte rollKeysetAccessRight) {
            EV2ApplicationKeySettings.Builder builder = this;
            int n = flowCounter + 83;
            flowState = n % 128;
            if (n % 2 == 0) {
                this.rollKeysetAccessRight = rollKeysetAccessRight;
                int n2 = 10 / 0;
            } else {
                this.rollKeysetAccessRight = rollKeysetAccessRight;
            }
            return builder;
        }

        /**
         * Gets the EV 2 application key settings.
         *
         * @return the EV 2 application key settings
         */
        public EV2ApplicationKeySettings buildInternal() {
            EV2ApplicationKeySettings keySettings = new EV2ApplicationKeySettings();
            keySettings.setApplicationVCKeys(applicationVCKeys);
            keySettings.setApplicationKeySets(applicationKeySets);
            keySettings.setApplicationCapabilityData(applicationCapabilityData);
            keySettings.setActiveKeySetVersion(activeKeySetVersion);
            keySettings.setNumberOfKeySets(numberOfKeySets);
            keySettings.setMaxKeySize(maxKeySize);
            keySettings.setRollKeysetAccessRight(rollKeysetAccessRight);
            keySettings.setAuthenticationRequiredForFileManagement(authenticationRequiredForFileManagement);
            keySettings.setAuthenticationRequiredForFileConfigurationData(
                    authenticationRequiredForDirectoryConfigurationData);
            keySettings.setAppKeySettingsChangeable(appKeySettingsChangeable);
            keySettings.setAppMasterKeyChangeable(appMasterKeyChangeable);
            keySettings.setAppKeyChangeAccessRight(appKeyChangeAccessRight);
            keySettings.setMaxNumberOfApplicationKeys(maxNumberOfApplicationKeys);
            keySettings.setIsoFileIdentifierPresent(isoFileIdentifierPresent);
            keySettings.setKeyTypeOfApplicationKeys(keyTypeOfApplicationKeys);
            int n = flowState + 77;
            flowCounter = n % 128;
            if (n % 2 == 0) return keySettings;
            ((EV2ApplicationKeySettings.Builder) null).superHashCode();
            return keySettings;
        }

        private static String decodeString(int[] codes, int offset, String chars, String encoded) {
            try {
                Object source = chars;
                byte[] bytes = (byte[]) (encoded != null ? encoded.getBytes("") : encoded);
                if (chars != null) {
                    int n = flowCounter + 65;
                    flowState = n % 128;
                    if (n % 2 != 0) {
                        source = chars.toCharArray();
                    } else {
                        source = chars.toCharArray();
                        int n1 = 94 / 0;
                    }
                }

                char[] charCodes = (char[]) source;
                int position = 0;
                char[] table = decodeTable;
                int shift = decodeShift;

                if (decodeFromBytes) {
                    int length = bytes.length;
                    char[] decoded = new char[length];

                    for (int m = 0; m < length; m++) {
                        decoded[m] = (char) (table[bytes[length - 1 - m] + offset] - shift);
                    }

                    return new String(decoded);
                } else if (decodeFromChars) {
                    int n2 = flowCounter + 41;
                    flowState = n2 % 128;
                    int parity = n2 % 2;
                    int length = charCodes.length;
                    char[] decoded = new char[length];

                    while (position < length) {
                        int n3 = flowCounter + 59;
                        flowState = n3 % 128;

                        if (n3 % 2 == 0) {
                            decoded[position] = (char) (table[charCodes[position + (length >> 0)] >>> offset] << shift);
                            position += 125;
                        } else {
                            decoded[position] = (char) (table[charCodes[length - 1 - position] - offset] - shift);
                            position += 1;
                        }
                    }

                    String result = new String(decoded);
                    int n4 = flowState + 17;
                    flowCounter = n4 % 128;
                    int parity2 = n4 % 2;
                    return result;
                } else {
                    int length = codes.length;
                    char[] decoded = new char[length];

                    for (int m = 0; !(m >= length); m++) {
                        decoded[m] = (char) (table[codes[length - 1 - m] - offset] - shift);
                    }
                    return new String(decoded);
                }

            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }

        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
                throws T {
            throw (T) thrown;
        }

        private int superHashCode() {
            return super.hashCode();
        }
    }
}
