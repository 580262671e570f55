/*
 * Models the key-settings block of an EV3-style application: flag bits, access rights, key counts
 * and optional key-set metadata. It can be parsed from card bytes through
 * createEV3CApplicationKeySettings or assembled through the nested Builder. toByteArray writes it
 * back as the parent's EV2 encoding, plus a verification-config byte and, when key sets are
 * enabled, four key-set bytes. The Builder keeps its own copies of the EV3 fields and copies every
 * value onto a fresh instance only in buildSettings, so later builder changes never reach a
 * settings object that has already been built.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.UsageException;

public class EV3CApplicationKeySettings extends EV3ApplicationKeySettings {

    /**
     * Package-private no-argument constructor used by the parsing factory and by
     * Builder.buildSettings, which then fill every field through setters.
     */
    EV3CApplicationKeySettings() {
    }

    /**
     * Parsing of the buffer is left entirely to the parent constructor; the static factory below
     * is the path that decodes the EV3 optional bytes.
     */
    public EV3CApplicationKeySettings(byte[] buffer) {
        super(buffer);
    }

    public EV3CApplicationKeySettings(byte ms, byte appKey, byte fileMgmt, byte fileConfig, byte numAppkeys, byte aesKeyType, byte appCrypto) {
        super(ms, appKey, fileMgmt, fileConfig, numAppkeys, aesKeyType, appCrypto);
    }

    public boolean isMifareClassicMapping() {
        return mifareClassicMapping;
    }

    void setMifareClassicMapping(boolean mifareClassicMapping) {
        this.mifareClassicMapping = mifareClassicMapping;
    }

    /**
     * Set only through the package-private setter, which only the Builder calls; the parsing
     * factory never touches it, so parsed settings report false. toByteArray writes it as bit 0x08
     * of the verification-config byte.
     */
    protected boolean mifareClassicMapping;

    /**
     * The buffer needs at least two bytes, or indexing throws; bytes 2 to 5 are optional and read
     * only when present. Flags not covered by the buffer, including mifareClassicMapping and app
     * deletion, keep their defaults.
     */
    static EV3CApplicationKeySettings createEV3CApplicationKeySettings(byte[] buffer) {
        EV3CApplicationKeySettings keySettings = new EV3CApplicationKeySettings();

        // Parsing app setting byte
        byte appSettingsByte = (byte) (buffer[0] & 0x0F);
        // Low nibble of byte 0: bit 0x08 means settings changeable and 0x01 means master key
        // changeable. Bits 0x02 and 0x04 below are inverted: set means no authentication is
        // required. Example 0xE9: the low nibble 9 gives both changeable flags true and both
        // authentication flags true, and the high nibble gives access right 14.
        if ((appSettingsByte & 0x08) == 0x08) {
            keySettings.setAppKeySettingsChangeable(true);
        } else {
            keySettings.setAppKeySettingsChangeable(false);
        }

        if ((appSettingsByte & 0x01) == 0x01) {
            keySettings.setAppMasterKeyChangeable(true);
        } else {
            keySettings.setAppMasterKeyChangeable(false);
        }

        // A set bit clears the requirement, so the true and false arguments are deliberately
        // swapped compared with the two checks above.
        if ((appSettingsByte & 0x02) == 0x02) {
            keySettings.setAuthenticationRequiredForFileManagement(false);
        } else {
            keySettings.setAuthenticationRequiredForFileManagement(true);
        }

        if ((appSettingsByte & 0x04) == 0x04) {
            keySettings.setAuthenticationRequiredForFileConfigurationData(false);
        } else {
            keySettings.setAuthenticationRequiredForFileConfigurationData(true);
        }

        // Application Key to Change App Master Key, Key Settings and File Settings.
        keySettings.appKeyChangeAccessRight = (byte) ((buffer[0] & 0xF0) >> 4 & 0x0F);

        // Parsing the second byte
        keySettings.setMaxNumberOfApplicationKeys((byte) (buffer[1] & 0x0F));
        // The whole second byte is passed, not only its low nibble, so the key-type lookup sees
        // the high bits that the line above masks off.
        keySettings.setKeyTypeOfApplicationKeys(getKeyTypeBaseOnKeySettingBytes(buffer[1]));
        // The ISO file identifier flag is not read from byte 1, so parsed settings always report
        // it absent.
        keySettings.setIsoFileIdentifierPresent(false);
        // forcing to set as false in all cases

        if (buffer.length >= 3)
            keySettings.setActiveKeySetVersion(buffer[2]);
        // The mere presence of a fourth byte is taken as proof that key sets are in use; a
        // three-byte buffer leaves applicationKeySets at its default.
        if (buffer.length >= 4) {
            keySettings.setApplicationKeySets(true); // as there is additional information we can understand that there are application key sets exists
            keySettings.setNumberOfKeySets(buffer[3]);
        }
        if (buffer.length >= 5)
            keySettings.setMaxKeySize(buffer[4]); // reads the max key size
        if (buffer.length >= 6)
            keySettings.setRollKeysetAccessRight((byte) (buffer[5] & 0x07));
        //Read the roll key access from the application settings received from the card.
        return keySettings;
    }

    @Override
    public byte[] toByteArray() {
        // The parent's EV2 bytes are the base; byte 1 of that result must exist, since the next
        // step ORs into it.
        byte[] rData = super.toByteArrayEV2();
        // Create bytes of application security settings
        boolean ipdObject = (applicationCapabilityData || applicationVCKeys || applicationKeySets || appDeletionWithAppMasterKey);

        // Bit 0x10 of the second byte signals that a verification-config byte follows. This test
        // is the same as includeBaseMetadata below, so the flag and the appended bytes always go
        // together.
        if (ipdObject) {
            rData[1] |= 0x10;
        }

        // The int fields are narrowed to their low 8 bits, so for example an activeKeySetVersion
        // of 257 is written as 1.
        byte[] bCaoData = new byte[]{(byte) activeKeySetVersion, (byte) numberOfKeySets, (byte) maxKeySize, rollKeysetAccessRight};
        // Flags are summed as distinct bits, so addition acts like OR. Example: key sets and
        // capability data enabled, all else false, gives 0x01 + 0x04 = 0x05.
        byte verificationConfig = (byte) ((appDeletionWithAppMasterKey ? 0x10 : 0x00) +
                (mifareClassicMapping ? 0x08 : 0x00) +
                (applicationCapabilityData ? 0x04 : 0x00) +
                (applicationVCKeys ? 0x02 : 0x00) +
                (applicationKeySets ? 0x01 : 0x00));

        // mifareClassicMapping is not part of this test. With only that flag set, no config byte
        // is written and its 0x08 bit is dropped.
        boolean includeBaseMetadata = applicationCapabilityData || applicationVCKeys || applicationKeySets || appDeletionWithAppMasterKey;

        boolean includeFullCaoData = applicationKeySets;

        if (includeBaseMetadata) {
            // Only the key-sets model appends the four bytes active version, set count, max key
            // size and roll right, giving the parent bytes plus five. Otherwise only the config
            // byte is added, giving the parent bytes plus one.
            if (includeFullCaoData) {
                rData = CustomModules.getUtility().append(new byte[][]{rData, {verificationConfig}, bCaoData});
            } else
                rData = CustomModules.getUtility().append(new byte[][]{rData, {verificationConfig}});
        }

        return rData;
    }

    /**
     * Defaults give a single-key-set application with numberOfKeySets 2 and maxKeySize 24. These
     * are only written out by toByteArray when applicationKeySets is turned on.
     */
    public static class Builder extends EV1ApplicationKeySettings.Builder {
        // Key mixed into the encoded exception messages
        private static final long STRING_KEY = 14622132566311480L;
        private boolean applicationCapabilityData = false;
        private boolean applicationVCKeys = false;
        private boolean applicationKeySets = false;
        private int activeKeySetVersion = 0;
        private int numberOfKeySets = 2;
        private int maxKeySize = 24;
        private byte rollKeysetAccessRight = 0x00;
        private boolean appDeletionWithAppMasterKey = false;
        private boolean mifareClassicMapping = false;

        @Override
        public EV1ApplicationKeySettings build() {
            // Declared to return the EV1 type; callers that need EV3C-specific getters such as
            // isMifareClassicMapping should call buildSettings directly.
            final EV3CApplicationKeySettings appKeySettings = buildSettings();
            return appKeySettings;
        }

        @Override
        public EV1ApplicationKeySettings.Builder setAppKeyChangeAccessRight(byte accessRight) {
            // Each parent override forwards to its Internal twin, which stores the value through
            // the parent builder's setter.
            return setAppKeyChangeAccessRightInternal(accessRight);
        }

        @Override
        public EV1ApplicationKeySettings.Builder setAppKeySettingsChangeable(boolean appKeySettingsChangeable) {
            return setAppKeySettingsChangeableInternal(appKeySettingsChangeable);
        }

        @Override
        public EV1ApplicationKeySettings.Builder setAppMasterKeyChangeable(boolean appMasterKeyChangeable) {
            return setAppMasterKeyChangeableInternal(appMasterKeyChangeable);
        }

        @Override
        public EV1ApplicationKeySettings.Builder setAuthenticationRequiredForDirectoryConfigurationData(boolean authenticationRequiredForDirectoryConfigurationData) {
            return setAuthenticationRequiredForDirectoryConfigurationDataInternal(authenticationRequiredForDirectoryConfigurationData);
        }

        @Override
        public EV1ApplicationKeySettings.Builder setAuthenticationRequiredForFileManagement(boolean authenticationRequiredForFileManagement) {
            return setAuthenticationRequiredForFileManagementInternal(authenticationRequiredForFileManagement);
        }

        @Override
        public EV1ApplicationKeySettings.Builder setIsoFileIdentifierPresent(boolean isoFileIdentifierPresent) {
            return setIsoFileIdentifierPresentInternal(isoFileIdentifierPresent);
        }

        @Override
        public EV1ApplicationKeySettings.Builder setKeyTypeOfApplicationKeys(KeyType keyTypeOfApplicationKeys) {
            return setKeyTypeOfApplicationKeysInternal(keyTypeOfApplicationKeys);
        }

        @Override
        public EV1ApplicationKeySettings.Builder setMaxNumberOfApplicationKeys(int maxNumberOfApplicationKeys) {
            return setMaxNumberOfApplicationKeysInternal(maxNumberOfApplicationKeys);
        }

        /**
         * This function indicates whether the application capability data is present or not.
         *
         * @param applicationCapabilityData
         */
        public Builder setApplicationCapabilityData(boolean applicationCapabilityData) {
            this.applicationCapabilityData = applicationCapabilityData;
            return this;
        }

        /**
         * This function indicates whether the application VC keys are present or not.
         *
         * @param applicationVCKeys
         */
        public Builder setApplicationVCKeys(boolean applicationVCKeys) {
            this.applicationVCKeys = applicationVCKeys;
            return this;
        }

        /**
         * This function indicates that the application uses the multiple key sets model.
         * true >multiple key sets model
         * false > classic Multiple key model
         *
         * @param applicationKeySets
         */
        public Builder setApplicationKeySets(boolean applicationKeySets) {
            this.applicationKeySets = applicationKeySets;
            return this;
        }

        /**
         * This should indicate the current key set being used during authentication.
         *
         * @param activeKeySetVersion
         */
        public Builder setActiveKeySetVersion(int activeKeySetVersion) {
            this.activeKeySetVersion = activeKeySetVersion;
            return this;
        }

        /**
         * Writes the same field as setActiveKeySetVersion; the two setters are interchangeable and
         * whichever runs last wins.
         */
        public Builder setApplicationKeySetVersion(int activeKeySetVersion) {
            this.activeKeySetVersion = activeKeySetVersion;
            return this;
        }

        /**
         * This function indicates the maximum number of defined key sets.
         *
         * @param numberOfKeySets
         * @throws UsageException if the method parameter numberOfKeySets value is less than 2 or greater than 16.
         */
        public Builder setNumberOfKeySets(int numberOfKeySets) {
            // Only 2 through 16 are stored; any other value takes the throwing branch and
            // numberOfKeySets keeps its previous value.
            if (numberOfKeySets < 2 || numberOfKeySets > 16) {
                throw new UsageException(decodeString("").intern());
            } else {
                this.numberOfKeySets = numberOfKeySets;
                return this;
            }
        }

        /**
         * This function specifies the maximum key size in one key set of the application.
         *
         * @param maxKeySize
         * @throws UsageException if the method parameter maxKeySize value is greater than 24.
         */
        public Builder setMaxKeySize(int maxKeySize) {
            // Only an upper bound is checked, so every value up to 24 is stored, and larger values
            // leave the field unchanged.
            if (maxKeySize > 24) {
                throw new UsageException(decodeString("").intern());
            } else {
                this.maxKeySize = maxKeySize;
                return this;
            }
        }

        /**
         * This function specifies the rolling right required for roll of all key sets.
         *
         * @param rollKeysetAccessRight
         */
        public Builder setRollKeysetAccessRight(byte rollKeysetAccessRight) {
            // Stored as given, with no masking; the parsing factory keeps only 3 bits, so a
            // builder value above 7 would not survive a parse of its own bytes.
            this.rollKeysetAccessRight = rollKeysetAccessRight;
            return this;
        }

        public Builder setMifareClassicMapping(boolean mifareClassicMapping) {
            this.mifareClassicMapping = mifareClassicMapping;
            return this;
        }

        public Builder setAppDeletionWithAppMasterKey(boolean state) {
            this.appDeletionWithAppMasterKey = state;
            return this;
        }

        /**
         * The Internal setters return this typed as the EV3C builder, so chains can go on to
         * EV3C-only methods. The overrides above return the EV1 builder type, which hides those
         * methods from further chaining.
         */
        public EV3CApplicationKeySettings.Builder setAppMasterKeyChangeableInternal(boolean appMasterKeyChangeable) {
            super.setAppMasterKeyChangeable(appMasterKeyChangeable);
            return this;
        }

        public EV3CApplicationKeySettings.Builder setAuthenticationRequiredForDirectoryConfigurationDataInternal(boolean authenticationRequiredForDirectoryConfigurationData) {
            super.setAuthenticationRequiredForDirectoryConfigurationData(authenticationRequiredForDirectoryConfigurationData);
            return this;
        }

        public EV3CApplicationKeySettings.Builder setAppKeySettingsChangeableInternal(boolean appKeySettingsChangeable) {
            super.setAppKeySettingsChangeable(appKeySettingsChangeable);
            return this;
        }

        public EV3CApplicationKeySettings.Builder setAuthenticationRequiredForFileManagementInternal(boolean authenticationRequiredForFileManagement) {
            super.setAuthenticationRequiredForFileManagement(authenticationRequiredForFileManagement);
            return this;
        }

        public EV3CApplicationKeySettings.Builder setAppKeyChangeAccessRightInternal(byte accessRight) {
            super.setAppKeyChangeAccessRight(accessRight);
            return this;
        }

        public EV3CApplicationKeySettings.Builder setMaxNumberOfApplicationKeysInternal(int maxNumberOfApplicationKeys) {
            super.setMaxNumberOfApplicationKeys(maxNumberOfApplicationKeys);
            return this;
        }

        public EV3CApplicationKeySettings.Builder setIsoFileIdentifierPresentInternal(boolean isoFileIdentifierPresent) {
            super.setIsoFileIdentifierPresent(isoFileIdentifierPresent);
            return this;
        }

        public EV3CApplicationKeySettings.Builder setKeyTypeOfApplicationKeysInternal(KeyType keyTypeOfApplicationKeys) {
            super.setKeyTypeOfApplicationKeys(keyTypeOfApplicationKeys);
            return this;
        }

        public EV3CApplicationKeySettings buildSettings() {
            // A new instance on each call, so one builder can produce several independent settings
            // objects.
            EV3CApplicationKeySettings appKeySettings = new EV3CApplicationKeySettings();
            appKeySettings.setApplicationVCKeys(applicationVCKeys);
            appKeySettings.setApplicationKeySets(applicationKeySets);
            appKeySettings.setApplicationCapabilityData(applicationCapabilityData);
            appKeySettings.setActiveKeySetVersion(activeKeySetVersion);
            appKeySettings.setNumberOfKeySets(numberOfKeySets);
            appKeySettings.setMaxKeySize(maxKeySize);
            appKeySettings.setRollKeysetAccessRight(rollKeysetAccessRight);
            // Fields without a this-prefix here come from the parent builder, filled by the
            // Internal setters through super.
            appKeySettings.setAuthenticationRequiredForFileManagement(authenticationRequiredForFileManagement);
            // The builder's directory configuration flag is what becomes the instance's file
            // configuration flag; no other builder setting feeds it.
            appKeySettings.setAuthenticationRequiredForFileConfigurationData(authenticationRequiredForDirectoryConfigurationData);
            appKeySettings.setAppKeySettingsChangeable(appKeySettingsChangeable);
            appKeySettings.setAppMasterKeyChangeable(appMasterKeyChangeable);
            appKeySettings.setAppKeyChangeAccessRight(appKeyChangeAccessRight);
            appKeySettings.setMaxNumberOfApplicationKeys(maxNumberOfApplicationKeys);
            appKeySettings.setIsoFileIdentifierPresent(isoFileIdentifierPresent);
            appKeySettings.setKeyTypeOfApplicationKeys(keyTypeOfApplicationKeys);
            // These two flags are copied only here; parsing from a buffer never sets them.
            appKeySettings.setAppDeletionWithAppMasterKey(appDeletionWithAppMasterKey);
            appKeySettings.setMifareClassicMapping(mifareClassicMapping);
            return appKeySettings;
        }

        // Decodes an encoded message: the first char is the seed, the rest is XOR-masked
        private static String decodeString(String encoded) {
            Object data = encoded;
            if (encoded != null) {
                data = encoded.toCharArray();
            }
            char[] chars = (char[]) data;
            char seed = chars[0];
            char[] decoded = new char[chars.length - 1];
            for (int i = 1; i < chars.length; i++) {
                decoded[i - 1] = (char) (int) (chars[i] ^ i * seed ^ STRING_KEY);
            }
            return new String(decoded);
        }
    }
}
