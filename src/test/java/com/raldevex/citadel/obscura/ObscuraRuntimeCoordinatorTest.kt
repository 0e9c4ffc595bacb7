/*
 * Tests for ObscuraRuntimeCoordinator, which runs one evaluation on a RuntimeWorker and hands the
 * resulting ObscuraRuntimeSnapshot to a callback through a RuntimeDispatcher. ManualWorker queues
 * tasks, so each case decides when the evaluation runs. The dispatch lambda decides whether
 * delivery runs at once, is held, or throws. Cases cover a single accepted evaluateOnce, a
 * throwing evaluation, close before delivery and a rejected dispatch.
 */
package com.raldevex.citadel.obscura

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.RejectedExecutionException

class ObscuraRuntimeCoordinatorTest {
    private val summary = ObscuraRuntimeSummary(DeviceRiskLevel.OBSERVE, 1, 1, 0)

    /** Holds submitted tasks until the test runs them. */
    private class ManualWorker : ObscuraRuntimeCoordinator.RuntimeWorker {
        val tasks = mutableListOf<() -> Unit>()
        // This counts close calls, so a case can see that the coordinator closed its worker
        // exactly once.
        var closed = 0
        override fun submit(task: () -> Unit) { tasks += task }
        override fun close() { closed++ }
    }

    private val worker = ManualWorker()
    private val delivered = mutableListOf<ObscuraRuntimeSnapshot>()

    private fun coordinator(
        dispatch: (() -> Unit) -> Unit = { it() },
        evaluation: () -> ObscuraRuntimeSummary = { summary },
    ) = ObscuraRuntimeCoordinator(worker, object : ObscuraRuntimeCoordinator.RuntimeDispatcher {
        override fun dispatch(task: () -> Unit) = dispatch(task)
    }, evaluation)

    @Test
    fun oneEvaluationOnlyDeliversItsResult() {
        val coordinator = coordinator()
        assertTrue(coordinator.evaluateOnce { delivered += it })
        // A second call while the first is pending returns false and queues no task, as single()
        // below requires.
        assertFalse(coordinator.evaluateOnce { delivered += it })
        assertEquals(ObscuraRuntimeSnapshot.Running, coordinator.snapshot())
        worker.tasks.single()()
        assertEquals(listOf(ObscuraRuntimeSnapshot.Complete(summary)), delivered)
        assertEquals(ObscuraRuntimeSnapshot.Complete(summary), coordinator.snapshot())
        // The worker is closed once the evaluation has run and its result has been delivered.
        assertEquals(1, worker.closed)
    }

    @Test
    fun aThrowingEvaluationDeliversFailed() {
        val coordinator = coordinator(evaluation = { error("probe crashed") })
        coordinator.evaluateOnce { delivered += it }
        worker.tasks.single()()
        // The exception from the evaluation does not escape the worker task; it becomes a
        // delivered Failed snapshot.
        assertEquals(listOf<ObscuraRuntimeSnapshot>(ObscuraRuntimeSnapshot.Failed()), delivered)
    }

    @Test
    fun closingBeforeDeliveryDeliversNothing() {
        val pending = mutableListOf<() -> Unit>()
        val coordinator = coordinator(dispatch = { pending += it })
        coordinator.evaluateOnce { delivered += it }
        worker.tasks.single()()
        coordinator.close()
        // The held delivery runs after close and must not reach the callback.
        pending.single()()
        assertEquals(emptyList<ObscuraRuntimeSnapshot>(), delivered)
        assertFalse(coordinator.evaluateOnce { delivered += it })
    }

    @Test
    fun aRejectedDispatchEndsFailedWithoutDelivery() {
        val coordinator = coordinator(dispatch = { throw RejectedExecutionException("main looper quit") })
        coordinator.evaluateOnce { delivered += it }
        worker.tasks.single()()
        // The RejectedExecutionException from dispatch does not escape the worker task. The
        // snapshot ends Failed and the callback never runs.
        assertEquals(ObscuraRuntimeSnapshot.Failed(), coordinator.snapshot())
        assertEquals(emptyList<ObscuraRuntimeSnapshot>(), delivered)
    }
}
