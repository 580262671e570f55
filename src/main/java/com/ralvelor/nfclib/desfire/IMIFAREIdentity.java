/*
 * Declares the operations of a MIFARE Identity application. They cover selecting it with FCI,
 * authentication, reading the application UID and a secure token, issuing and committing
 * transactions, writing and reading offline transactions, and building validation attributes. The
 * interface does not extend the DESFire interfaces, so card-information methods are declared here
 * again. IssueTransactionParams carries the four inputs the transaction calls share.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;
import java.util.List;

public interface IMIFAREIdentity {
    /** Inputs of an issue transaction; each field is sent as given. */
    class IssueTransactionParams {
        /**
         * The fields are final, but the getters return the same arrays that were passed in, with
         * no copy.
         */
        private final byte[] posId;
        private final byte[] unixTime;
        private final byte[] gpsCoordinates;
        private final byte[] transactionSummary;

        public IssueTransactionParams(byte[] posId, byte[] unixTime, byte[] gpsCoordinates, byte[] transactionSummary) {
            this.posId = posId;
            this.unixTime = unixTime;
            this.gpsCoordinates = gpsCoordinates;
            this.transactionSummary = transactionSummary;
        }

        public byte[] getPosId() {
            return posId;
        }

        public byte[] getUnixTime() {
            return unixTime;
        }

        public byte[] getGpsCoordinates() {
            return gpsCoordinates;
        }

        public byte[] getTransactionSummary() {
            return transactionSummary;
        }
    }

    /**
     * An empty class, distinct from IDESFireEV1.CardDetails.
     */
    class CardDetails {
    }
    byte[] selectMIFAREIdentityAppAndReturnFCI();
    void authenticate(int aid, IKeyData key);
    byte[] getApplicationUID(IKeyData readerNonce);
    byte[] readMIFARESecureToken(IKeyData readerNonce, int offset, int requestedLength);
    /**
     * commitTransaction and commitTranscation are two separate methods with the same signature
     * shape.
     */
    byte[] commitTransaction();
    byte [] issueTransaction(IMIFAREIdentity.IssueTransactionParams params);
    void writeOfflineTransaction(IMIFAREIdentity.IssueTransactionParams params);
    List<byte[]> readOfflineTransaction();
    /**
     * Combines the transaction inputs, two keys, and an offset and length.
     */
    MIFAREIdentityValidationAttributes getMIFAREIdentityValidationAttributes(IMIFAREIdentity.IssueTransactionParams params, IKeyData applicationMasterKey, IKeyData mstReadKey, int offset, int length);
    IReader getReader();
    String getDeliveryType();
    CardType getType();
    int getTotalMemory();
    byte[] getUID();
    byte[] getManufacturerUID();
    boolean isNXP();
    CardDetails getCardDetails();
    byte[] selectVirtualCard(byte[] aaid, IKeyData vcsk_issue_connect, IKeyData vcsk_connect);
    byte[] commitTranscation();
}
