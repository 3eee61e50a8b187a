package co.garlador.garlador;

/** How far the server's clock is ahead of this device's, in milliseconds. */
final class ClockOffset {
    private static volatile long offset;

    private ClockOffset() {
    }

    static void setOffset(long offset) {
        ClockOffset.offset = offset;
    }

    static long getOffset() {
        return offset;
    }
}
