package com.lannera.popdex;

public final class R
{
    public static final class mipmap
    {
        public static final int ic_launcher = 0x7f020000;
        public static final int ic_launcher_bg = 0x7f020001;
        public static final int ic_launcher_fg = 0x7f020002;
        public static final int ic_launcher_mono = 0x7f020003;
    }
    public static final class drawable
    {
        public static final int ic_stat = 0x7f010000;
    }
}
