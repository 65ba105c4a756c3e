package design.spline.runtime

/**
 * All possible event names that will be emitted.
 */
enum class SplineEventName {
    /**
     * Order matters: emitEvent sends each entry's ordinal to the engine.
     */
    mouseDown,
    mouseUp,
    mousePress,
    mouseHover,
    keyDown,
    keyUp,
    keyPress,
    start,
    lookAt,
    follow
}
