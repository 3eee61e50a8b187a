/*
 * Reads the overlay image from a file in the app's assets by its path. The path is also written,
 * under the given prefix, to JSON and to a text description.
 */
package co.garlador.garlador;

import android.content.Context;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;

/** A last-frame overlay from an asset file. */
final class AssetFrameOverlay extends FrameOverlay {
    final String filePath;

    AssetFrameOverlay(String filePath) {
        this.filePath = filePath;
    }

    @Override
    InputStream openStream(Context context) throws IOException {
        return context.getAssets().open(filePath);
    }

    @Override
    public void writeToJson(JsonObject json, String prefix) {
        // The key is the prefix plus ".filePath", so the prefix "overlay" gives
        // "overlay.filePath".
        json.addProperty(prefix + ".filePath", filePath);
    }

    @Override
    public void appendToBuilder(StringBuilder sb, String prefix) {
        sb.append(prefix).append(".filePath=");
        ValueFormatter.appendValue(sb, filePath);
    }
}
