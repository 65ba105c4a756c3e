/*
 * Drives SplineView under Robolectric, where each test shows a view, starts a load, waits with
 * await for its callback and then steps frames by hand. The engine's side is checked through its
 * log lines under the "runtime" tag, read in order by engineLog. Tests cover the resource, buffer
 * and URL load paths, callbacks set late, object and variable access, events, touch, hover, scroll
 * and key input, lifecycle and visibility, and surface changes. Engine creation runs on another
 * thread, so every wait must also idle the main looper for its result to land.
 */
package design.spline.runtime

import android.app.Activity
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import com.android.volley.CacheDispatcher
import com.android.volley.NetworkDispatcher
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowKeyEvent
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SplineViewTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * With the Choreographer paused, frames run only when frames() advances the looper, so the
     * frame counts in the tests are exact.
     */
    @Before
    fun stepFramesByHand() = ShadowChoreographer.setPaused(true)

    /** The host's part: a TextureView gets no SurfaceTexture here, so lay it out and give it one as the framework would. */
    private fun show(view: SplineView, width: Int = 100, height: Int = 200): SplineView {
        // Nothing measures this view, so layout gives it its size. That size reaches the engine:
        // the defaults 100 and 200 show up as "surfaceResize 100 200 1".
        view.layout(0, 0, width, height)
        val texture = SurfaceTexture(0)
        view.setSurfaceTexture(texture)
        view.onSurfaceTextureAvailable(texture, width, height)
        return view
    }

    /** Engine creation runs off the main thread and ends on the main looper. */
    private fun await(ended: () -> Boolean) {
        // Checks before each sleep, so a load that has already ended returns at once. Idling lets
        // callbacks posted by the background work run. At most 500 tries of 10 ms each, about five
        // seconds, before the test fails.
        repeat(500) {
            if (ended()) return
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        fail("the load did not end")
    }

    private fun loaded(): SplineView {
        val view = show(SplineView(context))
        var completed = false
        // The load is started after show, so a surface already exists and only the engine's
        // creation is awaited.
        view.loadResource(R.raw.scene, onComplete = { completed = true })
        await { completed }
        return view
    }

    /**
     * A direct buffer with one byte per character, which fits the ASCII scene texts used here. An
     * empty text gives a zero-capacity buffer, which the engine refuses.
     */
    private fun scene(text: String) = ByteBuffer.allocateDirect(text.length).put(text.toByteArray())

    private fun frames(count: Int) = repeat(count) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    private fun engineLog() = ShadowLog.getLogsForTag("runtime").map { it.msg }

    @Test
    fun inflatedWithSplineResourceLoadsOnceTheSurfaceIsAvailable() {
        // The attribute alone starts nothing: the load waits until show supplies a surface.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.splineResource, "@raw/scene").build()
        val view = SplineView(context, attrs)
        var completed = false
        view.onComplete = { completed = true }
        // Before any load, lookups return null instead of throwing.
        assertNull(view.findObjectByName("Cube"))
        show(view)
        await { completed }
        assertEquals("6c1f0a52", view.findObjectByName("Cube")!!.uuid)
        assertTrue(engineLog().contains("surfaceResize 100 200 1"))
    }

    @Test
    fun loadResourceReportsAMissingId() {
        var error: SplineLoadError? = null
        // No show and no await: the error is already set when loadResource returns, because the
        // missing id fails before any engine work.
        SplineView(context).loadResource(0x7f0fffff, onError = { error = it })
        assertTrue(error is SplineLoadError.ResourceNotFound)
    }

    @Test
    fun loadBufferCompletesOrReportsARefusedBuffer() {
        val view = show(SplineView(context))
        var error: SplineLoadError? = null
        // Text that is not a scene is refused at engine creation, which is reported as
        // EngineCreationFailed.
        view.loadBuffer(scene("not a scene"), onError = { error = it })
        await { error != null }
        assertEquals(SplineLoadError.EngineCreationFailed, error)
        var completed = false
        view.loadBuffer(scene("number n 1"), onComplete = { completed = true })
        await { completed }
        assertTrue(view.hasVariable("n"))
        // A live engine: a new scene replaces it, and a refused one is reported while it stays.
        completed = false
        // No callbacks are passed here, yet await on completed still ends. The view keeps the
        // onComplete and onError from the earlier load, which is why completed and error are reset
        // before each wait.
        view.loadBuffer(scene("number m 2"))
        await { completed }
        assertFalse(view.hasVariable("n"))
        error = null
        view.loadBuffer(scene(""))
        await { error != null }
        assertTrue(view.hasVariable("m"))
        // With the surface gone, a new scene waits for the next surface.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.setContentView(view)
        // The frame attaches the view and gives it a real parent, so the removal below takes its
        // surface away.
        frames(1)
        (view.parent as ViewGroup).removeView(view)
        completed = false
        view.loadBuffer(scene("number k 3"))
        // The new surface starts the load that was left waiting. It completes through the kept
        // onComplete.
        show(view)
        await { completed }
        assertTrue(view.hasVariable("k"))
    }

    @Test
    fun callbacksSetAfterTheLoadEndedFireAtOnce() {
        val view = loaded()
        var completed = false
        view.onComplete = { completed = true }
        // Checked with no await or frame: setting onComplete on a loaded view runs the callback
        // within the setter.
        assertTrue(completed)
        val failed = show(SplineView(context))
        var first: SplineLoadError? = null
        failed.loadBuffer(scene(""), onError = { first = it })
        await { first != null }
        var error: SplineLoadError? = null
        failed.onError = { error = it }
        // The error stored by the failed load is replayed to the callback set afterwards, the same
        // value the first listener received.
        assertEquals(SplineLoadError.EngineCreationFailed, error)
    }

    @Test
    fun objectsAreFoundAndTheirPropertiesReadAndWritten() {
        assertNull(SplineView(context).findObjectById("6c1f0a52"))
        val view = loaded()
        assertNull(view.findObjectById("nope"))
        assertNull(view.findObjectByName("nope"))
        val cube = view.findObjectById("6c1f0a52")!!
        assertEquals("Cube", cube.name)
        assertTrue(cube.visible)
        assertEquals(Vector3(1f, 1f, 1f), cube.scale)
        // Writes go to the engine. The object found again as "Box" has the same uuid, so it is the
        // same object, renamed.
        cube.name = "Box"
        cube.visible = false
        cube.position = Vector3(1f, 2f, 3f)
        cube.rotation = Vector3(4f, 5f, 6f)
        cube.scale = Vector3(7f, 8f, 9f)
        cube.intensity = 0.5f
        val box = view.findObjectByName("Box")!!
        assertEquals("6c1f0a52", box.uuid)
        assertFalse(box.visible)
        assertEquals(Vector3(1f, 2f, 3f), box.position)
        assertEquals(Vector3(4f, 5f, 6f), box.rotation)
        assertEquals(Vector3(7f, 8f, 9f), box.scale)
        assertEquals(0.5f, box.intensity)
        // Light's position is untouched by the writes to the cube, which shows the writes stay on
        // their own object.
        assertEquals(Vector3(0f, 0f, 0f), view.findObjectByName("Light")!!.position)
    }

    @Test
    fun variablesAreReadAndWritten() {
        // A view with nothing loaded reports no variables rather than failing.
        assertFalse(SplineView(context).hasVariable("title"))
        val view = loaded()
        assertEquals("Hello scene", view.getStringVariable("title"))
        assertEquals(3f, view.getNumberVariable("count"))
        assertTrue(view.getBooleanVariable("lit"))
        assertFalse(view.hasVariable("missing"))
        // A missing string variable reads as null.
        assertNull(view.getStringVariable("missing"))
        view.setStringVariable("title", "Bye")
        view.setNumberVariable("count", 4.5f)
        view.setBooleanVariable("lit", false)
        assertEquals("Bye", view.getStringVariable("title"))
        assertEquals(4.5f, view.getNumberVariable("count"))
        assertFalse(view.getBooleanVariable("lit"))
        assertTrue(view.hasVariable("count"))
    }

    /** Serves the test scene on loopback for the length of [block]. */
    private fun serving(block: (url: String) -> Unit) {
        // Port 0 lets the system pick a free port, read back from server.address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/scene") { exchange ->
            val body = context.resources.openRawResource(R.raw.scene).readBytes()
            exchange.sendResponseHeaders(200, body.size.toLong())
            // Closing the body ends the exchange, so the client sees a complete response of
            // body.size bytes.
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            block("http://127.0.0.1:${server.address.port}/scene")
        } finally {
            // Stopping with a delay of 0 waits for no open exchanges, so the next test starts
            // without a server.
            server.stop(0)
        }
    }

    @Test
    fun builtWithSplineUrlDownloadsAndLoads() = serving { url ->
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.splineUrl, url).build()
        var completed = false
        val view = show(SplineView(context, attrs))
        // Set after show, while the download may already be under way. Either order works, since a
        // callback set after the load ended fires at once.
        view.onComplete = { completed = true }
        await { completed }
        assertEquals("9d3e7b10", view.findObjectByName("Light")!!.uuid)
    }

    @Test
    fun loadUrlLoadsOrReportsANetworkError() = serving { url ->
        var completed = false
        val view = show(SplineView(context))
        view.loadUrl(url, onComplete = { completed = true }, onError = { fail("$it") })
        await { completed }
        assertTrue(view.hasVariable("lit"))
        // Opens a socket on a free loopback port and closes it at once, so a request to that port
        // is unlikely to find a listener and fails to connect.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        var error: SplineLoadError? = null
        SplineView(context).loadUrl("http://127.0.0.1:$closedPort/scene", onError = { error = it })
        await { error != null }
        // A failed connection is reported as Network, not EngineCreationFailed.
        assertTrue(error is SplineLoadError.Network)
        // Each load's request queue is stopped once its request has ended.
        await { Thread.getAllStackTraces().keys.none { it is NetworkDispatcher || it is CacheDispatcher } }
    }

    @Test
    fun eventsReachTheirListenersEachFrame() {
        val view = loaded()
        val targets = mutableListOf<String>()
        // Kept in a val so removeEventListener gets the very same function instance that was
        // added.
        val removed: (SplineEvent) -> Unit = { fail("a removed listener was called") }
        view.addEventListener(SplineEventName.mouseDown) { targets.add(it.target.uuid) }
        view.addEventListener(SplineEventName.mouseDown, removed)
        view.removeEventListener(SplineEventName.mouseDown, removed)
        view.findObjectByName("Cube")!!.emitEvent(SplineEventName.mouseDown)
        // Listeners run during the frame, so the target is recorded only after frames(1).
        frames(1)
        assertEquals(listOf("6c1f0a52"), targets)
        view.emitEvent(SplineEventName.mouseDown, "Light")
        // No listener exists for keyDown, so only the Light's mouseDown adds to the list, giving
        // the two uuids below.
        view.emitEvent(SplineEventName.keyDown, "Cube")
        frames(1)
        assertEquals(listOf("6c1f0a52", "9d3e7b10"), targets)
        // Reverse events reach the engine without waiting for a frame. The view's call passes the
        // name given, while the object's call passes its uuid, as the two log lines show.
        view.emitEventReverse(SplineEventName.mouseUp, "Cube")
        view.findObjectByName("Light")!!.emitEventReverse(SplineEventName.start)
        assertTrue(engineLog().containsAll(listOf("emitEventReverse 1 Cube", "emitEventReverse 7 9d3e7b10")))
    }

    @Test
    fun playbackZoomAndBackgroundReachTheEngine() {
        val view = loaded()
        view.stop()
        view.play()
        view.setZoom(2.5f)
        view.setBackgroundColor(Color.valueOf(1f, 0.5f, 0f, 1f))
        // takeLast(4) checks both the values and the order: each call is logged as it is made, and
        // the colour goes through as its four components, 1, 0.5, 0 and 1.
        assertEquals(listOf("stop", "play", "setZoom 2.5", "setBackgroundColor 1 0.5 0 1"), engineLog().takeLast(4))
    }

    private fun motion(action: Int, vararg points: Pair<Float, Float>): MotionEvent {
        // Pointer ids equal their index, so the engine's "id:x,y" pairs line up with the points
        // passed in.
        val properties = Array(points.size) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first; y = points[it].second } }
        return MotionEvent.obtain(0, 0, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    }

    @Test
    fun touchesArePackedForTheEngine() {
        val view = loaded()
        view.onTouchEvent(motion(MotionEvent.ACTION_DOWN, 10f to 20f))
        // The pointer index 1 in the action bits marks the second pointer as the new one, so only
        // it is sent: "touchStart 1 1:30,40". The move that follows sends both pointers.
        view.onTouchEvent(motion(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10f to 20f, 30f to 40f))
        view.onTouchEvent(motion(MotionEvent.ACTION_MOVE, 11f to 21f, 31f to 41f))
        view.onTouchEvent(motion(MotionEvent.ACTION_UP, 11f to 21f))
        assertEquals(
            listOf("touchStart 1 0:10,20", "touchStart 1 1:30,40", "touchMove 2 0:11,21 1:31,41", "touchEnd 1 0:11,21"),
            engineLog().takeLast(4)
        )
    }

    @Test
    fun hoverAndScrollReachTheEngine() {
        // Hover enter, move and exit reach the engine as hoverEnter, hoverMove and hoverLeave,
        // each with its single point.
        val view = loaded()
        view.onHoverEvent(motion(MotionEvent.ACTION_HOVER_ENTER, 1f to 2f))
        view.onHoverEvent(motion(MotionEvent.ACTION_HOVER_MOVE, 3f to 4f))
        view.onHoverEvent(motion(MotionEvent.ACTION_HOVER_EXIT, 5f to 6f))
        val scroll = MotionEvent.PointerCoords().apply {
            setAxisValue(MotionEvent.AXIS_HSCROLL, 0.5f)
            setAxisValue(MotionEvent.AXIS_VSCROLL, -1f)
        }
        val properties = arrayOf(MotionEvent.PointerProperties())
        // A scroll is consumed, so true is returned, and both axes go through as given: 0.5 across
        // and -1 down.
        assertTrue(view.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, properties, arrayOf(scroll), 0, 0, 1f, 1f, 0, 0, 0, 0)))
        assertEquals(listOf("hoverEnter 1 2", "hoverMove 3 4", "hoverLeave 5 6", "scroll 0.5 -1"), engineLog().takeLast(4))
    }

    /** Robolectric's KeyEvent has no native key labels; this names each key code after KeyEvent's own constant. */
    @Implements(KeyEvent::class)
    class ShadowKeyLabels : ShadowKeyEvent() {
        companion object {
            @JvmStatic
            @Implementation
            fun nativeKeyCodeToString(keyCode: Int): String? = KeyEvent::class.java.fields
                .firstOrNull { it.name.startsWith("KEYCODE_") && it.getInt(null) == keyCode }?.name?.removePrefix("KEYCODE_")
        }
    }

    @Test
    @Config(shadows = [ShadowKeyLabels::class])
    fun keysReachTheEngineAsWords() {
        val enter = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)
        // Without a loaded scene the key is not consumed.
        assertFalse(SplineView(context).onKeyDown(KeyEvent.KEYCODE_ENTER, enter))
        val view = loaded()
        view.onKeyDown(KeyEvent.KEYCODE_ENTER, enter)
        view.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        view.onKeyUp(KeyEvent.KEYCODE_A, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A))
        // The engine receives its own key words, not KeyEvent's labels: ENTER becomes "Enter",
        // DPAD_LEFT "ArrowLeft" and A "a".
        assertEquals(listOf("keyDown Enter", "keyDown ArrowLeft", "keyUp a"), engineLog().takeLast(3))
    }

    private fun framesReachingTheEngine(): Int {
        // Counts only frames sent during the three stepped here. Each stepped frame sends one
        // "surfaceFrame" while the view runs, so the result is 3 when running and 0 when stopped.
        val before = engineLog().count { it == "surfaceFrame" }
        frames(3)
        return engineLog().count { it == "surfaceFrame" } - before
    }

    @Test
    fun theViewFollowsItsLifecycleOwnerAndVisibility() {
        // An owner separate from the activity, so its state can be set directly without driving an
        // activity through its callbacks.
        val owner = object : LifecycleOwner {
            override val lifecycle = LifecycleRegistry(this)
        }
        owner.lifecycle.currentState = Lifecycle.State.RESUMED
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = loaded()
        // Set on the view itself before attaching, so the view follows this owner rather than
        // anything above it.
        view.setViewTreeLifecycleOwner(owner)
        activity.setContentView(view)
        assertEquals(3, framesReachingTheEngine())
        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        assertEquals(0, framesReachingTheEngine())
        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        assertEquals(3, framesReachingTheEngine())
        view.visibility = View.INVISIBLE
        assertEquals(0, framesReachingTheEngine())
        view.visibility = View.VISIBLE
        assertEquals(3, framesReachingTheEngine())
        // Setting DESTROYED destroys the engine at once, with no frame needed, as the last log
        // line shows.
        owner.lifecycle.currentState = Lifecycle.State.DESTROYED
        assertEquals("engineDestroy", engineLog().last())
        // Once destroyed, play neither starts frames nor logs anything further to the engine.
        view.play()
        assertEquals(0, framesReachingTheEngine())
        assertEquals("engineDestroy", engineLog().last())
        val detached = loaded()
        detached.setViewTreeLifecycleOwner(owner)
        activity.setContentView(detached)
        // The count of 1 shows that only the attached view observes: replacing the content
        // detached the earlier view and removed its observer.
        assertEquals(1, owner.lifecycle.observerCount)
        activity.setContentView(View(context))
        // Replacing the content detaches the view, which removes its observer from the owner.
        assertEquals(0, owner.lifecycle.observerCount)
    }

    @Test
    fun surfaceChangesReachTheEngine() {
        val view = loaded()
        // The new size is forwarded as given: 300 and 400 become "surfaceResize 300 400 1".
        view.onSurfaceTextureSizeChanged(view.surfaceTexture!!, 300, 400)
        assertEquals("surfaceResize 300 400 1", engineLog().last())
        // Returning true tells TextureView to release the texture itself, and the engine logs
        // surfaceDestroy.
        assertTrue(view.onSurfaceTextureDestroyed(view.surfaceTexture!!))
        assertEquals("surfaceDestroy", engineLog().last())
        assertEquals(0, framesReachingTheEngine())
        // A new surface brings surfaceCreate and then a resize with the new size, and frames reach
        // the engine again.
        show(view, 50, 60)
        assertEquals(listOf("surfaceCreate", "surfaceResize 50 60 1"), engineLog().takeLast(2))
        assertEquals(3, framesReachingTheEngine())
    }
}
