/*
 * Inflates the example layout and, once its SplineView reports the scene loaded, moves the Cube,
 * logs two scene variables and logs each mouseDown the scene reports. Each platform callback feeds
 * the LifecycleRegistry: after super on the way up, before super on the way down, so the
 * registry's state never runs ahead of the activity's own.
 */
package design.spline.example

import android.app.Activity
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import design.spline.runtime.SplineEventName
import design.spline.runtime.SplineView
import design.spline.runtime.Vector3

/**
 * An app screen that shows a scene with SplineView and works with it once it has loaded. It is its
 * own LifecycleOwner, set on the view tree as androidx.activity does, so the view follows it.
 */
class ExampleActivity : Activity(), LifecycleOwner {
    /**
     * Starts INITIALIZED; only the handleLifecycleEvent calls below move it, so a callback that
     * skipped its call would leave the view a step behind.
     */
    override val lifecycle = LifecycleRegistry(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before setContentView, so the SplineView inflated under the decor view finds this
        // owner on its view tree.
        window.decorView.setViewTreeLifecycleOwner(this)
        setContentView(R.layout.example)
        val splineView = requireViewById<SplineView>(R.id.spline)
        // Runs once the scene has loaded, or at once if it already has. findObjectByName returns
        // null for an unknown name, so the !! needs the scene to hold a Cube.
        splineView.onComplete = {
            Log.i(TAG, "scene loaded")
            val cube = splineView.findObjectByName("Cube")!!
            cube.position = Vector3(0f, 1f, 0f)
            Log.i(TAG, "found ${cube.name} (${cube.uuid}), moved to ${cube.position}")
            Log.i(TAG, "greeting: ${splineView.getStringVariable("greeting")}, speed: ${splineView.getNumberVariable("speed")}")
            splineView.addEventListener(SplineEventName.mouseDown) {
                Log.i(TAG, "mouseDown on ${it.target.name} (${it.target.uuid})")
            }
        }
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }

    companion object {
        const val TAG = "example"
    }
}
