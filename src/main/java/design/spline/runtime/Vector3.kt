package design.spline.runtime

/**
 * A point or a triple of values in 3D space, such as an object's position, rotation or scale.
 */
data class Vector3(val x: Float, val y: Float, val z: Float)
