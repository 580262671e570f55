/*
 * A mutable holder for renaming up to two files in one configuration call. Fluent setters return
 * this for chaining, and getters hand back the stored values. Arrays are kept by reference as
 * passed, so later changes by the caller show through.
 */
package com.ralvelor.nfclib.desfire;

/** SetConfiguration data for renaming one or two files: old and new numbers (-1: none), new ISO IDs. */
public class FileRenamingConfigurationStructure {
    /**
     * -1 means no file is given. As an unsigned byte this is 0xFF.
     */
    private byte firstFileOldNumber = -1;
    private byte firstFileNewNumber = -1;
    private byte secondFileOldNumber = -1;
    private byte secondFileNewNumber = -1;
    /**
     * Stays null until setFirstFileNewID is called; the second ID behaves the same way.
     */
    private byte[] firstFileNewID;
    private byte[] secondFileNewID;

    public byte getFirstFileOldNumber() { return firstFileOldNumber; }
    public byte getFirstFileNewNumber() { return firstFileNewNumber; }
    public byte getSecondFileOldNumber() { return secondFileOldNumber; }
    public byte getSecondFileNewNumber() { return secondFileNewNumber; }
    public byte[] getFirstFileNewID() { return firstFileNewID; }
    public byte[] getSecondFileNewID() { return secondFileNewID; }

    /**
     * Each setter replaces one field and returns the same instance, so calls can be chained in any
     * order.
     */
    public FileRenamingConfigurationStructure setFirstFileOldNumber(byte value) {
        firstFileOldNumber = value;
        return this;
    }

    public FileRenamingConfigurationStructure setFirstFileNewNumber(byte value) {
        firstFileNewNumber = value;
        return this;
    }

    public FileRenamingConfigurationStructure setFirstFileNewID(byte[] value) {
        firstFileNewID = value;
        return this;
    }

    public FileRenamingConfigurationStructure setSecondFileOldNumber(byte value) {
        secondFileOldNumber = value;
        return this;
    }

    public FileRenamingConfigurationStructure setSecondFileNewNumber(byte value) {
        secondFileNewNumber = value;
        return this;
    }

    public FileRenamingConfigurationStructure setSecondFileNewID(byte[] value) {
        secondFileNewID = value;
        return this;
    }
}
