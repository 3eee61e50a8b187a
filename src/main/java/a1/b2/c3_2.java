package a1.b2;

/**
 * Stands for the build's hidden-string table, which this source does not hold: a hidden string is
 * given as its number, never as its text.
 */
public final class c3_2 {
    private c3_2() {
    }

    public static String d4(int id) {
        return "hidden string #" + id;
    }
}
