/*
 * Walks ExampleActivity through a full life under Robolectric with the Choreographer paused, so
 * frames come only from frames() and each step sees a known number of them. A host log line marks
 * each stage before it runs. At the end, the lines under the example's, the host's and the runtime
 * tags are printed in the order they were written, as one interleaved trace.
 */
package design.spline.example

import android.graphics.SurfaceTexture
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import design.spline.runtime.SplineEventName
import design.spline.runtime.SplineView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog

/**
 * The host's part of the example, with Robolectric in place of a device: it starts ExampleActivity,
 * gives its SplineView a SurfaceTexture as the framework would, steps frames, sends input, pauses,
 * resumes and destroys the activity, then prints what the example, the host and the engine
 * stand-in logged. README: mvn -B -q test -Dtest=RunExample
 */
@RunWith(RobolectricTestRunner::class)
class RunExample {
    private val looper = shadowOf(Looper.getMainLooper())

    /**
     * With the Choreographer paused, each 20 ms advance of the main looper yields one frame, so
     * frames(2) means two frame callbacks.
     */
    private fun frames(count: Int) = repeat(count) { looper.idleFor(Duration.ofMillis(20)) }

    private fun host(step: String) = Log.i("host", step)

    @Test
    fun run() {
        // Must come before setup, or the activity's first frames would run on their own schedule.
        ShadowChoreographer.setPaused(true)
        // setup() takes the activity through create, start and resume, so its lifecycle is RESUMED
        // before any surface exists.
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        frames(1) // lays the window out
        val view = activity.get().requireViewById<SplineView>(R.id.spline)
        val texture = SurfaceTexture(0)
        view.setSurfaceTexture(texture)
        // A load waits for a surface, so this call is what lets the scene start loading.
        view.onSurfaceTextureAvailable(texture, view.width, view.height)
        // Engine creation runs off the main thread and ends on the main looper.
        for (i in 0 until 500) {
            // The first line under the example's tag is logged in onComplete, so it marks the
            // load's end. The loop gives up silently after 500 tries, about five seconds of
            // sleeping.
            if (ShadowLog.getLogsForTag(ExampleActivity.TAG).isNotEmpty()) break
            Thread.sleep(10)
            looper.idle()
        }
        frames(1)
        host("emit mouseDown on Cube")
        // Emitted events reach listeners on a frame, hence the frames(1) after.
        view.emitEvent(SplineEventName.mouseDown, "Cube")
        frames(1)
        host("touch and key")
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40f, 60f, 0))
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
        host("pause")
        // With the lifecycle paused the view sends the engine no frames, so the two frames after
        // leave no frame lines in the trace.
        activity.pause()
        frames(2)
        host("resume")
        activity.resume()
        frames(1)
        host("destroy")
        // Robolectric's controller needs pause and stop before destroy. Destroy then ends the
        // engine through the lifecycle.
        activity.pause().stop().destroy()
        for (line in ShadowLog.getLogs()) {
            if (line.tag in listOf(ExampleActivity.TAG, "host", "runtime")) println("${line.tag}: ${line.msg}")
        }
    }
}
