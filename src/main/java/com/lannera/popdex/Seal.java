/*
 * Holds one flat constant array that pairs each bundled asset path with a 64-character hex SHA-256
 * digest string. Each even index holds a path relative to the assets folder, and the odd index
 * after it holds that path's digest. There are seventeen pairs, in alphabetical order of path.
 * They cover the catalog and word list that Proxy streams and the ui files that MainActivity
 * loads.
 */
package com.lannera.popdex;

/**
 * Expected SHA-256 digests of the bundled assets, as name/digest pairs.
 */
final class Seal
{
    static final int UI_TOP = 12;
    /**
     * Readers must step through in pairs, so a path and its digest are always added or removed
     * together; a lone entry would misalign every later pair.
     */
    static final String[] FILES = new String[]{
        "catalog.json.gz", "4357b897fafd1ee8916a04fe9b88fe10d83da0eb0ac96abb633d52a05126c8fd",
        "ui/android.js", "4d0c3b62ca15aa18cf70e4634d8c217b183c6cd500038a4b09e5188d6a148ce3",
        "ui/charts.js", "11a5bf615e17476834920cebe5018250f6d1ce0473473c08b3779ed0106077e9",
        "ui/core.js", "ad703a3deff0fb49eed803bf02b771da68c51e6d92865416af01d893ccb9b3e5",
        "ui/detail.js", "943946584b9658a3ac0f2509db70c5ab791cb246b114c51c00dbce23c8d34774",
        "ui/fonts/Bangers-OFL.txt", "630dd5a307c0657b094d324e069b390edf90182fe5003639e06c02a0e5769af7",
        "ui/fonts/Bangers-Regular.ttf", "4160a7311de9342674cce9160cde9fcbb30f48190397d86ff1b70b455af65824",
        "ui/fonts/Nunito-OFL.txt", "580df76c95a1ec5ab878ceb25bb3d85c6a076804e9c970c8c6972aea775fdf65",
        "ui/fonts/Nunito.ttf", "bb55a5ca5c2042335b3991af27c4d0705d0ef41cac6164ac737fd8f2a1e85207",
        "ui/index.html", "e2bb6b00fc28e01e856c58b1ddcaf3cbb4b8f30d27210da94c00a0fae3d0c337",
        "ui/logo.png", "e68523c181623d6ce352b8901f47ef73456d61c4be3029fce4aaedbe0dde323c",
        "ui/mobile.css", "a570c769495219ea446c9eb9445d996b95a31e58f22fbc5c8b5980e8b6889a96",
        "ui/mobile.js", "fbdf0e10a53fcf8d4305289937f848438c2a72d86639576e6427f222d3caf29d",
        "ui/pages.js", "9e68cd0bdfab6cea1ee06e1024bd9e7ea5128abbfcba8c3f504551105daeac3d",
        "ui/style.css", "5b740694fd6933b18df786602cbee10e31dc1cc59be685ae29fc45e3b1da3fe5",
        "ui/version.js", "8e939c0011420a4a5087787f88e98892eea8f4d7cc46d409692b8ced540e23d8",
        "words.json", "48163c116800a0a6a4fd45770848a7c07698892ce9fa4702ec7b328b92506191"};

    /**
     * Private constructor: the class only holds constants and is never instantiated.
     */
    private Seal() {}
}
