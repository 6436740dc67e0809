/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package virtual.dj.mixer.circle;

public final class Manifest {

    public static final class permission
    {
        public final static String C2D_MESSAGE = "virtual.dj.mixer.circle.permission.C2D_MESSAGE";
    }
}
