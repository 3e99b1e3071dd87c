package app.image

/** The steps a compression applies to an image file, in the order they were added. */
internal class ImageConstraints {
    /**
     * Applied in list order; an empty list leaves the file as it was.
     */
    val constraints = mutableListOf<ResizeConstraint>()
}
