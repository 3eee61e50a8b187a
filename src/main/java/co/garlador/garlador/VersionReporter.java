package co.garlador.garlador;

/** An event for the server with a channel and an app version; report sends the host app's version. */
final class VersionReporter {
    final String event;
    final String id;
    final Data data = new Data();

    static final class Data {
        String channel;
        String appVersion;
    }

    VersionReporter(String event, String id) {
        this.event = event;
        this.id = id;
    }

    static void report(String appVersion) {
        Components components = Components.getInstance();
        VersionReporter event = new VersionReporter("app-version", components.idProvider().getId());
        event.data.appVersion = appVersion;
        components.eventSender().send(event);
    }
}
