package com.quariro;

import java.math.BigInteger;
import java.security.MessageDigest;

/// Vérification de signature Ed25519 (RFC 8032), en BigInteger pur.
final class Ed25519 {
    // Constantes de courbe : le champ est 2^255 - 19 (sa racine carrée
    // de -1 sert à décompresser les points), l'ordre du sous-groupe L.
    private static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    /**
     * L is 2^252 plus the decimal constant, the order of the prime-order subgroup.
     */
    private static final BigInteger L = BigInteger.ONE.shiftLeft(252)
        .add(new BigInteger("27742317777372353535851937790883648493"));
    /**
     * D = -121665/121666 mod P, computed through a modular inverse.
     */
    private static final BigInteger D = BigInteger.valueOf(-121665)
        .multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P);
    private static final BigInteger SQRT_M1 = BigInteger.valueOf(2)
        .modPow(P.subtract(BigInteger.ONE).shiftRight(2), P);

    // Points en coordonnées étendues (X, Y, Z, T), x=X/Z, y=Y/Z, T=XY/Z.
    private static BigInteger[] ajouter(BigInteger[] p, BigInteger[] q) {
        // This is the extended-coordinates addition for a = -1. It also handles p == q, which
        // multiplier() relies on for doubling.
        BigInteger A = p[1].subtract(p[0]).multiply(q[1].subtract(q[0])).mod(P);
        BigInteger B = p[1].add(p[0]).multiply(q[1].add(q[0])).mod(P);
        BigInteger C = BigInteger.valueOf(2).multiply(p[3]).multiply(q[3]).multiply(D).mod(P);
        BigInteger F = BigInteger.valueOf(2).multiply(p[2]).multiply(q[2]).mod(P).subtract(C);
        BigInteger G = BigInteger.valueOf(2).multiply(p[2]).multiply(q[2]).mod(P).add(C);
        BigInteger E = B.subtract(A);
        BigInteger H = B.add(A);
        return new BigInteger[] {E.multiply(F).mod(P), G.multiply(H).mod(P), F.multiply(G).mod(P), E.multiply(H).mod(P)};
    }

    private static BigInteger[] multiplier(BigInteger k, BigInteger[] p) {
        BigInteger[] q = {BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO}; // neutre
        // This is double-and-add from the most significant bit. For example, k = 5 (101b) gives
        // ((P)·2)·2 + P. k = 0 returns the neutral point.
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            q = ajouter(q, q);
            if (k.testBit(i)) q = ajouter(q, p);
        }
        return q;
    }

    // Vrai si les points représentent la même classe x=X/Z et y=Y/Z
    // (les représentants étendus diffèrent, le test se fait en produits).
    private static boolean egaux(BigInteger[] p, BigInteger[] q) {
        // X/Z and Y/Z are compared by cross-multiplying, which avoids a modular inverse.
        return p[0].multiply(q[2]).subtract(q[0].multiply(p[2])).mod(P).signum() == 0
            && p[1].multiply(q[2]).subtract(q[1].multiply(p[2])).mod(P).signum() == 0;
    }

    /// x depuis y sur la courbe (x² = (y² − 1) / (D·y² + 1)), de parité
    /// `signe` ; null si aucun x ne convient.
    private static BigInteger retrouverX(BigInteger y, int signe) {
        // A non-canonical y (≥ P) is rejected, not reduced.
        if (y.compareTo(P) >= 0) return null;
        BigInteger u = y.multiply(y).subtract(BigInteger.ONE);
        BigInteger v = D.multiply(y).multiply(y).add(BigInteger.ONE);
        BigInteger x2 = u.multiply(v.modInverse(P)).mod(P);
        // x = 0 has no negative form, so sign bit 1 with x² = 0 is invalid.
        if (x2.signum() == 0) return signe == 0 ? BigInteger.ZERO : null;
        // The candidate root is x2^((P+3)/8). If its square is -x2, multiplying by sqrt(-1)
        // corrects it; if neither works, x2 is not a square.
        BigInteger x = x2.modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P);
        if (x.multiply(x).subtract(x2).mod(P).signum() != 0) x = x.multiply(SQRT_M1).mod(P);
        if (x.multiply(x).subtract(x2).mod(P).signum() != 0) return null;
        if (x.testBit(0) != (signe == 1)) x = P.subtract(x);
        return x;
    }

    // Entier d'octets en little endian.
    private static BigInteger entierLE(byte[] t, int ofs, int n) {
        // Byte 0 stays zero so BigInteger reads the value as non-negative. For example, {0x01,
        // 0x02} becomes 0x0201 = 513.
        byte[] grand = new byte[n + 1]; // signe nul ajouté en tête
        for (int i = 0; i < n; i++) grand[n - i] = t[ofs + i];
        return new BigInteger(grand);
    }

    // Décompression d'un point (RFC 8032 §5.1.3) ; null si hors courbe.
    private static BigInteger[] decompresser(byte[] b, int ofs) {
        byte[] oct = new byte[32];
        System.arraycopy(b, ofs, oct, 0, 32);
        // The top bit of the last byte is the sign of x. It is cleared before y is read.
        int signe = oct[31] >> 7 & 1;
        oct[31] &= 0x7F;
        BigInteger y = entierLE(oct, 0, 32);
        BigInteger x = retrouverX(y, signe);
        if (x == null) return null;
        return new BigInteger[] {x, y, BigInteger.ONE, x.multiply(y).mod(P)};
    }

    private static final BigInteger[] G;
    static {
        // Point de base : y = 4/5, x = le positif (signe 0).
        BigInteger y = BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(P)).mod(P);
        BigInteger x = retrouverX(y, 0);
        G = new BigInteger[] {x, y, BigInteger.ONE, x.multiply(y).mod(P)};
    }

    // Vérification (RFC 8032 §5.1.7). Tout ce qui sort du cadre dit non.
    static boolean verifier(byte[] cle, byte[] message, byte[] sig) {
        try {
            if (cle.length != 32 || sig.length != 64) return false;
            BigInteger[] A = decompresser(cle, 0), R = decompresser(sig, 0);
            if (A == null || R == null) return false;
            BigInteger s = entierLE(sig, 32, 32);
            // s must be below L.
            if (s.compareTo(L) >= 0) return false; // s doit être inférieur à L
            MessageDigest h = MessageDigest.getInstance("SHA-512");
            h.update(sig, 0, 32);
            h.update(cle);
            h.update(message);
            // k = SHA-512(R || A || M) read little-endian, mod L. The check is then s·G == R +
            // k·A.
            BigInteger k = entierLE(h.digest(), 0, 64).mod(L);
            return egaux(multiplier(s, G), ajouter(R, multiplier(k, A)));
        } catch (Exception e) {
            return false;
        }
    }

    private Ed25519() {}
}
