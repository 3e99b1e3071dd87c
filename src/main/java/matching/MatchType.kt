package matching

import mask.Mask

/** How a mask's fit to the typed text is scored when several masks compete. */
enum class MatchType {
    /** The whole text counts: each character the mask takes scores +1, each it skips or inserts -1. */
    WHOLE_STRING;

    /**
     * This runs a full apply per call, so a higher score means a better fit.
     */
    fun affinity(mask: Mask, text: String): Int = mask.apply(text).affinity
}
