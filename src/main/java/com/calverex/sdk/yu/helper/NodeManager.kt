/*
 * Keeps a process-wide registry of nodes by id and drives the periodic heartbeat. While the work
 * station is running, a loop asks it to send a heartbeat every 30 seconds, and each node runs its
 * own 70-second timeout. setWorkStation should be called before addNode, because each node
 * captures the work station when it is created.
 */
package com.calverex.sdk.yu.helper

import com.calverex.sdk.device.WorkStation
import com.calverex.smart.android.common.utils.L

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object NodeManager {
    private val nodes = ConcurrentHashMap<String, Node>()
    private var workStation: WorkStation? = null
    private var heartbeatTimerJob: Job? = null

    fun setWorkStation(workStation: WorkStation) {
        NodeManager.workStation = workStation
    }

    /**
     * Returns the live map rather than a snapshot, so changes made by callers affect the registry.
     */
    fun getNodes(): ConcurrentHashMap<String, Node> {
        return nodes
    }

    fun addNode(nodeId: String) {
        // Duplicate ids are ignored, which keeps the existing node and its running timeout.
        if (nodes.containsKey(nodeId)) {
            return
        }
        val node = Node(nodeId, workStation)
        nodes[nodeId] = node
        node.onHeartbeat() // Initialize heartbeat for newly added node
    }

    fun removeNode(nodeId: String) {
        val node = nodes.remove(nodeId)
        node?.cancelHeartbeatTimeout()
    }

    fun getNode(nodeId: String): Node? {
        return nodes[nodeId]
    }

    fun isEmpty(): Boolean {
        return nodes.isEmpty()
    }

    fun clearNodes() {
        heartbeatTimerJob?.cancel()
        for ((_, node) in nodes) {
            node.cancelHeartbeatTimeout()
        }
        nodes.clear()
    }

    /**
     * The loop waits 30 s before the first send. restartAll calls back into this method, which
     * cancels this loop and launches a fresh one, so each send starts a new 30 s cycle.
     */
    private fun startHeartbeatTimer() {
        heartbeatTimerJob?.cancel()
        heartbeatTimerJob = CoroutineScope(Dispatchers.IO).launch {
            while (isActive) {
                delay(30000)
                // While the station is not running, sending is skipped and the loop keeps waiting.
                if (workStation?.isRunning() == true) {
                    restartAll()
                }
            }
        }
    }

    fun stopHeartbeatTimer() {
        L.i("Yu_J_Plugin heartbeat","Stopping heartbeat timer")
        heartbeatTimerJob?.cancel()
    }

    fun restartAll() {
        workStation?.sendHeartbeat()
        // 重启心跳定时器
        startHeartbeatTimer()
    }

    fun resetHeartbeatTimer() {
        heartbeatTimerJob?.cancel()
        startHeartbeatTimer()
    }
}
