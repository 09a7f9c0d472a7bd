package com.quariro;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lanceur Android : une page HTML dans une WebView.
 *   - la page appelle BTAndroid.invoquer(id, commande, args) ; la réponse
 *     revient par __btRepondre(id, ok, corps) ;
 *   - les événements continus (progression, compte, amis, jeu) vont par
 *     __btEmettre(canal, corps) ;
 *   - la présence est envoyée toutes les 60 s par bouclePresence().
 *
 * Jouer = démarrer le serveur local, puis ouvrir le launcher d'origine du jeu
 * (com.netease.blqx.Launcher) par son nom de classe.
 */
public class Lanceur extends Activity {

    static final String VERSION = "0.1.6";
    static final String ETIQUETTE = "BTLanceur";

    /** Valeurs de « language » dans la sauvegarde du jeu ; défaut = français. */
    static final int LANGUE_JEU_FR = 6;
    static final int LANGUE_JEU_EN = 3;

    /** Activité du launcher d'origine du jeu. */
    static final String LAUNCHER_DU_JEU = "com.netease.blqx.Launcher";

    /** Nom du dossier d'installation montré à la page. */
    static final String DOSSIER_AFFICHE = "Mémoire du téléphone";

    /** Journal du lanceur (lanceur.log). */
    static File journalFichier;

    Reglages    reglages;
    Comptes     comptes;
    Maj         maj;
    Plantage    plantage;
    JSONObject  envEssai;     // clés « env » de essai.json, passées au serveur
    File        dossierLanceur;
    File        bt;           // files/bt : serveur local et Python
    File        documents;    // dossier Documents du jeu

    WebView vue;
    final Handler principal = new Handler(Looper.getMainLooper());
    /**
     * Set for the whole of an install; jouer refuses to start while it is set.
     */
    final AtomicBoolean occupe  = new AtomicBoolean();   // une mise à jour à la fois
    final AtomicBoolean annuler = new AtomicBoolean();
    final AtomicBoolean enJeu   = new AtomicBoolean();    // partie lancée → scrute onResume
    /**
     * Lock that the presence loop waits on, and that reveiller notifies.
     */
    final Object reveil = new Object();
    volatile boolean ouvert = true;

    static final int PORT_CONNEXION = 47100;
    static final int PORT_HTTP = 47080;

    @SuppressWarnings("deprecation")
    @Override protected void onCreate(Bundle epargne) {
        super.onCreate(epargne);
        dossierLanceur = new File(getFilesDir(), "lanceur");
        dossierLanceur.mkdirs();
        journalFichier = new File(dossierLanceur, "lanceur.log");
        bt        = new File(getFilesDir(), "bt");
        documents = new File(getExternalFilesDir(null), "netease/blqx.common/Documents");
        reglages = new Reglages(dossierLanceur);
        comptes  = new Comptes(reglages);
        maj      = new Maj(bt, documents, dossierLanceur);
        JSONObject essai = Reglages.lire(new File(dossierLanceur, "essai.json"));
        // The "api" key in essai.json is passed to comptes.apiEssai. "env" may be absent, leaving
        // envEssai null.
        comptes.apiEssai(essai.optString("api", null));
        envEssai = essai.optJSONObject("env");
        journal("launcher " + VERSION + " ouvert");

        // Plantages des sessions passées, examinés en tâche de fond.
        plantage = new Plantage(this);
        plantage.surveillerJava();
        new Thread(plantage::examiner, "bt-plantage").start();

        Jeu.installer(this);

        // Plein écran immersif : pas de barre du bas ni d'encoche en travers.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        vue = new WebView(this);
        WebSettings s = vue.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);        // localStorage de la page
        s.setAllowFileAccess(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        vue.setWebViewClient(new WebViewClient());
        vue.setBackgroundColor(0xFF0B1530);  // évite le flash blanc au chargement
        vue.addJavascriptInterface(new Pont(), "BTAndroid");
        setContentView(vue);
        masquerBarres();
        vue.loadUrl(adressePage());

        // La boucle de présence tourne TANT QUE le lanceur est ouvert —
        // même mis en arrière-plan pendant la partie.
        Thread t = new Thread(this::bouclePresence, "bt-presence");
        // As a daemon thread, the presence loop does not keep the process alive on its own.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Retour sur le lanceur après le lancement d'une partie : la partie est
     * considérée finie et le serveur local est arrêté.
     */
    @Override protected void onResume() {
        super.onResume();
        // Only the first resume after a launch passes this check. Ordinary resumes, and repeated
        // ones, return here without touching the server.
        if (!enJeu.compareAndSet(true, false)) return;
        // Clears the launch timestamp that jouer records.
        reglages.mettre("partie_lancee", null);
        // En tâche de fond : arrêter le serveur local libère le port.
        new Thread(() -> {
            arreterServeur();
            journal("jeu ferme, serveur local arrete");
            emettre("jeu", "{\"etat\":\"arrete\",\"message\":null}");
            reveiller();
        }, "bt-fin-de-partie").start();
    }

    @Override protected void onDestroy() {
        // Clearing ouvert before waking the loop makes the loop see the change when it wakes.
        ouvert = false;
        reveiller();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // Geste « retour » d'Android : la page ferme ses popups un par un ;
        // si la page ne retient rien, on quitte le lanceur.
        vue.evaluateJavascript("window.__btRetour ? window.__btRetour() : false",
            valeur -> { if (!"true".equals(valeur)) super.onBackPressed(); });
    }

    @Override public void onWindowFocusChanged(boolean aLeFocus) {
        super.onWindowFocusChanged(aLeFocus);
        // Focus changes can bring the system bars back, so they are hidden again whenever focus
        // returns.
        if (aLeFocus) masquerBarres();
    }

    @SuppressWarnings("deprecation")
    void masquerBarres() {
        vue.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** La page embarquée, ou la copie de développement posée à la main. */
    String adressePage() {
        File dev = new File(getExternalFilesDir(null), "lanceur_dev/index.html");
        // A development copy takes precedence over the bundled page whenever it exists.
        if (dev.exists()) return "file://" + dev.getPath();
        return "file:///android_asset/lanceur/index.html";
    }

    /**
     * The method is static and synchronized, so lines from concurrent threads never interleave in
     * the file.
     */
    static synchronized void journal(String ligne) {
        Log.i(ETIQUETTE, ligne);
        if (journalFichier == null) return;
        // Au-delà de 1 Mo, le journal repart de zéro.
        try (FileOutputStream s = new FileOutputStream(journalFichier, journalFichier.length() < 1L << 20)) {
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
            s.write((date + " " + ligne + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) { /* journal en réserve */ }
    }

    // ----- retours vers la page (fils secondaires → fil principal) -----

    void repondre(String id, boolean ok, String corpsJson) {
        // The id is quoted. corpsJson is inserted raw, so it must already be a valid JSON value
        // such as "null" or a quoted string.
        principal.post(() -> vue.evaluateJavascript(
            "window.__btRepondre(" + JSONObject.quote(id) + "," + ok + "," + corpsJson + ")", null));
    }

    void emettre(String canal, String corpsJson) {
        // WebView calls are posted to the main thread, since callers run on background threads.
        principal.post(() -> vue.evaluateJavascript(
            "window.__btEmettre(" + JSONObject.quote(canal) + "," + corpsJson + ")", null));
    }

    // ----- le pont : méthodes appelées par la page -----

    class Pont {
        @JavascriptInterface
        public void invoquer(String id, String methode, String argsJson) {
            // Tout ce qui bloque (réseau, téléchargement) part sur son propre
            // fil, et la réponse est rapportée par __btRepondre à
            // l'identifiant reçu ici.
            new Thread(() -> {
                try {
                    // Null or empty arguments become an empty object, so the opt* getters return
                    // their defaults.
                    JSONObject args = (argsJson == null || argsJson.isEmpty())
                        ? new JSONObject() : new JSONObject(argsJson);
                    repondre(id, true, executer(methode, args));
                } catch (Comptes.Erreur e) {
                    repondre(id, false, e.json());
                } catch (Exception e) {
                    String m = (e.getMessage() == null) ? e.toString() : e.getMessage();
                    // An interruption is not logged, but the page still gets a failed answer.
                    if (!(e instanceof InterruptedException)) journal(methode + " : " + m);
                    // The message is sent as a quoted JSON string. When there is no message, the
                    // exception's own text is used.
                    repondre(id, false, JSONObject.quote(m));
                }
            }, "bt-" + methode).start();
        }
    }

    /** Exécute une commande de la page ; rend le corps JSON de la réponse. */
    String executer(String methode, JSONObject args) throws Exception {
        switch (methode) {
            case "etat_initial":      return initial().toString();
            case "verifier":          return verifier().toString();
            case "installer":         return installer(args.optBoolean("reparer")).toString();
            case "jouer":             jouer(); return "null";
            case "annuler":           annuler.set(true); return "null";
            case "fermer":            principal.post(this::finish); return "null";
            case "reduire":           principal.post(() -> moveTaskToBack(true)); return "null";
            case "ouvrir":            throw new Exception("Pas disponible sur téléphone.");
            // Réglages du PC : sans effet ici.
            case "choisir_dossier":   return "null";
            case "regler_dxvk":       return "null";
            case "regler_debridage":  return "null";

            case "langue_definir":    langueDefinir(args.optString("langue")); return "null";
            // Math.max keeps notes_vues from going down. A missing build reads as 0 and changes
            // nothing.
            case "notes_vues":        reglages.mettre("notes_vues", Math.max(
                reglages.entier("notes_vues"), args.optInt("build"))); return "null";
            case "maj_lanceur":       majLanceur(); return "null";
            case "ouvrir_lien":       ouvrirLien(args.optString("url")); return "null";
            case "plantage":          return json(plantage.attendre());
            case "plantage_fermer":   plantage.oublier(); return "null";
            case "plantage_copier":   copier(plantage.texte()); return "null";
            case "plantage_partager": partager(plantage.texte()); return "null";
            case "presence_quitter":
                // La page signale la fermeture : les amis voient le joueur
                // hors ligne tout de suite.
                if (comptes.api() != null && comptes.session())
                    comptes.appeler(comptes.api(), "/v1/presence",
                        new JSONObject().put("etat", "hors_ligne"));
                return "null";

            case "compte_etat": {
                comptes.restaurer(comptes.api());
                // Wakes the presence loop so it runs now rather than at the end of its 60 s wait.
                reveiller();
                return comptes.vue(comptes.api() != null).toString();
            }
            case "compte_inscrire":
                return json(comptes.poster(api(), "/v1/inscription", new JSONObject()
                    .put("pseudo", args.optString("pseudo"))
                    .put("email", args.optString("email"))
                    .put("mot_de_passe", args.optString("mot_de_passe"))
                    .put("conditions", args.optBoolean("conditions"))
                    .put("appareil", Comptes.APPAREIL)));
            case "compte_verifier": {
                boolean rester = args.optBoolean("rester");
                Object rep = comptes.poster(api(), "/v1/verification", new JSONObject()
                    .put("email", args.optString("email"))
                    .put("code", args.optString("code"))
                    .put("appareil", Comptes.APPAREIL)
                    .put("rester_connecte", rester));
                comptes.ouvrir(rep, rester);
                reveiller();
                return comptes.vue(true).toString();
            }
            case "compte_connecter": {
                boolean rester = args.optBoolean("rester");
                Object rep = comptes.poster(api(), "/v1/connexion", new JSONObject()
                    .put("email", args.optString("email"))
                    .put("mot_de_passe", args.optString("mot_de_passe"))
                    .put("appareil", Comptes.APPAREIL)
                    .put("rester_connecte", rester));
                comptes.ouvrir(rep, rester);
                reveiller();
                return comptes.vue(true).toString();
            }
            case "compte_renvoyer":
                comptes.poster(api(), "/v1/verification/renvoyer",
                    new JSONObject().put("email", args.optString("email")));
                return "null";
            case "compte_oubli":
                comptes.poster(api(), "/v1/mot-de-passe/oubli",
                    new JSONObject().put("email", args.optString("email")));
                return "null";
            case "compte_nouveau_mdp":
                comptes.poster(api(), "/v1/mot-de-passe/nouveau", new JSONObject()
                    .put("email", args.optString("email"))
                    .put("code", args.optString("code"))
                    .put("mot_de_passe", args.optString("mot_de_passe")));
                return "null";
            case "compte_deconnecter":
                // Logging out is refused while a game is running.
                if (enJeu.get()) throw new Exception("Quitte la partie avant de te déconnecter.");
                comptes.deconnecter(comptes.api());
                return comptes.vue(comptes.api() != null).toString();
            case "compte_infos":
                return json(comptes.lire(api(), "/v1/infos", null, null));
            case "compte_pseudo":
                return json(comptes.lire(api(), "/v1/pseudo",
                    "valeur", args.optString("valeur")));

            case "amis_liste": return json(comptes.appeler(api(), "/v1/amis", null));
            case "amis_action": {
                String action = args.optString("action");
                // The action is appended to the URL path, so only the listed names are accepted.
                if (!java.util.Arrays.asList(ACTIONS_AMIS).contains(action))
                    throw Comptes.Erreur.simple("action", "Action inconnue.");
                return json(comptes.appeler(api(), "/v1/amis/" + action,
                    new JSONObject().put("id", args.optLong("id", 0))
                        .put("pseudo", args.isNull("pseudo") ? "" : args.optString("pseudo"))));
            }
        }
        throw new Exception("commande inconnue : " + methode);
    }

    /** Actions d'amis acceptées depuis la page. */
    static final String[] ACTIONS_AMIS =
        {"demander", "accepter", "refuser", "annuler", "retirer", "bloquer", "debloquer"};

    String api() throws Comptes.Erreur {
        String api = comptes.api();
        if (api == null) throw Comptes.Erreur.simple("inactif",
            "Les comptes BT Revival ne sont pas encore ouverts.");
        return api;
    }

    void reveiller() { synchronized (reveil) { reveil.notifyAll(); } }

    static String json(Object v) {
        // Both Java null and JSONObject.NULL become the JSON literal null. Strings are quoted and
        // everything else uses its toString.
        if (v == null || v == JSONObject.NULL) return "null";
        if (v instanceof String) return JSONObject.quote((String) v);
        return v.toString();
    }

    // ----- l'état initial envoyé à la page à chaque chargement -----

    JSONObject initial() throws Exception {
        boolean installe = maj.installe();
        JSONObject local = maj.etat();
        Object langue = reglages.texte("langue");  // décision explicite du joueur ?
        return new JSONObject()
            .put("version_lanceur", VERSION)
            .put("dossier", installe ? DOSSIER_AFFICHE : JSONObject.NULL)
            .put("dossier_defaut", DOSSIER_AFFICHE)
            .put("installe", installe)
            .put("build_local", installe ? local.optInt("build") : 0)
            .put("patch_local", installe ? local.optString("patch", "") : "")
            // Dernières notes de version déjà montrées.
            .put("notes_vues", reglages.entier("notes_vues"))
            .put("joueur", nomJoueur())
            .put("en_jeu", enJeu.get())
            .put("langue", langue == null ? JSONObject.NULL : langue)
            // DXVK et débridage : PC. On garde les champs (page inchangée).
            .put("dxvk", false)
            .put("debridage", 0)
            .put("android", true);
    }

    /** Le pseudo du joueur local, lu dans la sauvegarde du serveur. */
    Object nomJoueur() {
        JSONObject save = Reglages.lire(new File(bt, "serveur/saves/compte_local_player.json"));
        JSONArray roles = save.optJSONArray("roles");
        JSONObject role = roles == null ? null : roles.optJSONObject(0);
        // With no roles, no first role, or a null name, the page gets JSON null.
        if (role == null || role.isNull("name")) return JSONObject.NULL;
        return role.optString("name");
    }

    /**
     * Compares dotted versions number by number, with missing parts counted as 0. "0.1.10" is
     * newer than "0.1.6", while "1.0" and "1.0.0" are equal, so the result is false.
     */
    static boolean plusRecente(String a, String b) {
        String[] ta = a.split("\\.");
        String[] tb = b.split("\\.");
        for (int i = 0; i < Math.max(ta.length, tb.length); i++) {
            int na = i < ta.length ? entier(ta[i]) : 0;
            int nb = i < tb.length ? entier(tb[i]) : 0;
            if (na != nb) return na > nb;
        }
        return false;
    }

    static int entier(String s) {
        // Text that does not parse as a whole number counts as 0, so "6b" and "" both give 0.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }

    // ----- Vérifier -----

    JSONObject verifier() throws Exception {
        Maj.Manifeste m;
        try {
            m = maj.telecharger();
        } catch (Exception e) {
            journal("verification : " + e.getMessage());
            // The offline answer has the same fields as the online one, with empty values, so the
            // page can read either.
            return new JSONObject()
                .put("en_ligne", false).put("erreur", e.getMessage())
                .put("build_distant", 0).put("publie", "").put("notes", new JSONArray())
                .put("a_telecharger", 0).put("fichiers_a_telecharger", 0).put("taille_totale", 0)
                .put("maj_lanceur", JSONObject.NULL)
                .put("comptes", comptes.api() != null);
        }
        comptes.apiDuManifeste(m.apiComptes);
        Maj.Plan plan = maj.plan(m, false);
        long taille = 0;
        // taille_totale sums every file in the manifest. a_telecharger covers only missing files
        // and files to check.
        for (Maj.Fichier f : m.fichiers) taille += f.taille;
        String versionLanceur = m.lanceur == null ? null : m.lanceur.optString("version", null);
        return new JSONObject()
            .put("en_ligne", true)
            .put("erreur", JSONObject.NULL)
            .put("build_distant", m.build)
            .put("publie", m.publie)
            .put("notes", m.notes)
            .put("a_telecharger", plan.taille(plan.manquants) + plan.taille(plan.aVerifier))
            .put("fichiers_a_telecharger", plan.manquants.size() + plan.aVerifier.size())
            .put("taille_totale", taille)
            .put("maj_lanceur", versionLanceur == null
                || !plusRecente(versionLanceur, VERSION)
                ? JSONObject.NULL : versionLanceur)
            .put("comptes", comptes.api() != null);
    }

    // ----- Installer (reprise incluse) -----

    JSONObject installer(boolean reparer) throws Exception {
        if (enJeu.get()) throw new Exception("Fermez le jeu avant de mettre à jour.");
        // getAndSet checks and claims the flag in one atomic step, so a second concurrent call
        // fails at once instead of running a second install.
        if (occupe.getAndSet(true)) throw new Exception("Une installation est déjà en cours.");
        // The cancel flag is reset only after the claim, so a cancel left over from an earlier run
        // cannot stop this one.
        annuler.set(false);
        try {
            // The manifest from the last verifier call is reused when present, instead of
            // downloading it again.
            Maj.Manifeste m = maj.distant != null ? maj.distant : maj.telecharger();
            // This is a one-element array so the lambda can update the time of the last report.
            long[] derniere = {0};
            maj.installer(m, reparer, (phase, fait, total, vitesse, fichiers, nfichiers) -> {
                // Une progression toutes les 250 ms au plus, et toujours la dernière.
                long maintenant = System.currentTimeMillis();
                // The 250 ms throttle always lets the last report through, because fait equals
                // total there. derniere starts at 0, so the first call is always sent. With calls
                // at 1000, 1100 and 1300 ms, only 1000 and 1300 are emitted.
                if (maintenant - derniere[0] < 250 && fait < total) return;
                derniere[0] = maintenant;
                try {
                    emettre("progression", new JSONObject()
                        .put("phase", phase).put("fait", fait).put("total", total)
                        .put("vitesse", vitesse).put("fichiers_faits", fichiers)
                        .put("fichiers_total", nfichiers).toString());
                } catch (Exception ignore) { }
            }, annuler);
        } catch (InterruptedException e) {
            throw new Exception("Téléchargement interrompu : il reprendra où il s'est arrêté.");
        } catch (Exception e) {
            // A cancel can surface as some other exception from the install, so the flag decides
            // which message the page gets.
            if (annuler.get()) throw new Exception("Téléchargement interrompu : il reprendra où il s'est arrêté.");
            journal("installation : " + e.getMessage());
            throw e;
        } finally {
            // The flag is released on success, failure and cancel alike; otherwise jouer and
            // installer would stay refused.
            occupe.set(false);
        }
        return initial();   // la page actualise dossier/build aussitôt
    }

    // ----- réglages du lanceur lui-même -----

    /** Choix explicite du joueur : on le garde et on règle la langue du jeu. */
    void langueDefinir(String langue) throws Exception {
        // Only "fr" and "en" are accepted, so ecrireLangueJeu can map anything other than "en" to
        // French.
        if (!"fr".equals(langue) && !"en".equals(langue))
            throw new Exception("langue inconnue");
        reglages.mettre("langue", langue);
        ecrireLangueJeu(langue);
    }

    /**
     * Écrit la langue choisie dans nonpatch_user_data.dat (dossier Documents
     * du jeu), clé "language" (entier). Un échec est seulement journalisé.
     */
    void ecrireLangueJeu(String langue) {
        try {
            File fichier = new File(documents, "nonpatch_user_data.dat");
            JSONObject donnees = Reglages.lire(fichier);
            // "en" maps to LANGUE_JEU_EN, and any other value maps to LANGUE_JEU_FR.
            donnees.put("language", "en".equals(langue) ? LANGUE_JEU_EN : LANGUE_JEU_FR);
            Reglages.ecrire(fichier, donnees);
        } catch (Exception e) {
            journal("langue du jeu : " + e);
        }
    }

    // ----- Envoyer : partage système / presse-papiers -----

    void partager(String texte) throws Exception {
        // A null text means no crash report is available.
        if (texte == null) throw new Exception("Rapport introuvable.");
        Intent envoi = new Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "BT Revival - rapport de plantage")
            .putExtra(Intent.EXTRA_TEXT, texte);
        principal.post(() -> startActivity(Intent.createChooser(envoi, "BT Revival")));
    }

    void copier(String texte) throws Exception {
        if (texte == null) throw new Exception("Rapport introuvable.");
        principal.post(() -> ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
            .setPrimaryClip(ClipData.newPlainText("BT Revival", texte)));
    }

    /** Ouvre un lien dans le navigateur. */
    void ouvrirLien(String url) throws Exception {
        // Seul du https part au navigateur.
        if (url == null || !url.startsWith("https://") || url.contains("\""))
            throw new Exception("Lien refusé.");
        principal.post(() -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
    }

    /**
     * Télécharge l'APK du nouveau lanceur et le passe à l'installateur
     * d'Android ; à défaut, ouvre l'adresse annoncée dans le navigateur.
     */
    void majLanceur() throws Exception {
        Maj.Manifeste m = maj.distant;
        if (m == null || m.lanceur == null) throw new Exception("Aucune mise à jour du launcher.");
        String adresse  = m.lanceur.optString("adresse", null);

        File apk;
        try {
            apk = telechargerApk(m.lanceur);
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            journal("mise a jour du launcher : telechargement : " + e);
            // With no fallback address, the download error reaches the page.
            if (adresse == null) throw e;
            ouvrirLien(adresse);
            return;
        }

        emettre("message", JSONObject.quote(
            "Nouvelle version du launcher : touche « Installer » quand Android le demande, "
            + "puis rouvre BT Revival."));
        int statut = installerApk(apk);
        if (statut == PackageInstaller.STATUS_SUCCESS) {
            return;
        }
        // This also covers the case where the installer gave no answer within 15 minutes.
        if (statut == PackageInstaller.STATUS_FAILURE_ABORTED) {
            throw new Exception("Mise à jour du launcher annulée : elle te sera proposée à la prochaine ouverture.");
        }
        // Installation impossible : on propose l'adresse de la mise à jour.
        journal("mise a jour du launcher : installateur d'Android : statut " + statut);
        if (adresse == null) throw new Exception("Installation de la mise à jour du launcher impossible.");
        ouvrirLien(adresse);
    }

    /** Télécharge l'APK annoncé, le vérifie, et rend le fichier prêt. */
    File telechargerApk(JSONObject info) throws Exception {
        Maj.Fichier f = new Maj.Fichier("BT-Revival.apk",
            info.getLong("taille"), info.getString("sha256"));
        // The external cache can be unavailable, in which case the internal cache is used.
        File cache = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        File fichier = new File(cache, "BT-Revival-" + info.optString("version", "maj") + ".apk");
        // A file left by an earlier try is reused only when both its size and its SHA-256 match
        // the announced ones.
        if (fichier.exists() && fichier.length() == f.taille
                && Maj.sha256(fichier, null, annuler).equals(f.sha256))
            return fichier;   // déjà là d'un essai précédent

        AtomicLong faites = new AtomicLong();
        AtomicBoolean fin = new AtomicBoolean();
        long depart = System.currentTimeMillis();
        // The gauge reports every 400 ms. vitesse is bytes per second: 3 000 000 bytes after 2 s
        // gives 1 500 000.
        Thread jauge = new Thread(() -> {
            // Ce fil-ci ne fait QUE la jauge, pendant le téléchargement.
            while (!fin.get()) {
                try {
                    double dt = (System.currentTimeMillis() - depart) / 1000.0;
                    emettre("progression", new JSONObject()
                        .put("phase", "lanceur").put("fait", faites.get()).put("total", f.taille)
                        .put("vitesse", dt > 0 ? faites.get() / dt : 0.0)
                        .put("fichiers_faits", 0).put("fichiers_total", 1).toString());
                    Thread.sleep(400);
                } catch (Exception e) { return; }
            }
        }, "bt-jauge-lanceur");
        jauge.start();
        try {
            maj.telechargerFichier(f, fichier, faites, annuler);
        } finally {
            // Setting fin in finally stops the gauge within about 400 ms, even when the download
            // fails.
            fin.set(true);
        }
        journal("mise a jour du launcher : " + info.optString("version") + " telecharge");
        return fichier;
    }

    /**
     * Passe l'APK à l'installateur d'Android et attend sa réponse (15 min au
     * plus).
     *
     * @return le STATUS renvoyé par l'installateur, ou STATUS_FAILURE_ABORTED
     *         sans réponse.
     */
    int installerApk(File apk) throws Exception {
        String action = getPackageName() + ".INSTALLATION";
        final Object verrou = new Object();
        // Integer.MIN_VALUE marks "no answer yet"; it is not one of the installer's status values.
        final int[] statut = {Integer.MIN_VALUE};
        BroadcastReceiver retour = new BroadcastReceiver() {
            @Override public void onReceive(Context contexte, Intent i) {
                int s = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                // A pending user action is not a final answer: the method keeps waiting until a
                // later status arrives.
                if (s == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    // Android demande la confirmation du joueur : on ouvre sa fenêtre.
                    Intent confirmer = i.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (confirmer != null) {
                        confirmer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(confirmer);
                    }
                    return;
                }
                journal("mise a jour du launcher : installateur : "
                    + i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                synchronized (verrou) { statut[0] = s; verrou.notifyAll(); }
            }
        };
        // The receiver is registered before the session is committed, so an early answer cannot be
        // missed.
        // Récepteur non exporté : seule la réponse que l'installateur rend par le PendingIntent de
        // l'appli l'atteint, pas la diffusion d'une autre appli.
        IntentFilter filtre = new IntentFilter(action);
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(retour, filtre, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(retour, filtre, getPackageName() + ".permission.INSTALLATION", null);
        try {
            PackageInstaller installateur = getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(getPackageName());
            params.setSize(apk.length());
            int id = installateur.createSession(params);
            try (PackageInstaller.Session session = installateur.openSession(id)) {
                try (OutputStream sortie = session.openWrite("base.apk", 0, apk.length());
                     InputStream entree = new FileInputStream(apk)) {
                    byte[] temp = new byte[1 << 16];
                    for (int n; (n = entree.read(temp)) > 0; ) sortie.write(temp, 0, n);
                    // The written bytes are flushed to the session before commit.
                    session.fsync(sortie);
                }
                PendingIntent retourPendant = PendingIntent.getBroadcast(this, id,
                    new Intent(action).setPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
                session.commit(retourPendant.getIntentSender());
            }

            journal("mise a jour du launcher : installateur d'Android ouvert");
            // The limit is 15 × 60 × 1000 = 900 000 ms. wait(1000) rechecks the status and the
            // clock every second.
            long limite = System.currentTimeMillis() + 15 * 60 * 1000;
            synchronized (verrou) {
                while (statut[0] == Integer.MIN_VALUE && System.currentTimeMillis() < limite)
                    verrou.wait(1000);
            }
            // With no answer by the limit, the method reports ABORTED, and majLanceur treats that
            // as a cancel to offer again later.
            return statut[0] == Integer.MIN_VALUE ? PackageInstaller.STATUS_FAILURE_ABORTED : statut[0];
        } finally {
            // Unregistering in finally covers every path, including a failure while writing the
            // session.
            unregisterReceiver(retour);
        }
    }

    // ----- présence -----

    /**
     * Toutes les 60 s (ou au réveil) : restaure une session perdue hors ligne,
     * puis envoie la présence, dont la réponse porte les amis.
     */
    void bouclePresence() {
        // ouvert is volatile; onDestroy clears it and wakes the loop so it exits without waiting
        // out the 60 s.
        while (ouvert) {
            try {
                String api = comptes.api();
                if (api != null) {
                    // Restoring is tried only when there is no session and comptes.horsLigne()
                    // holds.
                    if (!comptes.session() && comptes.horsLigne()) {
                        comptes.restaurer(api);
                        if (comptes.session()) emettre("compte", "null");
                    }
                    if (comptes.session()) {
                        try {
                            Object reponse = comptes.appeler(api, "/v1/presence",
                                new JSONObject().put("etat", enJeu.get() ? "en_jeu" : "en_ligne"));
                            // The account is re-announced to the page only when majTitres reports
                            // a change.
                            if (reponse instanceof JSONObject
                                    && comptes.majTitres(Comptes.titres((JSONObject) reponse)))
                                emettre("compte", "null");
                            emettre("amis", json(reponse));
                        } catch (Comptes.Erreur e) {
                            // A call error is reported as a session loss only when the session has
                            // actually dropped.
                            if (!comptes.session())           // session tombée
                                emettre("session", JSONObject.quote(e.getMessage()));
                        }
                    }
                }
            } catch (Exception e) {
                journal("presence : " + e);
            }
            synchronized (reveil) {
                // Waits 60 s, or less when reveiller wakes it. An interrupt ends the loop.
                try { reveil.wait(60_000); } catch (InterruptedException e) { return; }
            }
        }
    }

    // ----- Jouer : serveur local + launcher d'origine -----

    /** Le port local accepte-t-il une connexion ? */
    static boolean portOuvert(int port) {
        // The 250 ms timeout keeps each check short. Any failure, refusal or timeout counts as
        // closed.
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 250);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try { socket.close(); } catch (Exception e) { }
        }
    }

    /**
     * Le programme du serveur local : celui de files/bt s'il existe, sinon la
     * copie x86_64, sinon celui des bibliothèques natives de l'APK.
     */
    File programmeServeur() {
        File deBt = new File(bt, "libbtserveur.so");
        if (deBt.exists()) return deBt;
        if (Maj.X86_64) {
            File copieX86_64 = new File(bt, "python/x86_64/libbtserveur.so");
            // The copy under files/bt is made executable for its owner only before it is used.
            copieX86_64.setExecutable(true, true);
            return copieX86_64;
        }
        return new File(getApplicationInfo().nativeLibraryDir, "libbtserveur.so");
    }

    void arreterServeur() {
        // If PORT_HTTP does not accept a connection, there is no server to stop.
        if (!portOuvert(PORT_HTTP)) return;
        try { Http.requete("GET", "http://127.0.0.1:" + PORT_HTTP + "/bt/arret", null, null, 2000, 15000); }
        catch (Exception e) { /* l'attente ci-dessous tranche */ }
        // Waits at most 60 × 250 ms = 15 s for the connection port to close. If it is still open
        // after that, the method returns anyway.
        for (int i = 0; i < 60 && portOuvert(PORT_CONNEXION); i++) {
            try { Thread.sleep(250); } catch (InterruptedException e) { return; }
        }
    }

    /**
     * Démarre le serveur local (Python embarqué) ; le programme se détache et
     * rend la main, son code de sortie est journalisé.
     */
    void demarrerServeur(JSONObject compteLocal, String api, String session,
                         String langue) throws Exception {
        File dossierServeur = new File(bt, "serveur");
        File python3 = new File(bt, Maj.X86_64 ? "python/x86_64" : "python");
        // The program gets this process's pid and "detacher". Since it detaches, waitFor returns
        // the exit code of the launching step.
        ProcessBuilder pb = new ProcessBuilder(programmeServeur().getPath(),
            String.valueOf(android.os.Process.myPid()), "detacher");
        Map<String, String> env = pb.environment();
        env.put("BT_PY3_LIB", new File(python3, "lib").getPath());
        env.put("BT_PY3_HOME", python3.getPath());
        env.put("BT_PY3_SCRIPT", new File(dossierServeur, "main.py").getPath());
        env.put("BT_PY3_CWD", dossierServeur.getPath());
        env.put("BT_JOURNAL_DETAIL", "0");
        env.put("TMPDIR", getCacheDir().getPath());
        env.put("BT_LANGUE", langue);
        if (compteLocal != null) {
            env.put("BT_COMPTE_ID", String.valueOf(compteLocal.optLong("id")));
            env.put("BT_PSEUDO", compteLocal.optString("pseudo"));
        }
        // The API address and the token are passed only together, and only when a game token was
        // obtained.
        if (session != null) { env.put("BT_API", api); env.put("BT_JETON", session); }
        // Variables d'essai (essai.json) passées telles quelles au serveur.
        if (envEssai != null) {
            Iterator<String> cles = envEssai.keys();
            // These keys are added last, so an essai.json entry replaces any variable of the same
            // name set above.
            while (cles.hasNext()) { String k = cles.next(); env.put(k, envEssai.optString(k)); }
        }
        pb.directory(dossierServeur);
        pb.redirectErrorStream(true);
        Process p = pb.start();
        // The program's input is closed at once; nothing is ever written to it.
        p.getOutputStream().close();
        journal("serveur local demarre (code " + p.waitFor() + ")");
    }

    // ----- Jouer -----

    void jouer() throws Exception {
        if (enJeu.get())    throw new Exception("Le jeu est déjà lancé.");
        if (occupe.get())   throw new Exception("Attendez la fin de la mise à jour.");
        if (!maj.installe()) throw new Exception("Installation incomplète : utilisez « Vérifier et réparer » dans les paramètres.");

        String api = comptes.api();
        JSONObject compteLocal = comptes.joueur();
        // When accounts are open, playing needs a logged-in player. With no API known, the game
        // starts without an account.
        if (compteLocal == null && api != null)
            throw new Exception("Connecte-toi à ton compte BT Revival pour jouer.");
        // Jeton de jeu seulement avec une session valide.
        String session = null;
        if (api != null) {
            if (!comptes.session() && comptes.horsLigne()) {
                comptes.restaurer(api);
                if (comptes.session()) emettre("compte", "null");
            }
            if (comptes.session()) session = comptes.jetonJeu(api);
        }
        String langue = reglages.langue();
        // The language is written to the game's data before the server or the game starts.
        ecrireLangueJeu(langue);

        // Le serveur local doit tourner avant d'ouvrir le launcher d'origine.
        arreterServeur();   // libère le port s'il y a encore un vieux serveur
        demarrerServeur(compteLocal, api, session, langue);
        // Waits up to 140 × 250 ms = 35 s for the connection port to open.
        for (int i = 0; i < 140 && !portOuvert(PORT_CONNEXION); i++) Thread.sleep(250);
        if (!portOuvert(PORT_CONNEXION)) throw new Exception("Le serveur local ne démarre pas.");

        // enJeu is set only after the server answers, so onResume stops the server only after a
        // real launch.
        enJeu.set(true);
        reglages.mettre("partie_lancee", System.currentTimeMillis());
        journal("partie lancee");
        emettre("jeu", "{\"etat\":\"en_cours\",\"message\":null}");
        reveiller();   // présence « en_jeu » tout de suite
        principal.post(() -> {
            Intent i = new Intent();
            i.setClassName(getPackageName(), LAUNCHER_DU_JEU);
            startActivity(i);
        });
    }
}
