package com.lannera.popdex;

/** Ed25519 signature checks for the update manifest; the curve work is Bouncy Castle's RFC 8032 code. */
final class Ed25519
{
    private Ed25519() {}

    /** Two hex digits per byte, either case; anything else throws. */
    static byte[] hex(String s)
    {
        if (s.length() % 2 != 0) throw new IllegalArgumentException("odd hex length");
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++)
        {
            int hi = Character.digit(s.charAt(2 * i), 16), lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) throw new IllegalArgumentException("bad hex");
            out[i] = (byte) (hi << 4 | lo);
        }
        return out;
    }

    /** False for a key or signature of the wrong size as for a bad signature. */
    static boolean verify(byte[] publicKey, byte[] message, byte[] signature)
    {
        if (publicKey.length != org.bouncycastle.math.ec.rfc8032.Ed25519.PUBLIC_KEY_SIZE
                || signature.length != org.bouncycastle.math.ec.rfc8032.Ed25519.SIGNATURE_SIZE)
            return false;
        return org.bouncycastle.math.ec.rfc8032.Ed25519.verify(signature, 0, publicKey, 0,
                message, 0, message.length);
    }
}
