/*
 * Watches heartbeats for one node. Each onHeartbeat restarts a 70-second timeout, and if that
 * timeout runs out without another heartbeat, the node is reported offline to the work station.
 * The heartbeatReceived flag means the timeout is only armed after a first heartbeat has arrived.
 */
package com.calverex.sdk.yu.helper

import com.calverex.sdk.device.WorkStation
import com.calverex.smart.android.common.utils.L

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class Node(val id: String, private val workStation: WorkStation?) {
    private var heartbeatJob: Job? = null

    /**
     * Volatile because heartbeats and timeout checks can run on different threads.
     */
    @Volatile
    private var heartbeatReceived = false

    fun onHeartbeat() {
        L.d("Yu_J_Plugin heartbeat", "Node $id received heartbeat")
        heartbeatReceived = true
        resetHeartbeatTimeout()
    }

    /**
     * Each call launches in a new IO scope that no lifecycle owns, so the job can only be stopped
     * through heartbeatJob.
     */
    private fun startHeartbeatTimeout() {
        heartbeatJob = CoroutineScope(Dispatchers.IO).launch {
            delay(70000)
            L.d("Yu_J_Plugin heartbeat", "Node $id checking heartbeats")
            // A newer onHeartbeat cancels this job during its delay, so reaching this check means
            // no heartbeat came within 70 s; heartbeatJob normally still refers to this running
            // job here.
            if (heartbeatJob?.isCompleted == false) {
                L.i(
                    "Yu_J_Plugin heartbeat",
                    "Node $id did not receive heartbeat in time, setting devices offline"
                )
                workStation?.offlineNode(id)
            } else {
                L.d("Yu_J_Plugin heartbeat", "Node $id received heartbeat in time")
            }
        }
    }

    fun cancelHeartbeatTimeout() {
        heartbeatJob?.cancel()
    }

    fun resetHeartbeatTimeout() {
        // Before the first heartbeat this does nothing, so no timeout is armed for a node that has
        // never reported.
        if (heartbeatReceived) {
            heartbeatJob?.cancel()
            startHeartbeatTimeout()
        }
    }
}
