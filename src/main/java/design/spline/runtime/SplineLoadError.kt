package design.spline.runtime

// Reasons a spline can fail to load.
sealed class SplineLoadError {
    /** The spline resource could not be found. */
    data class ResourceNotFound(val cause: Throwable) : SplineLoadError()

    /** Could not reach the spline. */
    data class Network(val cause: Throwable) : SplineLoadError()

    /** The engine failed to be created. */
    object EngineCreationFailed : SplineLoadError()
}
