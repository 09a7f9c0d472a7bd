/*
 * Checks the JSON that ReportInfo.getInstance().getInfo(brief) builds from static download state.
 * Examples.fillReport fills that state: the TaskHandle maps and the DownloadListenerProxy counts.
 * Every test refills first because the state is shared between tests and some tests change it
 * after filling. The brief report keeps summary fields such as the session, file count and
 * network, and leaves out per-channel sections. The full report adds per-channel maps, task costs,
 * speeds and HTTP codes.
 */
package com.netease.download.reporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.netease.Examples;
import com.netease.download.downloader.TaskHandleOp;
import com.netease.download.listener.DownloadListenerProxy;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportInfoTest {

    /**
     * Each call builds and parses a new report, so the result reflects the state at the moment of
     * the call.
     */
    static JSONObject report(boolean brief) throws Exception {
        return new JSONObject(ReportInfo.getInstance().getInfo(brief));
    }

    @Test
    public void briefAndFullReports() throws Exception {
        Examples.fillReport(false);
        JSONObject brief = report(true);
        assertEquals("s-1", brief.getString("sessionid"));
        assertEquals(3, brief.getInt("dl_files"));
        assertEquals("mobile", brief.getString("network"));
        // Per-channel DNS detail appears only in the full report.
        assertFalse(brief.has("localdns_ips"));
        JSONObject full = report(false);
        // 4 << 20 is 4194304, a split size of 4 MiB.
        assertEquals(4 << 20, full.getInt("dl_params_split"));
        assertEquals(20000, full.getJSONObject("dl_task_cost").getLong("total"));
        assertEquals(512, full.getJSONObject("dl_task_speed").getLong("total"));
        // Speed stats are keyed by channel number as a string; "max" for channel "0" is 600, and
        // the total is 512.
        assertEquals(600, full.getJSONObject("dl_task_speed").getJSONObject("max").getLong("0"));
        assertEquals(2, full.getJSONObject("httpcode_num").getLong("total"));
        assertEquals("jeu/a.npk", full.getJSONArray("errcode_3_files").getString(0));
        assertEquals("1.0(4)", full.getString(KeyConst.KEY_UNI_CHANNEL_VER));
    }

    @Test
    public void onlyTheGphGdlAndUpdateChannelsAreReported() throws Exception {
        Examples.fillReport(false);
        JSONObject full = report(false);
        // Only three channels appear under localdns_ips. The fixture's "ads" channel is missing
        // from localdns_time, yet it still appears under httpdns_ips.
        JSONObject dns = full.getJSONObject("localdns_ips");
        assertEquals(3, dns.length());
        assertEquals("10.0.0.1", dns.getJSONObject("gph").getJSONArray("0").getString(0));
        assertEquals("10.0.0.2", dns.getJSONObject("gdl").getJSONArray("gdl").getString(0));
        assertTrue(dns.getJSONObject("update").has("1"));
        assertFalse(full.getJSONObject("localdns_time").has("ads"));
        // The DNS part of the task cost is the sum of the fixture's three channel DNS times: 70 +
        // 50 + 80 = 200.
        assertEquals(70 + 50 + 80, full.getJSONObject("dl_task_cost").getLong("dns"));
        assertTrue(full.getJSONObject("httpdns_ips").has("ads"));
    }

    @Test
    public void aKeyWithoutChannelOrAnEmptySpeedListKeepsTheRestOfTheReport() throws Exception {
        Examples.fillReport(false);
        TaskHandleOp.TaskHandle t = TaskHandleOp.getInstance().getTaskHandle();
        // This host key has no channel part. httpdns_ips keeps exactly one entry, so the odd key
        // is skipped and does not fail the section.
        t.mChannelHttpdnsIpMap.put("httpdns.example.org", new JSONArray().put("10.0.1.5"));
        // An empty speed list under a key ending in "|1" appears as an average of 0 for channel
        // "1", while channel "0" keeps its average of 500.
        t.mChannelSpeedMap.put("gdl|gdl.cdn.example|1", new JSONArray());
        JSONObject full = report(false);
        assertEquals(1, full.getJSONObject("httpdns_ips").length());
        assertEquals(0, full.getJSONObject("dl_task_speed").getJSONObject("avg").getLong("1"));
        assertEquals(500, full.getJSONObject("dl_task_speed").getJSONObject("avg").getLong("0"));
        // A field written after the bad entries is still present, so building the report continued
        // past them.
        assertEquals("1.0(4)", full.getString(KeyConst.KEY_UNI_CHANNEL_VER));
    }

    @Test
    public void completeRateWithATotalOfZero() throws Exception {
        Examples.fillReport(false);
        assertEquals(33.33, report(false).getDouble("complete_rate"), 0);
        // Sets the static total directly. A total of 0 must give exactly 0.0, not NaN or an
        // exception.
        DownloadListenerProxy.mTotalFileCount = 0;
        assertEquals(0.0, report(false).getDouble("complete_rate"), 0);
    }

    @Test
    public void mergeModeCountsMergedFiles() throws Exception {
        // The same kind of fixture is counted two ways by the flag. Merge mode gives 20
        // transferring, 35 finished and 8388608 bytes (8 MiB). Per-file mode gives 2, 15 and
        // 10485760 bytes (10 MiB).
        Examples.fillReport(true);
        JSONObject merged = report(false);
        assertEquals(20, merged.getJSONObject("dl_task_files").getInt("transfer"));
        assertEquals(35, merged.getJSONObject("dl_task_files").getInt("finish"));
        assertEquals(8388608, merged.getJSONObject("dl_task_sizes").getLong("finish"));
        Examples.fillReport(false);
        JSONObject perFile = report(false);
        assertEquals(2, perFile.getJSONObject("dl_task_files").getInt("transfer"));
        assertEquals(15, perFile.getJSONObject("dl_task_files").getInt("finish"));
        assertEquals(10485760, perFile.getJSONObject("dl_task_sizes").getLong("finish"));
    }
}
