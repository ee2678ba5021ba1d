package com.lannera.popdex;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.widget.TextView;

import java.io.InputStream;
import java.security.MessageDigest;

/**
 * The tamper check run before anything else starts: the installed copy must
 * be signed with the publisher's certificate and its bundled files must
 * match the digests in Seal.
 */
final class Integrity
{
    private Integrity() {}

    /** Lowercase hex SHA-256 of the bytes. */
    static String sha256(byte[] data)
    {
        try
        {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data))
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * True only when every signer of the installed package is the publisher's certificate and
     * every sealed asset reads and hashes to its digest. Anything else, a failure included, is
     * false.
     */
    @SuppressWarnings("deprecation")
    static boolean genuine(Context ctx)
    {
        try
        {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), Build.VERSION.SDK_INT >= 28
                    ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
            Signature[] sigs = Build.VERSION.SDK_INT >= 28
                    ? (pi.signingInfo == null ? null : pi.signingInfo.getApkContentsSigners())
                    : pi.signatures;
            if (sigs == null || sigs.length == 0) return false;
            for (Signature s : sigs)
                if (!Signer.SHA256.equals(sha256(s.toByteArray()))) return false;
            for (int i = 0; i < Seal.FILES.length; i += 2)
            {
                try (InputStream in = ctx.getAssets().open(Seal.FILES[i]))
                {
                    if (!Seal.FILES[i + 1].equals(sha256(Http.readAll(in)))) return false;
                }
            }
            return true;
        }
        catch (Exception e) { return false; }
    }

    /** The only screen a copy that fails the check shows. */
    static void showTampered(Activity a)
    {
        TextView t = new TextView(a);
        t.setBackgroundColor(MainActivity.BG);
        t.setTextColor(Color.BLACK);
        t.setTextSize(18);
        t.setGravity(Gravity.CENTER);
        int pad = (int) (24 * a.getResources().getDisplayMetrics().density);
        t.setPadding(pad, pad, pad, pad);
        t.setText("This copy of PopDex has been altered and won't run.\n\n"
                + "Please install the genuine PopDex app.");
        a.setContentView(t);
    }
}
