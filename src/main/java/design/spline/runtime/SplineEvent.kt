package design.spline.runtime

/**
 * Represents a Spline event that was triggered.
 * @param target The object that was targeted by the event.
 */
class SplineEvent(public val target: SplineObject)
