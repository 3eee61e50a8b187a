package co.garlador.garlador;

import java.util.HashMap;
import java.util.Map;

/** An event for the server about a share: its name, its own id, the share and more data. */
final class ShareEvents {
    final String event;
    final String id;
    final String shareId;
    final Map<String, Object> data = new HashMap<>();

    ShareEvents(String event, String id, String shareId) {
        this.event = event;
        this.id = id;
        this.shareId = shareId;
    }

    /** The event of a share just made. */
    static ShareEvents create(String id, String shareId) {
        return new ShareEvents("share-created", id, shareId);
    }
}
