package com.quariro;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/// Session du joueur auprès du serveur des comptes BT Revival.
///
/// L'accès est renouvelé au bout de 13 minutes ; le renouvellement et
/// le compte ne restent dans [Reglages] que pour une session longue
/// (« rester connecté »). Un serveur injoignable à la restauration
/// laisse le dernier compte mémorisé en mode hors ligne.
final class Comptes {
    /// Âge au-delà duquel l'accès est renouvelé avant un appel.
    static final long ACCES_VALIDE_MS = 13 * 60 * 1000L;
    /// Nom d'appareil du lanceur.
    static final String APPAREIL = "Launcher Android";

    private final Reglages reglages;

    // État de session, sous le verrou de l'instance.
    private JSONObject compte;
    private String acces;
    private long accesLe;
    private String renouvellement; // gardé dans les réglages seulement pour une session longue
    private boolean longue;
    private JSONObject horsLigne; // compte mémorisé, quand le serveur est injoignable
    private String message; // dernier refus du serveur, rendu par vue()

    private String essai; // URL de serveur testée, pas encore retenue

    Comptes(Reglages reglages) {
        this.reglages = reglages;
    }

    /// URL de base du serveur (sans `/` final) : celle à l'essai, sinon
    /// celle des réglages.
    String api() {
        if (essai != null) return essai;
        return reglages.texte("api_comptes");
    }

    /// URL à l'essai, non enregistrée ; null ou vide pour l'abandonner.
    void apiEssai(String url) {
        this.essai = (url == null || url.isEmpty()) ? null : url.replaceAll("/+$", "");
    }

    /// `comptes.api` du manifeste : enregistrée si elle est en https et
    /// diffère de l'URL courante.
    void apiDuManifeste(String urlApi) {
        // Only an https URL is accepted. Any other value, or null, leaves the settings as they
        // are.
        if (urlApi == null || !urlApi.startsWith("https://")) return;
        String url = urlApi.replaceAll("/+$", "");
        // This compares against api(), which is the trial URL while one is set, not necessarily
        // the stored one.
        if (!url.equals(api())) reglages.mettre("api_comptes", url);
    }

    /**
     * This is true only for an online session. A remembered offline account does not count.
     */
    synchronized boolean session() {
        return compte != null;
    }

    /// Pas de session, mais un compte mémorisé.
    synchronized boolean horsLigne() {
        return compte == null && horsLigne != null;
    }

    /// Le compte de la session, sinon le compte mémorisé hors ligne,
    /// sinon null.
    synchronized JSONObject joueur() {
        return compte != null ? compte : horsLigne;
    }

    // --- État servi aux écrans et popups -----------------------------------

    synchronized JSONObject vue(boolean api) throws Exception {
        // joueur() re-enters the same lock. "hors_ligne" gives the same answer as horsLigne().
        JSONObject joueur = joueur();
        return new JSONObject()
            .put("actif", api)
            .put("connecte", joueur != null)
            .put("hors_ligne", compte == null && horsLigne != null)
            .put("compte", joueur != null ? joueur : JSONObject.NULL)
            .put("message", message != null ? message : JSONObject.NULL);
    }

    // --- Client HTTP --------------------------------------------------------

    private Map<String, String> entetes(String token) {
        Map<String, String> e = new HashMap<>();
        e.put("X-Langue", reglages.langue()); // messages d'erreur localisés
        if (token != null) e.put("Authorization", "Bearer " + token);
        return e;
    }

    private static Object reponse(Http.Reponse rep) throws Erreur {
        Object corps;
        try {
            // The body is parsed before the status is checked. An empty body yields
            // JSONObject.NULL, and any unparsable body, even on an error status, becomes
            // Erreur.serveur().
            String brut = rep.texte().trim();
            corps = brut.isEmpty() ? JSONObject.NULL : new JSONTokener(brut).nextValue();
        } catch (Exception e) {
            throw Erreur.serveur();
        }
        if (rep.code < 200 || rep.code >= 300) {
            // A non-2xx reply keeps the server's details only when erreur.message is present. The
            // code defaults to "serveur", which passager() treats as transient. An explicit JSON
            // null in champ or email becomes Java null.
            JSONObject err = corps instanceof JSONObject ? ((JSONObject) corps).optJSONObject("erreur") : null;
            if (err == null || err.isNull("message")) throw Erreur.serveur();
            throw new Erreur(
                err.optString("code", "serveur"), err.optString("message"),
                err.isNull("champ") ? null : err.optString("champ", null),
                err.isNull("email") ? null : err.optString("email", null));
        }
        return corps;
    }

    Object poster(String api, String chemin, JSONObject corps) throws Erreur {
        try {
            // Timeouts are 8 s to connect and 20 s to read. Only network failures arrive as
            // IOException; HTTP error statuses go through reponse().
            return reponse(Http.requete("POST", api + chemin, corps.toString(), entetes(null), 8000, 20000));
        } catch (IOException e) {
            throw Erreur.reseau();
        }
    }

    Object lire(String api, String chemin, String param, String valeur) throws Erreur {
        try {
            // Only the value is URL-encoded, not the parameter name. When param is null, valeur is
            // ignored.
            String url = api + chemin + (param == null ? "" : "?" + param + "=" + URLEncoder.encode(valeur, "UTF-8"));
            return reponse(Http.requete("GET", url, null, entetes(null), 8000, 20000));
        } catch (IOException e) {
            throw Erreur.reseau();
        }
    }

    // --- Session ------------------------------------------------------------

    /// Ouvre la session depuis une réponse du serveur.
    synchronized void ouvrir(Object donnees, boolean resterConnecte) throws Erreur {
        // All three fields are checked before any state changes, so an incomplete reply leaves the
        // current session untouched.
        if (!(donnees instanceof JSONObject)) throw Erreur.serveur();
        JSONObject d = (JSONObject) donnees;
        JSONObject c = d.optJSONObject("compte");
        String a = d.optString("acces", null);
        String r = d.optString("renouvellement", null);
        if (c == null || a == null || r == null) throw Erreur.serveur();
        this.compte = c;
        this.acces = a;
        // The access age is measured from receipt on the device clock, not from any server time.
        this.accesLe = System.currentTimeMillis();
        this.renouvellement = r;
        this.longue = resterConnecte;
        // A short session also removes any token and account stored by an earlier long session.
        reglages.mettre("renouvellement", resterConnecte ? r : null);
        reglages.mettre("compte", resterConnecte ? c : null);
        horsLigne = null;
        message = null;
        Lanceur.journal("compte : connecte (" + c.optString("pseudo") + ")");
    }

    /// Tente de reprendre la session mémorisée. Un serveur injoignable
    /// ne déconnecte pas : le compte mémorisé passe en mode hors ligne.
    /// Ne jette jamais.
    synchronized void restaurer(String api) {
        // This does nothing if a session is already open, if there is no API URL, or if no refresh
        // token is stored.
        if (compte != null || api == null) return;
        String r = reglages.texte("renouvellement");
        if (r == null) return;
        try {
            // A stored token only ever comes from a long session, so it is reopened as long.
            ouvrir(poster(api, "/v1/renouveler", new JSONObject().put("renouvellement", r)), true);
        } catch (Erreur e) {
            if (e.passager()) {
                // The stored account may be absent; horsLigne then stays null and horsLigne()
                // returns false.
                horsLigne = reglages.objet("compte");
                Lanceur.journal("compte : serveur des comptes injoignable, mode hors ligne");
            } else {
                reglages.mettre("renouvellement", null);
                reglages.mettre("compte", null);
                message = e.getMessage();
                Lanceur.journal("compte : session refusee (" + e.code + ")");
            }
        } catch (Exception e) {
            Lanceur.journal("compte : " + e);
        }
    }

    /// Jeton d'accès courant, renouvelé s'il est trop vieux ou si
    /// `force` est vrai.
    synchronized String acces(String api, boolean force) throws Erreur {
        if (compte == null) {
            throw Erreur.simple("non_connecte", "Connecte-toi à ton compte BT Revival.");
        }
        // Renewal happens at 13 min or more. For example, with accesLe = 0, a call at 780000 ms
        // renews.
        if (force || System.currentTimeMillis() - accesLe >= ACCES_VALIDE_MS) {
            try {
                // The same longue is passed again, so renewal never changes what the settings
                // keep.
                ouvrir(poster(api, "/v1/renouveler", new JSONObject().put("renouvellement", renouvellement)), longue);
            } catch (Erreur e) {
                // A transient failure keeps the session and the old token, but the error still
                // reaches the caller.
                if (!e.passager()) { // refus du serveur : session morte
                    reglages.mettre("renouvellement", null);
                    reglages.mettre("compte", null);
                    compte = null;
                    message = e.getMessage();
                    Lanceur.journal("compte : session refusee au renouvellement (" + e.code + ")");
                }
                throw e;
            } catch (JSONException e) {
                throw Erreur.serveur();
            }
        }
        return acces;
    }

    /// Appel authentifié (GET si `corps` est null, sinon POST), repris
    /// une fois avec un renouvellement forcé si l'accès est refusé.
    synchronized Object appeler(String api, String chemin, JSONObject corps) throws Erreur {
        // There are at most two passes. The first uses the current token; the second forces a
        // renewal, and only "acces_invalide" leads to it. The lock is held across the network
        // calls, so other synchronized calls wait for them.
        for (int essai = 0; essai < 2; essai++) {
            String token = acces(api, essai == 1);
            try {
                return reponse(Http.requete(
                    corps == null ? "GET" : "POST", api + chemin,
                    corps == null ? null : corps.toString(),
                    entetes(token), 8000, 20000));
            } catch (Erreur e) {
                if (!"acces_invalide".equals(e.code) || essai == 1) throw e;
            } catch (IOException e) {
                throw Erreur.reseau();
            }
        }
        // No path reaches this: the second pass always returns or throws.
        throw Erreur.serveur();
    }

    synchronized void deconnecter(String api) {
        if (api != null && renouvellement != null) {
            try { // un échec n'empêche pas d'oublier la session
                poster(api, "/v1/deconnexion", new JSONObject().put("renouvellement", renouvellement));
            } catch (Exception ignore) {
            }
        }
        // Local state is cleared whether or not the server logout succeeded.
        reglages.mettre("renouvellement", null);
        reglages.mettre("compte", null);
        compte = null;
        horsLigne = null;
        message = null;
        Lanceur.journal("compte : deconnecte");
    }

    /// Jeton de jeu du compte connecté, ou null en cas d'échec.
    String jetonJeu(String api) {
        try {
            // An empty JSON object, rather than null, makes this a POST. The lock is taken inside
            // appeler().
            Object j = appeler(api, "/v1/jeton-jeu", new JSONObject());
            return j instanceof JSONObject ? ((JSONObject) j).optString("jeton", null) : null;
        } catch (Exception e) {
            Lanceur.journal("jeton de jeu : " + e.getMessage());
            return null;
        }
    }

    // --- Titres -------------------------------------------------------------

    static JSONArray titres(JSONObject profil) {
        return profil != null ? profil.optJSONArray("titres") : null;
    }

    /// Remplace les titres du compte de la session s'ils ont changé ;
    /// vrai si c'est le cas.
    synchronized boolean majTitres(JSONArray titres) throws Exception {
        if (compte == null || titres == null) return false;
        // Arrays are compared by their serialized text. A missing array gives "null", so any real
        // array counts as a change.
        if (titres.toString().equals(String.valueOf(compte.optJSONArray("titres")))) return false;
        compte.put("titres", titres);
        return true;
    }

    /// Erreur prête à afficher : code, message en français, champ et
    /// courriel éventuels.
    static final class Erreur extends Exception {
        final String code, champ, email;

        Erreur(String code, String message, String champ, String email) {
            super(message);
            this.code = code;
            this.champ = champ;
            this.email = email;
        }

        static Erreur simple(String code, String message) {
            return new Erreur(code, message, null, null);
        }

        static Erreur reseau() {
            return simple("reseau", "Impossible de joindre le serveur des comptes : vérifie ta connexion internet.");
        }

        static Erreur serveur() {
            return simple("serveur", "Le serveur des comptes ne répond pas correctement : réessaie dans un moment.");
        }

        /// Forme JSON de l'erreur, pour les écrans du lanceur.
        String json() {
            try {
                JSONObject o = new JSONObject().put("code", code).put("message", getMessage());
                if (champ != null) o.put("champ", champ);
                if (email != null) o.put("email", email);
                return o.toString();
            } catch (Exception e) {
                // If building the object fails, the message alone is returned as a JSON string.
                return JSONObject.quote(getMessage());
            }
        }

        /// Problèmes passagers : le compte mémorisé continue de valoir,
        /// contrairement à un refus du serveur.
        boolean passager() {
            // Only network failures, malformed server replies and rate limiting are transient.
            // Every other code is a refusal that ends the stored session.
            return "reseau".equals(code) || "serveur".equals(code) || "trop_de_demandes".equals(code);
        }
    }
}
