package co.garlador.garlador;

import java.util.UUID;

/** Ids for shares and events. */
final class IdProvider {
    String getId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
