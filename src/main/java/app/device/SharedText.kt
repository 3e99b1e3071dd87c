package app.device

// Last shared text, if any
object SharedText {
    /**
     * Null until something is shared; any later write replaces the previous message.
     */
    var lastMessage: String? = null

    /** Per-install id, read from or saved to preferences by the face screen. */
    var deviceId: String? = null
}
