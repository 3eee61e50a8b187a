/*
 * Gives each callback declared in BaseEventListener a default body that writes one info-level line
 * to the Android log, so a subclass overrides only the events it needs and the others are still
 * logged.
 */
package co.garlador.garlador;

import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/** Event listener that logs all event callbacks. */
@Keep
public abstract class EventListener implements BaseEventListener {

  /**
   * Every log line here uses this tag, so all event output can be filtered together.
   */
  private static final String TAG = "Garlador";

  @Override
  public void linkClicked(@NonNull LinkClickedEvent event) {
    Log.i(TAG, "Link clicked: " + event);
  }

  @Override
  public void receivedShareOpened(@NonNull ReceivedShareOpenedEvent event) {
    Log.i(TAG, "Received share opened: " + event);
  }

  @Override
  public void sentShareOpened(@NonNull SentShareOpenedEvent event) {
    Log.i(TAG, "Sent share opened: " + event);
  }

  @Override
  public void shareCompleted() {
    Log.i(TAG, "Share completed");
  }

  @Override
  public void shareDismissed() {
    Log.i(TAG, "Share dismissed");
  }

  @Override
  public void sharePossiblyCompleted() {
    Log.i(TAG, "Share possibly completed");
  }

}
