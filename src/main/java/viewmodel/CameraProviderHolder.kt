package viewmodel

import android.content.Context
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Hands out the CameraX provider as LiveData, set once when it is ready. Null when CameraX cannot
 * be started at all; a provider that fails to come up never sets a value.
 */
class CameraProviderHolder(private val context: Context) {

    /**
     * Lazy, so the provider is requested on the first liveProvider call.
     */
    private val provider by lazy {
        runCatching {
            val future = ProcessCameraProvider.getInstance(context)
            MutableLiveData<ProcessCameraProvider>().also { live ->
                future.addListener(
                    { runCatching { live.value = future.get() }.onFailure { it.printStackTrace() } },
                    ContextCompat.getMainExecutor(context)
                )
            }
        }.onFailure { it.printStackTrace() }.getOrNull()
    }

    fun liveProvider(): LiveData<ProcessCameraProvider>? = provider
}
