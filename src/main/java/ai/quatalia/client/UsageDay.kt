/*
 * Holds one day row that Usage.from keeps from a usage reply.
 */
package ai.quatalia.client

/**
 * Usage.from gives day the pattern dddd-dd-dd, and makes costUsd and tasks non-negative or 0.
 */
data class UsageDay(val day: String, val costUsd: Double, val tasks: Int)
