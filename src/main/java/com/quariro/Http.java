package com.quariro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/// Requêtes HTTP simples (HttpURLConnection), à faire sur un fil de fond.
final class Http {
    /// En-tête User-Agent des requêtes.
    static final String AGENT = "BT-Revival-Android/0.1.6";

    private Http() {}

    /// Réponse d'une requête HTTP — code et corps brut.
    static final class Reponse {
        final int code;
        final byte[] corps;

        Reponse(int code, byte[] corps) {
            this.code = code;
            this.corps = corps;
        }

        String texte() {
            return new String(corps, StandardCharsets.UTF_8);
        }
    }

    /// Requête HTTP : la réponse brute, codes d'erreur inclus (seules
    /// les pannes de réseau lancent une exception). Corps JSON
    /// optionnel ; `entetes` ajoute des champs.
    static Reponse requete(String methode, String url, String corps,
                           Map<String, String> entetes, int delaiConnexion,
                           int delaiLecture) throws IOException {
        // The cast assumes an http or https URL.
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setRequestMethod(methode);
            con.setConnectTimeout(delaiConnexion);
            con.setReadTimeout(delaiLecture);
            con.setUseCaches(false);
            con.setRequestProperty("User-Agent", AGENT);
            if (entetes != null) {
                for (Map.Entry<String, String> e : entetes.entrySet()) {
                    con.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            if (corps != null) {
                byte[] octets = corps.getBytes(StandardCharsets.UTF_8);
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json");
                // The declared length is the UTF-8 byte count, not the character count; "é" counts
                // as 2. A fixed length also avoids chunked transfer.
                con.setFixedLengthStreamingMode(octets.length);
                try (OutputStream os = con.getOutputStream()) {
                    os.write(octets);
                }
            }
            int code = con.getResponseCode();
            // getErrorStream() may return null for an error without a body. That becomes an empty
            // body, not an exception.
            InputStream flux = code >= 400 ? con.getErrorStream() : con.getInputStream();
            return new Reponse(code, flux != null ? lireTout(flux) : new byte[0]);
        } finally {
            con.disconnect();
        }
    }

    /// Lit tout un flux puis le ferme.
    static byte[] lireTout(InputStream flux) throws IOException {
        // The stream is closed even when reading fails.
        try (flux) {
            ByteArrayOutputStream tampon = new ByteArrayOutputStream();
            byte[] data = new byte[32768];
            int n;
            while ((n = flux.read(data)) > 0) tampon.write(data, 0, n);
            return tampon.toByteArray();
        }
    }
}
