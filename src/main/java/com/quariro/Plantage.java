/*
 * Builds a crash report on the launch that follows an abnormal exit, and stores it as plantage.txt
 * in the launcher folder. surveillerJava installs a handler that dumps any uncaught Java error to
 * plantage_java.txt. examiner later calls rapport, which combines that dump, the newest matching
 * ApplicationExitInfo (API 30 and up, with native tombstones decoded by Tombstone), filtered
 * logcat buffers and the tail of the launcher journal. Two settings keys hold state between
 * launches: partie_lancee marks a started game and is cleared at each examination, and plantage_vu
 * remembers the newest exit already seen. examiner releases the latch fini, attendre waits on it,
 * and oublier deletes the report.
 */
package com.quariro;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Détecte au lancement suivant une fermeture anormale du jeu et compose un rapport
 * (fichier plantage.txt dans le dossier du lanceur). L'examen tourne en arrière-plan ;
 * attendre en attend la fin au plus quelques secondes.
 */
final class Plantage {
    /**
     * File names inside the launcher folder: the composed report, and the raw Java dump that the
     * handler writes and rapport reads and then deletes.
     */
    static final String FICHIER = "plantage.txt";
    static final String JAVA = "plantage_java.txt";
    /** Largeur max d'une ligne retenue dans le rapport. */
    static final int LARGEUR = 300;
    /** Âge maximal des fermetures examinées : au-delà, elles sont ignorées. */
    static final long RECENT = 3L * 24 * 3600 * 1000;
    /** Lignes retenues pour les erreurs, la fin du journal d'Android et le journal du lanceur. */
    static final int LIGNES_ERREURS = 40, LIGNES_FIN = 50, LIGNES_LANCEUR = 15;
    /**
     * Frames of the faulting native thread that Tombstone.fil prints before it replaces the rest
     * with a single count line.
     */
    static final int CADRES = 40;

    /**
     * Supplies the folder, the settings, the system services and the package name used throughout.
     */
    final Lanceur lanceur;
    final File fichier, fichierJava;
    /** Levé à la fin de l'examen en arrière-plan (rapport écrit ou rien à signaler). */
    final CountDownLatch fini = new CountDownLatch(1);

    /**
     * Only resolves the two paths; no file is created here.
     */
    Plantage(Lanceur lanceur) {
        this.lanceur = lanceur;
        fichier = new File(lanceur.dossierLanceur, FICHIER);
        fichierJava = new File(lanceur.dossierLanceur, JAVA);
    }

    /** Les plantages Java sont écrits tels quels dans plantage_java.txt, puis confiés au gestionnaire précédent. */
    void surveillerJava() {
        // The previous handler is captured before it is replaced, so the new one can chain to it;
        // if it is null, the dump is the only action taken.
        Thread.UncaughtExceptionHandler dernier = Thread.getDefaultUncaughtExceptionHandler();
        // The handler is process-wide, and FileOutputStream without append overwrites the dump, so
        // only the last Java crash before the next examination survives.
        Thread.setDefaultUncaughtExceptionHandler((fil, erreur) -> {
            try (FileOutputStream out = new FileOutputStream(fichierJava)) {
                StringWriter trace = new StringWriter();
                erreur.printStackTrace(new PrintWriter(trace));
                out.write(("fil « " + fil.getName() + " »\n" + trace).getBytes(StandardCharsets.UTF_8));
            } catch (Throwable ignore) {
                // au fond d'un plantage, l'écriture du rapport ne doit pas en provoquer un autre
            }
            // Passing the error on keeps the previously installed handling after the dump is
            // written.
            if (dernier != null) dernier.uncaughtException(fil, erreur);
        });
    }

    /** Examine la fermeture précédente et écrit le rapport s'il y a lieu. */
    void examiner() {
        // Any Throwable is logged instead of thrown, and the latch is released in finally, so a
        // failure does not leave attendre waiting its full eight seconds.
        try {
            String rapport = rapport();
            if (rapport != null) {
                Reglages.ecrireTexte(fichier, rapport);
                // A split with limit 4 gives the title, the device line, the closure line and the
                // rest, so index 2 logs the closure summary.
                Lanceur.journal("plantage precedent : rapport ecrit (" + rapport.split("\n", 4)[2] + ")");
            }
        } catch (Throwable erreur) {
            Lanceur.journal("plantage : examen : " + erreur);
        } finally {
            fini.countDown();
        }
    }

    /** Le texte du rapport s'il y en a un, null sinon. Au plus huit secondes d'attente. */
    String attendre() throws InterruptedException {
        // The await result is ignored: after a timeout the file is still checked, so this can
        // return a report left over from an earlier launch (until oublier) or null while the
        // examination is still running.
        fini.await(8, TimeUnit.SECONDS);
        return fichier.exists() ? texte() : null;
    }

    /** Le contenu du fichier, null s'il n'y en a pas ou s'il est illisible. */
    String texte() {
        // A missing file throws FileNotFoundException, which the catch turns into null like any
        // other read failure.
        try (FileInputStream in = new FileInputStream(fichier)) {
            return new String(Http.lireTout(in), StandardCharsets.UTF_8);
        } catch (Exception ignore) {
            return null;
        }
    }

    void oublier() {
        // The delete result is ignored, so a missing file is not an error.
        fichier.delete();
    }

    static String heure(long ms) {
        // SimpleDateFormat uses the default time zone; Locale.ROOT only fixes the digits and
        // symbols.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(ms));
    }

    /** Compose le rapport, ou null s'il n'y a rien à signaler. */
    String rapport() throws Exception {
        Reglages reglages = lanceur.reglages;
        // Both markers are read before partie_lancee is cleared, so a started game counts for one
        // examination only; the code treats 0 as no game launched.
        long lance = reglages.longue("partie_lancee");
        long dernier = reglages.longue("plantage_vu");
        reglages.mettre("partie_lancee", null);
        String texteJava = null;
        // The dump is read and then deleted so it is reported once; if the read throws, the
        // exception leaves rapport before the delete and examiner logs it.
        if (fichierJava.exists()) {
            try (FileInputStream in = new FileInputStream(fichierJava)) {
                texteJava = new String(Http.lireTout(in), StandardCharsets.UTF_8);
            }
            fichierJava.delete();
        }

        StringBuilder natif = new StringBuilder();
        ApplicationExitInfo fermeture = null;
        int fermeturePid = 0;
        long fermetureQuand = 0;
        String fermetureQuoi = null;
        // ApplicationExitInfo exists from API 30, so only this branch knows why the process ended.
        if (Build.VERSION.SDK_INT >= 30) {
            ActivityManager am = (ActivityManager) lanceur.getSystemService(Context.ACTIVITY_SERVICE);
            // Up to 16 records for this package; pid 0 asks for every process.
            List<ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(lanceur.getPackageName(), 0, 16);
            // Tracks the newest timestamp among all records, including skipped ones, so they are
            // not examined again.
            long vuJusqua = dernier;
            for (ApplicationExitInfo exit : exits) {
                long quand = exit.getTimestamp();
                vuJusqua = Math.max(vuJusqua, quand);
                // A record is skipped if it was already seen, is older than RECENT (259,200,000
                // ms), comes after a closure has been chosen, or belongs to another process name.
                // The platform lists the newest first, so the first record that qualifies wins.
                if (quand <= dernier || quand < System.currentTimeMillis() - RECENT || fermeture != null
                        || !lanceur.getPackageName().equals(exit.getProcessName())) {
                    continue;
                }
                // les fermetures ambiguës ne comptent que si une partie a été lancée avant
                boolean datesCoincident = lance != 0 && lance <= quand;
                // Unambiguous reasons are taken as they are; ambiguous ones need datesCoincident,
                // and EXIT_SELF also needs a nonzero status. Example: lance 1000 and an exit at
                // 5000 qualify; lance 0 does not.
                switch (exit.getReason()) {
                    case ApplicationExitInfo.REASON_CRASH:
                    case ApplicationExitInfo.REASON_CRASH_NATIVE:
                    case ApplicationExitInfo.REASON_ANR:
                    case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                    case ApplicationExitInfo.REASON_LOW_MEMORY:
                        fermeture = exit;
                        break;
                    case ApplicationExitInfo.REASON_SIGNALED:
                    case ApplicationExitInfo.REASON_OTHER:
                    case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                        if (datesCoincident) fermeture = exit;
                        break;
                    case ApplicationExitInfo.REASON_EXIT_SELF:
                        if (datesCoincident && exit.getStatus() != 0) fermeture = exit;
                        break;
                    default:
                }
            }
            // Stored even when nothing gets reported.
            reglages.mettre("plantage_vu", vuJusqua);
            // On API 30 and up, with neither a closure nor a Java dump, the method ends here
            // without reading logcat.
            if (fermeture == null && texteJava == null) return null;
            if (fermeture != null) {
                fermeturePid = fermeture.getPid();
                fermetureQuand = fermeture.getTimestamp();
                // getPss is in kB, and the integer division gives MB, e.g. 1,572,864 kB becomes
                // 1536 Mo.
                fermetureQuoi = nomRaison(fermeture.getReason()) + ", statut " + fermeture.getStatus()
                        + (fermeture.getDescription() == null ? "" : ", « " + fermeture.getDescription() + " »")
                        + ", memoire " + fermeture.getPss() / 1024 + " Mo";
                // Native crashes carry a protobuf tombstone and are decoded by Tombstone; other
                // traces are text, of which the first 60 lines are kept. A read failure is noted
                // in the report instead of stopping it.
                try (InputStream trace = fermeture.getTraceInputStream()) {
                    if (trace != null) {
                        byte[] octets = Http.lireTout(trace);
                        if (fermeture.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                            Tombstone.resumer(octets, natif);
                        } else {
                            // rapport texte : les lignes de tête suffisent
                            premieresLignes(new String(octets, StandardCharsets.UTF_8), 60, natif);
                        }
                    }
                } catch (Throwable erreur) {
                    natif.append("(rapport d'Android illisible : ").append(erreur).append(")\n");
                }
            }
        }
        // With fermeturePid 0 (no closure, or older Android), the whole crash buffer is read,
        // minus the launcher's own lines.
        List<String> crash = logcat("crash", fermeturePid);
        // avant Android 11, seuls le plantage Java et le journal « crash » signalent un plantage
        boolean ancien = Build.VERSION.SDK_INT < 30;
        // Before API 30, a report needs a started game or a Java dump, and then a Java dump or
        // crash lines. Example: lance 0 with no dump gives null; a started game with crash lines
        // gives a report.
        if (ancien && lance == 0 && texteJava == null) return null;
        if (ancien && texteJava == null && crash.isEmpty()) return null;
        // On the older path the marker is stamped with the current time.
        if (ancien) reglages.mettre("plantage_vu", System.currentTimeMillis());

        // The line order matters: examiner reads line index 2, the closure line, for its journal
        // entry.
        StringBuilder sortie = new StringBuilder();
        sortie.append("BT Revival - rapport de plantage\n");
        sortie.append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" (").append(Build.DEVICE).append("), Android ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append("), ")
                .append(Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "?").append('\n');
        sortie.append(fermetureQuoi != null ? "Fermeture : " + fermetureQuoi + ", le " + heure(fermetureQuand)
                : "Fermeture : plantage")
                .append(lance != 0 ? " (partie lancee le " + heure(lance) + ")" : "")
                .append("\nAppli ").append(Lanceur.VERSION).append(", jeu build ")
                .append(lanceur.maj.etat().optInt("build"))
                .append(", ecran ").append(lanceur.getResources().getDisplayMetrics().widthPixels).append('x')
                .append(lanceur.getResources().getDisplayMetrics().heightPixels)
                .append(", empreinte ").append(Build.FINGERPRINT).append('\n');

        if (natif.length() > 0) sortie.append("\n").append(natif);
        // The Java dump is cut to 4000 characters, with "..." appended.
        if (texteJava != null) sortie.append("\n--- plantage Java ---\n").append(couper(texteJava, 4000)).append('\n');

        if (!crash.isEmpty()) {
            sortie.append("\n--- journal d'Android : plantages ---\n");
            for (String ligne : dernieres(crash, 60)) sortie.append(ligne).append('\n');
        }

        // The main buffer is read for the same pid. filtre keeps every line that is not noise,
        // erreurs keeps only the E and F priority lines, and each is shown as a tail of
        // LIGNES_ERREURS or LIGNES_FIN lines.
        List<String> journal = logcat("main", fermeturePid);
        if (!journal.isEmpty()) {
            List<String> erreurs = new ArrayList<>();
            List<String> filtre = new ArrayList<>();
            for (String ligne : journal) {
                if (bruit(ligne)) continue;
                filtre.add(ligne);
                // « 05-11 12:00:00.000  1234  1248 E tag: message »
                if (ligne.matches("^\\S+ \\S+\\s+\\d+\\s+\\d+ [EF] .*")) erreurs.add(ligne);
            }
            if (!erreurs.isEmpty()) {
                sortie.append("\n--- journal d'Android : dernieres erreurs ---\n");
                for (String ligne : dernieres(erreurs, LIGNES_ERREURS)) sortie.append(ligne).append('\n');
            }
            sortie.append("\n--- journal d'Android : dernieres lignes ---\n");
            for (String ligne : dernieres(filtre, LIGNES_FIN)) sortie.append(ligne).append('\n');
        }
        // les dernières lignes du journal du lanceur
        List<String> lanceurLog = lignesFichier(Lanceur.journalFichier);
        if (!lanceurLog.isEmpty()) {
            sortie.append("\n--- launcher ---\n");
            for (String ligne : dernieres(lanceurLog, LIGNES_LANCEUR)) sortie.append(ligne).append('\n');
        }
        return sortie.toString();
    }

    /**
     * Unknown reason codes are shown as "raison N".
     */
    static String nomRaison(int raisonAndroid) {
        switch (raisonAndroid) {
            case ApplicationExitInfo.REASON_EXIT_SELF: return "fermee par elle-meme (EXIT_SELF)";
            case ApplicationExitInfo.REASON_SIGNALED: return "arretee par un signal (SIGNALED)";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "memoire pleine (LOW_MEMORY)";
            case ApplicationExitInfo.REASON_CRASH: return "plantage Java (CRASH)";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "plantage natif (CRASH_NATIVE)";
            case ApplicationExitInfo.REASON_ANR: return "appli bloquee (ANR)";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "demarrage rate (INITIALIZATION_FAILURE)";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "trop de ressources (EXCESSIVE_RESOURCE_USAGE)";
            case ApplicationExitInfo.REASON_OTHER: return "autre (OTHER)";
            default: return "raison " + raisonAndroid;
        }
    }

    /** logcat -d d'un tampon, lu au plus cinq secondes puis arrêté. Sans pid précis, les lignes
     *  du lanceur lui-même sont écartées. */
    static List<String> logcat(String buffer, int pid) {
        // logcat -d dumps the buffer and exits; the threadtime format gives "date time pid tid
        // level tag: message", which the E/F regex and the pid filter rely on.
        List<String> lignes = new ArrayList<>();
        Process commande = null;
        try {
            List<String> arguments = new ArrayList<>();
            arguments.add("logcat");
            arguments.add("-d");
            arguments.add("-v");
            arguments.add("threadtime");
            arguments.add("-b");
            arguments.add(buffer);
            if (pid > 0) arguments.add("--pid=" + pid);
            // stderr is merged so that logcat errors appear as lines, and stdin is closed at once
            // because nothing is sent.
            commande = new ProcessBuilder(arguments).redirectErrorStream(true).start();
            commande.getOutputStream().close();
            // lu sur un fil pour borner l'attente ; seules les 3000 dernières lignes sont gardées
            ArrayDeque<String> file = new ArrayDeque<>();
            Process processus = commande;
            Thread lecteur = new Thread(() -> {
                try (BufferedReader out = new BufferedReader(new InputStreamReader(processus.getInputStream(),
                        StandardCharsets.UTF_8))) {
                    String ligne;
                    while ((ligne = out.readLine()) != null) {
                        synchronized (file) {
                            file.addLast(couper(ligne, LARGEUR));
                            // Acts as a ring buffer, keeping the newest 3000 lines, each cut to
                            // LARGEUR.
                            if (file.size() > 3000) file.removeFirst();
                        }
                    }
                } catch (Exception ignore) {
                    // flux fermé : la lecture s'arrête là
                }
            }, "bt-logcat");
            lecteur.start();
            // After at most five seconds the lines read so far are used; destroy in finally then
            // closes the stream, and the reader ends through its catch.
            lecteur.join(5000);
            synchronized (file) {
                // Skips the buffer banners that logcat prints at the start of each buffer.
                for (String ligne : file) if (!ligne.startsWith("--------- beginning of")) lignes.add(ligne);
            }
        } catch (Exception erreur) {
            lignes.add("(journal « " + buffer + " » illisible : " + erreur + ")");
        } finally {
            if (commande != null) commande.destroy();
        }
        if (pid <= 0) {
            String mien = " " + android.os.Process.myPid() + " ";
            // In threadtime, the date and time take 18 characters, so characters 18 to 32 hold the
            // pid and tid columns. Example: "05-11 12:00:00.000  1234  1248 E" gives "  1234  1248
            // E", which contains " 1234 ".
            lignes.removeIf(l -> l.length() > 30 && l.substring(18, Math.min(l.length(), 32)).contains(mien));
        }
        return lignes;
    }

    /** Les lignes d'un fichier, coupées ; vide s'il manque ou est illisible. */
    static List<String> lignesFichier(File fichier) {
        List<String> lignes = new ArrayList<>();
        // A null or missing file gives an empty list; a read error keeps the lines read up to that
        // point.
        if (fichier == null || !fichier.exists()) return lignes;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fichier),
                StandardCharsets.UTF_8))) {
            String ligne;
            while ((ligne = in.readLine()) != null) lignes.add(couper(ligne, LARGEUR));
        } catch (Exception ignore) {}
        return lignes;
    }

    /** Bruit connu des journaux, écarté du rapport visible. */
    static boolean bruit(String texte) {
        // lignes de pile Java répétées sur System.err
        if (texte.contains("System.err") && texte.matches(".*System\\.err: \\s*at .*")) return true;
        // messages de runtime.cc, sauf ceux qui expliquent un abandon
        return texte.contains("runtime.cc:") && !texte.contains("DETECTED")
                && !texte.contains("Abort message") && !texte.contains("Pending exception")
                && !texte.contains("Check failed");
    }

    static List<String> dernieres(List<String> lignes, int nombre) {
        // Returns a subList view backed by the list, not a copy; e.g. 100 lines with nombre 40
        // give indices 60 to 99.
        return lignes.size() <= nombre ? lignes : lignes.subList(lignes.size() - nombre, lignes.size());
    }

    static void premieresLignes(String texte, int nombre, StringBuilder vers) {
        // split drops trailing empty strings, and each kept line is cut to LARGEUR.
        String[] lignes = texte.split("\n");
        for (int i = 0; i < Math.min(nombre, lignes.length); i++) vers.append(couper(lignes[i], LARGEUR)).append('\n');
    }

    static String couper(String texte, int largeur) {
        // The result can reach largeur + 3 characters, e.g. couper("abcdef", 3) gives "abc...".
        return texte.length() <= largeur ? texte : texte.substring(0, largeur) + "...";
    }

    /** Décodage minimal des tombstone d'Android (protobuf) : signal, message, cause, pile du fil
     *  fautif et journal « main » au moment du plantage. */
    static final class Tombstone {
        /**
         * All parsing shares the cursor position; each champs call resets it to its own start.
         */
        final byte[] donnees;
        int position;

        Tombstone(byte[] donnees) {
            this.donnees = donnees;
        }

        /** Un entier variable, lu sans dépasser fin. */
        long varint(int fin) {
            // Reads 7-bit groups, least significant first, e.g. 0x96 0x01 gives 22 + 128 = 150. It
            // stops at fin or after ten bytes, so a truncated varint returns a partial value.
            long valeur = 0;
            for (int decalage = 0; position < fin && decalage < 64; decalage += 7) {
                int octet = donnees[position++] & 0xff;
                valeur |= (long) (octet & 0x7f) << decalage;
                if (octet < 0x80) break;
            }
            return valeur;
        }

        /** Champ après champ, sous la frontière : {numéro, type, valeur ou début, fin}. */
        List<long[]> champs(int debut, int fin) {
            // Each entry holds the field number and wire type, then the value for types 0, 1 and
            // 5, or the start and end offsets for type 2. Parsing stops at an unknown type or at a
            // length beyond fin and returns what was parsed so far. Example: key 0x52 gives field
            // 10, type 2.
            List<long[]> liste = new ArrayList<>();
            position = debut;
            while (position < fin) {
                long cle = varint(fin);
                int numero = (int) (cle >>> 3), type = (int) (cle & 7);
                if (type == 0) {
                    liste.add(new long[]{numero, 0, varint(fin), 0});
                } else if (type == 1) {
                    long valeur = 0;
                    // Fixed 64-bit values are little-endian; 378 reads 32-bit ones the same way.
                    for (int i = 0; i < 8 && position < fin; i++) valeur |= (long) (donnees[position++] & 0xff) << (8 * i);
                    liste.add(new long[]{numero, 1, valeur, 0});
                } else if (type == 2) {
                    int longueur = (int) varint(fin);
                    // Keeps each nested range inside its parent, so later champs calls on it stay
                    // within donnees.
                    if (longueur < 0 || position + longueur > fin) break;
                    liste.add(new long[]{numero, 2, position, position + longueur});
                    position += longueur;
                } else if (type == 5) {
                    long valeur = 0;
                    for (int i = 0; i < 4 && position < fin; i++) valeur |= (long) (donnees[position++] & 0xff) << (8 * i);
                    liste.add(new long[]{numero, 5, valeur, 0});
                } else {
                    break;
                }
            }
            return liste;
        }

        String chaine(long[] champ) {
            // Decodes a type-2 range as UTF-8.
            return new String(donnees, (int) champ[2], (int) (champ[3] - champ[2]), StandardCharsets.UTF_8);
        }

        static void resumer(byte[] octets, StringBuilder vers) {
            Tombstone tombstone = new Tombstone(octets);
            StringBuilder entete = new StringBuilder();
            List<long[]> fils = new ArrayList<>();
            List<long[]> logs = new ArrayList<>();
            long fautif = 0;
            for (long[] champ : tombstone.champs(0, octets.length)) {
                // The fields are used as follows: 10 holds the signal, 6 the faulting thread id,
                // 14 the message, 16 the threads, 18 the log buffers, and 15 a cause whose field-1
                // string is printed.
                switch ((int) champ[0]) {
                    case 10: entete.append("Signal : ").append(tombstone.signal(champ)).append('\n'); break;
                    case 6: fautif = champ[2]; break;
                    case 14: entete.append("Message : ").append(couper(tombstone.chaine(champ), 1000)).append('\n'); break;
                    case 16: fils.add(champ); break;
                    case 18: logs.add(champ); break;
                    case 15:
                        for (long[] sous : tombstone.champs((int) champ[2], (int) champ[3])) {
                            if (sous[0] == 1 && sous[1] == 2) entete.append("Cause : ").append(tombstone.chaine(sous)).append('\n');
                        }
                        break;
                    default: break;
                }
            }
            vers.append("--- rapport natif d'Android ---\n").append(entete);
            for (long[] fil : fils) {
                long tid = -1;
                long[] cadres = null;
                for (long[] sous : tombstone.champs((int) fil[2], (int) fil[3])) {
                    if (sous[0] == 1 && sous[1] == 0) tid = sous[2];
                    else if (sous[0] == 2 && sous[1] == 2) cadres = sous;
                }
                // For each thread entry, field 1 is the thread id and field 2 the thread data;
                // only the entry whose id equals fautif is printed.
                if (tid == fautif && cadres != null) tombstone.fil(cadres, vers);
            }
            // Every log buffer is passed on; journal prints only the one named main.
            for (long[] log : logs) tombstone.journal(log, vers);
        }

        /**
         * Prints the number, name, code and code name; the address is shown only when field 8 is
         * nonzero.
         */
        String signal(long[] conteneur) {
            long numero = 0, code = 0, adresse = 0;
            String nom = "", codeNom = "";
            boolean adressePresente = false;
            for (long[] sous : champs((int) conteneur[2], (int) conteneur[3])) {
                switch ((int) sous[0]) {
                    case 1: numero = sous[2]; break;
                    case 2: nom = chaine(sous); break;
                    case 3: code = sous[2]; break;
                    case 4: codeNom = chaine(sous); break;
                    case 8: adressePresente = sous[2] != 0; break;
                    case 9: adresse = sous[2]; break;
                    default: break;
                }
            }
            return numero + " (" + nom + "), code " + code + " (" + codeNom + ")"
                    + (adressePresente ? ", adresse 0x" + Long.toHexString(adresse) : "");
        }

        /**
         * Field 2 of the thread is its name and field 4 its frames. In each frame, fields 1, 4, 5
         * and 6 give the pc, object, offset and symbol. Example: 45 frames print 40 lines plus
         * "... 5 autres".
         */
        void fil(long[] conteneur, StringBuilder vers) {
            String nom = "";
            List<long[]> cadres = new ArrayList<>();
            for (long[] sous : champs((int) conteneur[2], (int) conteneur[3])) {
                if (sous[0] == 2 && sous[1] == 2) nom = chaine(sous);
                else if (sous[0] == 4 && sous[1] == 2) cadres.add(sous);
            }
            vers.append("Fil fautif : « ").append(nom).append(" »\n");
            int numero = 0;
            for (long[] cadre : cadres) {
                if (numero >= CADRES) {
                    vers.append("  ... ").append(cadres.size() - CADRES).append(" autres\n");
                    return;
                }
                long pc = 0, offset = 0;
                String objet = "", symbole = "";
                for (long[] sous : champs((int) cadre[2], (int) cadre[3])) {
                    switch ((int) sous[0]) {
                        case 1: pc = sous[2]; break;
                        case 4: objet = chaine(sous); break;
                        case 5: offset = sous[2]; break;
                        case 6: symbole = chaine(sous); break;
                        default: break;
                    }
                }
                // The pc is zero-padded to 12 hex digits.
                vers.append(String.format(Locale.ROOT, "  #%02d pc %012x  %s", numero++, pc, symbole));
                if (!objet.isEmpty()) vers.append(" (").append(couper(objet, 120)).append('+').append(offset).append(')');
                vers.append('\n');
            }
        }

        /**
         * Field 1 names the buffer; each field-2 entry is a log line with field 1 time, 4
         * priority, 5 tag and 6 message.
         */
        void journal(long[] conteneur, StringBuilder vers) {
            String buffer = "";
            List<String> lignes = new ArrayList<>();
            for (long[] sous : champs((int) conteneur[2], (int) conteneur[3])) {
                if (sous[0] == 1 && sous[1] == 2) { buffer = chaine(sous); continue; }
                if (sous[0] != 2 || sous[1] != 2) continue;
                // The nested champs call moves the shared cursor, so it is put back afterwards.
                int sauvegarde = position;
                String tampon = "", ligne = "", etiquette = "";
                long priorite = 0;
                for (long[] point : champs((int) sous[2], (int) sous[3])) {
                    switch ((int) point[0]) {
                        case 1: tampon = chaine(point); break;
                        case 4: priorite = point[2]; break;
                        case 5: etiquette = chaine(point); break;
                        case 6: ligne = chaine(point); break;
                        default: break;
                    }
                }
                position = sauvegarde;
                if (bruit(ligne)) continue;
                // The priority indexes the table, e.g. 6 gives E and 3 gives D; 0, 1 and values
                // out of range give ?.
                String niveau = (priorite < 0 || priorite >= 9) ? "?" : "??VDIWEFS".substring((int) priorite, (int) priorite + 1);
                lignes.add(couper(tampon + " " + niveau + " " + etiquette + ": " + ligne.trim(), LARGEUR));
            }
            // Only the main buffer is printed, as its last LIGNES_FIN lines.
            if (!lignes.isEmpty() && "main".equals(buffer)) {
                vers.append("--- journal au moment du plantage (").append(buffer).append(") ---\n");
                for (String ligne : dernieres(lignes, LIGNES_FIN)) vers.append(ligne).append('\n');
            }
        }
    }
}
