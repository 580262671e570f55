package com.ralvelor.nfclib;

public enum TotalMemSize {
    TwoFiftySix(256), FiveTwelveByte(512), OneK(1024), TwoK(2048), FourK(4096), EightK(8192), Unknown(0);

    private final int memorySizeInBytes;

    TotalMemSize(int memorySizeInBytes) {
        this.memorySizeInBytes = memorySizeInBytes;
    }

    public int getMemorySizeInBytes() {
        return memorySizeInBytes;
    }
}
