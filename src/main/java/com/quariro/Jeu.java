package com.quariro;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

/// Fréquence d'affichage de l'activité du jeu, réglée d'après le
/// fichier privé `bt_frequence` et réappliquée dès qu'il change.
final class Jeu implements Application.ActivityLifecycleCallbacks {
    /// Fichier privé contenant la fréquence voulue, en ASCII.
    static final String FREQUENCE = "bt_frequence";

    /// Classe de l'activité du jeu.
    static final String ACTIVITE = "com.netease.blqx.Client";

    /// Fil principal, où la fréquence est appliquée.
    final Handler principal = new Handler(Looper.getMainLooper());

    /// Dossier privé de l'application, où se trouve `bt_frequence`.
    final File dossier;

    /// Surveille les écritures dans le dossier.
    final FileObserver observateur;

    static Jeu instance;

    /// Installe la surveillance une seule fois.
    static synchronized void installer(Activity activity) {
        // Only the first call registers callbacks and an observer. Later calls, from any activity,
        // are ignored.
        if (instance != null) return;
        instance = new Jeu(activity);
        activity.getApplication().registerActivityLifecycleCallbacks(instance);
    }

    static boolean estLeJeu(Activity a) {
        return ACTIVITE.equals(a.getClass().getName());
    }

    /// Fréquence demandée, ou 0 si aucune n'est lisible.
    int frequenceVoulue() {
        // Only one read of at most 16 bytes is made. For example, "120\n" trims to 120. A missing
        // file, an empty file or a non-number gives 0.
        try (FileInputStream in = new FileInputStream(new File(dossier, FREQUENCE))) {
            byte[] t = new byte[16];
            int n = Math.max(in.read(t), 0);
            return Integer.parseInt(new String(t, 0, n, StandardCharsets.US_ASCII).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    // Au-dessus de 60, choisit parmi les modes de même résolution le plus
    // lent qui atteint la fréquence voulue, sinon le plus rapide. À 60 ou
    // en deçà, le choix est laissé à Android.
    void appliquerFrequence(Activity a) {
        try {
            int voulu = frequenceVoulue();
            Display d = a.getWindowManager().getDefaultDisplay();
            Display.Mode cur = d.getMode(), meilleur = null, plusRapide = null;
            // voulu ≤ 60, including 0 when the file is unreadable, skips the search, leaving mode
            // id 0.
            if (voulu > 60) for (Display.Mode m : d.getSupportedModes()) {
                if (m.getPhysicalWidth() != cur.getPhysicalWidth()
                        || m.getPhysicalHeight() != cur.getPhysicalHeight()) continue;
                if (plusRapide == null || m.getRefreshRate() > plusRapide.getRefreshRate())
                    plusRapide = m;
                // Tolérance d'une image : un écran à 119,9 Hz compte pour 120.
                if (m.getRefreshRate() >= voulu - 1
                        && (meilleur == null || m.getRefreshRate() < meilleur.getRefreshRate()))
                    meilleur = m;
            }
            if (meilleur == null) meilleur = plusRapide; // aucun assez rapide : le plus rapide
            int id = meilleur != null ? meilleur.getModeId() : 0; // 0 : choix d'Android
            Window w = a.getWindow();
            WindowManager.LayoutParams lp = w.getAttributes();
            // Attributes are written and logged only on a change, so repeated resumes or events
            // with the same value do nothing.
            if (lp.preferredDisplayModeId != id) {
                lp.preferredDisplayModeId = id;
                w.setAttributes(lp);
                Lanceur.journal("jeu : " + voulu + " images/s voulues, ecran "
                        + (meilleur != null ? meilleur.getRefreshRate() + " Hz" : "au choix d'Android"));
            }
        } catch (Exception e) {
            Lanceur.journal("jeu : frequence de l'ecran : " + e);
        }
    }

    private Jeu(Activity activity) {
        dossier = activity.getFilesDir();
        // Fichier déplacé ou fermé après écriture : la fréquence est
        // réappliquée sur le fil principal à l'activité du jeu en cours.
        observateur = new FileObserver(dossier.getPath(),
                FileObserver.MOVED_TO | FileObserver.CLOSE_WRITE) {
            @Override
            public void onEvent(int e, String nom) {
                // Events arrive off the main thread and name files relative to dossier, so other
                // files are ignored and the window is touched on the main looper.
                if (FREQUENCE.equals(nom)) principal.post(() -> {
                    Activity a = courante.get();
                    if (a != null) appliquerFrequence(a);
                });
            }
        };
        // The field keeps the observer reachable; an unreachable FileObserver stops delivering
        // events. Watching lasts for the life of the process.
        observateur.startWatching();
    }

    // Activité du jeu au premier plan, sans la retenir.
    WeakReference<Activity> courante = new WeakReference<>(null);

    @Override
    public void onActivityResumed(Activity a) {
        if (!estLeJeu(a)) return;
        courante = new WeakReference<>(a);
        appliquerFrequence(a);
    }

    @Override
    public void onActivityDestroyed(Activity a) {
        // This is cleared only when the destroyed activity is the one being tracked, so a newer
        // instance already resumed is kept.
        if (courante.get() == a) courante = new WeakReference<>(null);
    }

    @Override public void onActivityCreated(Activity a, Bundle b) {}
    @Override public void onActivityStarted(Activity a) {}
    @Override public void onActivityPaused(Activity a) {}
    @Override public void onActivityStopped(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
}
