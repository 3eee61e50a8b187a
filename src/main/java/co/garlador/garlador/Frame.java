package co.garlador.garlador;

import androidx.annotation.Keep;

import java.nio.ByteBuffer;

/**
 * Container for an image frame whose pixel buffer is held by native code.
 */
final class Frame {

  @Keep
  ByteBuffer bytes;
  @Keep
  int width;
  @Keep
  int height;

  public Frame(int width, int height) {
    this.width = width;
    this.height = height;
  }

  /**
   * Release the native pixel buffer of the frame.
   */
  void release() {
    // The native buffer is freed first, then the Java reference is dropped so the freed memory is
    // not read.
    JNI.getInstance().releaseFrame(this);
    bytes = null;
  }

}
