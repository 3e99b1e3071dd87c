// Stand-in for ML Kit face detection's FaceDetectorOptions: the detector's settings.
package com.google.mlkit.vision.face

/** Detector settings: whether eyes are classified, and the smallest face, as a share of the image width. */
class FaceDetectorOptions private constructor(val classificationMode: Int, val minFaceSize: Float) {

    /**
     * ML Kit's builder also sets landmarks, contours, performance and tracking.
     */
    class Builder {
        private var classificationMode = CLASSIFICATION_MODE_NONE
        private var minFaceSize = 0.1f

        fun setClassificationMode(mode: Int) = apply { classificationMode = mode }

        fun setMinFaceSize(size: Float) = apply { minFaceSize = size }

        fun build() = FaceDetectorOptions(classificationMode, minFaceSize)
    }

    companion object {
        const val CLASSIFICATION_MODE_NONE = 1
        const val CLASSIFICATION_MODE_ALL = 2
    }
}
