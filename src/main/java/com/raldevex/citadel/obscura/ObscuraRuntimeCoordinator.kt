/*
 * Runs one device evaluation off the calling thread and hands its final snapshot to a callback
 * through a dispatcher, while keeping a readable state that moves from NotStarted to Running to
 * Complete or Failed. evaluateOnce claims the run under the lock and submits the evaluation to the
 * worker. The worker task then publishes: it first claims delivery, then on the dispatcher sets
 * the state and calls the callback. One lock guards the flags that keep delivery and worker
 * shutdown to at most once. close suppresses any delivery that has not yet run.
 */
package com.raldevex.citadel.obscura

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * Owns Obscura's initial evaluation generation and authoritative observation state.
 *
 * The lock is released before every dispatcher call.
 */
class ObscuraRuntimeCoordinator(
    private val worker: RuntimeWorker,
    private val dispatcher: RuntimeDispatcher,
    private val evaluation: () -> ObscuraRuntimeSummary,
) : AutoCloseable {
    private val lock = Any()
    /**
     * Volatile so snapshot() can read without locking; every write to current happens inside
     * synchronized(lock).
     */
    @Volatile
    private var current: ObscuraRuntimeSnapshot = ObscuraRuntimeSnapshot.NotStarted
    private var closed = false
    /**
     * Set by whichever result claims dispatch first, so any later publish attempt is dropped
     * before reaching the dispatcher.
     */
    private var deliveryClaimed = false
    /**
     * Checked inside the dispatched task, so deliver runs at most once.
     */
    private var callbackDelivered = false
    /**
     * Both the worker task's finally and close() try to shut the worker down; this flag lets only
     * the first one do it.
     */
    private var workerClosed = false

    /**
     * Production wiring uses a single daemon thread, the main looper and the application context.
     */
    constructor(context: Context) : this(
        ExecutorRuntimeWorker(),
        MainRuntimeDispatcher(),
        androidEvaluation(context.applicationContext, System::currentTimeMillis),
    )

    /** Starts one evaluation and delivers only its terminal state. */
    fun evaluateOnce(deliver: (ObscuraRuntimeSnapshot) -> Unit): Boolean {
        synchronized(lock) {
            if (closed || current != ObscuraRuntimeSnapshot.NotStarted) return false
            current = ObscuraRuntimeSnapshot.Running
        }
        try {
            worker.submit {
                try {
                    publish(ObscuraRuntimeSnapshot.Complete(evaluation()), deliver)
                } catch (_: Exception) {
                    publish(ObscuraRuntimeSnapshot.Failed(), deliver)
                } finally {
                    closeWorkerOnce()
                }
            }
        } catch (_: Exception) {
            publishSubmissionFailure(deliver)
            closeWorkerOnce()
        }
        return true
    }

    /**
     * Can still return Running while a result is queued, because current only changes when the
     * dispatched task runs.
     */
    fun snapshot(): ObscuraRuntimeSnapshot = current

    /**
     * Marks closed under the lock so queued tasks skip delivery, then shuts the worker down
     * outside the lock.
     */
    override fun close() {
        val shouldClose = synchronized(lock) {
            if (closed) false else { closed = true; true }
        }
        if (shouldClose) closeWorkerOnce()
    }

    /**
     * Works in two phases: the worker thread claims delivery, then the dispatched task checks
     * closed and Running again before it commits, so a close between the phases suppresses both.
     * Exceptions from the callback are swallowed.
     */
    private fun publish(
        requested: ObscuraRuntimeSnapshot,
        deliver: (ObscuraRuntimeSnapshot) -> Unit,
    ) {
        val claimed = synchronized(lock) {
            if (closed || current != ObscuraRuntimeSnapshot.Running || deliveryClaimed) {
                false
            } else {
                deliveryClaimed = true
                true
            }
        }
        if (!claimed) return
        try {
            dispatcher.dispatch {
                synchronized(lock) {
                    if (closed || callbackDelivered || current != ObscuraRuntimeSnapshot.Running) return@dispatch
                    current = requested
                    callbackDelivered = true
                    try {
                        deliver(requested)
                    } catch (_: Exception) {
                    }
                }
            }
        } catch (_: Exception) {
            synchronized(lock) {
                if (!closed && current == ObscuraRuntimeSnapshot.Running) {
                    current = ObscuraRuntimeSnapshot.Failed()
                }
            }
        }
    }

    private fun closeWorkerOnce() {
        val shouldClose = synchronized(lock) {
            if (workerClosed) false else { workerClosed = true; true }
        }
        if (shouldClose) worker.close()
    }

    /**
     * Unlike publish, this sets current to Failed right away, so snapshot() shows the failure even
     * if the dispatch is rejected.
     */
    private fun publishSubmissionFailure(deliver: (ObscuraRuntimeSnapshot) -> Unit) {
        val failed = ObscuraRuntimeSnapshot.Failed()
        val claimed = synchronized(lock) {
            if (closed || current != ObscuraRuntimeSnapshot.Running || deliveryClaimed) {
                false
            } else {
                current = failed
                deliveryClaimed = true
                true
            }
        }
        if (!claimed) return
        try {
            dispatcher.dispatch {
                synchronized(lock) {
                    if (closed || callbackDelivered || current != failed) return@dispatch
                    callbackDelivered = true
                    try {
                        deliver(failed)
                    } catch (_: Exception) {
                    }
                }
            }
        } catch (_: Exception) {
        }
    }

    interface RuntimeWorker : AutoCloseable {
        fun submit(task: () -> Unit)
        /**
         * The default close does nothing, so an implementation only needs submit.
         */
        override fun close() {}
    }

    interface RuntimeDispatcher {
        /**
         * Must either schedule the task or throw; the coordinator treats a throw as a dispatch
         * failure.
         */
        fun dispatch(task: () -> Unit)
    }

    private class ExecutorRuntimeWorker : RuntimeWorker {
        private val executor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "citadel-obscura-observer").apply { isDaemon = true }
        }
        override fun submit(task: () -> Unit) = executor.execute(task)
        override fun close() { executor.shutdownNow() }
    }

    private class MainRuntimeDispatcher : RuntimeDispatcher {
        private val handler = Handler(Looper.getMainLooper())
        override fun dispatch(task: () -> Unit) {
            // post returns false when the main looper is quitting; throwing turns that into the
            // dispatch-failure path.
            if (!handler.post(task)) {
                throw RejectedExecutionException("main dispatcher unavailable")
            }
        }
    }

    companion object {
        fun evaluatingText(): String =
            "Obscura: evaluating\nEffective action: NONE — assessment only"

        fun unavailableText(reason: ObscuraFailureReason): String =
            "Obscura: unavailable\nReason: ${reason.code}\nEffective action: NONE — assessment only"

        /**
         * For observation states PRESENT, PRESENT, UNAVAILABLE this gives presentCount 2 and
         * unavailableCount 1; any other state is counted in neither.
         */
        internal fun summarize(report: ObservationReport, posture: DevicePosture): ObscuraRuntimeSummary =
            ObscuraRuntimeSummary(
                level = posture.level,
                score = posture.score,
                presentCount = report.observations.count { it.state == ObservationState.PRESENT },
                unavailableCount = report.observations.count { it.state == ObservationState.UNAVAILABLE },
            )

        /**
         * The returned lambda does no work until the worker calls it. It reads the clock once, so
         * the signer comparison and the posture evaluation share the same epoch, and it scores the
         * composed observations rather than the raw report.
         */
        internal fun androidEvaluation(context: Context, clock: () -> Long): () -> ObscuraRuntimeSummary =
            {
                val epoch = clock()
                val policy = ObscuraSigningPolicyProvider.load(context)
                val signer = AndroidSigningIdentity(context).compare(policy, ObscuraSigningPolicyProvider.ENVIRONMENT, epoch)
                val report = HostileDeviceObserver.observe(
                    AndroidPostureProbeSource(context) { signer },
                )
                val capability = ObscuraDeviceKeyManager(context).ensureKey()
                val composed = ObscuraTrustComposition.compose(
                    report,
                    capability.backing,
                    AttestationCategory.NOT_REQUESTED,
                )
                val posture = HostileDevicePolicy.evaluate(
                    composed.observations,
                    capability.backing,
                    AttestationCategory.NOT_REQUESTED,
                    epoch,
                )
                summarize(composed, posture)
            }
    }
}
