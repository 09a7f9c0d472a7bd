/*
 * Remplaçant du canal de mises à jour (aucun serveur de ce genre ne peut être joint ici).
 *
 * L'éditeur publie un dossier rangé comme les chemins du manifeste (jeu/..., serveur/...,
 * python/...) : il écrit manifeste.json (format 1, build, patch, publie, fichiers, notes,
 * comptes.api, lanceur_android) et le signe en Ed25519 avec sa propre clé (celle du JDK), dont la
 * partie publique, en base64, va dans la clé « cle » de essai.json.
 *
 * Le serveur, sur la boucle locale seulement, sert /canal/android/manifeste.json,
 * /canal/android/manifeste.sig (base64) et /fichiers/<sha256>, et répond 206 à une requête Range.
 */
package com.quariro;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CanalMaj {

    final KeyPair cles;
    final HttpServer serveur;
    /** Fichiers servis, par empreinte. */
    final Map<String, File> fichiers = new ConcurrentHashMap<>();
    /** Les requêtes reçues : « chemin » ou « chemin Range », dans l'ordre. */
    public final List<String> requetes = new CopyOnWriteArrayList<>();
    volatile byte[] manifeste, signature;
    /** Pause entre deux blocs de 64 Kio envoyés, en ms : un réseau lent. */
    public volatile int lenteur;

    public CanalMaj() throws Exception {
        cles = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        serveur = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serveur.createContext("/", this::servir);
        serveur.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        serveur.start();
    }

    public String adresse() {
        return "http://127.0.0.1:" + serveur.getAddress().getPort();
    }

    /** La clé publique brute (32 octets) en base64, pour essai.json « cle ». */
    public String clePublique() {
        byte[] x509 = cles.getPublic().getEncoded();
        return Base64.getEncoder().encodeToString(Arrays.copyOfRange(x509, x509.length - 32, x509.length));
    }

    public void arreter() {
        serveur.stop(0);
    }

    /**
     * Publie le dossier. notes, api (adresse des comptes) et apk peuvent manquer ; l'APK est
     * annoncé avec sa version et son lien.
     */
    public JSONObject publier(File dossier, int build, JSONArray notes, String api,
                              File apk, String versionApk, String lienApk) throws Exception {
        JSONArray liste = new JSONArray();
        List<File> tous = new ArrayList<>();
        lister(dossier, tous);
        for (File f : tous) {
            String chemin = dossier.toPath().relativize(f.toPath()).toString().replace('\\', '/');
            String sha = Maj.sha256(f, null, new java.util.concurrent.atomic.AtomicBoolean());
            fichiers.put(sha, f);
            liste.put(new JSONObject().put("chemin", chemin).put("taille", f.length()).put("sha256", sha));
        }
        JSONObject m = new JSONObject().put("format", 1).put("build", build).put("patch", "p" + build)
            .put("publie", java.time.LocalDate.now().toString()).put("fichiers", liste)
            .put("notes", notes == null ? new JSONArray() : notes);
        if (api != null) m.put("comptes", new JSONObject().put("api", api));
        if (apk != null) {
            String sha = Maj.sha256(apk, null, new java.util.concurrent.atomic.AtomicBoolean());
            fichiers.put(sha, apk);
            m.put("lanceur_android", new JSONObject().put("version", versionApk).put("taille", apk.length())
                .put("sha256", sha).put("adresse", lienApk));
        }
        byte[] octets = m.toString(2).getBytes(StandardCharsets.UTF_8);
        Signature s = Signature.getInstance("Ed25519");
        s.initSign(cles.getPrivate());
        s.update(octets);
        signature = Base64.getEncoder().encode(s.sign());
        manifeste = octets;
        return m;
    }

    static void lister(File dossier, List<File> vers) {
        File[] enfants = dossier.listFiles();
        if (enfants == null) return;
        Arrays.sort(enfants);
        for (File f : enfants) {
            if (f.isDirectory()) lister(f, vers);
            else vers.add(f);
        }
    }

    void servir(HttpExchange e) throws IOException {
        String chemin = e.getRequestURI().getPath();
        String range = e.getRequestHeaders().getFirst("Range");
        requetes.add(range == null ? chemin : chemin + " " + range);
        try {
            if (chemin.equals("/canal/android/manifeste.json") && manifeste != null) {
                envoyer(e, 200, manifeste);
            } else if (chemin.equals("/canal/android/manifeste.sig") && signature != null) {
                envoyer(e, 200, signature);
            } else if (chemin.startsWith("/fichiers/") && fichiers.containsKey(chemin.substring(10))) {
                envoyerFichier(e, fichiers.get(chemin.substring(10)), range);
            } else {
                envoyer(e, 404, "introuvable".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            e.close();
        }
    }

    static void envoyer(HttpExchange e, int code, byte[] corps) throws IOException {
        e.sendResponseHeaders(code, corps.length);
        try (OutputStream out = e.getResponseBody()) { out.write(corps); }
    }

    void envoyerFichier(HttpExchange e, File f, String range) throws IOException {
        long debut = 0;
        if (range != null && range.matches("bytes=\\d+-")) debut = Long.parseLong(range.substring(6, range.length() - 1));
        if (debut > f.length()) { envoyer(e, 416, new byte[0]); return; }
        long longueur = f.length() - debut;
        if (range != null) {
            e.getResponseHeaders().set("Content-Range", "bytes " + debut + "-" + (f.length() - 1) + "/" + f.length());
            e.sendResponseHeaders(206, longueur == 0 ? -1 : longueur);
        } else {
            e.sendResponseHeaders(200, longueur == 0 ? -1 : longueur);
        }
        try (InputStream in = new FileInputStream(f); OutputStream out = e.getResponseBody()) {
            in.skipNBytes(debut);
            byte[] bloc = new byte[64 * 1024];
            for (int n; (n = in.read(bloc)) > 0; ) {
                if (lenteur > 0) Thread.sleep(lenteur);
                out.write(bloc, 0, n);
                out.flush();
            }
        } catch (InterruptedException interrompu) {
            Thread.currentThread().interrupt();
        } catch (IOException coupe) {
            // le client a coupé (annulation) : rien de plus à envoyer
        }
    }
}
