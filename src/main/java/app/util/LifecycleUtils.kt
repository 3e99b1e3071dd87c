package app.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Runs [block] each time the owner is STARTED and cancels it when it stops. */
internal fun LifecycleOwner.launchOnStart(block: suspend () -> Unit): Job =
    lifecycleScope.launch {
        // Each time the owner returns to STARTED, block runs afresh; the Job ends when the owner
        // is destroyed.
        repeatOnLifecycle(Lifecycle.State.STARTED) { block() }
    }
