package co.garlador.garlador;

import java.util.Collections;
import java.util.Map;

/**
 * The media flags per package when the server sent none; "*" stands for any other package.
 * 4 is a file (fallback, PNG or GIF), 8 an MP4.
 */
final class DefaultBehaviors {
    static final Map<String, Integer> LINK_IMAGE = Collections.singletonMap("*", 4);
    static final Map<String, Integer> LINK_GIF = Collections.singletonMap("*", 4);
    static final Map<String, Integer> MEDIA_IMAGE = Collections.singletonMap("*", 4);
    static final Map<String, Integer> MEDIA_GIF = Collections.singletonMap("*", 4 | 8);

    private DefaultBehaviors() {
    }
}
