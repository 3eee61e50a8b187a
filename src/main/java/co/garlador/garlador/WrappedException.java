package co.garlador.garlador;

/** An exception thrown by the host app's own code (a filter or callback), passed on unchanged. */
public class WrappedException extends RuntimeException {
    WrappedException(RuntimeException cause) {
        super(cause);
    }
}
