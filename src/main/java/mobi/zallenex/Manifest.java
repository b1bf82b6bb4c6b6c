/*
 * Exposes one custom permission name as a string constant for code to reference.
 */
package mobi.zallenex;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "mobi.zallenex.permission.C2D_MESSAGE";
    }
}
