/*
 * Reads and writes small UTF-8 text files in the app's private files directory, under names
 * limited to lowercase letters, digits, underscore, dot and hyphen. read returns null for a
 * missing or unreadable file. write goes through a synced temporary file and a rename. Both
 * methods lock on the Store class, so within this process a read never overlaps a write.
 */
package com.lannera.popdex;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/** Small text files in the app's private files directory. */
final class Store
{
    /**
     * 1 to 40 characters with no path separator, so each name is one entry in the files directory;
     * e.g. "data.json" passes and "Data.json" fails on the capital.
     */
    static final Pattern NAME = Pattern.compile("[a-z0-9_.-]{1,40}");

    private Store() {}

    static File file(Context ctx, String name)
    {
        // Thrown outside read's and write's try blocks, so callers receive it rather than null or
        // false.
        if (!NAME.matcher(name).matches()) throw new IllegalArgumentException("bad file name");
        return new File(ctx.getFilesDir(), name);
    }

    static synchronized String read(Context ctx, String name)
    {
        File f = file(ctx, name);
        if (!f.isFile()) return null;
        try (FileInputStream in = new FileInputStream(f))
        {
            return new String(Http.readAll(in), StandardCharsets.UTF_8);
        }
        catch (Exception e) { return null; }
    }

    static synchronized boolean write(Context ctx, String name, String content)
    {
        File f = file(ctx, name);
        File tmp = new File(f.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp))
        {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            // The data is flushed to disk before the rename, so the final name never points at
            // content that was not written.
            out.getFD().sync();
        }
        catch (Exception e) { return false; }
        // The rename's result is the return value; a write error before it returns false without
        // touching the existing file.
        return tmp.renameTo(f);
    }
}
