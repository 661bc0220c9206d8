// Stand-in for Google Play Games services' activity result codes.
package com.google.android.gms.games;

public class GamesActivityResultCodes {
    /** The player signed out from the Games screens. */
    public static final int RESULT_SIGN_OUT = 10001;
}
