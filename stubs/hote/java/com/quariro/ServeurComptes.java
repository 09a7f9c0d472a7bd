/*
 * Remplaçant du serveur des comptes (aucun ne peut être joint ici) : les routes /v1/... que
 * Lanceur et Comptes appellent, comptes en mémoire, sur la boucle locale seulement.
 *
 * Connexion : {compte, acces, renouvellement}. Erreurs : {"erreur":{code,message,champ,email}},
 * messages dans la langue de l'en-tête X-Langue (fr ou en). Un accès inconnu ou plus vieux que
 * dureeAcces donne acces_invalide. Les codes qui partiraient par courriel (vérification,
 * nouveau mot de passe) sont écrits sur la sortie.
 */
package com.quariro;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers every path through one handler on the loopback interface: servir reads the JSON body,
 * lets router pick the action while holding this object's lock, and turns a Refus into its status
 * and error body and any other exception into status 500 with an empty object. Accounts, tokens
 * and friendships live only in these maps and sets, so relancer after arreter keeps them and
 * reuses the port first assigned. Each session hands out a fresh access and renewal token, and
 * /v1/renouveler removes the renewal token it consumes, so each one works once.
 */
public final class ServeurComptes {

    static final Map<String, String[]> MESSAGES = new HashMap<>();
    static {
        MESSAGES.put("champ_vide", new String[]{"Ce champ est obligatoire.", "This field is required."});
        MESSAGES.put("email_invalide", new String[]{"Adresse e-mail invalide.", "Invalid email address."});
        MESSAGES.put("pseudo_invalide", new String[]{"Pseudo de 3 à 16 lettres, chiffres ou _.", "Nickname of 3 to 16 letters, digits or _."});
        MESSAGES.put("mdp_court", new String[]{"Mot de passe de 8 caractères au moins.", "Password of at least 8 characters."});
        MESSAGES.put("conditions", new String[]{"Accepte les conditions d'utilisation.", "Accept the terms of use."});
        MESSAGES.put("email_pris", new String[]{"Cette adresse a déjà un compte.", "This address already has an account."});
        MESSAGES.put("pseudo_pris", new String[]{"Ce pseudo est déjà pris.", "This nickname is taken."});
        MESSAGES.put("code_invalide", new String[]{"Code incorrect.", "Wrong code."});
        MESSAGES.put("identifiants", new String[]{"E-mail ou mot de passe incorrect.", "Wrong email or password."});
        MESSAGES.put("non_verifie", new String[]{"Vérifie d'abord ton adresse e-mail.", "Verify your email address first."});
        MESSAGES.put("session_invalide", new String[]{"Session expirée : reconnecte-toi.", "Session expired: sign in again."});
        MESSAGES.put("acces_invalide", new String[]{"Accès expiré.", "Access expired."});
        MESSAGES.put("introuvable", new String[]{"Joueur introuvable.", "Player not found."});
        MESSAGES.put("action_impossible", new String[]{"Action impossible.", "Action not possible."});
        MESSAGES.put("route_inconnue", new String[]{"Route inconnue.", "Unknown route."});
    }

    /** Un refus : statut HTTP, code, champ et courriel éventuels. */
    static final class Refus extends Exception {
        final int statut;
        final String code, champ, email;

        Refus(int statut, String code, String champ, String email) {
            super(code);
            this.statut = statut;
            this.code = code;
            this.champ = champ;
            this.email = email;
        }
    }

    static final class Compte {
        long id;
        String pseudo, email, motDePasse, code, codeMdp;
        boolean verifie;
        String etat = "hors_ligne";
        JSONArray titres = new JSONArray().put("Nouveau venu");
        final Set<Long> amis = new LinkedHashSet<>(), demandes = new LinkedHashSet<>(), bloques = new LinkedHashSet<>();
    }

    final Map<Long, Compte> comptes = new LinkedHashMap<>();
    final Map<String, Long> acces = new HashMap<>();          // jeton -> id
    final Map<String, Long> accesLe = new HashMap<>();        // jeton -> heure
    final Map<String, Long> renouvellements = new HashMap<>(); // jeton -> id
    /** Durée de vie d'un accès, en ms. */
    public volatile long dureeAcces = 15 * 60 * 1000L;
    /** Les appels reçus (« POST /v1/... »), dans l'ordre. */
    public final List<String> appels = new CopyOnWriteArrayList<>();
    final SecureRandom hasard = new SecureRandom();
    final PrintStream sortie;
    HttpServer serveur;
    int port;

    public ServeurComptes(PrintStream sortie) throws IOException {
        this.sortie = sortie;
        relancer();
    }

    public String adresse() {
        return "http://127.0.0.1:" + port;
    }

    public void arreter() {
        serveur.stop(0);
    }

    /** Démarre (ou redémarre, sur le même port et avec les mêmes comptes). */
    public void relancer() throws IOException {
        serveur = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        serveur.createContext("/", this::servir);
        serveur.start();
        port = serveur.getAddress().getPort();
    }

    /** Le dernier code envoyé à cette adresse (vérification, sinon nouveau mot de passe). */
    public synchronized String code(String email) {
        Compte c = parEmail(email);
        return c == null ? null : c.codeMdp != null ? c.codeMdp : c.code;
    }

    /** Refuse toutes les sessions de ce compte, comme un changement de mot de passe ailleurs. */
    public synchronized void revoquer(String email) {
        Compte c = parEmail(email);
        renouvellements.values().removeIf(id -> id == c.id);
        acces.values().removeIf(id -> id == c.id);
    }

    public synchronized String etat(String email) {
        return parEmail(email).etat;
    }

    Compte parEmail(String email) {
        for (Compte c : comptes.values()) if (c.email.equalsIgnoreCase(email)) return c;
        return null;
    }

    Compte parPseudo(String pseudo) {
        for (Compte c : comptes.values()) if (c.pseudo.equalsIgnoreCase(pseudo)) return c;
        return null;
    }

    String jeton() {
        byte[] b = new byte[18];
        hasard.nextBytes(b);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    String nouveauCode(String email, String quoi) {
        String code = String.format("%06d", hasard.nextInt(1_000_000));
        if (sortie != null) sortie.println("// comptes : code " + quoi + " pour " + email + " : " + code);
        return code;
    }

    static String exiger(JSONObject corps, String champ) throws Refus {
        String v = corps.optString(champ, "").trim();
        if (v.isEmpty()) throw new Refus(400, "champ_vide", champ, null);
        return v;
    }

    static JSONObject vue(Compte c) throws Exception {
        return new JSONObject().put("id", c.id).put("pseudo", c.pseudo).put("email", c.email).put("titres", c.titres);
    }

    JSONObject session(Compte c) throws Exception {
        String a = jeton(), r = jeton();
        acces.put(a, c.id);
        accesLe.put(a, System.currentTimeMillis());
        renouvellements.put(r, c.id);
        return new JSONObject().put("compte", vue(c)).put("acces", a).put("renouvellement", r);
    }

    Compte authentifier(HttpExchange e) throws Refus {
        String entete = e.getRequestHeaders().getFirst("Authorization");
        String a = entete != null && entete.startsWith("Bearer ") ? entete.substring(7) : "";
        Long id = acces.get(a);
        if (id == null || System.currentTimeMillis() - accesLe.get(a) > dureeAcces)
            throw new Refus(403, "acces_invalide", null, null);
        return comptes.get(id);
    }

    JSONObject amis(Compte moi) throws Exception {
        JSONArray amis = new JSONArray(), recues = new JSONArray(), envoyees = new JSONArray(), bloques = new JSONArray();
        for (long id : moi.amis) amis.put(ami(comptes.get(id), true));
        for (Compte c : comptes.values()) if (c.demandes.contains(moi.id)) recues.put(ami(c, false));
        for (long id : moi.demandes) envoyees.put(ami(comptes.get(id), false));
        for (long id : moi.bloques) bloques.put(ami(comptes.get(id), false));
        return new JSONObject().put("amis", amis).put("demandes_recues", recues)
            .put("demandes_envoyees", envoyees).put("bloques", bloques).put("titres", moi.titres);
    }

    static JSONObject ami(Compte c, boolean etat) throws Exception {
        JSONObject o = new JSONObject().put("id", c.id).put("pseudo", c.pseudo);
        return etat ? o.put("etat", c.etat) : o;
    }

    void servir(HttpExchange e) throws IOException {
        String langue = "en".equals(e.getRequestHeaders().getFirst("X-Langue")) ? "en" : "fr";
        String chemin = e.getRequestURI().getPath();
        appels.add(e.getRequestMethod() + " " + chemin);
        int statut = 200;
        String reponse;
        try {
            byte[] brut = e.getRequestBody().readAllBytes();
            JSONObject corps = brut.length == 0 ? new JSONObject() : new JSONObject(new String(brut, StandardCharsets.UTF_8));
            Object r;
            synchronized (this) { r = router(e, chemin, corps); }
            reponse = r == null ? "null" : r.toString();
        } catch (Refus refus) {
            statut = refus.statut;
            reponse = erreur(refus, langue);
        } catch (Exception panne) {
            statut = 500;
            reponse = "{}";
        }
        byte[] octets = reponse.getBytes(StandardCharsets.UTF_8);
        e.getResponseHeaders().set("Content-Type", "application/json");
        e.sendResponseHeaders(statut, octets.length);
        try (OutputStream out = e.getResponseBody()) { out.write(octets); }
    }

    static String erreur(Refus refus, String langue) {
        try {
            JSONObject err = new JSONObject().put("code", refus.code)
                .put("message", MESSAGES.get(refus.code)["en".equals(langue) ? 1 : 0])
                .put("champ", refus.champ == null ? JSONObject.NULL : refus.champ)
                .put("email", refus.email == null ? JSONObject.NULL : refus.email);
            return new JSONObject().put("erreur", err).toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    Object router(HttpExchange e, String chemin, JSONObject corps) throws Exception {
        switch (chemin) {
            case "/v1/inscription": return inscrire(corps);
            case "/v1/verification": {
                Compte c = parEmail(exiger(corps, "email"));
                String code = exiger(corps, "code");
                if (c == null || c.code == null || !c.code.equals(code)) throw new Refus(400, "code_invalide", "code", null);
                c.verifie = true;
                c.code = null;
                return session(c);
            }
            case "/v1/verification/renvoyer": {
                Compte c = parEmail(exiger(corps, "email"));
                if (c != null && !c.verifie) c.code = nouveauCode(c.email, "de verification");
                return null;
            }
            case "/v1/connexion": {
                String email = exiger(corps, "email");
                String mdp = exiger(corps, "mot_de_passe");
                Compte c = parEmail(email);
                if (c == null || !c.motDePasse.equals(mdp)) throw new Refus(403, "identifiants", "mot_de_passe", null);
                if (!c.verifie) throw new Refus(403, "non_verifie", "email", c.email);
                return session(c);
            }
            case "/v1/renouveler": {
                Long id = renouvellements.remove(corps.optString("renouvellement"));
                if (id == null) throw new Refus(403, "session_invalide", null, null);
                return session(comptes.get(id));
            }
            case "/v1/deconnexion":
                renouvellements.remove(corps.optString("renouvellement"));
                return null;
            case "/v1/mot-de-passe/oubli": {
                Compte c = parEmail(exiger(corps, "email"));
                if (c != null) c.codeMdp = nouveauCode(c.email, "de nouveau mot de passe");
                return null;
            }
            case "/v1/mot-de-passe/nouveau": {
                Compte c = parEmail(exiger(corps, "email"));
                String code = exiger(corps, "code");
                String mdp = exiger(corps, "mot_de_passe");
                if (c == null || c.codeMdp == null || !c.codeMdp.equals(code)) throw new Refus(400, "code_invalide", "code", null);
                if (mdp.length() < 8) throw new Refus(400, "mdp_court", "mot_de_passe", null);
                c.motDePasse = mdp;
                c.codeMdp = null;
                c.verifie = true;
                revoquer(c.email);
                return null;
            }
            case "/v1/infos": {
                int enLigne = 0;
                for (Compte c : comptes.values()) if (!"hors_ligne".equals(c.etat)) enLigne++;
                return new JSONObject().put("comptes", comptes.size()).put("en_ligne", enLigne);
            }
            case "/v1/pseudo": {
                String valeur = parametre(e, "valeur");
                if (!valeur.matches("[A-Za-z0-9_]{3,16}")) throw new Refus(400, "pseudo_invalide", "pseudo", null);
                return new JSONObject().put("valeur", valeur).put("disponible", parPseudo(valeur) == null);
            }
            case "/v1/jeton-jeu":
                authentifier(e);
                return new JSONObject().put("jeton", jeton());
            case "/v1/presence": {
                Compte moi = authentifier(e);
                moi.etat = corps.optString("etat", "en_ligne");
                return amis(moi);
            }
            case "/v1/amis":
                return amis(authentifier(e));
            default:
        }
        if (chemin.startsWith("/v1/amis/")) return agir(authentifier(e), chemin.substring(9), corps);
        throw new Refus(404, "route_inconnue", null, null);
    }

    static String parametre(HttpExchange e, String nom) {
        String q = e.getRequestURI().getRawQuery();
        if (q != null) for (String p : q.split("&")) {
            if (p.startsWith(nom + "=")) return URLDecoder.decode(p.substring(nom.length() + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    JSONObject inscrire(JSONObject corps) throws Exception {
        String pseudo = exiger(corps, "pseudo");
        String email = exiger(corps, "email");
        String mdp = exiger(corps, "mot_de_passe");
        if (!pseudo.matches("[A-Za-z0-9_]{3,16}")) throw new Refus(400, "pseudo_invalide", "pseudo", null);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Refus(400, "email_invalide", "email", null);
        if (mdp.length() < 8) throw new Refus(400, "mdp_court", "mot_de_passe", null);
        if (!corps.optBoolean("conditions")) throw new Refus(400, "conditions", "conditions", null);
        if (parEmail(email) != null) throw new Refus(409, "email_pris", "email", null);
        if (parPseudo(pseudo) != null) throw new Refus(409, "pseudo_pris", "pseudo", null);
        Compte c = new Compte();
        c.id = comptes.size() + 1;
        c.pseudo = pseudo;
        c.email = email;
        c.motDePasse = mdp;
        c.code = nouveauCode(email, "de verification");
        comptes.put(c.id, c);
        return new JSONObject().put("email", email);
    }

    JSONObject agir(Compte moi, String action, JSONObject corps) throws Exception {
        Compte autre = corps.optString("pseudo").isEmpty() ? comptes.get(corps.optLong("id"))
            : parPseudo(corps.optString("pseudo"));
        if (autre == null || autre == moi) throw new Refus(404, "introuvable", "pseudo", null);
        switch (action) {
            case "demander":
                if (moi.bloques.contains(autre.id) || autre.bloques.contains(moi.id) || moi.amis.contains(autre.id))
                    throw new Refus(400, "action_impossible", null, null);
                if (autre.demandes.remove(moi.id)) { moi.amis.add(autre.id); autre.amis.add(moi.id); }
                else moi.demandes.add(autre.id);
                break;
            case "accepter":
                if (!autre.demandes.remove(moi.id)) throw new Refus(400, "action_impossible", null, null);
                moi.amis.add(autre.id);
                autre.amis.add(moi.id);
                break;
            case "refuser": autre.demandes.remove(moi.id); break;
            case "annuler": moi.demandes.remove(autre.id); break;
            case "retirer": moi.amis.remove(autre.id); autre.amis.remove(moi.id); break;
            case "bloquer":
                moi.bloques.add(autre.id);
                moi.amis.remove(autre.id); autre.amis.remove(moi.id);
                moi.demandes.remove(autre.id); autre.demandes.remove(moi.id);
                break;
            case "debloquer": moi.bloques.remove(autre.id); break;
            default: throw new Refus(404, "route_inconnue", null, null);
        }
        return amis(moi);
    }
}
