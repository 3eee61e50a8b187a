package co.garlador.garlador;

/** The time in milliseconds, corrected by the server's offset. */
final class Clock {
    private Clock() {
    }

    static long now() {
        return System.currentTimeMillis() + ClockOffset.getOffset();
    }
}
