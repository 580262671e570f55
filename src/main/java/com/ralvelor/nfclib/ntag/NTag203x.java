package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

/**
 * <code><pre>
 * CLASS
 *     NTag203x
 *
 * DESCRIPTION
 *     NFC Forum Type 2 Tag NTAG203x.
 * </pre></code>
 */

public class NTag203x extends AbstractNTag implements INTag203x {

    public static class CardDetails {

        /** <code>uid</code> - UID of the card */
        public byte[] uid = null;

        /** <code>maxTransceiveLength</code> - the maximum length that can be transceived to the tag in one go */
        public int maxTransceiveLength = -1;

        /** <code>totalMemory</code> - Total memory in the tag */
        public int totalMemory = -1;

        /** <code>userMemory</code> - User memory in the tag */
        public int userMemory = 0;

        /** <code>atqa</code> - ATQA of the tag */
        public byte[] atqa = null;

        /** <code>sak</code> - SAK of the tag */
        public short sak = 0;
    }

    //cached content of page 2, used when making the card read only.
    byte[] staticLockPage = null;
    //cached page content that is written to page 40 when making the card read only.
    private byte[] dynamicLockPage = null;

    /**
     * Constructor
     *
     * @param customModules modules used by the tag
     */
    NTag203x(CustomModules customModules) {
        super(customModules);
        this.spareIndex = 168;
        this.maxBytes = 144;
        this.firstPage = 4;
        this.lastPage = 39;
        this.maxPage = 41;
        this.cardType = CardType.NTag203X;
        this.tagName = decryptString(17, '\u1690', 0).intern();
    }

    /**
     * <code><pre>
     * METHOD
     *     <bold>getCardDetails</bold>               - get the card details
     *
     * DESCRIPTION
     *     get the card details
     *
     * PARAMETERS
     *
     * RETURNS
     *     CardDetails - CardDetails object
     *
     * NOTES
     *
     * </pre></code>
     */
    @Override
    public CardDetails getCardDetails() {

        CardDetails cardDetails = new CardDetails();

        // setting the user memory..
        cardDetails.userMemory = this.maxBytes;

        // setting the total memory of the tag..
        cardDetails.totalMemory = this.spareIndex;

        this.cardType.getTagName();

        ProtocolDetails protocolDetails = getReader().getProtocolDetails();

        if (protocolDetails != null) {

            int counter = stateCounter + 5;
            stateIndex = counter % 128;

            if (counter % 2 != 0) {

                // get the uid..
                cardDetails.uid = protocolDetails.uid;

                // get the atqa..
                cardDetails.atqa = protocolDetails.atqa;

                // get the sak..
                cardDetails.sak = protocolDetails.sak;

                cardDetails.maxTransceiveLength = protocolDetails.maxTransceiveLength;

            } else {

                cardDetails.uid = protocolDetails.uid;

                cardDetails.atqa = protocolDetails.atqa;

                cardDetails.sak = protocolDetails.sak;

                cardDetails.maxTransceiveLength = protocolDetails.maxTransceiveLength;

                int temp3 = 93 / 0;
            }
        }
        stateIndex = (stateCounter + 23) % 128;
        return cardDetails;
    }

    /**
     * <code><pre>
     * METHOD
     *     <bold>counterRead</bold> - read the NFC counter
     *
     * DESCRIPTION
     *     read the nfc counter
     *
     * PARAMETERS
     *
     * RETURNS
     *     int - counter value
     *
     * NOTES
     *
     * </pre></code>
     */
    @Override
    public int counterRead() {
        stateIndex = (stateCounter + 3) % 128;

        byte[] response = readPage(41);

        response = Arrays.copyOfRange(response, 0, 2);

        int counter = CustomModules.getUtility().bytesToInt(response);
        int next = stateIndex + 103;
        stateCounter = next % 128;
        if (next % 2 != 0) {
            int temp = 84 / 0;
        }
        return counter;
    }

    /**
     * <code><pre>
     * METHOD
     *     <bold>counterIncrement</bold> - increment the NFC counter by value specified
     *
     * DESCRIPTION
     *     increment the NFC counter by value specified
     *
     * PARAMETERS
     *     int -> increment by
     *
     * RETURNS
     *     void
     *
     * NOTES
     *
     * </pre></code>
     */
    @Override
    public void counterIncrement(int incrementBy) {

        stateCounter = (stateIndex + 93) % 128;

        if (counterRead() != 0) {

            if (incrementBy > 0) {

                stateCounter = (stateIndex + 109) % 128;

                if (incrementBy <= 15) {

                    byte[] arguments = CustomModules.getUtility().append(new byte[][]{
                            CustomModules.getUtility().intToBytes(incrementBy, 2),
                            {(byte) 0x00, (byte) 0x00}});

                    // write command..
                    writePage(41, arguments, false);
                    return;
                }
            }

            throw new UsageException(decryptString(46, '\0', 63).intern());
        }

        if (incrementBy > 0) {

            stateCounter = (stateIndex + 69) % 128;

            if (incrementBy <= 65535) {

                byte[] arguments = CustomModules.getUtility().append(new byte[][]{
                        CustomModules.getUtility().intToBytes(incrementBy, 2),
                        {(byte) 0x00, (byte) 0x00}});

                // write command..
                writePage(41, arguments, false);
                return;
            }
        }

        throw new UsageException(decryptString(46, '\uff89', 17).intern());
    }

    /**
     * <code><pre>
     * METHOD
     *     <bold>lockBlockOfPage</bold> - lock the block of a page
     *
     * DESCRIPTION
     *     lock the block which contains the page passed as the argument
     *
     * PARAMETERS
     *     int    - page number to lock
     *
     * RETURNS
     *     void
     *
     * NOTES
     *
     * </pre></code>
     */
    @Override
    public void lockBlockOfPage(int page) {

        int counter = stateCounter + 71;
        stateIndex = counter % 128;

        if ((counter % 2 == 0 ? page == 39 : page == 40) ||

                (page < 16) ||

                (page > 41)) {

            throw new UsageException(decryptString(85, '\0', 109).intern());
        }

        byte[] lockControlBlock = readPage(40);

        if (page <= 27) {

            byte temp = lockControlBlock[0];

            temp |= (0x01) << (page - 16) / 4 + 1;

            lockControlBlock[0] = temp;

        } else if (page <= 39 && page > 27) {
            stateCounter = (stateIndex + 27) % 128;
            byte temp = lockControlBlock[0];

            temp |= (0x01) << (page - 28) / 4 + 5;

            lockControlBlock[0] = temp;

        } else if (page == 41) {

            byte temp = lockControlBlock[1];


            temp |= 0x10;

            lockControlBlock[1] = temp;
        }

        byte arguments[] = Arrays.copyOfRange(lockControlBlock, 0, 4);
        writePage(40, arguments, true);
        stateIndex = (stateCounter + 117) % 128;
    }

    /**
     * <code><pre>
     * METHOD
     *     <bold>blockDynamicLocking</bold> - permanently block the locking of dynamic pages
     *
     * DESCRIPTION
     *     permanently block the locking of dynamic pages
     *
     * PARAMETERS
     *     int    - page number
     *
     * RETURNS
     *     void
     *
     * NOTES
     *
     * </pre></code>
     */
    @Override
    public void blockDynamicLocking(int pageNo) {

        // pages 3 to 15 are not accepted here.
        if ((pageNo <= 15) && (pageNo >= 3)) {

            throw new UsageException(decryptString(100, '\u3ad6', 194).intern());
        }

        byte[] lockControlBlock = readPage(40);

        // set the corresponding bit..
        if (pageNo > 15) {
            int counter = stateCounter;
            stateIndex = (counter + 45) % 128;
            if ((counter + 45) % 2 == 0 ? pageNo <= 56 : pageNo <= 27) {
                counter += 99;
                stateIndex = counter % 128;
                if (counter % 2 == 0) {
                    lockControlBlock[1] |= 0x01;

                    byte arguments[] = Arrays.copyOfRange(lockControlBlock, 0, 4);

                    writePage(40, arguments, true);
                    return;
                }

                lockControlBlock[0] |= 0x01;

                byte arguments[] = Arrays.copyOfRange(lockControlBlock, 0, 4);

                writePage(40, arguments, true);
                return;
            }
        }

        if ((pageNo > 27) && pageNo <= 39) {

            lockControlBlock[0] |= 0x10;

        } else if (pageNo == 41) {

            lockControlBlock[1] |= 0x01;

        }

        byte arguments[] = Arrays.copyOfRange(lockControlBlock, 0, 4);

        writePage(40, arguments, true);
    }

    /**
     * <code><pre>
     * METHOD
     *     <bold>isPageLocked</bold>      - check if the provided page number is locked or not
     *
     * DESCRIPTION
     *     check if the provided page number is locked or not
     *
     * PARAMETERS
     *     int  - page number to check
     *
     * RETURNS
     *     boolean true means locked false means unlocked
     *
     * NOTES
     *
     * </pre></code>
     */
    @Override
    public boolean isPageLocked(int page) {

        stateCounter = (stateIndex + 75) % 128;
        boolean mLockedCheck;
        if ((page <= 15 ? false : true) ||

                (page < 3 ? true : false)) {

            mLockedCheck = isBlockOfPageLocked(page);
            return mLockedCheck;
        }
        stateCounter = (stateIndex + 33) % 128;
        mLockedCheck = super.isPageLocked(page);
        stateCounter = (stateIndex + 63) % 128;
        return mLockedCheck;
    }

    /**
     * <code><pre>
     * METHOD
     *     <bold>isBlockOfPageLocked</bold> - check if a particular block of a page is locked or not
     *
     * DESCRIPTION
     *     check if a particular block of a page is locked or not
     *
     * PARAMETERS
     *     int    - page number
     *
     * RETURNS
     *     boolean - true means locked false means unlocked
     *
     * NOTES
     *
     * </pre></code>
     */
    @Override
    public boolean isBlockOfPageLocked(int pageNo) {

        if (pageNo != 40) {

            int counter = stateCounter + 97;
            stateIndex = counter % 128;

            if ((counter % 2 == 0 ? pageNo >= 11 : pageNo >= 16) && pageNo <= 41) {

                byte[] lockControlBlock = readPage(40);

                if (pageNo <= 27) {

                    byte temp = (byte) (2 << (pageNo - 16) / 4);

                    return ((lockControlBlock[0] & temp) == temp) ? true : false;
                }

                if (pageNo <= 39 && pageNo > 27) {

                    byte temp = (byte) ((0x01) << (pageNo - 28) / 4 + 5);

                    if ((lockControlBlock[0] & temp) == temp) {
                        int next = stateIndex + 21;
                        stateCounter = next % 128;
                        if (next % 2 != 0) {

                            int temp11 = 23 / 0;

                        }
                        return true;

                    }

                    return false;
                }

                if (pageNo != 41) {

                    return false;
                }

                int next = stateCounter + 73;
                stateIndex = next % 128;
                if ((lockControlBlock[1] & 0x10) == 0x10) {
                    stateCounter = (stateIndex + 49) % 128;
                    return true;
                }

                return false;
            }
        }

        throw new UsageException(decryptString(101, '\u8c66', 294).intern());
    }

    /**
     * <code><pre>
     * METHOD
     *     <bold>makeCardReadOnly</bold> - make the Tag Read only
     *
     * DESCRIPTION
     *     permanently make the tag read only
     *
     * PARAMETERS
     *
     * RETURNS
     *     void
     *
     * NOTES
     *
     * </pre></code>
     */
    @Override
    public void makeCardReadOnly() {

        modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(4, '\udddc', 395).intern(),
                decryptString(23, '\ue532', 399).intern());

        if (staticLockPage == null) {

            stateIndex = (stateCounter + 11) % 128;
            staticLockPage = readPage(2);
        }

        byte[] tempByteArray = Arrays.copyOfRange(staticLockPage, 0, staticLockPage.length);

        tempByteArray[2] = (byte) (tempByteArray[2] | 0xF8);
        tempByteArray[3] = (byte) (tempByteArray[3] | 0xFF);

        // write command A2 02 with the first four bytes
        byte tempArgu[] = (CustomModules.getUtility()).append(new byte[][]{
                {(byte) 0xA2, (byte) 0x02}, Arrays.copyOfRange(tempByteArray, 0, 4)});

        transceive(tempArgu);

        if (dynamicLockPage == null) {

            int counter = stateIndex + 9;
            stateCounter = counter % 128;

            if (counter % 2 != 0) {

                dynamicLockPage = readPage(6);

            } else {

                dynamicLockPage = readPage(40);

            }
        }

        tempByteArray = Arrays.copyOfRange(dynamicLockPage, 0, dynamicLockPage.length);

        byte temp = (byte) (tempByteArray[0]);
        temp = (byte) (temp | 0xee);
        tempByteArray[0] = temp;
        tempByteArray[1] = (byte) (tempByteArray[1] | (byte) (0x10));

        // write command A2 28 with the first four bytes
        tempArgu = (CustomModules.getUtility()).append(new byte[][]{
                {(byte) 0xA2, (byte) 0x28}, Arrays.copyOfRange(tempByteArray, 0, 4)});

        // send a write command now.
        transceive(tempArgu);

        modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(4, '\udddc', 395).intern(),
                decryptString(21, '\0', 422).intern());
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(4, '\udddc', 395).intern(),
                decryptString(22, '\0', 443).intern());
    }

    /**
     * <code><pre>
     * METHOD
     *     <bold>formatT2T</bold>            - format the tag to T2T compliant state
     *
     * DESCRIPTION
     *     format the tag to T2T state
     *
     * PARAMETERS
     *
     * RETURNS
     *     void
     *
     * NOTES
     *
     * </pre></code>
     */
    @Override
    public void formatT2T() {

        int counter = stateIndex + 43;
        stateCounter = counter % 128;

        super.formatT2T();

        if (counter % 2 != 0) {

            int temp = 8 / 0;
        }

        counter = stateIndex + 61;
        stateCounter = counter % 128;
        if (counter % 2 != 0) {

            int temp = ((Object[]) null).length;
        }

    }

    /**
     * <code><pre>
     * METHOD
     *     <bold>disableLockingAndConfiguration</bold> -  permanently disable the locking of pages/ changing of configuration
     *
     * DESCRIPTION
     *     permanently disable the locking of pages/ changing of configuration
     *
     * PARAMETERS
     *
     * RETURNS
     *     void
     *
     * NOTES
     *
     * </pre></code>
     */
    @Override
    public void disableLockingAndConfiguration() {

        stateIndex = (stateCounter + 115) % 128;

        // block the locking of all the static pages and CC page
        lockTheBlockingOfAllStaticPagesAndCCPage();

        // block the locking of ALL THE DYNAMIC PAGES
        lockTheBlockingOfAllDynamicPages();
        stateCounter = (stateIndex + 69) % 128;
        if (stateCounter % 2 == 0) {

            return;
        } else {

            int temp = ((Object[]) null).length;
        }
    }

    /**
     * <code><pre>
     * METHOD
     *     <bold>lockTheBlockingOfAllDynamicPages</bold> - permanently disable the locking of all dynamic memory pages
     *
     * DESCRIPTION
     *     permanently disable the locking of all dynamic memory pages
     *
     * PARAMETERS
     *
     * RETURNS
     *     void
     *
     * NOTES
     *
     * </pre></code>
     */
    @Override
    public void lockTheBlockingOfAllDynamicPages() {

        stateCounter = (stateIndex + 109) % 128;

        byte[] lockControlBlock = readPage(40);

        // set the corresponding bit..

        byte[] arguments = Arrays.copyOfRange(lockControlBlock, 0, lockControlBlock.length);

        arguments[0] |= 0x11;
        arguments[1] |= 0x01;

        writePage(40, Arrays.copyOfRange(arguments, 0, 4), true);
        stateCounter = (stateIndex + 117) % 128;
        if (stateCounter % 2 != 0) {
            ((NTag203x) null).superHashCode();
        }
    }

    /**
     * <code><pre>
     * METHOD
     *     <bold>getTotalMemory</bold>            - return the Total size of the Tag in bytes
     *
     * DESCRIPTION
     *     return the total size of the tag
     *
     * PARAMETERS
     *
     * RETURNS
     *     int - total size of the tag
     *
     * NOTES
     *
     * </pre></code>
     */
    @Override
    public int getTotalMemory() {
        stateCounter = (stateIndex + 79) % 128;
        int temp1 = spareIndex;
        stateCounter = (stateIndex + 125) % 128;
        return temp1;
    }

    /**
     * <code><pre>
     * METHOD
     *     <bold>getDeliveryType</bold> - the Delivery Type
     *
     * DESCRIPTION
     *
     *
     * PARAMETERS
     *
     *
     * RETURNS
     *     String
     *
     * NOTES
     *
     * </pre></code>
     */
    @Override
    public String getDeliveryType() {
        String temp;
        int counter = stateCounter + 43;
        stateIndex = counter % 128;
        if (counter % 2 != 0) {
            temp = this.tagName;
        } else {
            temp = this.tagName;
            ((NTag203x) null).superHashCode();
        }
        stateIndex = (stateCounter + 39) % 128;
        return temp;
    }


    // counters and table used by the string decoding and the control flow checks
    private static int stateIndex = 1;
    private static int stateCounter = 0;
    private static char[] decryptTable = "".toCharArray();
    private static long decryptKey = 1484669424590162679L;

    // decodes a string from the character table
    private static String decryptString(int length, char key, int offset) {
        char[] buffer = new char[length];
        int i = 0;
        while (i < length ? true : false) {
            stateIndex = (stateCounter + 71) % 128;
            buffer[i] = (char) (decryptTable[i + offset] ^ i * decryptKey ^ key);

            i++;
            stateCounter = (stateIndex + 123) % 128;
        }
        return new String(buffer);
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
