/*
 * Decides whether a window's secure flag is in place, using a read callback and a request callback
 * supplied by the caller. apply reads the flag first. If it is already set, confirmAlreadySecure
 * reads it again. If it is not set, apply calls requestSecure and reads the flag back. Only a read
 * that returns true after that last step gives PROTECTED. A null read or a thrown exception gives
 * DEGRADED with its own reasonCode.
 */
package com.raldevex.citadel.obscura

object ScreenPrivacy {
    fun apply(
        activityType: String,
        readSecure: () -> Boolean?,
        requestSecure: () -> Unit
    ): ScreenPrivacyStatus {
        // A null or failed first read returns DEGRADED with requested false, so the flag is never
        // requested when its current state cannot be read.
        return when (read(readSecure)) {
            ReadResult.Unavailable ->
                degraded(activityType, requested = false, reasonCode = "secure_flag_pre_read_unavailable")
            ReadResult.Failed ->
                degraded(activityType, requested = false, reasonCode = "secure_flag_pre_read_failed")
            // A window that already reads as secure is not trusted on that first read alone; it
            // must read as secure a second time.
            ReadResult.Secure -> confirmAlreadySecure(activityType, readSecure)
            ReadResult.Insecure -> {
                // Only this branch calls requestSecure. If the call throws, the result still has
                // requested true, because the request was attempted.
                try {
                    requestSecure()
                } catch (_: Exception) {
                    return degraded(activityType, requested = true, reasonCode = "secure_flag_request_failed")
                }
                // A request that returns normally is not enough: a second read must return true.
                // For example, if that read returns false, the reason is
                // secure_flag_post_read_absent.
                when (read(readSecure)) {
                    ReadResult.Secure ->
                        protected(activityType, requested = true, reasonCode = "secure_flag_verified")
                    ReadResult.Insecure ->
                        degraded(activityType, requested = true, reasonCode = "secure_flag_post_read_absent")
                    ReadResult.Unavailable ->
                        degraded(activityType, requested = true, reasonCode = "secure_flag_post_read_unavailable")
                    ReadResult.Failed ->
                        degraded(activityType, requested = true, reasonCode = "secure_flag_post_read_failed")
                }
            }
        }
    }

    /**
     * Runs the confirming read for windows that were secure on the first read. Every result keeps
     * requested false, and only another true gives PROTECTED.
     */
    private fun confirmAlreadySecure(
        activityType: String,
        readSecure: () -> Boolean?
    ): ScreenPrivacyStatus {
        return when (read(readSecure)) {
            ReadResult.Secure ->
                protected(activityType, requested = false, reasonCode = "secure_flag_already_verified")
            ReadResult.Insecure ->
                degraded(activityType, requested = false, reasonCode = "secure_flag_confirmation_absent")
            ReadResult.Unavailable ->
                degraded(activityType, requested = false, reasonCode = "secure_flag_confirmation_unavailable")
            ReadResult.Failed ->
                degraded(activityType, requested = false, reasonCode = "secure_flag_confirmation_failed")
        }
    }

    /**
     * Maps the callback's true, false or null to a ReadResult; only Exception is caught, so an
     * Error thrown by the callback still propagates.
     */
    private fun read(readSecure: () -> Boolean?): ReadResult = try {
        when (readSecure()) {
            true -> ReadResult.Secure
            false -> ReadResult.Insecure
            null -> ReadResult.Unavailable
        }
    } catch (_: Exception) {
        ReadResult.Failed
    }

    /**
     * protected sets verified to true and degraded sets it to false, so verified always agrees
     * with state.
     */
    private fun protected(
        activityType: String,
        requested: Boolean,
        reasonCode: String
    ): ScreenPrivacyStatus = ScreenPrivacyStatus(
        activityType = activityType,
        requested = requested,
        verified = true,
        state = ScreenPrivacyState.PROTECTED,
        reasonCode = reasonCode,
    )

    private fun degraded(
        activityType: String,
        requested: Boolean,
        reasonCode: String
    ): ScreenPrivacyStatus = ScreenPrivacyStatus(
        activityType = activityType,
        requested = requested,
        verified = false,
        state = ScreenPrivacyState.DEGRADED,
        reasonCode = reasonCode,
    )

    /**
     * Keeps a null read (Unavailable) apart from a thrown read (Failed), so each can get a
     * separate reason code.
     */
    private sealed interface ReadResult {
        data object Secure : ReadResult
        data object Insecure : ReadResult
        data object Unavailable : ReadResult
        data object Failed : ReadResult
    }
}
