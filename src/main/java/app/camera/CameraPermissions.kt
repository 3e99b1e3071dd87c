package app.camera

import android.Manifest
import android.util.Size

/** What the face camera asks for and the target sizes of its use cases. */
object CameraPermissions {
    val CAMERA_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)

    /** Sizes are given in the target rotation's frame: 480x640 upright, 640x480 turned. */
    val portraitSize = Size(480, 640)
    /**
     * The same size as portrait with its sides swapped.
     */
    val landscapeSize = Size(640, 480)
}
