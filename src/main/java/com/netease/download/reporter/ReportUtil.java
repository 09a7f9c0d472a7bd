/*
 * Gathers device figures for the download report from three sources: kernel files for the CPU,
 * ConnectivityManager for the network type, and WifiManager or TelephonyManager for the signal.
 * Every public method returns a fallback instead of throwing: the board name, 0, or "none". The
 * two network methods share the private network() helper. That helper reaches the application
 * through ActivityThread.currentApplication(), so callers never pass a Context. The singleton
 * holds no state of its own; it only gives callers one shared instance.
 */
package com.netease.download.reporter;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * The device's figures for the download report: CPU model and clock speed, network type and
 * signal.
 */
public class ReportUtil {
    /**
     * Created lazily under the class lock in getInstances; the class has no other fields, so this
     * instance carries no data between calls.
     */
    private static ReportUtil sInstance = null;

    public static synchronized ReportUtil getInstances() {
        if (sInstance == null)
            sInstance = new ReportUtil();
        return sInstance;
    }

    /** The CPU's name from /proc/cpuinfo ("Hardware" or "model name"), else the board. */
    public String getCpuModel() {
        // The try-with-resources block closes the reader on the early return as well as on an
        // exception.
        try (BufferedReader in = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = in.readLine()) != null) {
                int colon = line.indexOf(':');
                // A line without a colon gets an empty key, which never matches. For "Hardware\t:
                // X", the key is "Hardware" and the value after the colon is "X". The first line
                // with either key wins, whichever key comes first in the file.
                String key = colon < 0 ? "" : line.substring(0, colon).trim();
                if ("Hardware".equals(key) || "model name".equals(key))
                    return line.substring(colon + 1).trim();
            }
        } catch (Exception e) {
            // unreadable: the board name below
        }
        // Reached when the file is missing or unreadable, or when no line carries either key.
        return Build.HARDWARE;
    }

    /** The highest clock speed of the first CPU, in kHz, or 0 when unknown. */
    public long getCpuClockspeed() {
        try (BufferedReader in = new BufferedReader(
                new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"))) {
            // An empty file makes readLine return null, so trim throws; a non-numeric line throws
            // NumberFormatException. Both exceptions are caught below and give 0.
            return Long.parseLong(in.readLine().trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** "wifi", "mobile", "ethernet", "other", or "none". */
    @SuppressWarnings("deprecation")
    public String getNetworkType() {
        NetworkInfo info = network();
        // An active network that is not yet connected, such as one still connecting, is reported
        // as "none" rather than as its type.
        if (info == null || !info.isConnected()) return "none";
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI: return "wifi";
            case ConnectivityManager.TYPE_MOBILE: return "mobile";
            case ConnectivityManager.TYPE_ETHERNET: return "ethernet";
            // Any other connection type, such as Bluetooth or VPN, is reported as "other".
            default: return "other";
        }
    }

    /** Wi-Fi: the RSSI in dBm; mobile: the level from 0 to 4; otherwise 0. */
    @SuppressWarnings("deprecation")
    public int getNetworkSignal() {
        try {
            NetworkInfo info = network();
            Context context = ActivityThread.currentApplication();
            // Without an active network or an application, the signal is unknown and reads 0, the
            // same value as a failure.
            if (info == null || context == null) return 0;
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifi = (WifiManager) context.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                // Unlike getNetworkType, this method does not check isConnected, so a Wi-Fi
                // network that is active but not connected still returns the RSSI that WifiManager
                // reports.
                return wifi.getConnectionInfo().getRssi();
            }
            // getSignalStrength exists only from API 28, so older devices fall through to 0.
            if (info.getType() == ConnectivityManager.TYPE_MOBILE && Build.VERSION.SDK_INT >= 28) {
                TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                SignalStrength strength = phone.getSignalStrength();
                // getLevel is the coarse bucket from 0 to 4, not a dBm value, so Wi-Fi and mobile
                // results are on different scales.
                return strength == null ? 0 : strength.getLevel();
            }
        } catch (Exception e) {
            // no permission or no service: unknown signal
        }
        // Other connection types, API levels below 28 on mobile, and any exception caught above
        // (for example, from a missing permission) all end here.
        return 0;
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo network() {
        // Returns null when no application object is available, so both callers handle a null
        // result.
        Context context = ActivityThread.currentApplication();
        if (context == null) return null;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no default network, which callers treat
        // the same as no context.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
