/*
 * Démarrage du lanceur hors d'un appareil : Robolectric tient le rôle d'Android, Hote celui
 * d'Android et de la page. Chaque ligne lue, « commande {json} », part à BTAndroid.invoquer ;
 * chaque script évalué par le lanceur est écrit sur sa ligne. Une ligne attend sa réponse, sauf
 * si elle finit par « & ». Gestes de l'hôte : :retour, :reprendre, :redemarrer, :quitter,
 * :installateur succes|annule|echec, :frequence N, :sortie RAISON STATUT.
 */
package com.quariro;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Demarrer {

    static final String FIN = "\u0000fin";

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Demarrer.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void lanceur() throws Exception {
        CanalMaj canal = new CanalMaj();
        canal.publier(new File("stubs/publication"), 1, new JSONArray().put("Première version publiée."),
            null, new File("stubs/lanceur/BT-Revival-0.2.0.apk"), "0.2.0",
            "https://maj.example/lanceur/BT-Revival-0.2.0.apk");
        System.out.println("// canal de mises a jour : " + canal.adresse());
        ServeurComptes comptes = new ServeurComptes(System.out);
        System.out.println("// serveur des comptes : " + comptes.adresse());
        JSONObject essai = new JSONObject().put("adresse", canal.adresse()).put("cle", canal.clePublique())
            .put("api", comptes.adresse());
        Hote hote = new Hote(essai, System.out);
        LinkedBlockingQueue<String> lignes = new LinkedBlockingQueue<>();
        Thread lecteur = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lignes.add(l);
            } catch (Exception e) {
                // fin de l'entrée
            }
            lignes.add(FIN);
        }, "hote-entree");
        lecteur.setDaemon(true);
        lecteur.start();
        while (true) {
            String ligne = lignes.poll(20, TimeUnit.MILLISECONDS);
            hote.pomper();
            // fermer, ou le geste retour sans popup : le lanceur a quitté.
            if (hote.lanceur().isFinishing()) break;
            if (ligne == null) continue;
            if (ligne.equals(FIN)) break;
            ligne = ligne.trim();
            if (ligne.isEmpty()) continue;
            if (ligne.equals(":quitter")) break;
            if (!executer(hote, ligne)) System.out.println("// geste inconnu : " + ligne);
        }
        hote.fermer();
    }

    /** Une ligne : un geste de l'hôte, ou une commande de la page. */
    static boolean executer(Hote hote, String ligne) throws Exception {
        String[] mots = ligne.split("\\s+");
        switch (mots[0]) {
            case ":retour": hote.retour(); return true;
            case ":reprendre": hote.reprendre(); return true;
            case ":redemarrer": hote.redemarrer(); return true;
            case ":sortie": hote.sortie(mots[1], mots.length > 2 ? Integer.parseInt(mots[2]) : 0, null); return true;
            case ":frequence": hote.frequence(Integer.parseInt(mots[1])); return true;
            case ":installateur": hote.installateur(mots.length > 1 ? mots[1] : ""); return true;
            default:
        }
        if (ligne.startsWith(":")) return false;
        boolean fond = ligne.endsWith("&");
        if (fond) ligne = ligne.substring(0, ligne.length() - 1).trim();
        int espace = ligne.indexOf(' ');
        String commande = espace < 0 ? ligne : ligne.substring(0, espace);
        String args = espace < 0 ? null : ligne.substring(espace + 1).trim();
        String id = hote.envoyer(commande, args);
        if (!fond) hote.attendre(id, Long.MAX_VALUE / 2);
        return true;
    }
}
