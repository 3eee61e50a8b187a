/*
 * Converts Share objects to and from JSON objects for Gson, acting as both serializer and
 * deserializer. serialize writes the referral code under "id" when it carries a user id, otherwise
 * under "shareId", and deserialize reverses that to rebuild the code. Dates go through a new
 * IsoDateFormat on each call. On reading, absent keys leave the Share with whatever its
 * constructor set, except url, which defaults to "/". The constructor reads the referral code
 * factory from the Components singleton, so that must be available first.
 */
package co.garlador.garlador;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

class ShareSerializer implements JsonSerializer<Share>, JsonDeserializer<Share> {
    private final ReferralCodeFactory referralCodeFactory;

    /**
     * An anonymous TypeToken subclass captures the generic String-to-Object map type so Gson keeps
     * its type arguments; ShareConfig.dataAsJson also parses with it.
     */
    final static Type mapType = new TypeToken<Map<String, Object>>() {
    }.getType();

    ShareSerializer() {
        // Reads the factory from the Garlador singleton, so it must exist before a serializer is
        // built.
        this.referralCodeFactory = Components.getInstance().referralCodeFactory();
    }

    @Override
    public JsonElement serialize(Share share, Type shareType, JsonSerializationContext context) {
        // Each call builds its own formatter because java.text.DateFormat holds mutable state and
        // is not thread-safe.
        DateFormat formatter = new IsoDateFormat();
        JsonObject jShare = new JsonObject();

        ReferralCode code = share.getReferralCode();
        // The key chosen here decides the path in deserialize: "id" goes through
        // referralCodeFactory.fromId, while "shareId" becomes a ReferralCode with a null first
        // argument.
        if (code.hasUserId()) {
            jShare.add("id", new JsonPrimitive(code.toString()));
        } else {
            jShare.add("shareId", new JsonPrimitive(code.getShareId()));
        }
        jShare.add("url", new JsonPrimitive(share.getUrl().toString()));
        jShare.add("state", context.serialize(share.getState(), ShareState.class));
        jShare.add("isSubmitted", new JsonPrimitive(share.isSubmitted()));
        // A missing timestamp is written as an explicit JSON null rather than being left out.
        jShare.add("createdAt", share.getCreatedAt() != null ? new JsonPrimitive(formatter.format(share.getCreatedAt())) : JsonNull.INSTANCE);
        jShare.add("updatedAt", share.getUpdatedAt() != null ? new JsonPrimitive(formatter.format(share.getUpdatedAt())) : JsonNull.INSTANCE);
        // Only the fallback case is written; deserialize calls markFallback whenever "gifState" is
        // present, whatever its value.
        if (share.isFallback()) {
            jShare.add("gifState", new JsonPrimitive("fallback"));
        }
        if (share.getMediaId() != null) {
            jShare.add("mediaId", new JsonPrimitive(share.getMediaId()));
        }

        jShare.add("data", context.serialize(share.getData()));

        String baseUrl = share.getBaseUrl();
        if (baseUrl != null) {
            jShare.add("baseUrl", new JsonPrimitive(baseUrl));
        }
        return jShare;
    }

    @Override
    public Share deserialize(JsonElement jsonElement, Type shareType, JsonDeserializationContext context) {
        DateFormat formatter = new IsoDateFormat();
        JsonObject jShare = jsonElement.getAsJsonObject();

        // "/" is the default when the JSON has no url, so Uri.parse always receives a string.
        String url = "/";
        if (jShare.get("url") != null) {
            url = jShare.get("url").getAsJsonPrimitive().getAsString();
        }
        // When "data" is absent the share gets an empty map, not null.
        Map<String, Object> data = new HashMap<>();
        if (jShare.get("data") != null) {
            data = context.deserialize(jShare.get("data").getAsJsonObject(), mapType);
        }

        ReferralCode code;
        if (jShare.get("id") != null) {
            String id = jShare.get("id").getAsJsonPrimitive().getAsString();
            code = referralCodeFactory.fromId(id);
        } else {
            JsonElement shareId = jShare.get("shareId");
            // Without either key the share cannot be identified, so parsing stops with a
            // JsonParseException.
            if (shareId == null) {
                throw new JsonParseException("Serialized share missing one of the required " +
                        "properties id or shareId");
            } else {
                code = new ReferralCode(null, shareId.getAsJsonPrimitive().getAsString());
            }
        }

        Share share = new Share(Uri.parse(url), data, code);
        if (jShare.get("state") != null) {
            share.setState(context.<ShareState>deserialize(jShare.get("state"), ShareState.class));
        }

        if (jShare.get("createdAt") != null) {
            String createdAt = jShare.get("createdAt").getAsJsonPrimitive().getAsString();
            // DateFormat.parse with a ParsePosition returns null instead of throwing on
            // unparseable text, so createdAt can be set to null here.
            Date createdAtDate = formatter.parse(createdAt, new ParsePosition(0));
            share.setCreatedAt(createdAtDate);
        }

        if (jShare.get("updatedAt") != null) {
            String updatedAt = jShare.get("updatedAt").getAsJsonPrimitive().getAsString();
            Date updatedAtDate = formatter.parse(updatedAt, new ParsePosition(0));
            share.setUpdatedAt(updatedAtDate);
        }
        if (jShare.get("isSubmitted") != null) {
            boolean isSubmitted = jShare.get("isSubmitted").getAsJsonPrimitive().getAsBoolean();
            share.setSubmitted(isSubmitted);
        }
        if (jShare.get("gifState") != null) {
            share.markFallback();
        }
        if (jShare.get("mediaId") != null) {
            share.setMediaId(jShare.get("mediaId").getAsString());
        }
        JsonElement baseUrl = jShare.get("baseUrl");
        if (baseUrl != null) {
            share.setBaseUrl(baseUrl.getAsString());
        }
        return share;
    }
}
