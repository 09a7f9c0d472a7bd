/*
 * Stand-in for the downloader library's task registry. Its task handle holds the figures that a
 * download leaves behind (counts, sizes, times in milliseconds, per-host maps keyed as
 * com.netease.download.util.Util describes) and that ReportInfo reads.
 */
package com.netease.download.downloader;

import java.util.HashMap;

import org.json.JSONArray;

/**
 * Keeps one shared TaskHandle whose public fields start at zero, false or null and whose maps
 * start empty; writers set the fields directly, and readers get them back unchanged through the
 * getters.
 */
public class TaskHandleOp {
    private static final TaskHandleOp sInstance = new TaskHandleOp();
    private final TaskHandle mTaskHandle = new TaskHandle();

    public static TaskHandleOp getInstance() { return sInstance; }

    /**
     * Takes no task argument and returns the same handle on every call, so all callers read and
     * write one task's figures.
     */
    public TaskHandle getTaskHandle() { return mTaskHandle; }

    /** One download task's figures. */
    public static class TaskHandle {
        public String mSessionid;
        public String mNtesOrbitId;
        public String mNetworkIsp;
        public int mThreadnum;
        public String mDownloadId;
        public boolean mWifiOnly;
        public int mOverSea;
        public boolean mRenew;
        public boolean mMergeMode;
        public long mMergeSpace;
        public int mMergeMax;
        public String mType;
        public long mTaskAllSizes;
        public String mChannel1;
        public String mStatus;
        public long mLocalGwRtt;
        public double mLocatGwLoss;
        public HashMap<String, JSONArray> mChannelDnsIpMap = new HashMap<>();
        public HashMap<String, Long> mChannelDnsCostTimeMap = new HashMap<>();
        public boolean mIsHttpdns;
        public HashMap<String, JSONArray> mChannelHttpdnsIpMap = new HashMap<>();
        public int mTaskFileSuccessCount;
        public double mMergeRate;
        public int mTaskFileHasSuccessCount;
        public int mTaskFileEnterDownloadProcessCoreCount;
        public int mTaskFileEnterDownloadProcessCoreMergeFileCount;
        public int mTaskFileEnterDownloadProcessCoreFailCount;
        public int mTaskFileEnterDownloadProcessCoreMergeFileVerifySuccessCount;
        public int mTaskFileEnterDownloadProcessCoreMergeFileVerifyFailCount;
        public int mTaskFileEnterDownloadProcessCoreSuccessCount;
        public int mTaskFileEnterDownloadProcessCoreVerifySuccessCount;
        public int mTaskFileEnterDownloadProcessCoreVerifyFailCount;
        public long mTaskMergeAllSizes;
        public long mTaskCurTimeDownloadSizes;
        public long mTaskDownloadMergeFileVerifySizes;
        public long mTaskDownloadFileVerifySizes;
        public long mTimeToStartTask;
        public long mTimeToEndTask;
        public long mTimeToStartHTTPDNS;
        public long mTimeToFinishHTTPDNS;
        public long mTimeToStartParseParams;
        public long mTimeToFinishParseParams;
        public HashMap<String, Long> mChannelDownloadCostTimeMap = new HashMap<>();
        public HashMap<String, JSONArray> mChannelSpeedMap = new HashMap<>();
        public boolean mRemoveIp;
        public HashMap<String, JSONArray> mRemoveIpsMap = new HashMap<>();
        public HashMap<Integer, Long> mTaskFailCodeMap = new HashMap<>();
        public HashMap<Integer, Long> mHttpFailMap = new HashMap<>();
        public long mHttpFailCount;
        public HashMap<Integer, JSONArray> mTaskFailFileInfoMap = new HashMap<>();
        public HashMap<Integer, JSONArray> mHttpFailFileNameMap = new HashMap<>();

        public String getSessionid() { return mSessionid; }
        public String getNtesOrbitId() { return mNtesOrbitId; }
        public String getNetworkIsp() { return mNetworkIsp; }
        public int getThreadnum() { return mThreadnum; }
        public String getDownloadId() { return mDownloadId; }
        public boolean isWifiOnly() { return mWifiOnly; }
        public int getOverSea() { return mOverSea; }
        public boolean isRenew() { return mRenew; }
        public boolean isMergeMode() { return mMergeMode; }
        public long getMergeSpace() { return mMergeSpace; }
        public int getMergeMax() { return mMergeMax; }
        public String getType() { return mType; }
        public long getTaskAllSizes() { return mTaskAllSizes; }
        public String getChannel1() { return mChannel1; }
        public String getStatus() { return mStatus; }
        public long getLocalGwRtt() { return mLocalGwRtt; }
        public double getLocatGwLoss() { return mLocatGwLoss; }
        /**
         * The map getters return the live maps rather than copies, so a caller's clear or put
         * changes what later readers see.
         */
        public HashMap<String, JSONArray> getChannelDnsIpMap() { return mChannelDnsIpMap; }
        public HashMap<String, Long> getChannelDnsCostTimeMap() { return mChannelDnsCostTimeMap; }
        public boolean isIsHttpdns() { return mIsHttpdns; }
        public HashMap<String, JSONArray> getChannelHttpdnsIpMap() { return mChannelHttpdnsIpMap; }
        public int getTaskFileSuccessCount() { return mTaskFileSuccessCount; }
        public double getMergeRate() { return mMergeRate; }
        public int getTaskFileHasSuccessCount() { return mTaskFileHasSuccessCount; }
        public int getTaskFileEnterDownloadProcessCoreCount() { return mTaskFileEnterDownloadProcessCoreCount; }
        public int getTaskFileEnterDownloadProcessCoreMergeFileCount() { return mTaskFileEnterDownloadProcessCoreMergeFileCount; }
        public int getTaskFileEnterDownloadProcessCoreFailCount() { return mTaskFileEnterDownloadProcessCoreFailCount; }
        public int getTaskFileEnterDownloadProcessCoreMergeFileVerifySuccessCount() { return mTaskFileEnterDownloadProcessCoreMergeFileVerifySuccessCount; }
        public int getTaskFileEnterDownloadProcessCoreMergeFileVerifyFailCount() { return mTaskFileEnterDownloadProcessCoreMergeFileVerifyFailCount; }
        public int getTaskFileEnterDownloadProcessCoreSuccessCount() { return mTaskFileEnterDownloadProcessCoreSuccessCount; }
        public int getTaskFileEnterDownloadProcessCoreVerifySuccessCount() { return mTaskFileEnterDownloadProcessCoreVerifySuccessCount; }
        public int getTaskFileEnterDownloadProcessCoreVerifyFailCount() { return mTaskFileEnterDownloadProcessCoreVerifyFailCount; }
        public long getTaskMergeAllSizes() { return mTaskMergeAllSizes; }
        public long getTaskCurTimeDownloadSizes() { return mTaskCurTimeDownloadSizes; }
        public long getTaskDownloadMergeFileVerifySizes() { return mTaskDownloadMergeFileVerifySizes; }
        public long getTaskDownloadFileVerifySizes() { return mTaskDownloadFileVerifySizes; }
        public long getTimeToStartTask() { return mTimeToStartTask; }
        public long getTimeToEndTask() { return mTimeToEndTask; }
        public long getTimeToStartHTTPDNS() { return mTimeToStartHTTPDNS; }
        public long getTimeToFinishHTTPDNS() { return mTimeToFinishHTTPDNS; }
        public long getTimeToStartParseParams() { return mTimeToStartParseParams; }
        public long getTimeToFinishParseParams() { return mTimeToFinishParseParams; }
        public HashMap<String, Long> getChannelDownloadCostTimeMap() { return mChannelDownloadCostTimeMap; }
        public HashMap<String, JSONArray> getChannelSpeedMap() { return mChannelSpeedMap; }
        public boolean isRemoveIp() { return mRemoveIp; }
        public HashMap<String, JSONArray> getRemoveIpsMap() { return mRemoveIpsMap; }
        public HashMap<Integer, Long> getTaskFailCodeMap() { return mTaskFailCodeMap; }
        public HashMap<Integer, Long> getHttpFailMap() { return mHttpFailMap; }
        public long getHttpFailCount() { return mHttpFailCount; }
        public HashMap<Integer, JSONArray> getTaskFailFileInfoMap() { return mTaskFailFileInfoMap; }
        public HashMap<Integer, JSONArray> getHttpFailFileNameMap() { return mHttpFailFileNameMap; }
    }
}
