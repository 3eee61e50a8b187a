package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * Callbacks for link and share events. EventListener supplies logging defaults, so subclasses
 * override only the ones they need.
 */
public interface BaseEventListener extends Listener {

  @Keep
  void linkClicked(@NonNull LinkClickedEvent event);

  @Keep
  void receivedShareOpened(@NonNull ReceivedShareOpenedEvent event);

  @Keep
  void sentShareOpened(@NonNull SentShareOpenedEvent event);

  /** Called when a share finished successfully. */
  @Keep
  void shareCompleted();

  /** Called when the user dismisses the share modal. */
  @Keep
  void shareDismissed();

  /** Called when a share possibly finished successfully. */
  @Keep
  void sharePossiblyCompleted();
}
