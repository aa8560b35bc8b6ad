/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package jp.brivibex.bravekapoku;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.brivibex.bravekapoku.permission.C2D_MESSAGE";
    }
}
