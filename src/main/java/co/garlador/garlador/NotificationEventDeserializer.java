/*
 * Builds a concrete notification event from a JSON object, picking the subclass from its "type"
 * field. The shared fields isFirstSession, createdAt and share are read first through the Gson
 * context. The optional "data" object then supplies the other user's id for the chosen subtype.
 */
package co.garlador.garlador;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.Date;

class NotificationEventDeserializer implements JsonDeserializer<NotificationEvent> {
	@Override
	public NotificationEvent deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
		JsonObject obj = json.getAsJsonObject();
		NotificationType type = context.deserialize(obj.get("type"), NotificationType.class);
		// isFirstSession must be present, because a missing field makes get return null and
		// getAsBoolean then fails.
		boolean isFirstSession = obj.get("isFirstSession").getAsBoolean();
		Date createdAt = context.deserialize(obj.get("createdAt"), Date.class);
		Share share = context.deserialize(obj.get("share"), Share.class);
		JsonElement dataElement = obj.get("data");
		JsonObject data = dataElement == null ? null : dataElement.getAsJsonObject();
		NotificationEvent notificationEvent;

		switch (type) {
			case SENT_SHARE_OPENED:
				String receiverUserId = "";
				if (data != null) {
					JsonElement userIdElement = data.get("receiverUserId");
					// If data or receiverUserId is missing, the id stays an empty string rather
					// than null.
					receiverUserId = userIdElement == null? "" : userIdElement.getAsString();
				}
				notificationEvent = new SentShareOpenedEvent(isFirstSession, receiverUserId, share, createdAt);
				break;
			case RECEIVED_SHARE_OPENED:
				String senderUserId = "";
				if (data != null) {
					JsonElement senderUserIdElement = data.get("senderUserId");
					senderUserId = senderUserIdElement == null? "" : senderUserIdElement.getAsString();
				}
				notificationEvent = new ReceivedShareOpenedEvent(isFirstSession, senderUserId, share, createdAt);
				break;
			default:
				// Any other type stops deserialization with an exception.
				throw new RuntimeException("Unknown notification type: " + type);
		}
		// Sets the base-class timestamp directly, whatever the subclass constructor did with it.
		notificationEvent.setCreatedAt(createdAt);
		return notificationEvent;
	}
}
