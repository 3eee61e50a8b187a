/*
 * Reads the overlay image from a raw resource by its id. The id is written as a number under the
 * prefix plus ".drawableResource", both in JSON and in the text description.
 */
package co.garlador.garlador;

import android.content.Context;

import com.google.gson.JsonObject;

import java.io.InputStream;

/** A last-frame overlay from a drawable resource. */
final class DrawableFrameOverlay extends FrameOverlay {
    final int drawableResource;

    DrawableFrameOverlay(int drawableResource) {
        this.drawableResource = drawableResource;
    }

    @Override
    InputStream openStream(Context context) {
        // openRawResource reports an unknown id with Resources.NotFoundException, which is
        // unchecked, so this override declares no IOException.
        return context.getResources().openRawResource(drawableResource);
    }

    @Override
    public void writeToJson(JsonObject json, String prefix) {
        json.addProperty(prefix + ".drawableResource", drawableResource);
    }

    @Override
    public void appendToBuilder(StringBuilder sb, String prefix) {
        sb.append(prefix).append(".drawableResource=").append(drawableResource);
    }
}
