package co.garlador.garlador;

/** Holds the host app's listener for the share results. */
final class EventListenerRegistry {
    private volatile BaseEventListener listener;

    void setListener(BaseEventListener listener) {
        this.listener = listener;
    }

    BaseEventListener getListener() {
        return listener;
    }
}
