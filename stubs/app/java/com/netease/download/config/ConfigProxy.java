/* Stand-in for the downloader library's configuration: the parameters that a report reads. */
package com.netease.download.config;

public class ConfigProxy {
    private static final ConfigProxy sInstance = new ConfigProxy();

    /** The download parameters, as the task was configured. */
    public static class ConfigParams {
        /** Size in bytes above which a file is split between threads. */
        public long mSplitThreshold;
    }

    private final ConfigParams mConfigParams = new ConfigParams();

    public static ConfigProxy getInstances() { return sInstance; }

    public ConfigParams getmConfigParams() { return mConfigParams; }
}
