package co.garlador.garlador;

/** Base of the listeners the host app passes in. */
public interface Listener {
}
