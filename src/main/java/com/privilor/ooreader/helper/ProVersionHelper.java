/*
 * Reports whether the app runs as the pro version; it always returns false.
 */
package com.privilor.ooreader.helper;

public class ProVersionHelper {

    public static boolean isPRO(){
        final boolean isPRO = false;
        return isPRO;
    }

}
