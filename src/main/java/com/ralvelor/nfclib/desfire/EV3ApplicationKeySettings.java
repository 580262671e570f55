/*
 * Adds one deletion flag to the EV2 application key settings. Constructors forward to the EV2
 * ones, and parsing a GetKeySettings reply is handed to EV3CApplicationKeySettings. The nested
 * Builder re-exposes the inherited EV2 setters under _2 names.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.KeyType;

/** Application key settings of a DESFire EV3: the EV2 settings plus deletion with the app master key. */
public class EV3ApplicationKeySettings extends EV2ApplicationKeySettings {
    /**
     * Written only through the package-private setter below; this class has no getter for it.
     */
    protected boolean appDeletionWithAppMasterKey;

    /**
     * Package-private, so only code in this package can create an empty instance and fill it
     * through setters.
     */
    EV3ApplicationKeySettings() {
    }

    public EV3ApplicationKeySettings(byte[] keySettings) {
        super(keySettings);
    }

    public EV3ApplicationKeySettings(byte keySettings1, byte keySettings2, byte keySettings3, byte appKeySetVersion,
                                     byte numberOfKeySets, byte maxKeySize, byte rollKeysetAccessRight) {
        super(keySettings1, keySettings2, keySettings3, appKeySetVersion, numberOfKeySets, maxKeySize, rollKeysetAccessRight);
    }

    void setAppDeletionWithAppMasterKey(boolean appDeletionWithAppMasterKey) {
        this.appDeletionWithAppMasterKey = appDeletionWithAppMasterKey;
    }

    /** Parses a GetKeySettings reply of an EV3 application (EV3C holds the parser). */
    static EV1KeySettings createEV3ApplicationKeySettings(byte[] buffer) {
        // The return type is the EV1 base, so callers get whatever type the EV3C factory builds.
        return EV3CApplicationKeySettings.createEV3CApplicationKeySettings(buffer);
    }

    /** The EV2 builder under the names DESFireEV3 calls. */
    public static class Builder extends EV2ApplicationKeySettings.Builder {
        /**
         * Each _2 method calls the inherited setter and returns this as this Builder type, so a
         * chain can keep using the _2 names.
         */
        public Builder setAuthenticationRequiredForDirectoryConfigurationData_2(boolean required) {
            setAuthenticationRequiredForDirectoryConfigurationData(required);
            return this;
        }

        public Builder setAuthenticationRequiredForFileManagement_2(boolean required) {
            setAuthenticationRequiredForFileManagement(required);
            return this;
        }

        public Builder setIsoFileIdentifierPresent_2(boolean present) {
            setIsoFileIdentifierPresent(present);
            return this;
        }

        public Builder setMaxNumberOfApplicationKeys_2(int max) {
            setMaxNumberOfApplicationKeys(max);
            return this;
        }

        public Builder setKeyTypeOfApplicationKeys_2(KeyType keyType) {
            setKeyTypeOfApplicationKeys(keyType);
            return this;
        }

        /**
         * Returns the inherited build result unchanged, typed as EV1ApplicationKeySettings.
         */
        public EV1ApplicationKeySettings build_2() {
            return build();
        }
    }
}
