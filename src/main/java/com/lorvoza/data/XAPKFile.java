package com.lorvoza.data;

/**
 * This class encapsulates the data for an expansion file (OBB).
 */
public class XAPKFile {
    public final boolean mIsMain;
    public final int mFileVersion;
    public final long mFileSize;

    /**
     * Fields are final, so each instance stays fixed after construction.
     */
    public XAPKFile(boolean isMain, int fileVersion, long fileSize) {
        mIsMain = isMain;
        mFileVersion = fileVersion;
        mFileSize = fileSize;
    }
}
