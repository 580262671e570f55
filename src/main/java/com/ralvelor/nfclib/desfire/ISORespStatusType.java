package com.ralvelor.nfclib.desfire;

/*
 * This is class that holds ISO7816-4 Response Status Sw1 Sw2 Code.
 */
public class ISORespStatusType
{
    /**
     * Holds Sw1 and Sw2 ISO7816-4 respone codes.
     */
    private final byte bSW1, bSW2;
    
    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        else {
            ISORespStatusType opsnd = (ISORespStatusType) o;
            if ((bSW1 == opsnd.bSW1) && (bSW2 == opsnd.bSW2))
                return true;
            else
                return false;
        }
    }
    
    @Override
    public int hashCode() {
        return (((this.bSW1) << 8) | (this.bSW2 & 0xFF));
    }
    
    /*
     *  This constructor is used for constructing ISORespStatusType object with
     *  the specified SW1,SW2 values.
     */
    public ISORespStatusType(byte bSW1, byte bSW2) {
        this.bSW1 = bSW1;
        this.bSW2 = bSW2;
    }
    
    /**
     * This method returns the SW1 status of the response.
     */
    public byte getSW1() {
        return bSW1;
    }
    
    /**
     * This method returns the SW2 status of the response.
     */
    public byte getSW2() {
        return bSW2;
    }
    
    
}
