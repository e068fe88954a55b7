/*
 * Holds the app's C2D_MESSAGE permission name as a constant for code.
 */
package anime.app.com.appnime;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "anime.app.com.appnime.permission.C2D_MESSAGE";
    }
}
