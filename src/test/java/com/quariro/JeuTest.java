/*
 * Tests the jouer command and the display mode of the game screen. It covers the refusals: not
 * installed, an install in progress, no signed-in player when an api is set, and a game already
 * running. It also covers the launch itself: the game server port opens, the Client activity
 * starts and env.json is written. Returning to the launcher stops the server and clears the launch
 * time. A build is published on CanalMaj before each test, and each test opens its host with its
 * own settings plus the channel address and key.
 */
package com.quariro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.netease.blqx.Client;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** jouer, la fin de la partie et la fréquence de l'écran du jeu. */
@RunWith(RobolectricTestRunner.class)
public class JeuTest {

    CanalMaj canal;
    Hote hote;

    @Before
    public void publier() throws Exception {
        canal = new CanalMaj();
        canal.publier(new File("stubs/publication"), 2, null, null, null, null, null);
    }

    Hote ouvrir(JSONObject essai) throws Exception {
        // The given settings object is changed in place to add the channel address and public key.
        hote = new Hote(essai.put("adresse", canal.adresse()).put("cle", canal.clePublique()), null);
        return hote;
    }

    @After
    public void arreter() {
        // The host is null when a test fails before ouvrir, and the channel is stopped either way.
        if (hote != null) hote.lanceur().arreterServeur();
        canal.arreter();
    }

    String refus(String commande) throws Exception {
        Hote.Reponse r = hote.appeler(commande, null);
        assertFalse(r.ok);
        return (String) r.valeur();
    }

    @Test
    public void jouerRefuseSansInstallationEtPendantUneInstallation() throws Exception {
        ouvrir(new JSONObject());
        assertTrue(refus("jouer").startsWith("Installation incomplète"));
        // lenteur 3000 slows the channel so the download phase is still running when jouer is
        // tried. The install is then cancelled and awaited so it does not outlive the test.
        canal.lenteur = 3000;
        String id = hote.envoyer("installer", null);
        assertNotNull(hote.attendreScript(s -> s.contains("\"phase\":\"telechargement\""), 10_000));
        assertEquals("Attendez la fin de la mise à jour.", refus("jouer"));
        hote.appeler("annuler", null);
        hote.attendre(id, 10_000);
    }

    @Test
    public void jouerDemandeUnJoueurQuandLesComptesSontOuverts() throws Exception {
        // Port 9 is unreachable, yet merely setting an api makes jouer demand a signed-in player.
        ouvrir(new JSONObject().put("api", "http://127.0.0.1:9"));
        assertTrue(hote.appeler("installer", null).ok);
        assertEquals("Connecte-toi à ton compte BT Revival pour jouer.", refus("jouer"));
    }

    @Test
    public void jouerLanceLeServeurEtLeJeuPuisLeRetourArreteLeServeur() throws Exception {
        // Entries under "env" pass through into the game server's env.json, as BT_ESSAI shows.
        ouvrir(new JSONObject().put("env", new JSONObject().put("BT_ESSAI", "oui")));
        assertTrue(hote.appeler("installer", null).ok);
        // A successful jouer replies with the literal body "null".
        assertEquals("null", hote.appeler("jouer", null).corps);
        Lanceur l = hote.lanceur();
        // The launcher writes the language setting into the game's user data before launching;
        // here it must be 6, with BT_LANGUE "fr" in env.json.
        assertEquals(6, Reglages.lire(new File(l.documents, "nonpatch_user_data.dat")).getInt("language"));
        assertTrue(Lanceur.portOuvert(Lanceur.PORT_CONNEXION));
        // partie_lancee holds a positive value while a game runs and returns to 0 after the player
        // comes back.
        assertTrue(l.reglages.longue("partie_lancee") > 0);
        assertTrue(hote.scripts.contains("window.__btEmettre(\"jeu\",{\"etat\":\"en_cours\",\"message\":null})"));
        // pomper runs the pending work so the started Client activity is recorded in hote.jeu.
        hote.pomper();
        Activity client = hote.jeu.get(hote.jeu.size() - 1).get();
        assertTrue(client instanceof Client);
        JSONObject env = Reglages.lire(new File(l.bt, "serveur/logs/env.json"));
        assertEquals("fr", env.getString("BT_LANGUE"));
        assertEquals("oui", env.getString("BT_ESSAI"));
        // BT_JETON is false when no accounts api is configured.
        assertFalse(env.getBoolean("BT_JETON"));
        assertEquals("Le jeu est déjà lancé.", refus("jouer"));

        // reprendre brings the player back, which stops the game server and closes the connection
        // port.
        hote.reprendre();
        assertNotNull(hote.attendreScript(s -> s.equals("window.__btEmettre(\"jeu\",{\"etat\":\"arrete\",\"message\":null})"), 20_000));
        assertFalse(Lanceur.portOuvert(Lanceur.PORT_CONNEXION));
        assertEquals(0, l.reglages.longue("partie_lancee"));
    }

    @Test
    public void laFrequenceVoulueChoisitLeModeDeLEcran() throws Exception {
        ouvrir(new JSONObject());
        // The Client activity is added directly, without jouer, so only the refresh-rate choice is
        // tested.
        hote.jeu.add(org.robolectric.Robolectric.buildActivity(Client.class).setup());
        Activity client = hote.jeu.get(0).get();
        hote.frequence(120);
        assertEquals(3, client.getWindow().getAttributes().preferredDisplayModeId);
        hote.frequence(90);
        assertEquals(2, client.getWindow().getAttributes().preferredDisplayModeId);
        hote.frequence(60);
        // A request for 60 Hz leaves preferredDisplayModeId at 0, which means no preferred mode,
        // while 120 and 90 pick modes 3 and 2.
        assertEquals(0, client.getWindow().getAttributes().preferredDisplayModeId);
    }
}
