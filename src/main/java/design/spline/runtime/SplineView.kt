package design.spline.runtime

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.util.Log
import android.view.Choreographer
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import com.android.volley.toolbox.Volley
import java.io.IOException
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.Channels
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Android SplineView
 *
 * @param context
 * @param attrs
 * @param defStyleAttr
 */
class SplineView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextureView(context, attrs, defStyleAttr), TextureView.SurfaceTextureListener, Choreographer.FrameCallback, DefaultLifecycleObserver {

    private val devicePixelRatio: Float
    private var rustEngine: Long
    private val choreographer: Choreographer
    private val uiScope: CoroutineScope
    private var isPaused: Boolean
    private var isViewDestroyed: Boolean
    private var buffer: Buffer?
    private var loadResult: LoadResult? = null

    // Called when the file has loaded; invoked immediately if loading already completed
    var onComplete: (() -> Unit)? = null
        set(value) {
            // A listener set after loading finished still fires once, immediately.
            field = value
            if (loadResult is LoadResult.Complete) {
                value?.invoke()
            }
        }
    var onError: ((SplineLoadError) -> Unit)? = null
        set(value) {
            field = value
            when (val loadResult = loadResult) {
                is LoadResult.Failed -> value?.invoke(loadResult.error)
                else -> {
                    // nothing to do
                }
            }
        }

    // Store SurfaceTexture which is active when calling engineCreate.
    // If it doesn't match this.surfaceTexture after completion
    // then a new SurfaceTexture was created and we need to re-attach.
    private var surfaceTextureAtEngineCreate: SurfaceTexture?

    /**
     * Set paused state of SplineView
     *
     * @param value
     */
    private var paused: Boolean
        get() = isPaused
        set(value) {
            isPaused = value
            if (!value) {
                // A frame may still be pending from before a pause: posting only one keeps a single loop.
                choreographer.removeFrameCallback(this)
                choreographer.postFrameCallback(this)
            }
        }

    // Event Listeners map
    private val eventListeners = mutableMapOf<SplineEventName, MutableList<(SplineEvent) -> Unit>>()

    /**
     * The native engine is initialised once per process. A non-null RustBridge.context marks that
     * this has been done.
     */
    init {
        if (RustBridge.context == null) {
            RustBridge.context = context.applicationContext
            RustBridge.engineInit(context.applicationContext)
        }
        isViewDestroyed = false
        buffer = null
        devicePixelRatio = context.resources.displayMetrics.density
        choreographer = Choreographer.getInstance()
        uiScope = CoroutineScope(Dispatchers.Main)
        rustEngine = 0
        surfaceTextureAtEngineCreate = null
        isPaused = false
        setSurfaceTextureListener(this)
        isOpaque = false
        isFocusable = true
        isFocusableInTouchMode = true

        // Get the spline resource ID or URL from XML attributes
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.SplineView, 0, 0)
        try {
            // -1 means the attribute is absent. A resource attribute wins over a URL, and with
            // neither set nothing is loaded.
            val splineResId = a.getResourceId(R.styleable.SplineView_splineResource, -1)
            if (splineResId != -1) {
                loadResource(splineResId)
            } else {
                val splineUrl = a.getString(R.styleable.SplineView_splineUrl)
                if (splineUrl != null) {
                    loadUrl(splineUrl)
                }
            }
        } finally {
            a.recycle()
        }
    }

    /**
     * Load a Spline file to the SplineView using a resource Id from raw directory
     *
     * @param id
     * @param onComplete the callback method to be called when the spline file is loaded
     * @param onError: the callback method to be called when the spline file fails to load
     */
    fun loadResource(
        id: Int,
        onComplete: (() -> Unit)? = null,
        onError: ((SplineLoadError) -> Unit)? = null
    ) {
        beginLoad(onComplete, onError)
        val buffer = try {
            context.resources.openRawResource(id).use {
                // The buffer is sized from available() and filled with one channel read.
                val buffer: ByteBuffer = ByteBuffer.allocateDirect(it.available())
                val channel = Channels.newChannel(it)
                channel.read(buffer)
                buffer
            }
        } catch (e: Resources.NotFoundException) {
            // Missing resources and read failures are both reported as ResourceNotFound.
            notifyError(SplineLoadError.ResourceNotFound(e))
            return
        } catch (e: IOException) {
            notifyError(SplineLoadError.ResourceNotFound(e))
            return
        }
        loadBuffer(buffer)
    }

    /**
     * Load a Spline file to the SplineView using an URL
     *
     * @param url
     * @param onComplete the callback method to be called when the spline file is loaded
     * @param onError: the callback method to be called when the spline file fails to load
     */
    fun loadUrl(
        url: String,
        onComplete: (() -> Unit)? = null,
        onError: ((SplineLoadError) -> Unit)? = null
    ) {
        beginLoad(onComplete, onError)
        // Each call builds a new Volley request queue from the application context, and stops it
        // once its request has ended.
        val queue = Volley.newRequestQueue(context.applicationContext)
        val request = SplineFileRequest(
            url,
            { bytes ->
                queue.stop()
                if (this.buffer == null) {
                    // A direct buffer is used because the bytes are handed to native code.
                    val buffer = ByteBuffer.allocateDirect(bytes.size)
                    buffer.put(bytes)
                    loadBuffer(buffer)
                }
            },
            {
                queue.stop()
                it.printStackTrace()
                // Both the stack trace and the URL are logged before onError is called.
                Log.e("SplineView", "Unable to download spline file with URL: $url")
                notifyError(SplineLoadError.Network(it))
            })
        queue.add(request)
    }

    /**
     * Load a Spline file to the SplineView using an ByteBuffer
     *
     * @param buffer
     * @param onComplete the callback method to be called when the spline file is loaded
     * @param onError: the callback method to be called when the spline file fails to load
     */
    fun loadBuffer(
        buffer: Buffer,
        onComplete: (() -> Unit)? = null,
        onError: ((SplineLoadError) -> Unit)? = null
    ) {
        beginLoad(onComplete, onError)
        // Cache buffer until an engine is created from it, which replaces any existing engine
        this.buffer = buffer
        this.loadEngineAsync()
    }

    /**
     * Resets the state of this load attempt.
     */
    private fun beginLoad(
        onComplete: (() -> Unit)?,
        onError: ((SplineLoadError) -> Unit)?
    ) {
        // Clearing the result first stops the onComplete and onError setters below from replaying
        // the previous load's outcome.
        loadResult = null
        // Callbacks are replaced only when given, so listeners set earlier through the properties
        // survive a load call without arguments.
        if (onComplete != null) {
            this.onComplete = onComplete
        }
        if (onError != null) {
            this.onError = onError
        }
    }

    private fun notifyComplete() {
        loadResult = LoadResult.Complete
        onComplete?.invoke()
    }

    private fun notifyError(error: SplineLoadError) {
        loadResult = LoadResult.Failed(error)
        onError?.invoke(error)
    }

    /**
     * Load the spline async
     */
    private fun loadEngineAsync() {
        // Creation needs both a pending buffer and a live SurfaceTexture, so whichever of loading
        // and surface availability comes last starts it. A non-null surfaceTextureAtEngineCreate
        // means a creation is already in flight, and a second one is not started.
        if (buffer == null || surfaceTexture == null || surfaceTextureAtEngineCreate != null) return
        val buffer = this.buffer as Buffer
        this.surfaceTextureAtEngineCreate = surfaceTexture
        val surface = Surface(surfaceTexture)
        // The buffer is consumed here. This keeps a re-entrant call from creating a second engine,
        // and lets a download that finishes later be accepted again.
        this.buffer = null
        this.uiScope.launch {
            val engineResult = withContext(Dispatchers.Default) {
                RustBridge.engineCreate(surface, buffer)
            }
            // If the view has moved on to a new SurfaceTexture, the one used for creation was kept
            // alive by onSurfaceTextureDestroyed returning false, so it must be released here.
            val surfaceTextureDidChange = surfaceTexture != surfaceTextureAtEngineCreate
            if (surfaceTextureDidChange) {
                surfaceTextureAtEngineCreate?.release()
            }
            // Cleared before the early returns below, so a later surface callback can start
            // another creation.
            surfaceTextureAtEngineCreate = null

            // A zero result means creation failed. Any existing engine is kept, and the failure is
            // reported.
            if (engineResult != 0L) {
                // Destroy existing engine
                if (rustEngine != 0L) {
                    RustBridge.engineDestroy(rustEngine)
                }
                rustEngine = engineResult
            }
            // onDestroy ran while the engine was being built, so the new engine is destroyed
            // instead of being left without an owner.
            if (isViewDestroyed) {
                if (rustEngine != 0L) {
                    RustBridge.engineDestroy(rustEngine)
                }
                rustEngine = 0
                return@launch
            }
            if (engineResult == 0L) {
                notifyError(SplineLoadError.EngineCreationFailed)
                return@launch
            }
            // If the SurfaceTexture changed (now or during creation) we need to notify the engine
            if (surfaceTextureDidChange) {
                if (surfaceTexture != null) {
                    RustBridge.surfaceCreateEvent(rustEngine, Surface(surfaceTexture))
                } else {
                    RustBridge.surfaceDestroyEvent(rustEngine)
                }
            }
            // Inform the engine of the current surface size
            RustBridge.surfaceResizeEvent(
                rustEngine,
                width,
                height,
                devicePixelRatio
            )
            // Unpausing posts the first frame callback, which starts the render loop.
            paused = false
            notifyComplete()
        }
    }

    /**
     * we call this method when SurfaceTexture ready to use
     */
    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        // Without an engine, this surface may be the missing piece needed for creation. With an
        // engine, the existing one is re-attached to the new surface and sized before rendering
        // resumes, and a scene loaded while the surface was away replaces it.
        if (rustEngine == 0L) {
            try {
                loadEngineAsync()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            val surface = Surface(surfaceTexture)
            RustBridge.surfaceCreateEvent(rustEngine, surface)
            RustBridge.surfaceResizeEvent(rustEngine, width, height, devicePixelRatio)
            paused = false
            loadEngineAsync()
        }
    }

    /**
     * When surface changes size we need to re-size the engine surface
     */
    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        if (rustEngine != 0L) {
            RustBridge.surfaceResizeEvent(rustEngine, width, height, devicePixelRatio)
        }
    }

    /**
     * When texture is destroyed we destroy the surface linked to Rust (wgpu)
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // Pausing first stops doFrame from rendering into a surface that is going away.
        paused = true
        if (rustEngine != 0L) {
            RustBridge.surfaceDestroyEvent(rustEngine)
        }
        // Returning false tells TextureView not to release the texture that engine creation is
        // still drawing into. The creation coroutine releases it later if it was replaced
        // meanwhile. Any other texture is released by the view as usual.
        return surface != surfaceTextureAtEngineCreate
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        // unused
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        findViewTreeLifecycleOwner()?.lifecycle?.addObserver(this)
    }

    override fun onDetachedFromWindow() {
        // The observer is removed before detaching, while the lifecycle owner can still be found
        // from the view tree.
        findViewTreeLifecycleOwner()?.lifecycle?.removeObserver(this)
        super.onDetachedFromWindow()
    }

    /**
     * This method is where we load the render loop frames
     */
    override fun doFrame(frameTimeNanos: Long) {
        // Returning without reposting ends the loop. Only setting paused to false restarts it.
        if (this.rustEngine == 0L || this.isPaused) {
            return
        }
        RustBridge.surfaceFrameEvent(this.rustEngine)
        // Dispatch events
        val eventsLength = RustBridge.getFrameEventsCount(rustEngine)
        for (i in 0 until eventsLength) {
            // The engine's event type is used as an index into SplineEventName.values(), so the
            // enum order must match the engine's numbering. emitEvent relies on the same order
            // through ordinal.
            val eventName = SplineEventName.values()[RustBridge.getFrameEventType(rustEngine, i)]
            if (this.eventListeners.containsKey(eventName)) {
                val targetId = RustBridge.getFrameEventTargetId(rustEngine, i)
                val event =
                    SplineEvent(target = SplineObject(rustEngine = this.rustEngine, uuid = targetId))
                // Listeners run on the main thread inside the frame callback, before the frame's
                // events are cleared.
                this.eventListeners[eventName]!!.forEach { it(event) }
            }
        }
        RustBridge.clearFrameEvents(rustEngine)
        choreographer.postFrameCallback(this)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Pause when the view is not visible
        paused = visibility != VISIBLE
    }

    /**
     * Resumes rendering.
     * This function is called when the parent activity or fragment's `onResume()` callback is invoked.
     */
    override fun onResume(owner: LifecycleOwner) {
        this.paused = false
    }

    /**
     * Pauses rendering.
     * This function is called when the parent activity or fragment's `onPause()` callback is invoked.
     */
    override fun onPause(owner: LifecycleOwner) {
        this.paused = true
    }

    /**
     * Releases all resources used by SplineView.
     * This function is called when the parent activity or fragment's `onDestroy()` callback is invoked.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        // Setting this flag lets an in-flight creation coroutine dispose of its result.
        isViewDestroyed = true
        if (this.rustEngine != 0L) {
            RustBridge.engineDestroy(rustEngine)
            this.rustEngine = 0
        }
    }

    /**
     * Notify Rust (wgpu) the user perform an event on screen
     *
     * @param event
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false while no engine exists leaves the touch unconsumed, so parents can still
        // handle it.
        if (rustEngine == 0L) return false

        // MOVE reports every active pointer. Down and up events carry only the pointer that
        // changed.
        val touchIndices = if (event.actionMasked == MotionEvent.ACTION_MOVE) {
            IntArray(event.pointerCount) { it }
        } else {
            intArrayOf(event.actionIndex)
        }
        // Each touch takes 16 bytes in native order: int pointer id, int 0 as padding, float x,
        // float y. For example, two pointers in a MOVE give a 32-byte buffer and a count of 2.
        val touches = ByteBuffer.allocateDirect(16 * touchIndices.size).order(ByteOrder.nativeOrder())
        for (index in touchIndices) {
            val id: Int = event.getPointerId(index)
            val x: Float = event.getX(index)
            val y: Float = event.getY(index)
            touches.putInt(id)
            touches.putInt(0)
            touches.putFloat(x)
            touches.putFloat(y)
        }
        // flip sets the limit to the bytes written and rewinds to 0, so the engine reads from the
        // start.
        touches.flip()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> RustBridge.touchStartEvent(rustEngine, touches, touchIndices.size)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> RustBridge.touchEndEvent(rustEngine, touches, touchIndices.size)
            MotionEvent.ACTION_MOVE -> RustBridge.touchMoveEvent(rustEngine, touches, touchIndices.size)
        }
        return true
    }

    /**
     * Notify Rust (wgpu) the user perform a mouse hover event
     *
     * @param event
     */
    override fun onHoverEvent(event: MotionEvent): Boolean {
        if (rustEngine == 0L) return false

        when (event.actionMasked) {
            MotionEvent.ACTION_HOVER_ENTER -> RustBridge.hoverEnterEvent(rustEngine, event.x, event.y)
            MotionEvent.ACTION_HOVER_MOVE -> RustBridge.hoverMoveEvent(rustEngine, event.x, event.y)
            MotionEvent.ACTION_HOVER_EXIT -> RustBridge.hoverLeaveEvent(rustEngine, event.x, event.y)
        }
        return true
    }

    /**
     * Notify Rust (wgpu) the user perform a mouse scroll event
     *
     * @param event
     */
    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        if (rustEngine == 0L) return false

        if (event.actionMasked == MotionEvent.ACTION_SCROLL) {
            val vScroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL)
            val hScroll = event.getAxisValue(MotionEvent.AXIS_HSCROLL)
            RustBridge.scrollEvent(rustEngine, hScroll, vScroll)
            return true
        }
        return super.onGenericMotionEvent(event)
    }

    /**
     * Notify Rust (wgpu) the user perform an key event
     *
     * @param event
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (rustEngine == 0L) return false
        val parsedKeyCode = KeyEvent.keyCodeToString(keyCode)
        // unicodeChar is 0 for keys with no character. The named keys below are mapped to words
        // instead.
        val unicode = event.unicodeChar.toChar().toString()
        // Web uses English words
        val parsedEvent = toEnglishWord(unicode, parsedKeyCode)
        RustBridge.keyDownEvent(rustEngine, parsedEvent)
        return true
    }

    /**
     * Notify Rust (wgpu) the user perform an key event
     *
     * @param event
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (rustEngine == 0L) return false
        val parsedKeyCode = KeyEvent.keyCodeToString(keyCode)
        val unicode = event.unicodeChar.toChar().toString()

        // Web uses English words
        val parsedEvent = toEnglishWord(unicode, parsedKeyCode)
        RustBridge.keyUpEvent(rustEngine, parsedEvent)
        return true
    }

    /**
     * Convert event to English word format equivalent to the Web
     *
     * @param value
     * @param parsedKeyCode
     */
    private fun toEnglishWord(value: String, parsedKeyCode: String): String {
        return when (parsedKeyCode) {
            "KEYCODE_ENTER" -> "Enter"
            "KEYCODE_TAB" -> "Tab"
            "KEYCODE_DEL" -> "Backspace"
            "KEYCODE_SHIFT_LEFT" -> "Shift"
            "KEYCODE_SHIFT_RIGHT" -> "Shift"
            "KEYCODE_CTRL_LEFT" -> "Control"
            "KEYCODE_CTRL_RIGHT" -> "Control"
            "KEYCODE_ALT_LEFT" -> "Alt"
            "KEYCODE_ALT_RIGHT" -> "Alt"
            "KEYCODE_CAPS_LOCK" -> "CapsLock"
            "KEYCODE_META_LEFT" -> "Meta"
            "KEYCODE_META_RIGHT" -> "Meta"
            "KEYCODE_UNKNOWN" -> "Meta"
            "KEYCODE_BACK" -> "Escape"
            "KEYCODE_DPAD_LEFT" -> "ArrowLeft"
            "KEYCODE_DPAD_RIGHT" -> "ArrowRight"
            "KEYCODE_DPAD_UP" -> "ArrowUp"
            "KEYCODE_DPAD_DOWN" -> "ArrowDown"
            else -> value
        }
    }

    /**
     * Find object by UUID
     *
     * @param uuid
     */
    fun findObjectById(uuid: String): SplineObject? {
        // Lookups return null until the engine exists.
        if (rustEngine == 0L) return null
        if (RustBridge.hasObject(rustEngine, uuid)) {
            return SplineObject(rustEngine = this.rustEngine, uuid = uuid)
        }
        return null
    }

    /**
     * Find object by name
     *
     * @param name
     */
    fun findObjectByName(name: String): SplineObject? {
        if (rustEngine == 0L) return null
        val id: String? = RustBridge.findObjectByName(rustEngine, name)
        if (id != null) {
            return SplineObject(rustEngine = this.rustEngine, uuid = id)
        }
        return null
    }

    /**
     * Set zoom of the render
     *
     * @param zoom
     */
    fun setZoom(zoom: Float) {
        if (rustEngine != 0L) {
            RustBridge.setZoom(rustEngine, zoom)
        }
    }

    /**
     * Emit an event
     *
     * @param event
     * @param nameOrUuid
     */
    fun emitEvent(event: SplineEventName, nameOrUuid: String) {
        if (rustEngine != 0L) {
            RustBridge.emitEvent(rustEngine, event.ordinal, nameOrUuid)
        }
    }

    /**
     * Emit an event in reverse
     *
     * @param event
     * @param nameOrUuid
     */
    fun emitEventReverse(event: SplineEventName, nameOrUuid: String) {
        if (rustEngine != 0L) {
            RustBridge.emitEventReverse(rustEngine, event.ordinal, nameOrUuid)
        }
    }

    /**
     * Stops playing animations
     */
    fun stop() {
        if (rustEngine != 0L) {
            RustBridge.stop(rustEngine)
        }
    }

    /**
     * Starts playing animations
     */
    fun play() {
        if (rustEngine != 0L) {
            RustBridge.play(rustEngine)
        }
    }

    /**
     * Set new background color
     *
     * @param color
     */
    fun setBackgroundColor(color: Color) {
        if (rustEngine != 0L) {
            RustBridge.setBackgroundColor(
                rustEngine,
                color.red(),
                color.green(),
                color.blue(),
                color.alpha()
            )
        }
    }

    /**
     * Get string variable
     *
     * @param name
     */
    fun getStringVariable(name: String): String? {
        // Null here means either no engine or whatever the bridge returns for the name.
        return if (rustEngine != 0L) RustBridge.getStringVariable(rustEngine, name) else null
    }

    /**
     * Set string variable
     *
     * @param name
     * @param value
     */
    fun setStringVariable(name: String, value: String) {
        if (rustEngine != 0L) {
            RustBridge.setStringVariable(rustEngine, name, value)
        }
    }

    /**
     * Get number variable
     *
     * @param name
     */
    fun getNumberVariable(name: String): Float {
        // With no engine this returns 0f, which cannot be told apart from a variable whose value
        // is 0.
        return if (rustEngine != 0L) RustBridge.getNumberVariable(rustEngine, name) else 0f
    }

    /**
     * Set number variable
     *
     * @param name
     * @param value
     */
    fun setNumberVariable(name: String, value: Float) {
        if (rustEngine != 0L) {
            RustBridge.setNumberVariable(rustEngine, name, value)
        }
    }

    /**
     * Get boolean variable
     *
     * @param name
     */
    fun getBooleanVariable(name: String): Boolean {
        // With no engine this returns false, the same as a variable set to false.
        return if (rustEngine != 0L) RustBridge.getBooleanVariable(rustEngine, name) else false
    }

    /**
     * Set boolean variable
     *
     * @param name
     * @param value
     */
    fun setBooleanVariable(name: String, value: Boolean) {
        if (rustEngine != 0L) {
            RustBridge.setBooleanVariable(rustEngine, name, value)
        }
    }

    /**
     * Check if has variable in the scene
     *
     * @param name
     */
    fun hasVariable(name: String): Boolean {
        return if (rustEngine != 0L) {
            RustBridge.hasVariable(rustEngine, name)
        } else {
            false
        }
    }

    /**
     * Add a new spline event named listener
     *
     * @param event
     * @param callback
     */
    fun addEventListener(event: SplineEventName, callback: (SplineEvent) -> Unit) {
        if (!this.eventListeners.containsKey(event)) {
            this.eventListeners[event] = mutableListOf()
        }
        // The same callback can be added more than once and is then called once per registration.
        this.eventListeners[event]!!.add(callback)
    }

    /**
     * Remove a spline event named listener
     *
     * @param event
     * @param callback
     */
    fun removeEventListener(event: SplineEventName, callback: (SplineEvent) -> Unit) {
        if (this.eventListeners.containsKey(event)) {
            // Only the first matching registration is removed. Lambdas match by identity, so the
            // same instance must be passed.
            this.eventListeners[event]!!.remove(callback)
        }
    }

    /**
     * Load status of the SplineView
     */
    private sealed class LoadResult {
        /**
         * Complete carries no data. Failed keeps the error so that an onError set later can still
         * receive it.
         */
        object Complete: LoadResult()
        data class Failed(val error: SplineLoadError): LoadResult()
    }
}
