/*
 * Tests for ScreenPrivacy.apply, which reads a flag, requests it if it is absent, and reads it
 * again. It returns the resulting state, whether the request was made, and a reason code. The
 * helper answers reads from a queue and turns "fail" into a thrown read, so each case names the
 * outcome of every read in turn.
 */
package com.raldevex.citadel.obscura

import org.junit.Assert.assertEquals
import org.junit.Test

class ScreenPrivacyTest {
    /** Applies with reads answered in turn; a read of "fail" throws. */
    private fun apply(vararg reads: Any?, request: () -> Unit = {}): Triple<ScreenPrivacyState, Boolean, String> {
        val answers = ArrayDeque(reads.toList())
        // removeFirst throws if apply reads more often than answers were given, so each case also
        // fixes how many reads are made.
        val status = ScreenPrivacy.apply("MainActivity", { answers.removeFirst().let { if (it == "fail") error("read failed") else it as Boolean? } }, request)
        return Triple(status.state, status.requested, status.reasonCode)
    }

    @Test
    fun protectedOnlyWhenTheFlagIsReadBack() {
        assertEquals(Triple(ScreenPrivacyState.PROTECTED, true, "secure_flag_verified"), apply(false, true))
        // When the flag is already set, the request is skipped, but the flag is still read back.
        assertEquals(Triple(ScreenPrivacyState.PROTECTED, false, "secure_flag_already_verified"), apply(true, true, request = { error("not requested") }))
        assertEquals(Triple(ScreenPrivacyState.DEGRADED, false, "secure_flag_confirmation_absent"), apply(true, false))
    }

    @Test
    fun failingReadsAndRequestsDegrade() {
        // A null first read degrades at once, without a request.
        assertEquals(Triple(ScreenPrivacyState.DEGRADED, false, "secure_flag_pre_read_unavailable"), apply(null))
        assertEquals(Triple(ScreenPrivacyState.DEGRADED, false, "secure_flag_pre_read_failed"), apply("fail"))
        // A throwing request still counts as requested.
        assertEquals(Triple(ScreenPrivacyState.DEGRADED, true, "secure_flag_request_failed"), apply(false, request = { error("refused") }))
        assertEquals(Triple(ScreenPrivacyState.DEGRADED, true, "secure_flag_post_read_absent"), apply(false, false))
        assertEquals(Triple(ScreenPrivacyState.DEGRADED, true, "secure_flag_post_read_failed"), apply(false, "fail"))
    }
}
