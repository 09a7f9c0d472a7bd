/*
 * Drives the launcher's page commands that need no update server, and the back gesture, through
 * Hote. appeler sends a command name with its JSON argument text and returns a Reponse, which the
 * tests read in three ways: as ok, as valeur(), or as corps. corps is the reply as JSON text, so a
 * null result reads "null" and a message arrives quoted. Each test starts from a new Hote built in
 * ouvrir, and some commands show their effect only after hote.pomper() has run.
 */
package com.quariro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Les commandes de la page qui ne demandent aucun serveur, et le geste retour. */
@RunWith(RobolectricTestRunner.class)
public class LanceurTest {

    Hote hote;

    @Before
    public void ouvrir() throws Exception {
        // An empty configuration gives no update address or key, which is enough for every command
        // used here.
        hote = new Hote(new JSONObject(), null);
    }

    @Test
    public void etatInitialParLePont() throws Exception {
        Hote.Reponse r = hote.appeler("etat_initial", null);
        assertTrue(r.toString(), r.ok);
        JSONObject etat = (JSONObject) r.valeur();
        assertEquals("0.1.6", etat.getString("version_lanceur"));
        assertFalse(etat.getBoolean("installe"));
        assertTrue(etat.isNull("langue"));
        // The launcher's web view must have loaded the page from the app assets, and that page
        // text must contain BTAndroid.invoquer.
        assertEquals("file:///android_asset/lanceur/index.html", shadowOf(hote.lanceur().vue).getLastLoadedUrl());
        try (java.io.InputStream page = hote.lanceur().getAssets().open("lanceur/index.html")) {
            assertTrue(new String(page.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).contains("BTAndroid.invoquer"));
        }
    }

    @Test
    public void langueGardeeEtEcriteDansLeJeu() throws Exception {
        File donnees = new File(hote.lanceur().documents, "nonpatch_user_data.dat");
        assertTrue(hote.appeler("langue_definir", "{\"langue\":\"en\"}").ok);
        // Each language is written into the game's settings file as a number: en gives 3 and fr
        // gives 6.
        assertEquals(3, Reglages.lire(donnees).getInt("language"));
        assertTrue(hote.appeler("langue_definir", "{\"langue\":\"fr\"}").ok);
        assertEquals(6, Reglages.lire(donnees).getInt("language"));
        // An unsupported language is refused, and the stored choice stays fr, as the etat_initial
        // call after it shows.
        Hote.Reponse refus = hote.appeler("langue_definir", "{\"langue\":\"de\"}");
        assertFalse(refus.ok);
        assertEquals("fr", ((JSONObject) hote.appeler("etat_initial", null).valeur()).getString("langue"));
    }

    @Test
    public void notesVuesNeDescendentPas() throws Exception {
        hote.appeler("notes_vues", "{\"build\":7}");
        // The seen-notes build only moves up: after 7 and then 3, etat_initial still reports 7.
        hote.appeler("notes_vues", "{\"build\":3}");
        assertEquals(7, ((JSONObject) hote.appeler("etat_initial", null).valeur()).getInt("notes_vues"));
    }

    @Test
    public void seulsLesLiensHttpsPartent() throws Exception {
        // Only https links leave the app; ailleurs keeps the intents sent outside, so its single
        // entry shows that the http link sent nothing.
        assertFalse(hote.appeler("ouvrir_lien", "{\"url\":\"http://exemple.org\"}").ok);
        assertTrue(hote.appeler("ouvrir_lien", "{\"url\":\"https://exemple.org/a\"}").ok);
        assertEquals(1, hote.ailleurs.size());
        Intent vue = hote.ailleurs.get(0);
        assertEquals(Intent.ACTION_VIEW, vue.getAction());
        assertEquals("https://exemple.org/a", vue.getDataString());
    }

    @Test
    public void reduireGardeLeLanceurEtFermerLeQuitte() throws Exception {
        assertEquals("null", hote.appeler("reduire", null).corps);
        assertFalse(hote.lanceur().isFinishing());
        // reduire leaves the launcher running, while fermer answers null first; the launcher
        // reports finishing only once hote.pomper() has run.
        assertEquals("null", hote.appeler("fermer", null).corps);
        hote.pomper();
        assertTrue(hote.lanceur().isFinishing());
    }

    @Test
    public void commandesDuPcEtCommandeInconnue() throws Exception {
        // The PC-only commands answer null, and the command name is the assertion message, so a
        // failure says which one.
        for (String c : new String[]{"choisir_dossier", "regler_dxvk", "regler_debridage"})
            assertEquals(c, "null", hote.appeler(c, "{}").corps);
        Hote.Reponse ouvrir = hote.appeler("ouvrir", null);
        assertFalse(ouvrir.ok);
        // ouvrir and an unknown command both fail with the message quoted as a JSON string, and
        // the unknown one is named in it.
        assertEquals("\"Pas disponible sur téléphone.\"", ouvrir.corps);
        Hote.Reponse inconnue = hote.appeler("bidule", null);
        assertFalse(inconnue.ok);
        assertEquals("\"commande inconnue : bidule\"", inconnue.corps);
    }

    @Test
    public void retourSansPopupQuitteLeLanceur() throws Exception {
        hote.retour();
        // The back gesture first asks the page through this script; with no popup open it yields
        // false, and the launcher finishes.
        assertTrue(hote.scripts.contains("window.__btRetour ? window.__btRetour() : false"));
        assertTrue(hote.lanceur().isFinishing());
    }
}
