package co.garlador.garlador;

/** What a link of the SDK's base URI holds. */
final class LinkParser {
    static final class ParsedLink {
        /** The combined referral id of the link's "_m" parameter, or null. */
        final String userId;
        /** The link without its "_m" parameter. */
        final String url;

        ParsedLink(String userId, String url) {
            this.userId = userId;
            this.url = url;
        }
    }
}
