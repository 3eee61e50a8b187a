package co.garlador.garlador;

/** The "type" of a server notification. */
enum NotificationType {
    SENT_SHARE_OPENED,
    RECEIVED_SHARE_OPENED
}
