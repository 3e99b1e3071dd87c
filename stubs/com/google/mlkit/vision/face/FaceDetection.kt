// Stand-in for ML Kit face detection's FaceDetection entry point: hands out the detector.
package com.google.mlkit.vision.face

object FaceDetection {
    /**
     * ML Kit also has a getClient() that takes no options.
     */
    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = FaceDetector(options)
}
