/*
 * Declares the Java side of the native methods in a library named "runtime", which is loaded when
 * the class initializes. engineCreate takes a Surface and a data Buffer and returns a long engine
 * handle. Most later calls, engineDestroy included, take that handle as their first argument. The
 * calls cover surface lifecycle, touch, hover, scroll and key input, playback, object and variable
 * access, event emission, and reading the per-frame event list by index.
 */
package design.spline.runtime;

import android.content.Context;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;

class RustBridge {
  static Context context;

  static {
    // Runs once, before any native method here can be called; if the library cannot be found,
    // class initialization fails with UnsatisfiedLinkError.
    System.loadLibrary("runtime");
  }

  static native void engineInit(Context context);
  /**
   * The returned handle is the engine value that the other calls in this class receive.
   */
  static native long engineCreate(Surface surface, Buffer data);
  static native void engineDestroy(long engine);

  static native void surfaceCreateEvent(long engine, Surface surface);
  static native void surfaceDestroyEvent(long engine);
  static native void surfaceFrameEvent(long engine);
  static native void surfaceResizeEvent(long engine, int width, int height, float density);

  /**
   * The layout of the points buffer is defined by the native side, so writers of this buffer must
   * match it.
   */
  static native void touchStartEvent(long engine, ByteBuffer points, int count);
  static native void touchEndEvent(long engine, ByteBuffer points, int count);
  static native void touchMoveEvent(long engine, ByteBuffer points, int count);
  static native void hoverEnterEvent(long engine, float x, float y);
  static native void hoverLeaveEvent(long engine, float x, float y);
  static native void hoverMoveEvent(long engine, float x, float y);
  static native void scrollEvent(long engine, float x, float y);
  static native void keyDownEvent(long engine, String text);
  static native void keyUpEvent(long engine, String text);

  static native void stop(long engine);
  static native void play(long engine);

  static native void setBackgroundColor(long engine, float r, float g, float b, float a);
  static native void setZoom(long engine, float zoom);

  static native boolean hasObject(long engine, String id);
  static native String findObjectByName(long engine, String name);
  static native String objectGetName(long engine, String id);
  static native void objectSetName(long engine, String id, String value);
  /**
   * field is an integer code chosen by the caller.
   */
  static native float objectGetNumber(long engine, String id, int field);
  static native boolean objectSetNumber(long engine, String id, int field, float value);

  static native boolean hasVariable(long engine, String name);
  static native String getStringVariable(long engine, String name);
  static native void setStringVariable(long engine, String name, String value);
  static native float getNumberVariable(long engine, String name);
  static native void setNumberVariable(long engine, String name, float value);
  static native boolean getBooleanVariable(long engine, String name);
  static native void setBooleanVariable(long engine, String name, boolean value);

  static native void emitEvent(long engine, int kind, String name);
  static native void emitEventReverse(long engine, int kind, String name);

  /**
   * Frame events are read by index; getFrameEventsCount gives the number of entries, and
   * clearFrameEvents is declared alongside them.
   */
  static native int getFrameEventsCount(long engine);
  static native int getFrameEventType(long engine, int index);
  static native String getFrameEventTargetId(long engine, int index);
  static native void clearFrameEvents(long engine);
}
