package uz.myid.android.sdk.presentation

/** Error holder of the face screen; it carries nothing yet, the screen only creates it. */
internal class MyIdError
