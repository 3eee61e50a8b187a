package co.garlador.garlador;

/** A capture that cannot be made (yet). */
final class CaptureException extends Exception {
    CaptureException(String message) {
        super(message);
    }
}
