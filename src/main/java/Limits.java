/**
 * Holds one shared, writable static int that starts at 10.
 */
public final class Limits {

    public static int limit = 10;

}
