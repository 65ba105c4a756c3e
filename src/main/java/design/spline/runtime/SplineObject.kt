package design.spline.runtime

/**
 * Represents an object of a Spline scene that is currently loaded.
 * Actions performed will currently be in a immediate update to the Rust engine.
 * You can use this to change behaviour or read properties of loaded objects.
 * @param rustEngine Memory address of the pointer to the Rust engine.
 * @param uuid The UUID of the object.
 */
class SplineObject internal constructor (
    private val rustEngine: Long,
    public val uuid: String
) {
    var name: String
        get() = RustBridge.objectGetName(rustEngine, uuid)
        set(s) = RustBridge.objectSetName(rustEngine, uuid, s)

    /**
     * Slot 0 stores visibility as a number: any nonzero value reads as true, and writes store 1 or
     * 0.
     */
    var visible: Boolean
        get() = RustBridge.objectGetNumber (rustEngine, uuid, 0) != 0f
        set(value) { RustBridge.objectSetNumber (rustEngine, uuid, 0, if (value) 1f else 0f) }

    var position: Vector3
        get() = Vector3 (
            RustBridge.objectGetNumber (rustEngine, uuid, 1),
            RustBridge.objectGetNumber (rustEngine, uuid, 2),
            RustBridge.objectGetNumber (rustEngine, uuid, 3)
        )
        set(value) {
            // Each axis is written by its own call; slots 1 to 3 hold x, y and z.
            RustBridge.objectSetNumber(rustEngine, uuid, 1, value.x)
            RustBridge.objectSetNumber(rustEngine, uuid, 2, value.y)
            RustBridge.objectSetNumber(rustEngine, uuid, 3, value.z)
        }

    var rotation: Vector3
        get() = Vector3(
            RustBridge.objectGetNumber(rustEngine, uuid, 4),
            RustBridge.objectGetNumber(rustEngine, uuid, 5),
            RustBridge.objectGetNumber(rustEngine, uuid, 6)
        )
        set(value) {
            // Rotation uses slots 4 to 6, one call per axis.
            RustBridge.objectSetNumber(rustEngine, uuid, 4, value.x)
            RustBridge.objectSetNumber(rustEngine, uuid, 5, value.y)
            RustBridge.objectSetNumber(rustEngine, uuid, 6, value.z)
        }

    var scale: Vector3
        get() = Vector3(
            RustBridge.objectGetNumber(rustEngine, uuid, 7),
            RustBridge.objectGetNumber(rustEngine, uuid, 8),
            RustBridge.objectGetNumber(rustEngine, uuid, 9)
        )
        set(value) {
            // Scale uses slots 7 to 9.
            RustBridge.objectSetNumber(rustEngine, uuid, 7, value.x)
            RustBridge.objectSetNumber(rustEngine, uuid, 8, value.y)
            RustBridge.objectSetNumber(rustEngine, uuid, 9, value.z)
        }

    var intensity: Float
        get() = RustBridge.objectGetNumber(rustEngine, uuid, 10)
        set(value) { RustBridge.objectSetNumber(rustEngine, uuid, 10, value) }

    /**
     * Emit an event to this object.
     * @param event The name of the event defined in the [SplineEventName] enum.
     */
    fun emitEvent(event: SplineEventName) {
        // A zero engine address means no engine is attached, so the event is dropped silently.
        if (rustEngine == 0L)
            return

        // The engine receives the enum ordinal, so reordering SplineEventName changes which event
        // is sent.
        RustBridge.emitEvent(rustEngine, event.ordinal, uuid)
    }

    /**
     * Emit a event triggered from this object.
     * @param event The name of the event defined in the [SplineEventName] enum.
     */
    fun emitEventReverse(event: SplineEventName) {
        // Same zero-address guard as emitEvent.
        if (rustEngine == 0L)
            return

        RustBridge.emitEventReverse(rustEngine, event.ordinal, uuid)
    }
}
