package co.garlador.garlador;

/** Base of the callbacks the host app passes in; callbackName names the one being called. */
public interface Callback {
    ThreadLocal<String> callbackName = new ThreadLocal<>();
}
