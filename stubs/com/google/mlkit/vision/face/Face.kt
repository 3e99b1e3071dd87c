// Stand-in for ML Kit face detection's Face: a detected face.
package com.google.mlkit.vision.face

import android.graphics.Rect

/** A face in the upright image: its box, head angles in degrees and eye-open probabilities (null unless classified). */
class Face(
    val boundingBox: Rect,
    val headEulerAngleX: Float = 0f,
    val headEulerAngleY: Float = 0f,
    val headEulerAngleZ: Float = 0f,
    val leftEyeOpenProbability: Float? = null,
    val rightEyeOpenProbability: Float? = null,
)
