/*
 * Holds the process-wide GIF colour table, volatile so every thread sees changes.
 */
package co.garlador.garlador;

/** Process-wide GIF settings. */
final class GifDefaults {
    static volatile GifColorTable colorTable = GifColorTable.DYNAMIC;

    private GifDefaults() {
    }
}
