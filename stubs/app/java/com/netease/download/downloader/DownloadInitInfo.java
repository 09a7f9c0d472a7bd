/* Stand-in for the downloader library's init data: what the game passed when it set up downloads. */
package com.netease.download.downloader;

/**
 * Holds one shared instance whose getters return the public fields as last assigned, null until
 * set.
 */
public class DownloadInitInfo {
    private static final DownloadInitInfo sInstance = new DownloadInitInfo();

    public String mTransid, mUdid, mOsName, mOsVer, mMobileType, mTimeZone, mAreaZone;
    public String mAppChannel, mProjectId, mUnisdkVersion, mUnisdkChannelVersion;

    public static DownloadInitInfo getInstances() { return sInstance; }

    public String getmTransid() { return mTransid; }
    public String getmUdid() { return mUdid; }
    public String getmOsName() { return mOsName; }
    public String getmOsVer() { return mOsVer; }
    public String getmMobileType() { return mMobileType; }
    public String getmTimeZone() { return mTimeZone; }
    public String getmAreaZone() { return mAreaZone; }
    public String getmAppChannel() { return mAppChannel; }
    public String getProjectId() { return mProjectId; }
    public String getmUnisdkVersion() { return mUnisdkVersion; }
    public String getmUnisdkChannelVersion() { return mUnisdkChannelVersion; }
}
