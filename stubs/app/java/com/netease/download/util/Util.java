/*
 * Stand-in for the downloader library's key helpers.
 *
 * The task's per-host maps (DNS addresses, DNS times, speeds, removed addresses) are keyed
 * "<channel>|<domain>" or "<channel>|<domain>|<cdn index>", for example "gph|gph.cdn.example|0"
 * or "update|update.example.org". These helpers read the parts back out of such a key.
 */
package com.netease.download.util;

public final class Util {
    private Util() {}

    /** The channel: the part before the first "|", or "" when the key has none. */
    public static String parseChannel(String key) {
        if (key == null) return "";
        int bar = key.indexOf('|');
        return bar < 0 ? "" : key.substring(0, bar);
    }

    /** The CDN index: the third part when it is a number, or "-1". */
    public static String getCdnIndex(String key) {
        String[] parts = key == null ? new String[0] : key.split("\\|");
        return parts.length > 2 && parts[2].matches("\\d+") ? parts[2] : "-1";
    }

    /** The domain's first label: "gph.cdn.example" gives "gph". */
    public static String getDomainFirstPart(String key) {
        String[] parts = key == null ? new String[0] : key.split("\\|");
        String domain = parts.length > 1 ? parts[1] : (parts.length > 0 ? parts[0] : "");
        int dot = domain.indexOf('.');
        return dot < 0 ? domain : domain.substring(0, dot);
    }
}
