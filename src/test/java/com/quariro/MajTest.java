/*
 * Exercises the update commands against CanalMaj, a channel run inside the test that publishes a
 * folder as a signed manifest at a given build and logs each request in requetes. publier writes
 * four files and publishes them as build 3, then the Hote is pointed at the channel's address and
 * public key, and arreter stops the channel after each test. Files under jeu/ land at the root of
 * the launcher's documents folder and serveur/ files under its bt folder. An interrupted download
 * resumes from a .part file through a Range request.
 */
package com.quariro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** verifier, installer (et réparer), annuler et maj_lanceur contre le remplaçant du canal. */
@RunWith(RobolectricTestRunner.class)
public class MajTest {

    @Rule public TemporaryFolder temp = new TemporaryFolder();
    CanalMaj canal;
    File publication;
    Hote hote;

    @Before
    public void publier() throws Exception {
        canal = new CanalMaj();
        publication = temp.newFolder("publication");
        ecrire("jeu/script.npk", "donnees du jeu");
        ecrire("jeu/vieux.dat", "a retirer plus tard");
        ecrire("serveur/main.py", "print('serveur')");
        ecrire("python/lib/libpython3.14.so", "python");
        // Build 3 with a single note and no launcher package.
        canal.publier(publication, 3, new JSONArray().put("Nouveautés"), null, null, null, null);
        // adresse and cle tie the launcher to this channel; a key from another channel makes
        // verifier reject the manifest.
        hote = new Hote(new JSONObject().put("adresse", canal.adresse()).put("cle", canal.clePublique()), null);
    }

    @After
    public void arreter() {
        canal.arreter();
    }

    /**
     * Writes UTF-8 text under the publication folder and creates the parent folders, so a path
     * such as jeu/script.npk needs no setup.
     */
    File ecrire(String chemin, String texte) throws Exception {
        File f = new File(publication, chemin);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), texte);
        return f;
    }

    /**
     * Fails with the command and its reply when ok is false, so use it only for commands expected
     * to succeed with a JSON object.
     */
    JSONObject appeler(String commande, String args) throws Exception {
        Hote.Reponse r = hote.appeler(commande, args);
        assertTrue(commande + " : " + r, r.ok);
        return (JSONObject) r.valeur();
    }

    @Test
    public void verifierEnLigneAnnonceCeQuIlFautTelecharger() throws Exception {
        File apk = temp.newFile("lanceur.apk");
        Files.write(apk.toPath(), new byte[1000]);
        // A 1000-byte launcher package at version 0.2.0, newer than the launcher's own 0.1.6, is
        // announced through maj_lanceur.
        canal.publier(publication, 3, new JSONArray().put("Nouveautés"), null, apk, "0.2.0", "https://exemple.org/l.apk");
        JSONObject v = appeler("verifier", null);
        assertTrue(v.getBoolean("en_ligne"));
        assertEquals(3, v.getInt("build_distant"));
        assertEquals(4, v.getInt("fichiers_a_telecharger"));
        // The total counts only the four game and server files, whose texts take 14 + 19 + 16 + 6
        // = 55 bytes; the 1000-byte package is not included.
        assertEquals(14 + 19 + 16 + 6, v.getLong("a_telecharger"));
        assertEquals("Nouveautés", v.getJSONArray("notes").getString(0));
        assertEquals("0.2.0", v.getString("maj_lanceur"));
        // Republished at 0.1.6, the launcher's own version, the package is no longer offered.
        canal.publier(publication, 3, null, null, apk, "0.1.6", "https://exemple.org/l.apk");
        assertTrue(appeler("verifier", null).isNull("maj_lanceur"));
    }

    @Test
    public void verifierRefuseUnManifesteSigneParUneAutreCle() throws Exception {
        // The second channel only provides a wrong public key, so it is stopped at once while Hote
        // still reads from the first channel.
        CanalMaj autre = new CanalMaj();
        autre.arreter();
        hote = new Hote(new JSONObject().put("adresse", canal.adresse()).put("cle", autre.clePublique()), null);
        // A bad signature still gives a successful reply: the refusal shows as en_ligne false with
        // the error text.
        JSONObject v = appeler("verifier", null);
        assertFalse(v.getBoolean("en_ligne"));
        assertEquals("signature invalide : mise a jour refusee", v.getString("erreur"));
    }

    @Test
    public void verifierHorsLigneQuandLeServeurEstArrete() throws Exception {
        canal.arreter();
        // An unreachable server is reported the same way, with build_distant 0.
        JSONObject v = appeler("verifier", null);
        assertFalse(v.getBoolean("en_ligne"));
        assertEquals(0, v.getInt("build_distant"));
        assertTrue(v.getString("erreur").startsWith("serveur de mises a jour injoignable"));
    }

    @Test
    public void installerRepareEtRetireCeQuiNEstPlusPublie() throws Exception {
        Lanceur l = hote.lanceur();
        // un .part laissé par un essai précédent reprend par Range
        File part = new File(l.documents, "script.npk.part");
        part.getParentFile().mkdirs();
        // This .part holds the 7 bytes "donnees", so the download must ask for bytes=7- and append
        // only the rest of "donnees du jeu".
        Files.writeString(part.toPath(), "donnees");
        JSONObject etat = appeler("installer", "{}");
        assertTrue(etat.getBoolean("installe"));
        assertEquals(3, etat.getInt("build_local"));
        // At least one progression event must have reached the page.
        assertNotNull(hote.attendreScript(s -> s.startsWith("window.__btEmettre(\"progression\""), 0));
        assertTrue(canal.requetes.toString(), canal.requetes.stream().anyMatch(r -> r.endsWith(" bytes=7-")));
        File script = new File(l.documents, "script.npk");
        assertEquals("donnees du jeu", Files.readString(script.toPath()));

        // réparer : un fichier abîmé (même taille) et un fichier disparu reviennent
        Files.writeString(script.toPath(), "DONNEES DU JEU");
        File main = new File(l.bt, "serveur/main.py");
        assertTrue(main.delete());
        // reparer rewrites the file whose content changed at the same size and restores the
        // deleted one, so repair checks more than sizes.
        appeler("installer", "{\"reparer\":true}");
        assertEquals("donnees du jeu", Files.readString(script.toPath()));
        assertTrue(main.exists());

        // le manifeste suivant ne publie plus vieux.dat : il est retiré
        assertTrue(new File(publication, "jeu/vieux.dat").delete());
        canal.publier(publication, 4, null, null, null, null, null);
        // Once verifier has seen build 4, installer reaches that build and deletes the file the
        // new manifest no longer lists.
        appeler("verifier", null);
        assertEquals(4, appeler("installer", "{}").getInt("build_local"));
        assertFalse(new File(l.documents, "vieux.dat").exists());
    }

    @Test
    public void annulerInterromptEtLInstallationSuivanteReprend() throws Exception {
        // 3 << 20 is 3,145,728 bytes, served slowly through lenteur, so annuler lands in the
        // middle of the download.
        byte[] gros = new byte[3 << 20];
        Arrays.fill(gros, (byte) 7);
        Files.write(new File(publication, "jeu/script.npk").toPath(), gros);
        canal.publier(publication, 3, null, null, null, null, null);
        canal.lenteur = 20;
        // envoyer starts installer without waiting and returns the id that attendre later uses to
        // collect its reply.
        String id = hote.envoyer("installer", "{}");
        // Waits for a telechargement progress event whose fait is not 0, so some bytes are on disk
        // before the cancel.
        assertNotNull(hote.attendreScript(s -> s.contains("\"phase\":\"telechargement\"") && !s.contains("\"fait\":0,"), 20_000));
        hote.appeler("annuler", null);
        Hote.Reponse r = hote.attendre(id, 30_000);
        assertFalse(r.ok);
        // Cancelling makes the install fail with this message, and the bytes already received stay
        // in script.npk.part.
        assertEquals("\"Téléchargement interrompu : il reprendra où il s'est arrêté.\"", r.corps);
        long deja = new File(hote.lanceur().documents, "script.npk.part").length();
        assertTrue(deja > 0);
        canal.lenteur = 0;
        assertTrue(appeler("installer", "{}").getBoolean("installe"));
        // With lenteur back at 0, the next install must resume with a Range that starts above zero
        // rather than download the file again from the start.
        assertTrue(canal.requetes.toString(), canal.requetes.stream().anyMatch(q -> q.matches(".* bytes=[1-9]\\d*-")));
    }

    /** Attend que le lanceur remette sa session à l'installateur de paquets. */
    void attendreSession() throws Exception {
        // The predicate never matches, so each attendreScript call serves only as a short wait;
        // after up to 500 rounds without OmbreSessionInstallateur.remise being set, the test fails
        // and shows the scripts seen.
        for (int i = 0; i < 500 && OmbreSessionInstallateur.remise == null; i++) hote.attendreScript(s -> false, 20);
        assertNotNull(hote.scripts.toString(), OmbreSessionInstallateur.remise);
    }

    @Test
    public void majLanceurInstalleOuRetombeSurLeLien() throws Exception {
        File apk = temp.newFile("lanceur.apk");
        Files.write(apk.toPath(), new byte[5000]);
        canal.publier(publication, 3, null, null, apk, "0.2.0", "https://exemple.org/l.apk");
        appeler("verifier", null);

        // maj_lanceur answers only after hote.installateur has delivered the installer's outcome,
        // so it is started with envoyer.
        String id = hote.envoyer("maj_lanceur", null);
        attendreSession();
        // la réponse attendue n'arrive que de l'appli : le récepteur n'est pas exporté
        assertTrue(shadowOf(hote.app).getRegisteredReceivers().stream().anyMatch(r ->
            r.intentFilter.hasAction("com.netease.blqx.INSTALLATION") && (r.flags & Context.RECEIVER_NOT_EXPORTED) != 0));
        // A message event reaches the page while the launcher waits for the installer.
        assertNotNull(hote.attendreScript(s -> s.startsWith("window.__btEmettre(\"message\""), 0));
        // succes ends with a null reply.
        hote.installateur("succes");
        assertEquals("null", hote.attendre(id, 10_000).corps);

        id = hote.envoyer("maj_lanceur", null);
        attendreSession();
        hote.installateur("annule");
        // annule fails with a message starting "Mise à jour du launcher annulée".
        Hote.Reponse annule = hote.attendre(id, 10_000);
        assertFalse(annule.ok);
        assertTrue(annule.corps.startsWith("\"Mise à jour du launcher annulée"));

        id = hote.envoyer("maj_lanceur", null);
        attendreSession();
        hote.installateur("echec");
        // echec still answers ok, and the last intent sent outside opens the package link
        // published in the manifest.
        assertTrue(hote.attendre(id, 10_000).ok);
        assertEquals("https://exemple.org/l.apk", hote.ailleurs.get(hote.ailleurs.size() - 1).getDataString());
    }
}
