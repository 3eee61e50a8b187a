package co.garlador.garlador;

import android.net.Uri;

/**
 * Sees each link once. A link handled elsewhere (handled true) is only remembered; a new link of the
 * SDK's base URI from an activity goes to Garlador.handleDeepLink.
 */
final class LinkRouter {
    private final Uri baseUri;
    private Uri lastLink;

    LinkRouter(Uri baseUri) {
        this.baseUri = baseUri;
    }

    void route(Uri link, boolean handled) {
        synchronized (this) {
            if (link == null || link.equals(lastLink)) {
                return;
            }
            lastLink = link;
        }
        if (!handled && ThreadUtils.parseLink(baseUri, link) != null) {
            Garlador.handleDeepLink(link);
        }
    }
}
