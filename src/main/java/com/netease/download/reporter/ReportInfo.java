/*
 * Builds the JSON report string for a download task by reading state held in other singletons:
 * session and device data from DownloadInitInfo, network and CPU data from ReportUtil, and task
 * counters, timings and per-domain maps from the task handle returned by TaskHandleOp. ReportInfo
 * keeps no state of its own, so each getInfo call reads the current values again and the report
 * reflects whatever the task handle holds at that moment. Maps keyed by domain are regrouped by
 * the channel parsed from each key and then by CDN index or the domain's first part, and most of
 * them keep only the gph, gdl and update channels. An exception while building stops the filling
 * and is logged, and the fields added so far are still returned.
 */
package com.netease.download.reporter;

import android.text.TextUtils;

import com.netease.download.config.ConfigProxy;
import com.netease.download.downloader.DownloadInitInfo;
import com.netease.download.downloader.TaskHandleOp;
import com.netease.download.listener.DownloadListenerProxy;
import com.netease.download.util.LogUtil;
import com.netease.download.util.Util;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton with no fields besides the instance; the private constructor leaves getInstance as the
 * only way to obtain it.
 */
public class ReportInfo
{
    /**
     * Log tag used only for the exception message written at the end of getInfo.
     */
    private final static String TAG  = "ReportInfo_new";
    /**
     * Null until the first getInstance call, then holds the one instance.
     */
    private static ReportInfo   sReportInfo_new = null;
    
    private ReportInfo()
    {
    }
    
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ReportInfo getInstance()
    {
        if (sReportInfo_new == null)
            sReportInfo_new = new ReportInfo();
        return sReportInfo_new;
    }
    
    /**
     * @brief 生成上报信息(JSON字符串)
     * @param brief 为true时只包含基础字段
     */
    public String getInfo(boolean brief)
    {
        // Filled step by step and returned at the end even when a later put throws, so a failure
        // yields a report holding only the fields put before it.
        JSONObject jsonObjectInfo = new JSONObject();
        try
        {
            // Identity fields come first: session and orbit ids from the current task handle,
            // transaction and device ids from the init info.
            jsonObjectInfo.put("sessionid", TaskHandleOp.getInstance().getTaskHandle().getSessionid());
            jsonObjectInfo.put("transid", DownloadInitInfo.getInstances().getmTransid());
            jsonObjectInfo.put("udid", DownloadInitInfo.getInstances().getmUdid());
            jsonObjectInfo.put("orbit_id", TaskHandleOp.getInstance().getTaskHandle().getNtesOrbitId());

            
            // Device description; CPU model and clock speed come from ReportUtil, the rest from
            // DownloadInitInfo.
            jsonObjectInfo.put("os_name", DownloadInitInfo.getInstances().getmOsName());
            jsonObjectInfo.put("os_ver", DownloadInitInfo.getInstances().getmOsVer());
            jsonObjectInfo.put("mobile_type", DownloadInitInfo.getInstances().getmMobileType());
            jsonObjectInfo.put("cpu_model", ReportUtil.getInstances().getCpuModel());
            jsonObjectInfo.put("cpu_clockspeed",ReportUtil.getInstances().getCpuClockspeed() );
            jsonObjectInfo.put("timezone", DownloadInitInfo.getInstances().getmTimeZone());
            jsonObjectInfo.put("areazone", DownloadInitInfo.getInstances().getmAreaZone());

            
            // Network type and signal are read from ReportUtil, while the ISP is read from the
            // task handle.
            jsonObjectInfo.put("network", ReportUtil.getInstances().getNetworkType());
            jsonObjectInfo.put("network_isp", TaskHandleOp.getInstance().getTaskHandle().getNetworkIsp());
            jsonObjectInfo.put("network_signal", ReportUtil.getInstances().getNetworkSignal());

            
            
            jsonObjectInfo.put("app_channel", DownloadInitInfo.getInstances().getmAppChannel());
            // The tool version is a fixed literal, not read from any configuration, so changing
            // the reported version means editing this string.
            jsonObjectInfo.put("udt_ver", "2.5.2");
            jsonObjectInfo.put("project", DownloadInitInfo.getInstances().getProjectId());

            
            // Parameters of the current task; the boolean ones are joined to an empty string so
            // they are sent as the strings "true" or "false", unlike httpdns and removed_ip
            // further down, which are put as JSON booleans.
            jsonObjectInfo.put("dl_params_threadnum",TaskHandleOp.getInstance().getTaskHandle().getThreadnum());
            jsonObjectInfo.put("dl_params_downloadid", TaskHandleOp.getInstance().getTaskHandle().getDownloadId());
            jsonObjectInfo.put("dl_params_wifionly", "" + TaskHandleOp.getInstance().getTaskHandle().isWifiOnly());
            jsonObjectInfo.put("dl_params_oversea",TaskHandleOp.getInstance().getTaskHandle().getOverSea());
            jsonObjectInfo.put("dl_params_isrenew","" + TaskHandleOp.getInstance().getTaskHandle().isRenew());
            jsonObjectInfo.put("dl_params_mergemode", "" + TaskHandleOp.getInstance().getTaskHandle().isMergeMode());
            jsonObjectInfo.put("dl_params_mergespace", TaskHandleOp.getInstance().getTaskHandle().getMergeSpace());
            jsonObjectInfo.put("dl_params_mergemax", TaskHandleOp.getInstance().getTaskHandle().getMergeMax());
            jsonObjectInfo.put("dl_params_type", TaskHandleOp.getInstance().getTaskHandle().getType());
            // This file count is also the divisor of complete_rate and the value of
            // dl_task_files.total in the full report.
            jsonObjectInfo.put("dl_files", DownloadListenerProxy.getmTotalFileCount());
            jsonObjectInfo.put("dl_sizes", TaskHandleOp.getInstance().getTaskHandle().getTaskAllSizes());
            jsonObjectInfo.put("dl_type", TaskHandleOp.getInstance().getTaskHandle().getChannel1());
            jsonObjectInfo.put("status", TaskHandleOp.getInstance().getTaskHandle().getStatus());

            
            // Brief mode returns here with only the base fields; DNS data, costs, speeds, error
            // counts and SDK versions are added only to the full report.
            if (brief)
                return jsonObjectInfo.toString();
            
            jsonObjectInfo.put("dl_params_split", ConfigProxy.getInstances().getmConfigParams().mSplitThreshold);
            jsonObjectInfo.put("localgw_rtt", TaskHandleOp.getInstance().getTaskHandle().getLocalGwRtt());
            jsonObjectInfo.put("localgw_loss", TaskHandleOp.getInstance().getTaskHandle().getLocatGwLoss());

            
            // Regroups the IP arrays as channel, then CDN index or domain part, then array; for
            // example two keys whose channel is gdl and whose indices are "0" and "1" give
            // {"gdl":{"0":[...],"1":[...]}}.
            HashMap<String, JSONArray> map =  TaskHandleOp.getInstance().getTaskHandle().getChannelDnsIpMap();
            JSONObject localDNSIpJsonObject = new JSONObject();
            
            if (map != null && !map.isEmpty())
            {
                Iterator<Entry<String, JSONArray>> iter = map.entrySet().iterator();
                while (iter.hasNext())
                {
                    Entry<String, JSONArray> localDns = iter.next();
                    String channel = Util.parseChannel(localDns.getKey());
                    // Keys whose parsed channel is empty or is not gph, gdl or update are left out
                    // of the report.
                    if ((TextUtils.isEmpty(channel)) || (!"gph".equals(channel) && !"gdl".equals(channel) && !"update".equals(channel)))
                        continue;
                    JSONObject localDNSIpJsonOb = null;
                    // Always true after the filter above, so the inner object is never left null
                    // when it is used below.
                    if (!TextUtils.isEmpty(channel))
                    {
                        // Reuses the object an earlier key of the same channel created, so several
                        // domains of one channel end up side by side.
                        if (localDNSIpJsonObject.has(channel))
                            localDNSIpJsonOb = localDNSIpJsonObject.getJSONObject(channel);
                        else
                            localDNSIpJsonOb = new JSONObject();
                    }
                    // A CDN index other than "-1" becomes the inner key, and "-1" falls back to
                    // the domain's first part; two keys giving the same inner key in one channel
                    // keep only the later value.
                    String cdnIdx =Util.getCdnIndex(localDns.getKey());
                    if(!"-1".equals(cdnIdx))
                        localDNSIpJsonOb.put(cdnIdx, localDns.getValue());
                    else
                    {
                        String domainFirstPart = Util.getDomainFirstPart(localDns.getKey());
                        localDNSIpJsonOb.put(domainFirstPart, localDns.getValue());
                    }
                    // Putting the object back attaches a newly created one; a reused one simply
                    // replaces itself.
                    localDNSIpJsonObject.put(channel, localDNSIpJsonOb);
                } 
            }
            // Always present in the full report, as an empty object when the map is null or empty.
            jsonObjectInfo.put("localdns_ips", localDNSIpJsonObject);
            // Same grouping as the IP map, with DNS lookup times as values instead of IP arrays.
            HashMap<String, Long> dnsTimeMap = TaskHandleOp.getInstance().getTaskHandle().getChannelDnsCostTimeMap();
            long dnsTotal = 0;
            JSONObject localDNSTimeJsonObject = new JSONObject();
            
            if (dnsTimeMap != null && !dnsTimeMap.isEmpty())
            {
                Iterator<Entry<String, Long>> iter = dnsTimeMap.entrySet().iterator();
                while (iter.hasNext())
                {
                    Entry<String, Long> localDns = iter.next();
                    String channel = Util.parseChannel(localDns.getKey());
                    if ((TextUtils.isEmpty(channel)) || (!"gph".equals(channel) && !"gdl".equals(channel) && !"update".equals(channel)))
                        continue;
                    JSONObject localDNSTimeJsonOb = null;
                    if (localDNSTimeJsonObject.has(channel))
                        localDNSTimeJsonOb = localDNSTimeJsonObject.getJSONObject(channel);
                    else
                        localDNSTimeJsonOb = new JSONObject();
                    String cdnIdx =Util.getCdnIndex(localDns.getKey());
                    if(!"-1".equals(cdnIdx))
                        localDNSTimeJsonOb.put(cdnIdx, localDns.getValue());
                    else
                    {
                        String domainFirstPart = Util.getDomainFirstPart(localDns.getKey());
                        localDNSTimeJsonOb.put(domainFirstPart, localDns.getValue());
                    }
                    // Only entries that passed the channel filter are summed; the total is later
                    // added to the HTTPDNS span to give dl_task_cost.dns.
                    dnsTotal += localDns.getValue();
                    localDNSTimeJsonObject.put(channel, localDNSTimeJsonOb);
                } 
            }
            jsonObjectInfo.put("localdns_time", localDNSTimeJsonObject); 
                     jsonObjectInfo.put("httpdns", TaskHandleOp.getInstance().getTaskHandle().isIsHttpdns() );
            
            // Unlike the local DNS maps, these entries are not limited to gph, gdl and update, and
            // httpdns_ips is left out when the map is null or empty.
            HashMap<String, JSONArray> httpmap =  TaskHandleOp.getInstance().getTaskHandle().getChannelHttpdnsIpMap();
            if (httpmap != null && !httpmap.isEmpty())
            {
                JSONObject httpDnsIpJsonObject = new JSONObject();
                for (Entry<String, JSONArray> localDns : httpmap.entrySet())
                {
                    String channel = Util.parseChannel(localDns.getKey());
                    // A key with no channel has nowhere to go and is dropped.
                    if (TextUtils.isEmpty(channel))
                        continue;
                    JSONObject httpDNSIpJsonOb = null;
                    if (!TextUtils.isEmpty(channel))
                    {
                        if (httpDnsIpJsonObject.has(channel))
                            httpDNSIpJsonOb = httpDnsIpJsonObject.getJSONObject(channel);
                        else
                            httpDNSIpJsonOb = new JSONObject();
                    }
                    String cdnIdx =Util.getCdnIndex(localDns.getKey());
                    if(!"-1".equals(cdnIdx))
                        httpDNSIpJsonOb.put(cdnIdx, localDns.getValue());
                    else
                    {
                        String domainFirstPart = Util.getDomainFirstPart(localDns.getKey());
                        httpDNSIpJsonOb.put(domainFirstPart, localDns.getValue());
                    }
                    httpDnsIpJsonObject.put(channel, httpDNSIpJsonOb);
                }
                jsonObjectInfo.put("httpdns_ips", httpDnsIpJsonObject);
            }
            
            // Percentage of successful files with two decimals, using float division; for example
            // 1 success of 3 files gives 33.333... formatted as "33.33" and parsed back to 33.33.
            DecimalFormat decimalFormat=new DecimalFormat("0.00");
            // A zero file count would divide by zero, so the rate is reported as 0.0 instead.
            if(DownloadListenerProxy.getmTotalFileCount() != 0)
                jsonObjectInfo.put("complete_rate", 
                        Double.parseDouble(decimalFormat.format(((float)TaskHandleOp.getInstance().getTaskHandle().getTaskFileSuccessCount() / DownloadListenerProxy.getmTotalFileCount())*100)));
            else
                jsonObjectInfo.put("complete_rate", 0.0);
            // The merge rate keeps four decimals, so 0.123456 is reported as 0.1235.
            decimalFormat = new DecimalFormat("0.0000");
            jsonObjectInfo.put("dl_merge_rate", 
                    Double.parseDouble(decimalFormat.format(TaskHandleOp.getInstance().getTaskHandle().getMergeRate())));
            
            JSONObject taskFilesObjecf = new JSONObject();
            // Merge mode reads transfer, finish and verify_error from the merge-file counters, the
            // other mode from the per-file counters; total, validate and request_error are the
            // same in both.
            if(TaskHandleOp.getInstance().getTaskHandle().isMergeMode())
            {
                taskFilesObjecf.put("total", DownloadListenerProxy.getmTotalFileCount());
                taskFilesObjecf.put("validate", TaskHandleOp.getInstance().getTaskHandle().getTaskFileHasSuccessCount());
                taskFilesObjecf.put("request", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreCount());
                taskFilesObjecf.put("transfer", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreMergeFileCount());
                taskFilesObjecf.put("request_error", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreFailCount());
                // Finish adds files verified in this run to files already valid before it, so 3
                // verified merge files plus 5 valid files give 8.
                taskFilesObjecf.put("finish", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreMergeFileVerifySuccessCount() + TaskHandleOp.getInstance().getTaskHandle().getTaskFileHasSuccessCount());
                taskFilesObjecf.put("verify_error", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreMergeFileVerifyFailCount());
            }else
            {
                taskFilesObjecf.put("total", DownloadListenerProxy.getmTotalFileCount());
                taskFilesObjecf.put("validate", TaskHandleOp.getInstance().getTaskHandle().getTaskFileHasSuccessCount());
                taskFilesObjecf.put("request", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreCount());
                taskFilesObjecf.put("transfer", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreSuccessCount());
                taskFilesObjecf.put("request_error", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreFailCount());
                // Same sum as in merge mode, using the per-file verify success count instead.
                taskFilesObjecf.put("finish", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreVerifySuccessCount() + TaskHandleOp.getInstance().getTaskHandle().getTaskFileHasSuccessCount());
                taskFilesObjecf.put("verify_error", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreVerifyFailCount());           
            }
            
            jsonObjectInfo.put("dl_task_files", taskFilesObjecf);
            
            JSONObject taskSizesObject = new JSONObject();
            // Total uses the merge size sum, not the getTaskAllSizes value sent as dl_sizes, and
            // finish depends on the merge mode as for the file counts.
            taskSizesObject.put("total", TaskHandleOp.getInstance().getTaskHandle().getTaskMergeAllSizes());
            taskSizesObject.put("transfer", TaskHandleOp.getInstance().getTaskHandle().getTaskCurTimeDownloadSizes());
            if(TaskHandleOp.getInstance().getTaskHandle().isMergeMode())
                taskSizesObject.put("finish", TaskHandleOp.getInstance().getTaskHandle().getTaskDownloadMergeFileVerifySizes());
            else
                taskSizesObject.put("finish", TaskHandleOp.getInstance().getTaskHandle().getTaskDownloadFileVerifySizes());
               
            jsonObjectInfo.put("dl_task_sizes", taskSizesObject);
            
            JSONObject taskCostObject = new JSONObject();
            // Each cost is an end time minus a start time taken from the task handle; the HTTPDNS
            // span is kept aside and only reported inside the dns sum.
            taskCostObject.put("total", TaskHandleOp.getInstance().getTaskHandle().getTimeToEndTask() - TaskHandleOp.getInstance().getTaskHandle().getTimeToStartTask());
            long httpDnsCost = TaskHandleOp.getInstance().getTaskHandle().getTimeToFinishHTTPDNS() - TaskHandleOp.getInstance().getTaskHandle().getTimeToStartHTTPDNS();
            taskCostObject.put("params", TaskHandleOp.getInstance().getTaskHandle().getTimeToFinishParseParams() - TaskHandleOp.getInstance().getTaskHandle().getTimeToStartParseParams());
            
            // Download costs go into one flat object keyed by CDN index or domain part, not
            // grouped by channel, so equal keys from different channels keep only the later value.
            HashMap<String, Long> timeMap =  TaskHandleOp.getInstance().getTaskHandle().getChannelDownloadCostTimeMap();
            JSONObject objDownlaodCost = new JSONObject();
            if (timeMap != null && !timeMap.isEmpty())
            {
                for (Entry<String, Long> localDns : timeMap.entrySet())
                {
                    String channel = Util.parseChannel(localDns.getKey());
                    if ((TextUtils.isEmpty(channel)) || (!"gph".equals(channel) && !"gdl".equals(channel) && !"update".equals(channel)))
                        continue;
                    String cdnIdx =Util.getCdnIndex(localDns.getKey());
                    if(!"-1".equals(cdnIdx))
                        objDownlaodCost.put(cdnIdx, localDns.getValue());
                    else
                    {
                        String domainFirstPart = Util.getDomainFirstPart(localDns.getKey());
                        objDownlaodCost.put(domainFirstPart, localDns.getValue());
                    }
                }
            }
            // For example local DNS times of 30 and 20 plus an HTTPDNS span of 50 are reported as
            // 100.
            taskCostObject.put("dns", dnsTotal + httpDnsCost);
            taskCostObject.put("download", objDownlaodCost);
            
            jsonObjectInfo.put("dl_task_cost", taskCostObject);
            
            // The map variable is reused for the per-domain speed samples; these keys are not
            // filtered by channel, and dl_task_speed is left out when the map is null or empty.
            map = TaskHandleOp.getInstance().getTaskHandle().getChannelSpeedMap();
            if (map != null && !map.isEmpty())
            {
                JSONObject objSpeed = new JSONObject();
                long taskTotalSize = TaskHandleOp.getInstance().getTaskHandle().getTaskAllSizes();
                long currentTime =
                        TaskHandleOp.getInstance().getTaskHandle().getTimeToEndTask();
                long startTime =
                        TaskHandleOp.getInstance().getTaskHandle().mTimeToStartTask;
                // 耗时按秒计算(保留小数)
                double realDownloadtime = (currentTime - startTime) * 1.0 / 1000; 
                // Task size divided by 1024 and by the elapsed seconds, truncated to a long; for
                // example 10485760 over 5000 ms is 10240 / 5.0 = 2048.
                long totalSpeed = (long)(taskTotalSize * 1.0 / 1024 / realDownloadtime);
                objSpeed.put("total", totalSpeed);
   
                for (Entry<String, JSONArray> localDns : map.entrySet())
                {
                    // max starts at -1, min at 1073741824 (1 GiB) and the sum at 0, so an entry
                    // whose array is empty or whose key is null is reported with these starting
                    // values, and an average of 0.
                    long  maxSpeed = -1;
                    long minSpeed = 1024l * 1024 * 1024;
                    long  allSpeed = 0;
                    JSONArray jayTotalSpeed = localDns.getValue();
                    if(localDns.getKey() != null && jayTotalSpeed.length() > 0)
                    {
                        for(int i = 0;i < jayTotalSpeed.length(); ++i)
                        {
                            // Tracks the largest and smallest sample and their sum; for samples
                            // [100, 300, 200] max is 300, min is 100 and the sum is 600.
                            long temp = jayTotalSpeed.getLong(i);
                            if(temp > maxSpeed)
                                maxSpeed = temp;
                            if(temp < minSpeed)
                                minSpeed = temp;
                            allSpeed += temp;                               
                        }
                    }
                    JSONObject objSpeedMax = null;
                    JSONObject objSpeedMin = null;
                    JSONObject objSpeedAvg = null;
                    // The max, min and avg objects are created on the first entry and reused
                    // afterwards, so every domain is added under the same three objects.
                    if(objSpeed.has("max"))
                        objSpeedMax = objSpeed.getJSONObject("max");
                    else
                        objSpeedMax = new JSONObject();
                    
                    if(objSpeed.has("min"))
                        objSpeedMin = objSpeed.getJSONObject("min");
                    else
                        objSpeedMin = new JSONObject();
                    
                    if(objSpeed.has("avg"))
                        objSpeedAvg = objSpeed.getJSONObject("avg");
                    else
                        objSpeedAvg = new JSONObject();
                    
                    // Average uses integer division of the sum by the sample count, so [100, 101]
                    // gives 100, and an empty array gives 0.
                    String cdnIdx =Util.getCdnIndex(localDns.getKey());
                    if(!"-1".equals(cdnIdx))
                    {
                        if(objSpeedMax != null)
                            objSpeedMax.put(cdnIdx, maxSpeed);
                        if(objSpeedMin != null)
                            objSpeedMin.put(cdnIdx, minSpeed);
                        if(objSpeedAvg != null)
                            objSpeedAvg.put(cdnIdx, jayTotalSpeed.length() > 0 ? allSpeed / jayTotalSpeed.length() : 0);
                        
                    }else
                    {
                        String domainFirstPart = Util.getDomainFirstPart(localDns.getKey());
                        if(objSpeedMax != null)
                            objSpeedMax.put(domainFirstPart, maxSpeed);
                        if(objSpeedMin != null)
                            objSpeedMin.put(domainFirstPart, minSpeed);
                        if(objSpeedAvg != null)
                            objSpeedAvg.put(domainFirstPart, jayTotalSpeed.length() > 0 ? allSpeed / jayTotalSpeed.length() : 0);
                    }
                    // Putting the three objects back attaches them on the first entry; on later
                    // entries it replaces them with themselves.
                    objSpeed.put("max", objSpeedMax);
                    objSpeed.put("min", objSpeedMin);
                    objSpeed.put("avg", objSpeedAvg);
                }   
                jsonObjectInfo.put("dl_task_speed", objSpeed); 
            }
            // Put as a JSON boolean, unlike the string-valued booleans among the base fields.
            jsonObjectInfo.put("removed_ip", TaskHandleOp.getInstance().getTaskHandle().isRemoveIp() );
            
            // Removed IPs use the same channel grouping and channel filter as localdns_ips, but
            // removed_ips is left out when the map is null or empty.
            HashMap<String, JSONArray> removeMap =  TaskHandleOp.getInstance().getTaskHandle().getRemoveIpsMap();
            if (removeMap != null && !removeMap.isEmpty())
            {
                JSONObject removeIpsObject = new JSONObject();
                for (Entry<String, JSONArray> localDns : removeMap.entrySet())
                {
                    String channel = Util.parseChannel(localDns.getKey());
                    if ((TextUtils.isEmpty(channel)) || (!"gph".equals(channel) && !"gdl".equals(channel) && !"update".equals(channel)))
                        continue;
                    JSONObject removeIpJsonOb = null;
                    if (!TextUtils.isEmpty(channel))
                    {
                        if (removeIpsObject.has(channel))
                            removeIpJsonOb = removeIpsObject.getJSONObject(channel);
                        else
                            removeIpJsonOb = new JSONObject();
                    }
                    String cdnIdx =Util.getCdnIndex(localDns.getKey());
                    if(!"-1".equals(cdnIdx))
                        removeIpJsonOb.put(cdnIdx, localDns.getValue());
                    else
                    {
                        String domainFirstPart = Util.getDomainFirstPart(localDns.getKey());
                        removeIpJsonOb.put(domainFirstPart, localDns.getValue());
                    }
                    removeIpsObject.put(channel, removeIpJsonOb);
                }
                jsonObjectInfo.put("removed_ips", removeIpsObject);
            }
            

            
            // Fail counts per error code, with each integer code turned into a string key;
            // errcode_num is left out when there are none.
            HashMap<Integer, Long> errCodeMap = TaskHandleOp.getInstance().getTaskHandle().getTaskFailCodeMap();
            if(errCodeMap != null && !errCodeMap.isEmpty())
            {
                JSONObject errCodeNum = new JSONObject();
                Iterator<Entry<Integer, Long>> iter = errCodeMap.entrySet().iterator();
                while (iter.hasNext())
                {
                    Entry<Integer, Long> errCode = iter.next();
                    errCodeNum.put("" + errCode.getKey(), errCode.getValue());
                }
                jsonObjectInfo.put("errcode_num", errCodeNum);
            }
            HashMap<Integer, Long> httpCodeMap =  TaskHandleOp.getInstance().getTaskHandle().getHttpFailMap();
            if(httpCodeMap != null && !httpCodeMap.isEmpty())
            {
                JSONObject httpCodeNum = new JSONObject();
                // The overall fail count sits next to the per-code counts under the key "total".
                httpCodeNum.put("total", TaskHandleOp.getInstance().getTaskHandle().getHttpFailCount());
                Iterator<Entry<Integer, Long>> iter = httpCodeMap.entrySet().iterator();
                while (iter.hasNext())
                {
                    Entry<Integer, Long> httpCode = iter.next();
                    httpCodeNum.put("" + httpCode.getKey(), httpCode.getValue());
                }
                jsonObjectInfo.put("httpcode_num", httpCodeNum);
            }
            // Each error code gets its own top-level key; for example file names for code 5 go
            // under "errcode_5_files".
            HashMap<Integer, JSONArray> errcodeFileMap = TaskHandleOp.getInstance().getTaskHandle().getTaskFailFileInfoMap();
            JSONObject errFileNum = null;
            if(errcodeFileMap != null && !errcodeFileMap.isEmpty())
            {
                errFileNum = new JSONObject();
                Iterator<Entry<Integer, JSONArray>> iter = errcodeFileMap.entrySet().iterator();
                while (iter.hasNext())
                {
                    Entry<Integer, JSONArray> errCodeFile = iter.next();
                    jsonObjectInfo.put("errcode_" + errCodeFile.getKey() + "_files", errCodeFile.getValue()); 
                }
            }
            // Same pattern for HTTP codes, so names of files that failed with 404 go under
            // "httpcode_404_files".
            HashMap<Integer, JSONArray> httpcodeFileMap = TaskHandleOp.getInstance().getTaskHandle().getHttpFailFileNameMap();
            if(httpcodeFileMap != null && !httpcodeFileMap.isEmpty())
            {
                Iterator<Entry<Integer, JSONArray>> iter = httpcodeFileMap.entrySet().iterator();
                while (iter.hasNext())
                {
                    Entry<Integer, JSONArray> httpCodeFile = iter.next();
                    jsonObjectInfo.put("httpcode_" + httpCodeFile.getKey() + "_files", httpCodeFile.getValue()); 
                }
            }
            // SDK versions are put last, so they are missing whenever an earlier step threw.
            jsonObjectInfo.put(KeyConst.KEY_UNISDK_VER, DownloadInitInfo.getInstances().getmUnisdkVersion());
            jsonObjectInfo.put(KeyConst.KEY_UNI_CHANNEL_VER, DownloadInitInfo.getInstances().getmUnisdkChannelVersion());
        } catch (Exception e)
        {
            // The exception is logged and printed but not rethrown, so callers always receive a
            // string.
            LogUtil.i(TAG, "ReportInfo_new [getInfo] Exception=" + e.toString());
            e.printStackTrace();
        }
        // Reached both after a full build and after an exception, returning whatever fields were
        // put.
        return jsonObjectInfo.toString();
    }
    

}
