/*
 * Remplaçant d'Android et de la page du lanceur, sous Robolectric. Il fait la part d'Android
 * (essai.json posé avant la création, dossier des bibliothèques natives, création de Lanceur,
 * activités démarrées, fil principal qui tourne) et la part de la page : les commandes vont à
 * BTAndroid.invoquer, et les scripts que le lanceur évalue reviennent dans l'ordre.
 */
package com.quariro;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.hardware.display.DisplayManager;
import android.os.FileObserver;
import android.os.Looper;
import android.view.Display;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

import static org.robolectric.Shadows.shadowOf;

public final class Hote {

    /** Une réponse de la page : ok et le corps JSON tel qu'évalué. */
    public static final class Reponse {
        public final boolean ok;
        public final String corps;

        Reponse(boolean ok, String corps) {
            this.ok = ok;
            this.corps = corps;
        }

        public Object valeur() throws Exception {
            return new org.json.JSONTokener(corps).nextValue();
        }

        @Override public String toString() { return (ok ? "ok " : "erreur ") + corps; }
    }

    final Application app = RuntimeEnvironment.getApplication();
    /** Dossier des bibliothèques natives de l'APK : le remplaçant de stubs/natif. */
    static final File NATIF = new File("stubs/natif").getAbsoluteFile();

    ActivityController<Lanceur> lanceur;
    final List<ActivityController<? extends Activity>> jeu = new ArrayList<>();
    /** Les activités d'ailleurs (navigateur, partage…) que le lanceur a démarrées. */
    public final List<Intent> ailleurs = new ArrayList<>();
    /** Tous les scripts évalués, dans l'ordre. */
    public final List<String> scripts = new ArrayList<>();
    /** Où chaque script est écrit dès qu'il vient (null : nulle part). */
    final PrintStream sortie;
    int prochainId;

    public Hote(JSONObject essai, PrintStream sortie) throws Exception {
        this.sortie = sortie;
        File dossier = new File(app.getFilesDir(), "lanceur");
        dossier.mkdirs();
        if (essai != null) Reglages.ecrire(new File(dossier, "essai.json"), essai);
        app.getApplicationInfo().nativeLibraryDir = NATIF.getPath();
        // L'appareil a 4 Gio de libres (blocs de 4 Kio).
        ShadowStatFs.registerStats("/", 1 << 21, 1 << 20, 1 << 20);
        // Son écran offre 60, 90 et 120 Hz ; le pid du lanceur est celui de ce processus.
        Display.Mode m = app.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY).getMode();
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
            new Display.Mode(1, m.getPhysicalWidth(), m.getPhysicalHeight(), 60f),
            new Display.Mode(2, m.getPhysicalWidth(), m.getPhysicalHeight(), 90f),
            new Display.Mode(3, m.getPhysicalWidth(), m.getPhysicalHeight(), 120f));
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        // Un nouveau processus : rien ne reste de l'hôte précédent.
        Jeu.instance = null;
        OmbreSessionInstallateur.remise = null;
        OmbreWebView.FILE.clear();
        ouvrir();
    }

    public Lanceur lanceur() {
        return lanceur.get();
    }

    void ouvrir() {
        lanceur = Robolectric.buildActivity(Lanceur.class).setup();
        pomper();
    }

    /** Fait tourner le fil principal, relève les scripts et ouvre les activités démarrées. */
    public void pomper() {
        shadowOf(Looper.getMainLooper()).idle();
        OmbreWebView.Script s;
        while ((s = OmbreWebView.FILE.poll()) != null) {
            synchronized (scripts) { scripts.add(s.texte); }
            if (sortie != null) sortie.println(s.texte);
            // La page n'a pas de popup ouvert : __btRetour répond false.
            if (s.rappel != null && s.texte.contains("__btRetour")) s.rappel.onReceiveValue("false");
        }
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) demarrer(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Une activité de l'application est créée ; une autre (navigateur, partage…) est seulement écrite. */
    void demarrer(Intent i) {
        ComponentName c = i.getComponent();
        if (c == null || !app.getPackageName().equals(c.getPackageName())) {
            ailleurs.add(i);
            if (sortie != null) sortie.println("// activite : " + i);
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> classe = (Class<? extends Activity>) Class.forName(c.getClassName());
            if (classe == Lanceur.class) return;
            if (sortie != null) sortie.println("// activite ouverte : " + classe.getName());
            lanceur.pause().stop();
            jeu.add(Robolectric.buildActivity(classe, i).setup());
        } catch (ClassNotFoundException e) {
            if (sortie != null) sortie.println("// activite introuvable : " + c.getClassName());
        }
    }

    /** Envoie une commande comme la page ; rend son identifiant. */
    public String envoyer(String commande, String argsJson) {
        String id = "h" + (++prochainId);
        Lanceur.Pont pont = (Lanceur.Pont) shadowOf(lanceur.get().vue).getJavascriptInterface("BTAndroid");
        // The bridge method runs here on the caller's thread. In a real WebView, calls from the
        // page's JavaScript reach an added interface on a background thread of the WebView, not on
        // the main thread.
        pont.invoquer(id, commande, argsJson);
        return id;
    }

    /** Attend la réponse à l'identifiant (au plus ms millisecondes), en faisant tourner le fil principal. */
    public Reponse attendre(String id, long ms) throws InterruptedException {
        String tete = "window.__btRepondre(" + JSONObject.quote(id) + ",";
        String script = attendreScript(t -> t.startsWith(tete), ms);
        if (script == null) return null;
        String reste = script.substring(tete.length(), script.length() - 1);
        boolean ok = reste.startsWith("true,");
        return new Reponse(ok, reste.substring(ok ? 5 : 6));
    }

    /** Commande et réponse, 30 s au plus. */
    public Reponse appeler(String commande, String argsJson) throws InterruptedException {
        return attendre(envoyer(commande, argsJson), 30_000);
    }

    /** Le premier script (déjà vu ou à venir) qui répond au critère. */
    public String attendreScript(Predicate<String> critere, long ms) throws InterruptedException {
        long limite = System.currentTimeMillis() + ms;
        int vu = 0;
        do {
            pomper();
            synchronized (scripts) {
                for (; vu < scripts.size(); vu++) if (critere.test(scripts.get(vu))) return scripts.get(vu);
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < limite);
        return null;
    }

    /** Réponse de l'installateur de paquets d'Android : succes, annule ou echec. */
    public void installateur(String reponse) throws IntentSender.SendIntentException {
        int statut = "succes".equals(reponse) ? PackageInstaller.STATUS_SUCCESS
            : "annule".equals(reponse) ? PackageInstaller.STATUS_FAILURE_ABORTED : PackageInstaller.STATUS_FAILURE;
        IntentSender remise = OmbreSessionInstallateur.remise;
        OmbreSessionInstallateur.remise = null;
        if (remise == null) {
            if (sortie != null) sortie.println("// aucune session de l'installateur en attente");
            return;
        }
        // On a device the system's package installer sends this status itself once the player has
        // chosen. Here the host sends it when told, with the answer word ("succes", "annule",
        // "echec") as the status message.
        remise.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, statut)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, reponse), null, null);
        pomper();
    }

    /** Le jeu écrit la fréquence voulue dans files/bt_frequence. */
    public void frequence(int hz) throws Exception {
        Reglages.ecrireTexte(new File(app.getFilesDir(), Jeu.FREQUENCE), hz + "\n");
        // Le FileObserver de Robolectric ne connaît pas CLOSE_WRITE : l'hôte le donne, comme inotify.
        if (Jeu.instance != null) Jeu.instance.observateur.onEvent(FileObserver.CLOSE_WRITE, Jeu.FREQUENCE);
        attendreScript(t -> false, 500);
    }

    /**
     * Une fermeture passée de ce processus, telle qu'Android la consigne : raison (CRASH, ANR,
     * SIGNALED…), statut, et le rapport d'Android éventuel (tombstone d'un plantage natif).
     */
    public void sortie(String raison, int statut, byte[] trace) throws Exception {
        ActivityManager am = app.getSystemService(ActivityManager.class);
        // Android writes these records itself when the process ends. Here one is added only on
        // request, so the launcher finds an earlier exit only if the host called this before
        // reading it.
        shadowOf(am).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
            .setProcessName(app.getPackageName()).setPid(android.os.Process.myPid())
            .setReason(ApplicationExitInfo.class.getField("REASON_" + raison).getInt(null))
            .setStatus(statut).setDescription(raison.toLowerCase(java.util.Locale.ROOT)).setTimestamp(System.currentTimeMillis()).setPss(200 * 1024)
            .setTraceInputStream(trace == null ? null : new ByteArrayInputStream(trace)).build());
    }

    /** Geste « retour » d'Android. */
    public void retour() {
        lanceur.get().onBackPressed();
        pomper();
    }

    /** Le joueur revient au lanceur depuis le jeu. */
    public void reprendre() {
        for (ActivityController<? extends Activity> a : jeu) if (!a.get().isDestroyed()) a.pause().stop().destroy();
        jeu.clear();
        lanceur.restart().resume();
        pomper();
    }

    /** Le lanceur est fermé puis rouvert sur les mêmes données. */
    public void redemarrer() {
        fermer();
        ouvrir();
    }

    public void fermer() {
        if (!lanceur.get().isDestroyed()) lanceur.pause().stop().destroy();
        pomper();
    }
}
