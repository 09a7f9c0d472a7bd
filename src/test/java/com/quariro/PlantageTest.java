/*
 * Checks the report the launcher builds at startup about how its previous run ended, and the
 * plantage_* commands that show, clear, copy and share that report. hote.sortie records an exit
 * with a reason name, a status and optional trace bytes. hote.redemarrer then starts the launcher
 * again so it examines that exit, and the page reads the report through plantage. A report stays
 * in Plantage.FICHIER under dossierLanceur until plantage_fermer, and the helpers at the end
 * hand-encode the protobuf tombstone of a native crash.
 */
package com.quariro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** L'examen des fermetures au démarrage et les commandes plantage_*. */
@RunWith(RobolectricTestRunner.class)
public class PlantageTest {

    Hote hote;

    @Before
    public void ouvrir() throws Exception {
        hote = new Hote(new JSONObject(), null);
    }

    /** Le rapport que la page reçoit, null sans rapport. */
    String rapport() throws Exception {
        Hote.Reponse r = hote.appeler("plantage", null);
        assertTrue(r.toString(), r.ok);
        Object v = r.valeur();
        // JSONObject.NULL, the reply when no report waits, becomes Java null so the tests can use
        // assertNull.
        return v == JSONObject.NULL ? null : (String) v;
    }

    @Test
    public void uneFermetureAnormaleDonneUnRapportUneSeuleFois() throws Exception {
        hote.sortie("CRASH", 0, null);
        hote.redemarrer();
        String texte = rapport();
        assertNotNull(texte);
        // The report is line-based: a title, then the system line (API 35 under this test setup),
        // then the closing reason with its status.
        String[] lignes = texte.split("\n");
        assertEquals("BT Revival - rapport de plantage", lignes[0]);
        assertTrue(lignes[1], lignes[1].contains("Android 15 (API 35)"));
        assertTrue(lignes[2], lignes[2].startsWith("Fermeture : plantage Java (CRASH), statut 0"));
        assertTrue(texte.contains("--- launcher ---"));
        assertTrue(texte.contains("launcher 0.1.6 ouvert"));
        // The report is also kept in a file, not only returned to the page.
        assertTrue(new File(hote.lanceur().dossierLanceur, Plantage.FICHIER).exists());

        // plantage_fermer clears the report, so after the next start there is none: each abnormal
        // exit is reported only once.
        assertEquals("null", hote.appeler("plantage_fermer", null).corps);
        hote.redemarrer();
        assertNull(rapport());
    }

    @Test
    public void uneFermetureAmbigueNeCompteQuApresUnePartie() throws Exception {
        // Without a launched game, neither a SIGNALED exit with status 9 nor an EXIT_SELF exit
        // with status 1 produces a report.
        hote.sortie("SIGNALED", 9, null);
        hote.sortie("EXIT_SELF", 1, null);
        hote.redemarrer();
        assertNull(rapport());

        // partie lancée, comme jouer la consigne : une sortie d'elle-même à 0 reste normale…
        hote.lanceur().reglages.mettre("partie_lancee", System.currentTimeMillis() - 1000);
        // partie_lancee, set just above to one second ago in milliseconds, marks a game as started
        // before this exit.
        hote.sortie("EXIT_SELF", 0, null);
        hote.redemarrer();
        assertNull(rapport());
        // … mais pas avec un autre statut
        hote.lanceur().reglages.mettre("partie_lancee", System.currentTimeMillis() - 1000);
        hote.sortie("EXIT_SELF", 3, null);
        hote.redemarrer();
        String texte = rapport();
        // An EXIT_SELF exit with status 3 after a launched game is reported, together with the
        // game's start time.
        assertTrue(texte, texte.contains("Fermeture : fermee par elle-meme (EXIT_SELF), statut 3"));
        assertTrue(texte.contains("(partie lancee le "));
    }

    @Test
    public void unPlantageJavaVaDansLeRapportSuivant() throws Exception {
        // An uncaught exception on another thread is enough: the next report holds a Java crash
        // section with the thread name and the exception line.
        Thread fil = new Thread(() -> { throw new IllegalStateException("boum"); }, "bt-essai");
        fil.start();
        fil.join();
        hote.redemarrer();
        String texte = rapport();
        assertTrue(texte, texte.contains("--- plantage Java ---\nfil « bt-essai »\njava.lang.IllegalStateException: boum"));
    }

    @Test
    public void leTombstoneDUnPlantageNatifEstResume() throws Exception {
        // Field 10 is the signal: number 11 with its name, code 1 with its name, and the fault
        // address 0xdead after the flag in field 8. Field 15 is the cause text. Each field 16 is
        // one entry of the threads map, with the thread id under key 1 and the thread under value
        // 2.
        byte[] signal = concat(varint(1, 11), texte(2, "SIGSEGV"), varint(3, 1), texte(4, "SEGV_MAPERR"),
            varint(8, 1), varint(9, 0xdead));
        // A frame carries its pc in field 1, the library path in 4, an offset in 5 and the
        // function in 6; the report prints the pc padded to 12 hex digits, so 0x1a2b shows as
        // 000000001a2b.
        byte[] cadre0 = concat(varint(1, 0x1a2b), texte(4, "/data/app/lib/libjeu.so"), varint(5, 16), texte(6, "Moteur::dessiner"));
        byte[] cadre1 = concat(varint(1, 0x2000), texte(4, "/system/lib64/libc.so"), varint(5, 4), texte(6, "abort"));
        // A thread has its name in field 2 and one field 4 per frame, in stack order.
        byte[] fil = concat(texte(2, "GLThread"), champ(4, cadre0), champ(4, cadre1));
        byte[] autreFil = concat(texte(2, "autre"), champ(4, cadre1));
        // Field 6, 4242, names the faulting thread: the report takes the map entry with key 4242
        // and skips the one with key 7, so autre never appears.
        byte[] tombstone = concat(varint(6, 4242), champ(10, signal),
            champ(15, texte(1, "null pointer dereference")),
            champ(16, concat(varint(1, 7), champ(2, autreFil))),
            champ(16, concat(varint(1, 4242), champ(2, fil))));
        hote.sortie("CRASH_NATIVE", 11, tombstone);
        hote.redemarrer();
        String texte = rapport();
        assertTrue(texte, texte.contains("Signal : 11 (SIGSEGV), code 1 (SEGV_MAPERR), adresse 0xdead\n"));
        assertTrue(texte, texte.contains("Cause : null pointer dereference\n"));
        assertTrue(texte, texte.contains("Fil fautif : « GLThread »\n"
            + "  #00 pc 000000001a2b  Moteur::dessiner (/data/app/lib/libjeu.so+16)\n"
            + "  #01 pc 000000002000  abort (/system/lib64/libc.so+4)\n"));
        assertFalse(texte.contains("autre"));
    }

    @Test
    public void copierEtPartagerLeRapportOuRapportIntrouvable() throws Exception {
        // Without a report, copying and sharing both fail with the same quoted message.
        assertNull(rapport());
        for (String c : new String[]{"plantage_copier", "plantage_partager"}) {
            Hote.Reponse r = hote.appeler(c, null);
            assertFalse(r.ok);
            assertEquals("\"Rapport introuvable.\"", r.corps);
        }
        // For an ANR, the trace bytes go into the report as text.
        hote.sortie("ANR", 0, "Subject: Input dispatching timed out\n".getBytes(StandardCharsets.UTF_8));
        hote.redemarrer();
        String texte = rapport();
        assertTrue(texte.contains("Subject: Input dispatching timed out"));
        assertTrue(hote.appeler("plantage_copier", null).ok);
        // The clipboard holds the exact report text once hote.pomper() has run the queued work.
        hote.pomper();
        ClipboardManager presse = hote.lanceur().getSystemService(ClipboardManager.class);
        assertEquals(texte, presse.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(hote.appeler("plantage_partager", null).ok);
        hote.pomper();
        // Sharing opens a chooser whose wrapped intent carries the report as EXTRA_TEXT.
        Intent choix = hote.ailleurs.get(hote.ailleurs.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, choix.getAction());
        Intent envoi = choix.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(texte, envoi.getStringExtra(Intent.EXTRA_TEXT));
    }

    // ----- un petit écrivain protobuf pour le tombstone -----

    static byte[] entier(long v) {
        // Encodes v as a protobuf base-128 varint, low 7 bits first, with the high bit set on
        // every byte but the last: 300 gives 0xAC 0x02. The >>> shift treats a negative v as
        // unsigned, so such a value takes ten bytes.
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        do {
            int b = (int) (v & 0x7f);
            v >>>= 7;
            o.write(v != 0 ? b | 0x80 : b);
        } while (v != 0);
        return o.toByteArray();
    }

    static byte[] varint(int numero, long v) {
        // A varint field: the key is the field number shifted left by 3, with wire type 0, so
        // varint(1, 11) gives 0x08 0x0B.
        return concat(entier((long) numero << 3), entier(v));
    }

    static byte[] champ(int numero, byte[] contenu) {
        // A length-delimited field of wire type 2: the key, then the byte count, then the bytes;
        // champ(4, three bytes) starts 0x22 0x03.
        return concat(entier((long) numero << 3 | 2), entier(contenu.length), contenu);
    }

    static byte[] texte(int numero, String s) {
        // A string field, written as its UTF-8 bytes.
        return champ(numero, s.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] concat(byte[]... morceaux) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Joins the pieces in the order given.
        for (byte[] m : morceaux) o.writeBytes(m);
        return o.toByteArray();
    }
}
