package com.lannera.popdex;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * For tests only: puts MainActivity past the integrity check, which no build made here passes.
 * Use with @Config(shadows = Genuine.class, instrumentedPackages = "com.lannera.popdex").
 */
@Implements(Integrity.class)
public class Genuine
{
    @Implementation
    protected static boolean genuine(Context ctx) { return true; }
}
