package co.garlador.garlador;

import com.google.gson.Gson;

/** Queues an event in the local events and sends the queue. */
final class EventSender {
    private final LocalEvents localEvents;
    private final Gson gson;

    EventSender(LocalEvents localEvents, Gson gson) {
        this.localEvents = localEvents;
        this.gson = gson;
    }

    void send(Object event) {
        localEvents.add(gson.toJson(event));
        localEvents.flush();
    }
}
