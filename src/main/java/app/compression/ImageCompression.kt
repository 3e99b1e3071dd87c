package app.compression

import android.content.Context
import app.image.ImageConstraints
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Applies the constraints set up in [compressionPatch] to [imageFile] in place, off the main thread. */
internal suspend fun compressImageFile(
    context: Context,
    imageFile: File,
    compressionPatch: ImageConstraints.() -> Unit,
): File = withContext(Dispatchers.IO) {
    // Each constraint gets the file the previous one returned, in the order they were added; with
    // none, the file is returned untouched.
    ImageConstraints().apply(compressionPatch).constraints
        .fold(imageFile) { file, constraint -> constraint.satisfy(file) }
}
