package com.ralvelor.nfclib.desfire;

/** One entry of GetDFNames: application ID, ISO file ID and DF name. */
public class DirectoryFileNameInfo {
    private final int aid;
    private final int fid;
    private final byte[] dfName;

    public DirectoryFileNameInfo(int aid, int fid, byte[] dfName) {
        this.aid = aid;
        this.fid = fid;
        this.dfName = dfName;
    }

    public int getAID() {
        return aid;
    }

    public int getFID() {
        return fid;
    }

    public String getDFNameAsString() {
        return dfName == null ? null : new String(dfName);
    }
}
