/*
 * Carries the URI of a clicked link and an optional referral code. It stays Java-serializable
 * through a custom stream form that writes the URI as its string and the referral code as an
 * object.
 */
package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Locale;

public final class LinkClickedEvent implements Serializable {

  private static final long serialVersionUID = 1L;

  private Uri url;
  private ReferralCode referralCode;

  LinkClickedEvent(@NonNull Uri url, @Nullable ReferralCode referralCode) {
    this.url = url;
    this.referralCode = referralCode;
  }

  /**
   * Fields must be read in the order writeObject wrote them: the URL string first, then the
   * referral code.
   */
  private void readObject(ObjectInputStream ois)
      throws IOException, ClassNotFoundException {
    // Parses the string written by writeObject back into a Uri.
    url = Uri.parse((String)ois.readObject());
    referralCode = (ReferralCode) ois.readObject();
  }

  private void writeObject(ObjectOutputStream oos) throws IOException {
    oos.writeObject(this.url.toString());
    oos.writeObject(this.referralCode);
  }

  @Keep
  @Nullable
  public ReferralCode getReferralCode() {
    return this.referralCode;
  }

  @Keep
  @NonNull
  public Uri getUrl() {
    return this.url;
  }

  @Override
  public String toString() {
    return String.format(
        Locale.ENGLISH,
        "LinkClickedEvent(url=\"%s\", referralCode=%s)",
        getUrl(),
        referralCode != null ? referralCode.toString(true) : null
    );
  }
}
