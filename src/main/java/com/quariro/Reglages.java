package com.quariro;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Les réglages du lanceur : un petit JSON sauvegardé dans les données de
 * l'application. */
final class Reglages {

    private final File fichier;
    private JSONObject valeurs;

    Reglages(File dirDonnees) {
        this.fichier = new File(dirDonnees, "reglages.json");
        this.valeurs = lire(fichier);
    }

    /** Lit un JSON sur le disque, ou un objet vide si le fichier manque ou est
     * illisible. */
    static JSONObject lire(File f) {
        try (FileInputStream in = new FileInputStream(f)) {
            return new JSONObject(new String(Http.lireTout(in), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // A missing file and malformed JSON both give an empty object, so every key reads as
            // its default.
            return new JSONObject();
        }
    }

    /** Écrit un JSON sur le disque via un fichier provisoire synchronisé puis
     * renommé, pour ne jamais laisser un JSON tronqué à la place du bon. */
    static void ecrire(File fichier, JSONObject obj) throws IOException {
        File parent = fichier.getParentFile();
        if (parent != null) parent.mkdirs();
        // The temporary file sits beside the target, so the rename stays within one directory.
        File tmp = new File(fichier.getPath() + ".tmp");
        try (FileOutputStream sortie = new FileOutputStream(tmp)) {
            sortie.write(obj.toString().getBytes(StandardCharsets.UTF_8));
            // Syncing before the rename keeps the name from pointing at bytes not yet on disk.
            sortie.getFD().sync();
        }
        if (!tmp.renameTo(fichier)) {
            throw new IOException("enregistrement impossible : " + fichier);
        }
    }

    /** Enregistre un texte tel quel sur disque. */
    static void ecrireTexte(File fichier, String texte) throws IOException {
        try (FileOutputStream sortie = new FileOutputStream(fichier)) {
            sortie.write(texte.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Missing or non-numeric values read as 0.
     */
    synchronized long longue(String cle) { return valeurs.optLong(cle, 0); }

    synchronized String texte(String cle) {
        // isNull is true for a missing key and for a JSON null alike, so both return null rather
        // than the text "null".
        return valeurs.isNull(cle) ? null : valeurs.optString(cle, null);
    }

    synchronized int entier(String cle) { return valeurs.optInt(cle, 0); }

    synchronized JSONObject objet(String cle) { return valeurs.optJSONObject(cle); }

    /** Valeur null = supprimer la clé. */
    void mettre(String cle, Object valeur) {
        synchronized (this) {
            try {
                if (valeur == null) valeurs.remove(cle);
                else valeurs.put(cle, valeur);
                // The whole object is rewritten on every change; a failed write is only logged,
                // and the new value stays in memory.
                ecrire(fichier, valeurs);
            } catch (Exception e) {
                Log.w(Lanceur.ETIQUETTE, "reglages : " + e);
            }
        }
    }

    /** Réglage "langue" : l'anglais n'est retenu que si explicitement
     * demandé, tout le reste reste en français. */
    String langue() {
        String l = texte("langue");
        return "en".equals(l) ? "en" : "fr";
    }
}
