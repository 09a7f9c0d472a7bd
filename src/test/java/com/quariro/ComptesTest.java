/*
 * Exercises the account commands (compte_*), the friend commands (amis_*), language and presence
 * through Hote, against a local ServeurComptes whose address is passed as "api". Each test gets a
 * new server and host, and both are stopped afterwards. Hote.appeler returns a Reponse with ok and
 * valeur: appeler asserts success and unwraps an object, and refus asserts failure. The server
 * exposes verification codes per email, the presence state per account and a log of "METHOD path"
 * strings. Tests read that log to check which requests the host sent.
 */
package com.quariro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Les commandes compte_* et amis_*, la présence, contre le remplaçant du serveur des comptes. */
@RunWith(RobolectricTestRunner.class)
public class ComptesTest {

    ServeurComptes serveur;
    Hote hote;

    @Before
    public void ouvrir() throws Exception {
        serveur = new ServeurComptes(null);
        // The host reaches the accounts server only through the "api" key of its settings.
        hote = new Hote(new JSONObject().put("api", serveur.adresse()), null);
    }

    @After
    public void arreter() {
        // Stops the game server that the launcher may have started, then the accounts server.
        hote.lanceur().arreterServeur();
        serveur.arreter();
    }

    JSONObject appeler(String commande, Object args) throws Exception {
        // Null arguments stay null rather than becoming the string "null".
        Hote.Reponse r = hote.appeler(commande, args == null ? null : args.toString());
        assertTrue(commande + " : " + r, r.ok);
        Object v = r.valeur();
        // Results that are not objects, such as null or a string, give null, so callers read
        // fields only from commands that reply with an object.
        return v instanceof JSONObject ? (JSONObject) v : null;
    }

    JSONObject refus(String commande, Object args) throws Exception {
        Hote.Reponse r = hote.appeler(commande, args.toString());
        assertFalse(commande + " : " + r, r.ok);
        // The cast assumes an object refusal. The refusal of compte_deconnecter during a game is a
        // plain string, so that test calls hote.appeler directly.
        return (JSONObject) r.valeur();
    }

    /** Inscription puis vérification : le joueur est connecté. */
    JSONObject inscrire(String pseudo, String email, boolean rester) throws Exception {
        // Terms are accepted and the password is always "motdepasse", which later logins reuse.
        appeler("compte_inscrire", new JSONObject().put("pseudo", pseudo).put("email", email)
            .put("mot_de_passe", "motdepasse").put("conditions", true));
        // The code is the one the server issued for that email. The rester flag decides whether
        // the session survives a host restart.
        return appeler("compte_verifier", new JSONObject().put("email", email)
            .put("code", serveur.code(email)).put("rester", rester));
    }

    /** La présence que la boucle du lanceur a envoyée pour ce compte, 10 s au plus. */
    void attendreEtat(String email, String etat) throws Exception {
        // Checks up to 1000 times with a 10 ms pause each, about 10 s. The never-matching
        // predicate makes attendreScript serve only as the pause.
        for (int i = 0; i < 1000 && !etat.equals(serveur.etat(email)); i++) hote.attendreScript(s -> false, 10);
        assertEquals(etat, serveur.etat(email));
    }

    @Test
    public void inscriptionVerificationPuisCompteEtat() throws Exception {
        JSONObject vue = inscrire("Alice", "alice@exemple.org", false);
        assertTrue(vue.getBoolean("connecte"));
        JSONObject etat = appeler("compte_etat", null);
        assertTrue(etat.getBoolean("actif"));
        assertEquals("Alice", etat.getJSONObject("compte").getString("pseudo"));
        assertFalse(etat.getBoolean("hors_ligne"));
    }

    @Test
    public void mauvaisMotDePasseEtChampsVidesRefuses() throws Exception {
        inscrire("Alice", "alice@exemple.org", false);
        // A wrong password is refused with code "identifiants" and points at the mot_de_passe
        // field.
        JSONObject e = refus("compte_connecter", new JSONObject().put("email", "alice@exemple.org").put("mot_de_passe", "faux"));
        assertEquals("identifiants", e.getString("code"));
        assertEquals("mot_de_passe", e.getString("champ"));
        // A missing email is reported before the password, and a missing pseudo first at sign-up.
        assertEquals("email", refus("compte_connecter", new JSONObject().put("mot_de_passe", "x")).getString("champ"));
        assertEquals("pseudo", refus("compte_inscrire", new JSONObject().put("email", "b@exemple.org")).getString("champ"));
        // messages dans la langue du joueur
        appeler("langue_definir", new JSONObject().put("langue", "en"));
        // After langue_definir switches to English, refusal messages come back in English.
        assertEquals("This field is required.", refus("compte_connecter", new JSONObject()).getString("message"));
    }

    @Test
    public void renvoyerOubliEtNouveauMotDePasse() throws Exception {
        appeler("compte_inscrire", new JSONObject().put("pseudo", "Bob").put("email", "bob@exemple.org")
            .put("mot_de_passe", "motdepasse").put("conditions", true));
        // Sign-up alone issues a code, but login is refused until the account is verified. The
        // refusal carries the email so it can be used to resend.
        assertNotNull(serveur.code("bob@exemple.org"));
        JSONObject nonVerifie = refus("compte_connecter", new JSONObject().put("email", "bob@exemple.org").put("mot_de_passe", "motdepasse"));
        assertEquals("bob@exemple.org", nonVerifie.getString("email"));
        appeler("compte_renvoyer", new JSONObject().put("email", "bob@exemple.org"));
        assertNotNull(serveur.code("bob@exemple.org"));
        // Resending goes to POST /v1/verification/renvoyer and a code is still available.
        assertTrue(serveur.appels.contains("POST /v1/verification/renvoyer"));
        appeler("compte_oubli", new JSONObject().put("email", "bob@exemple.org"));
        // A forgotten password issues a new code, which sets the new password, and that password
        // then logs in.
        appeler("compte_nouveau_mdp", new JSONObject().put("email", "bob@exemple.org")
            .put("code", serveur.code("bob@exemple.org")).put("mot_de_passe", "nouveau-mdp"));
        JSONObject vue = appeler("compte_connecter", new JSONObject().put("email", "bob@exemple.org").put("mot_de_passe", "nouveau-mdp"));
        assertTrue(vue.getBoolean("connecte"));
    }

    @Test
    public void resterConnecteRestaureLaSessionEtPasseHorsLigneSansServeur() throws Exception {
        inscrire("Alice", "alice@exemple.org", true);
        // With rester true, a host restart restores the session by calling POST /v1/renouveler.
        hote.redemarrer();
        JSONObject etat = appeler("compte_etat", null);
        assertTrue(etat.getBoolean("connecte"));
        assertFalse(etat.getBoolean("hors_ligne"));
        assertTrue(serveur.appels.contains("POST /v1/renouveler"));

        // With the server down, a restart still shows the saved account, but marked as offline.
        serveur.arreter();
        hote.redemarrer();
        etat = appeler("compte_etat", null);
        assertTrue(etat.getBoolean("hors_ligne"));
        assertEquals("Alice", etat.getJSONObject("compte").getString("pseudo"));
        serveur.relancer();
        // Once the server is back, the next compte_etat is connected again without a new login.
        etat = appeler("compte_etat", null);
        assertTrue(etat.getBoolean("connecte"));
        assertFalse(etat.getBoolean("hors_ligne"));
    }

    @Test
    public void accesExpireRenouveleUneFoisPuisSessionRefusee() throws Exception {
        inscrire("Alice", "alice@exemple.org", false);
        // The server now gives short access lifetimes, and the 400 ms sleep outlasts them before
        // the next call.
        serveur.dureeAcces = 300;
        Thread.sleep(400);
        int avant = serveur.appels.size();
        assertNotNull(appeler("amis_liste", null).getJSONArray("amis"));
        // Copies the new entries and removes presence posts, which the background loop may send at
        // any moment. What remains must be one GET, one renewal and one retried GET.
        java.util.List<String> appels = new java.util.ArrayList<>(serveur.appels.subList(avant, serveur.appels.size()));
        appels.removeIf(a -> a.equals("POST /v1/presence"));
        assertEquals(java.util.Arrays.asList("GET /v1/amis", "POST /v1/renouveler", "GET /v1/amis"), appels);

        // After revocation the renewal fails. compte_etat wakes the presence loop, which emits the
        // session event, and the account then reads as disconnected.
        serveur.revoquer("alice@exemple.org");
        Thread.sleep(400);
        appeler("compte_etat", null);   // réveille la présence
        assertNotNull(hote.attendreScript(s -> s.startsWith("window.__btEmettre(\"session\",\"Session expirée"), 10_000));
        assertFalse(appeler("compte_etat", null).getBoolean("connecte"));
    }

    @Test
    public void deconnexionRefuseePendantUnePartie() throws Exception {
        // Publishes a build so that installer and jouer can run. The host is rebuilt with the
        // update channel's address and key as well as the api.
        CanalMaj canal = new CanalMaj();
        try {
            canal.publier(new File("stubs/publication"), 2, null, null, null, null, null);
            hote = new Hote(new JSONObject().put("api", serveur.adresse()).put("adresse", canal.adresse())
                .put("cle", canal.clePublique()), null);
            inscrire("Alice", "alice@exemple.org", false);
            appeler("installer", null);
            appeler("jouer", null);
            // The launcher writes env.json for the game server: the api address, BT_JETON true
            // after POST /v1/jeton-jeu, and the player's pseudo.
            JSONObject env = Reglages.lire(new File(hote.lanceur().bt, "serveur/logs/env.json"));
            assertEquals(serveur.adresse(), env.getString("BT_API"));
            assertTrue(env.getBoolean("BT_JETON"));
            assertEquals("Alice", env.getString("BT_PSEUDO"));
            assertTrue(serveur.appels.contains("POST /v1/jeton-jeu"));
            // présence en_jeu pendant la partie
            attendreEtat("alice@exemple.org", "en_jeu");
            // While a game runs, logging out is refused with a plain string message.
            Hote.Reponse refusee = hote.appeler("compte_deconnecter", null);
            assertFalse(refusee.ok);
            assertEquals("Quitte la partie avant de te déconnecter.", refusee.valeur());
            // reprendre returns to the launcher, and the test waits up to 20 s for the
            // stopped-game event before logging out.
            hote.reprendre();
            hote.attendreScript(s -> s.contains("\"etat\":\"arrete\""), 20_000);
            JSONObject vue = appeler("compte_deconnecter", null);
            assertFalse(vue.getBoolean("connecte"));
            assertTrue(serveur.appels.contains("POST /v1/deconnexion"));
        } finally {
            canal.arreter();
        }
    }

    @Test
    public void infosEtPseudo() throws Exception {
        inscrire("Alice", "alice@exemple.org", false);
        // compte_infos counts one account after a single sign-up.
        assertEquals(1, appeler("compte_infos", null).getInt("comptes"));
        // A pseudo that is already taken is unavailable, and an unused one is available.
        assertFalse(appeler("compte_pseudo", new JSONObject().put("valeur", "Alice")).getBoolean("disponible"));
        assertTrue(appeler("compte_pseudo", new JSONObject().put("valeur", "Zoe_1")).getBoolean("disponible"));
    }

    @Test
    public void amisEntreDeuxComptesEtPresence() throws Exception {
        inscrire("Bob", "bob@exemple.org", false);
        appeler("compte_deconnecter", null);
        inscrire("Alice", "alice@exemple.org", false);
        // Alice asks for Bob by pseudo. The id arguments that follow refer to the other player:
        // Bob is 1 and Alice is 2.
        JSONObject r = appeler("amis_action", new JSONObject().put("action", "demander").put("pseudo", "Bob"));
        assertEquals("Bob", r.getJSONArray("demandes_envoyees").getJSONObject(0).getString("pseudo"));
        r = appeler("amis_action", new JSONObject().put("action", "annuler").put("id", 1));
        assertEquals(0, r.getJSONArray("demandes_envoyees").length());
        appeler("amis_action", new JSONObject().put("action", "demander").put("id", 1));
        appeler("compte_deconnecter", null);

        appeler("compte_connecter", new JSONObject().put("email", "bob@exemple.org").put("mot_de_passe", "motdepasse"));
        assertEquals("Alice", appeler("amis_liste", null).getJSONArray("demandes_recues").getJSONObject(0).getString("pseudo"));
        JSONArray amis = appeler("amis_action", new JSONObject().put("action", "accepter").put("id", 2)).getJSONArray("amis");
        assertEquals("Alice", amis.getJSONObject(0).getString("pseudo"));
        assertEquals(0, appeler("amis_action", new JSONObject().put("action", "retirer").put("id", 2)).getJSONArray("amis").length());
        appeler("amis_action", new JSONObject().put("action", "demander").put("id", 2));
        appeler("compte_deconnecter", null);
        appeler("compte_connecter", new JSONObject().put("email", "alice@exemple.org").put("mot_de_passe", "motdepasse"));
        assertEquals(0, appeler("amis_action", new JSONObject().put("action", "refuser").put("id", 1)).getJSONArray("demandes_recues").length());
        assertEquals(1, appeler("amis_action", new JSONObject().put("action", "bloquer").put("id", 1)).getJSONArray("bloques").length());
        assertEquals(0, appeler("amis_action", new JSONObject().put("action", "debloquer").put("id", 1)).getJSONArray("bloques").length());
        // An unknown action is refused with the message "Action inconnue.".
        assertEquals("Action inconnue.", refus("amis_action", new JSONObject().put("action", "effacer").put("id", 1)).getString("message"));

        // la boucle de présence envoie en_ligne et donne les amis ; presence_quitter envoie hors_ligne
        assertNotNull(hote.attendreScript(s -> s.startsWith("window.__btEmettre(\"amis\",{"), 10_000));
        // presence_quitter sends hors_ligne synchronously, since the state is checked with no
        // wait.
        attendreEtat("alice@exemple.org", "en_ligne");
        appeler("presence_quitter", null);
        assertEquals("hors_ligne", serveur.etat("alice@exemple.org"));
    }
}
