package uz.myid.android.sdk.data.model

/** The server's answer to a submitted job; id is null when the body carried no job_id. */
data class JobResponse(val id: String? = null)
