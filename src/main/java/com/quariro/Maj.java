package com.quariro;

import android.os.Build;
import android.os.StatFs;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mises a jour du jeu depuis le canal android.
 *
 * Le manifeste est signe Ed25519 ; chaque fichier qu'il decrit est verifie
 * apres telechargement (SHA-256).
 *
 * Emplacements :
 *   - jeu/       donnees du jeu, dans le dossier documents ;
 *   - serveur/ et python/ : dans le dossier prive de l'application ;
 *   - serveur/saves/ et serveur/logs/ : jamais ecrits par une mise a jour.
 */
final class Maj {

    static final String ADRESSE_PUBLIQUE = "https://maj.example";
    // cle publique de verification de la signature du manifeste
    static final String CLE_PUBLIQUE = "DmC6cRmefoOK8YwIgnQ8ehqP2d8DrkMtfS52lksCLZE=";

    static final String CANAL = "canal/android";
    static final String PYTHON_X86_64 = "python/x86_64/";
    static final long MARGE_DISQUE = 300 * 1024 * 1024;
    static final int ESSAIS = 4;
    static final int SIMULTANES = 4;
    /**
     * Only the first, preferred ABI is looked at.
     */
    static final boolean X86_64 =
        Build.SUPPORTED_ABIS.length > 0 && "x86_64".equals(Build.SUPPORTED_ABIS[0]);

    final File bt;        // prive : serveur + python
    final File documents; // public : le jeu
    final File etatFichier;
    final String adresse;
    final String cle;
    volatile Manifeste distant;

    Maj(File bt, File documents, File dossier) {
        this.bt = bt;
        this.documents = documents;
        this.etatFichier = new File(dossier, "etat.json");
        JSONObject essai = Reglages.lire(new File(dossier, "essai.json"));
        // Trailing slashes are removed because every URL adds its own "/".
        adresse = essai.optString("adresse", ADRESSE_PUBLIQUE).replaceAll("/+$", "");
        cle = essai.optString("cle", CLE_PUBLIQUE);
    }

    /** Telecharge et verifie le manifeste du canal. */
    Manifeste telecharger() throws Exception {
        try {
            return lireManifeste();
        } catch (Exception e) {
            // le manifeste et sa signature sont deux fichiers lus l'un apres
            // l'autre : une seule reprise apres un echec de signature
            if (e.getMessage() != null && e.getMessage().startsWith("signature")) {
                Thread.sleep(2500);
                return lireManifeste();
            }
            throw e;
        }
    }

    private Manifeste lireManifeste() throws Exception {
        // In seconds. The same value is sent with the manifest and the signature requests.
        long anticache = System.currentTimeMillis() / 1000;
        Http.Reponse reponse;
        try {
            reponse = Http.requete("GET", adresse + "/" + CANAL +
                "/manifeste.json?t=" + anticache, null, null, 15000, 30000);
        } catch (IOException e) {
            throw new Exception("serveur de mises a jour injoignable (" + e.getMessage() + ")");
        }
        if (reponse.code == 404)
            throw new Exception("aucune version publiee pour le moment");
        if (reponse.code != 200)
            throw new Exception("serveur de mises a jour : erreur " + reponse.code);
        Http.Reponse signature = Http.requete("GET", adresse + "/" + CANAL +
            "/manifeste.sig?t=" + anticache, null, null, 15000, 30000);

        byte[] sig;
        try {
            sig = Base64.decode(signature.texte().trim(), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Exception("signature illisible");
        }
        // The signature is checked over the raw bytes before any JSON parsing.
        if (!Ed25519.verifier(Base64.decode(cle, Base64.DEFAULT), reponse.corps, sig))
            throw new Exception("signature invalide : mise a jour refusee");

        JSONObject corps = new JSONObject(new String(reponse.corps, StandardCharsets.UTF_8));
        if (corps.optInt("format") != 1)
            throw new Exception("version publiée trop récente pour ce launcher : mets-le à jour");

        Manifeste resultat = new Manifeste();
        resultat.build = corps.optInt("build");
        resultat.patch = corps.optString("patch", "");
        resultat.publie = corps.optString("publie", "");
        JSONArray fichiers = corps.optJSONArray("fichiers");
        if (fichiers != null) for (int i = 0; i < fichiers.length(); i++) {
            JSONObject f = fichiers.getJSONObject(i);
            Fichier fichier = new Fichier(f.getString("chemin"), f.getLong("taille"),
                f.getString("sha256"));
            // Called only to validate. One bad path rejects the whole manifest.
            cible(fichier.chemin); // refuse tout chemin invalide
            shaValide(fichier.sha256);
            // Files under python/x86_64/ are kept only when the first supported ABI is x86_64.
            if (X86_64 || !fichier.chemin.startsWith(PYTHON_X86_64))
                resultat.fichiers.add(fichier);
        }
        if (corps.optJSONArray("notes") != null) resultat.notes = corps.getJSONArray("notes");
        JSONObject comptes = corps.optJSONObject("comptes");
        resultat.apiComptes = comptes != null ? comptes.optString("api", null) : null;
        resultat.lanceur = corps.optJSONObject("lanceur_android");
        if (resultat.lanceur != null) shaValide(resultat.lanceur.getString("sha256"));
        distant = resultat;
        return resultat;
    }

    /** Refuse une empreinte invalide avant qu'elle ne puisse batir une URL. */
    static void shaValide(String sha) throws Exception {
        // Lowercase hex only, which is the form sha256() produces and the form used in
        // /fichiers/<sha>.
        if (sha == null || !sha.matches("[0-9a-f]{64}"))
            throw new Exception("empreinte invalide dans le manifeste : " + sha);
    }

    /** Chemin du manifeste -> fichier local ; toute exception : chemin refuse.
        Le chemin vient d'un manifeste signe, mais il reste verifie avant
        toute ecriture sur le telephone. */
    File cible(String chemin) throws Exception {
        Exception refuse = new Exception("chemin refuse dans le manifeste : " + chemin);
        if (chemin == null || chemin.isEmpty() || chemin.contains("\\")
                || chemin.contains(":") || chemin.startsWith("/"))
            throw refuse;
        if (chemin.startsWith("serveur/saves/") || chemin.startsWith("serveur/logs/"))
            throw refuse; // jamais ecrit par une mise a jour
        String[] p = chemin.split("/");
        File base;
        // "jeu" itself is not kept: "jeu/a/b" maps to documents/a/b. serveur and python keep their
        // name under bt.
        if (p[0].equals("jeu")) base = documents;
        else if (p[0].equals("serveur") || p[0].equals("python")) base = new File(bt, p[0]);
        else throw refuse;
        // Refuses a bare top-level name such as "jeu" or "serveur".
        if (p.length < 2) throw refuse;
        for (int i = 1; i < p.length; i++) {
            String composant = p[i];
            // "jeu//a" yields an empty component and is refused. "." and ".." are refused so no
            // path leaves its base.
            if (composant.isEmpty() || composant.equals(".") || composant.equals(".."))
                throw refuse;
            base = new File(base, composant);
        }
        return base;
    }

    /** Etat d'installation : {build, patch, chemins, fichiers{chemin{taille,modif,sha256}}} */
    JSONObject etat() {
        JSONObject e = Reglages.lire(etatFichier);
        // Guarantees that getJSONObject("fichiers") does not throw in the callers.
        if (e.optJSONObject("fichiers") == null)
            try { e.put("fichiers", new JSONObject()); } catch (Exception ignore) { }
        return e;
    }

    void sauverEtat(JSONObject etat) throws IOException {
        Reglages.ecrire(etatFichier, etat);
    }

    /** Une installation complete existe-t-elle ? */
    boolean installe() {
        // The version recorded in the state must be above 0, and key files of the game, the server
        // and Python must be present.
        return etat().optInt("build") > 0
            && new File(documents, "script.npk").exists()
            && new File(bt, "serveur/main.py").exists()
            && new File(bt, "python/lib/libpython3.14.so").exists()
            && (!X86_64 || new File(bt, "python/x86_64/lib/libpython3.14.so").exists());
    }

    /**
     * Plan rapide : un fichier absent ou de mauvaise taille est manquant,
     * un fichier aux taille + date + sha256 connus identiques est tenu pour sain.
     * @param verifierTout alors : le sha256 est recalcule pour tout le manifeste.
     */
    Plan plan(Manifeste m, boolean verifierTout) throws Exception {
        JSONObject fichiers = etat().getJSONObject("fichiers");
        Plan plan = new Plan();
        for (Fichier f : m.fichiers) {
            File dest = cible(f.chemin);
            // A wrong size goes straight to download, with no hash computed.
            if (!dest.isFile() || dest.length() != f.taille) {
                plan.manquants.add(f);
                continue;
            }
            JSONObject connu = fichiers.optJSONObject(f.chemin);
            // Counted as sound only if the size, the modification time recorded by indexe and the
            // hash all match the index. Touching a file forces a new hash.
            boolean sain = connu != null
                && connu.optLong("taille") == f.taille
                && connu.optLong("modif") == dest.lastModified()
                && f.sha256.equals(connu.optString("sha256"));
            if (verifierTout || !sain) plan.aVerifier.add(f);
        }
        return plan;
    }

    /** SHA-256 hexadecimal d'un fichier. */
    static String sha256(File fichier, AtomicLong octets,
                           AtomicBoolean annule) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[1024 * 1024];
        try (FileInputStream in = new FileInputStream(fichier)) {
            int n;
            // read returns -1 at end of file. It returns 0 only for an empty buffer, so > 0 ends
            // the loop cleanly.
            while ((n = in.read(buf)) > 0) {
                if (annule.get()) throw new InterruptedException("annule");
                md.update(buf, 0, n);
                if (octets != null) octets.addAndGet(n);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** Octets libres sur le volume de la cible. */
    static long libre(File cible) {
        File dossier = cible;
        while (dossier != null && !dossier.exists())
            dossier = dossier.getParentFile(); // remonte au premier dossier existant
        // When no ancestor exists, the space check always passes.
        if (dossier == null) return Long.MAX_VALUE;
        return new StatFs(dossier.getPath()).getAvailableBytes();
    }

    // Appele depuis plusieurs threads de telechargement : la creation est
    // sous verrou et ne echoue pas si le dossier existe deja.
    static synchronized void creerDossier(File dossier) throws IOException {
        // Parents are created first. A mkdir that fails because another thread won the race is
        // accepted.
        if (dossier == null || dossier.isDirectory()) return;
        creerDossier(dossier.getParentFile());
        if (!dossier.mkdir() && !dossier.isDirectory())
            throw new IOException("dossier impossible a creer : " + dossier);
    }

    /**
     * Telecharge un fichier du manifeste vers sa cible, en reprenant un .part
     * existant ; plusieurs essais avec une pause croissante.
     */
    void telechargerFichier(Fichier f, File dest, AtomicLong octets,
                              AtomicBoolean annule) throws Exception {
        File part = new File(dest.getPath() + ".part");
        creerDossier(dest.getParentFile());

        // An array, so that recevoir can update the count seen by this loop.
        long[] recus = {0}; // octets deja comptes pour ce fichier
        Exception derniere = null;
        for (int essai = 0; essai < ESSAIS; essai++) {
            if (annule.get()) throw new InterruptedException("annule");
            long offset = part.exists() ? part.length() : 0;
            // Starting over from 0 also puts this file's counted bytes back to zero on the next
            // line.
            if (offset > f.taille) { part.delete(); offset = 0; } // .part plus grand que prevu
            // Keeps the shared counter equal to the bytes really on disk for this file. If a
            // failed try had counted 8 MB and the .part was then deleted for a bad hash, offset is
            // 0 and 8 MB is taken back off.
            octets.addAndGet(offset - recus[0]);
            recus[0] = offset;
            try {
                // When the .part already holds taille bytes, nothing is fetched. For a file of
                // size 0, an empty .part is created so the hash and rename steps still apply.
                if (offset < f.taille) recevoir(f, part, offset, octets, recus, annule);
                else if (!part.exists())
                    new FileOutputStream(part).close(); // fichier vide
                // The whole .part is hashed, resumed bytes included. On a mismatch it is deleted,
                // so the next try starts at offset 0.
                if (!sha256(part, null, annule).equals(f.sha256)) {
                    part.delete(); // corrompu : tout recommencer
                    throw new Exception("fichier abime pendant le telechargement : " + f.chemin);
                }
                // The old file is removed first, so the rename only has to move the .part to a
                // free name.
                if (dest.exists() && !dest.delete())
                    throw new Exception("impossible de remplacer " + f.chemin);
                if (!part.renameTo(dest))
                    throw new Exception("impossible de mettre en place " + f.chemin);
                return;
            } catch (InterruptedException e) {
                throw e;
            } catch (Exception e) {
                derniere = e;
                Lanceur.journal("telechargement " + f.chemin + " (essai " + (essai + 1) + ") : " + e);
                // The pauses are 1.5 s, 3 s, 4.5 s and 6 s. The pause also follows the last failed
                // try.
                Thread.sleep(1500L * (essai + 1)); // pause croissante avant l'essai suivant
            }
        }
        throw derniere != null ? derniere
            : new Exception("telechargement impossible : " + f.chemin);
    }

    /** Va chercher par Range les octets a partir d'offset dans le .part ;
        si le serveur ignore la Range, la partie est recommencee. */
    private void recevoir(Fichier f, File part, long offset, AtomicLong octets,
                            long[] recus, AtomicBoolean annule) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL(adresse + "/fichiers/" + f.sha256)
            .openConnection();
        try {
            h.setConnectTimeout(15000);
            h.setReadTimeout(30000);
            h.setRequestProperty("User-Agent", Http.AGENT);
            if (offset > 0) h.setRequestProperty("Range", "bytes=" + offset + "-");
            int code = h.getResponseCode();
            boolean reprise = code == 206;
            if (code != 200 && code != 206)
                throw new Exception("erreur " + code + " pour " + f.chemin);
            // A 200 answer to a Range request is the whole file. The bytes already counted are
            // withdrawn, and the .part is opened without append so it is rewritten from the start.
            if (!reprise && offset > 0) { // Range ignore : on recommence la partie
                octets.addAndGet(-recus[0]);
                recus[0] = 0;
            }
            try (InputStream in = h.getInputStream();
                    FileOutputStream out = new FileOutputStream(part, reprise)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    if (annule.get()) throw new InterruptedException("annule");
                    out.write(buf, 0, n);
                    octets.addAndGet(n);
                    recus[0] += n;
                }
            }
        } finally {
            h.disconnect();
        }
    }

    /** Installe le manifeste : verifie ce qui doit l'etre, telecharge le
        reste (SIMULTANES fichiers a la fois, le plus gros en premier), puis
        retire les fichiers qui ne figurent plus au manifeste. */
    void installer(Manifeste m, boolean verifierTout,
                     Suivi suivi, AtomicBoolean annule) throws Exception {
        Plan plan = plan(m, verifierTout);
        JSONObject etat = etat();
        JSONObject fichiers = etat.getJSONObject("fichiers");
        List<Fichier> aTelecharger = new ArrayList<>(plan.manquants);

        if (!plan.aVerifier.isEmpty()) { // sha256 recalcules
            AtomicLong fait = new AtomicLong();
            long taille = plan.taille(plan.aVerifier);
            int i = 0;
            for (Fichier f : plan.aVerifier) {
                File dest = cible(f.chemin);
                suivi.progression("verification", fait.get(), taille, 0, i++, plan.aVerifier.size());
                if (sha256(dest, fait, annule).equals(f.sha256)) fichiers.put(f.chemin, indexe(f, dest));
                else aTelecharger.add(f);
            }
            // Files checked as sound are recorded even if the download step fails later.
            sauverEtat(etat);
        }

        long lourd = plan.taille(aTelecharger);
        // Only the documents volume is checked. For example, 1 GiB to fetch needs (1024 + 300) =
        // 1324 Mo free.
        if (lourd > 0 && libre(documents) < lourd + MARGE_DISQUE)
            throw new Exception("Espace insuffisant sur le téléphone : il faut "
                + ((lourd + MARGE_DISQUE) >> 20) + " Mo de libre.");

        AtomicLong octets = new AtomicLong();
        AtomicInteger termines = new AtomicInteger();
        int total = aTelecharger.size();
        long t0 = System.currentTimeMillis(); // vitesse moyenne depuis le debut

        // Le plus gros d'abord
        Collections.sort(aTelecharger, (a, b) -> Long.compare(b.taille, a.taille));

        if (total > 0) {
            ExecutorService pool = Executors.newFixedThreadPool(SIMULTANES);
            List<Future<Void>> futurs = new ArrayList<>();
            for (Fichier f : aTelecharger) futurs.add(pool.submit(() -> {
                File dest = cible(f.chemin);
                telechargerFichier(f, dest, octets, annule);
                // Several threads write to this index, and JSONObject is not synchronized.
                synchronized (fichiers) { fichiers.put(f.chemin, indexe(f, dest)); }
                termines.incrementAndGet();
                return null;
            }));
            pool.shutdown();
            try {
                // Progress is reported every 400 ms until all tasks are done.
                while (!pool.awaitTermination(400, TimeUnit.MILLISECONDS)) {
                    // un fichier en echec arrete tout de suite les autres (catch ci-dessous)
                    for (Future<Void> futur : futurs) if (futur.isDone()) futur.get();
                    double secondes = (System.currentTimeMillis() - t0) / 1000.0;
                    suivi.progression("telechargement", octets.get(), lourd,
                        secondes > 0 ? octets.get() / secondes : 0,
                        termines.get(), total);
                }
                // Rethrows the first failure in submission order.
                for (Future<Void> futur : futurs) futur.get(); // remonte les erreurs
            } catch (ExecutionException e) {
                // Setting annule makes the other download loops stop at their next check.
                // shutdownNow interrupts their sleeps.
                annule.set(true);
                pool.shutdownNow();
                // les autres fils s'arretent a leur prochain controle ; l'index est sauve apres eux
                pool.awaitTermination(1, TimeUnit.MINUTES);
                Throwable cause = e.getCause();
                throw cause instanceof Exception ? (Exception) cause : e;
            } finally {
                // Runs on failure too, so completed files are recognized as sound by the next
                // plan.
                synchronized (fichiers) { sauverEtat(etat); } // garde l'index des fichiers deja recus
            }
            // Reports a final 100 % once every task has succeeded.
            suivi.progression("telechargement", lourd, lourd, 0, total, total);
        }

        // Retire les fichiers installes qui ne figurent plus au manifeste.
        Set<String> attendus = new HashSet<>();
        for (Fichier f : m.fichiers) attendus.add(f.chemin);
        // Only paths listed by the previous install are removed, and only if cible accepts them.
        JSONArray anciens = etat.optJSONArray("chemins");
        for (int i = 0; anciens != null && i < anciens.length(); i++) {
            String chemin = anciens.getString(i);
            if (!attendus.contains(chemin)) {
                try { if (cible(chemin).delete()) Lanceur.journal("retire : " + chemin); }
                catch (Exception ignore) { } // chemin refuse : rien a retirer
                // The index entry is dropped even when the delete fails.
                fichiers.remove(chemin);
            }
        }
        // chemins becomes the filtered manifest list, so the next update removes against it.
        etat.put("build", m.build).put("patch", m.patch)
            .put("chemins", new JSONArray(attendus));
        sauverEtat(etat);
        Lanceur.journal("installation : version " + m.build + " (" + total + " fichiers telecharges)");
    }

    static JSONObject indexe(Fichier f, File dest) throws Exception {
        return new JSONObject().put("taille", f.taille)
            .put("modif", dest.lastModified()).put("sha256", f.sha256);
    }

    interface Suivi {
        void progression(String etape, long fait, long total, double vitesse, int fichiers, int fichiersTotal);
    }

    static final class Manifeste {
        int build;
        String patch = "";
        String publie = "";
        List<Fichier> fichiers = new ArrayList<>();
        JSONArray notes = new JSONArray();
        String apiComptes;
        JSONObject lanceur;
    }

    static final class Fichier {
        final String chemin;
        final long taille;
        final String sha256;

        Fichier(String chemin, long taille, String sha256) {
            this.chemin = chemin;
            this.taille = taille;
            this.sha256 = sha256;
        }
    }

    static final class Plan {
        final List<Fichier> manquants = new ArrayList<>();
        final List<Fichier> aVerifier = new ArrayList<>();

        long taille(List<Fichier> liste) {
            long total = 0;
            for (Fichier f : liste) total += f.taille;
            return total;
        }
    }
}
