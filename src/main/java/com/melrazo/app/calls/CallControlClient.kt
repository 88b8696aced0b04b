package com.melrazo.app.calls

/**
 * Remote control of the running call: whether the stage heartbeat runs, and the commands the
 * backend may send back to a call (applied through CallManager.applyCallControl).
 */
class CallControlClient {
    enum class Command { REHOME, FAILOVER, END }

    @Volatile var shouldHeartbeat: Boolean = false
}
