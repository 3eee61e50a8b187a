/*
 * Holds share settings as nullable fields and resolves most of them to defaults on read: strategy
 * LINK, a stock message and modal title, and fallback image 0. createShare builds a Share from the
 * raw url and data plus a given referral code. The same settings are also written as prefixed JSON
 * properties and as space-separated key=value text. Both forms report only the size of data and
 * the kind and extension of the fallback image, never their contents.
 */
package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.DrawableRes;

import com.google.gson.JsonObject;

import java.util.Map;

class ImmutableShareConfig implements JsonPropertyWriter {

  String recordingId;
  Uri url;
  Map<String, Object> data;
  SharingStrategy strategy;
  @DrawableRes Integer fallbackImage;
  String fallbackImageAsset;
  String message;
  String modalTitle;

  @Keep
  @NonNull
  public String getRecordingId() {
    return recordingId == null ? "" : recordingId;
  }

  @Keep
  @Nullable
  public Uri getUrl() {
    return url;
  }

  @Keep
  @Nullable
  public Map<String, Object> getData() {
    return data;
  }

  @Keep
  @NonNull
  public SharingStrategy getStrategy() {
    // An unset strategy resolves to LINK.
    return strategy == null ? SharingStrategy.LINK : strategy;
  }

  @Keep
  @NonNull
  public String getMessage() {
    String msgOut = message;
    if (message == null) {
      msgOut = "Check out this game I'm playing!";
    }
    return msgOut;
  }

  @Keep
  @NonNull
  public String getModalTitle() {
    String modalTitleOut = modalTitle;
    if (modalTitle == null) {
      modalTitleOut = "Share GIF";
    }
    return modalTitleOut;
  }

  @Keep
  public int getFallbackImage() {
    // 0 means no drawable fallback is set.
    return fallbackImage == null ? 0 : fallbackImage;
  }

  @Keep
  @Nullable
  public String getFallbackImageAsset() {
    return fallbackImageAsset;
  }

  @NonNull
  Share createShare(@NonNull ReferralCode referralCode) {
    // Passes the raw url and data, so null stays null here.
    return new Share(url, data, referralCode);
  }

  @Override
  public void writeToJson(@NonNull JsonObject json, @NonNull String prefix) {
    // Only the entry count is written; missing data counts as 0.
    json.addProperty(prefix + ".dataSize", data != null ? data.size() : 0);
    String fallbackImageAsset = getFallbackImageAsset();
    // A drawable fallback wins over an asset path. With neither set, no fallback key is written.
    if (getFallbackImage() != 0) {
      json.addProperty(prefix + ".fallback", "bitmap");
    } else if (fallbackImageAsset != null) {
      json.addProperty(prefix + ".fallback", "path");
      json.addProperty(prefix + ".fallbackExt",
          ThreadUtils.getExtension(fallbackImageAsset));
    }
    // Writes the raw fields, so an unset message or title does not become the default text.
    json.addProperty(prefix + ".message", message);
    json.addProperty(prefix + ".modalTitle", modalTitle);
    json.addProperty(prefix + ".strategy", getStrategy().toString());
    if (url != null) {
      json.addProperty(prefix + ".url", url.toString());
    }
  }

  @Override
  public void appendToBuilder(@NonNull StringBuilder sb, @NonNull String prefix) {
    String fallbackImageAsset = getFallbackImageAsset();
    sb.append(prefix).append(".dataSize=").append(data != null ? data.size() : 0).append(" ");
    // The key is always written. With no fallback its value is empty, giving for example
    // "p.fallback= p.message=...".
    sb.append(prefix).append(".fallback=");
    if (getFallbackImage() != 0) {
      sb.append("bitmap");
    } else if (fallbackImageAsset != null) {
      // The space ends the "path" value before the extension key; the following " " on the message
      // line separates the next key.
      sb.append("path").append(" ");
      sb.append(prefix).append(".fallbackExt=").append(ThreadUtils.getExtension(fallbackImageAsset));
    }
    sb.append(" ").append(prefix).append(".message=");
    ValueFormatter.appendValue(sb, message);
    sb.append(" ").append(prefix).append(".modalTitle=");
    ValueFormatter.appendValue(sb, modalTitle);
    sb.append(" ").append(prefix).append(".strategy=").append(getStrategy().toString());
    sb.append(" ").append(prefix).append(".url=");
    // ValueFormatter handles null, so an absent url still writes the key.
    ValueFormatter.appendValue(sb, url != null ? url.toString() : null);
  }

  @Override
  public String toString() {
    // Data entries are joined with commas and the trailing comma is dropped. For example, {a=1,
    // b=2} becomes "(a=1,b=2)" and an empty map becomes "()".
    StringBuilder sb = new StringBuilder("ShareConfig(");
    sb.append("recordingId=").append(recordingId);

    sb.append(",strategy=");
    sb.append(strategy == null ? "null" : strategy.name());

    sb.append(",fallbackImageAsset=");
    sb.append(fallbackImageAsset == null ? "null" : fallbackImageAsset);

    sb.append(",fallbackImage=");
    sb.append(fallbackImage);

    sb.append(",url=");
    sb.append(url == null ? "null": url);

    sb.append(",data=");
    if (data == null) {
      sb.append("null");
    } else {
      sb.append("(");
      for (Map.Entry<String, Object> e : data.entrySet()) {
        sb.append(e.getKey()).append("=").append(e.getValue()).append(",");
      }
      // Remove trailing comma
      if (!data.isEmpty()) {
        sb.deleteCharAt(sb.length() - 1);
      }
      sb.append(")");
    }

    sb.append(",modalTitle=");
    if (modalTitle == null) {
      sb.append("null");
    } else {
      // The title is quoted only when set; unset is shown as a bare null.
      sb.append("\"").append(modalTitle).append("\"");
    }
    sb.append(")");
    return sb.toString();
  }
}
