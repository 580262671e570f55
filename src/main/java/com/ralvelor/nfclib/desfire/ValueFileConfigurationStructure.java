/*
 * Immutable holder of one value file's SetConfiguration inputs: file number, lower and upper
 * limit, value, and two flags for free GetValue access and limited credit. It only stores and
 * returns these values and does no range or ordering checks, so any limit checking happens
 * elsewhere.
 */
package com.ralvelor.nfclib.desfire;

/** SetConfiguration data for a value file: limits, value, free GetValue, limited credit. */
public class ValueFileConfigurationStructure {
    private final int fileNumber;
    /**
     * Limits and value are plain ints; no byte encoding happens in this class.
     */
    private final int lowerLimit;
    private final int upperLimit;
    private final int value;
    private final boolean setFreeAccessToGetValueCommand;
    private final boolean enableLimitedCreditCommand;

    public ValueFileConfigurationStructure(int fileNumber, int lowerLimit, int upperLimit, int value,
                                           boolean setFreeAccessToGetValueCommand, boolean enableLimitedCreditCommand) {
        this.fileNumber = fileNumber;
        this.lowerLimit = lowerLimit;
        this.upperLimit = upperLimit;
        this.value = value;
        this.setFreeAccessToGetValueCommand = setFreeAccessToGetValueCommand;
        this.enableLimitedCreditCommand = enableLimitedCreditCommand;
    }

    public int getFileNumber() { return fileNumber; }
    public int getLowerLimit() { return lowerLimit; }
    public int getUpperLimit() { return upperLimit; }
    public int getValue() { return value; }
    public boolean isSetFreeAccessToGetValueCommand() { return setFreeAccessToGetValueCommand; }
    public boolean isEnableLimitedCreditCommand() { return enableLimitedCreditCommand; }
}
