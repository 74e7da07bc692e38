package ai.quatalia.client

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

// The workstations this device is paired to: the pairing records themselves and which workstation
// is driven. The conversation, the beacon and the pending transactions are addressed to one
// workstation and are recorded in their own slots.

class Pairings(private val slots: Slots) {

    // What the pairings need of the device: named, readable, writable and removable string slots.
    interface Slots {
        fun read(name: String): String?
        fun write(name: String, value: String)
        fun has(name: String): Boolean
        fun remove(names: List<String>)
    }

    /**
     * With unknown keys rejected, a stored list holding any extra field fails to decode as a
     * whole, and stored() reports it as empty.
     */
    private val json = Json { ignoreUnknownKeys = false }
    private val list = ListSerializer(Pairing.serializer())

    // The pairings as they stand, with an earlier single pairing moved across first.
    fun all(): List<Pairing> {
        ensureMoved()
        return stored()
    }

    fun selected(): Pairing? {
        ensureMoved()
        val installationId = slots.read(SELECTED) ?: return null
        return stored().firstOrNull { it.installationId == installationId }
    }

    // Drive a stored pairing; false when no pairing has that installation.
    // null clears the selection.
    fun select(installationId: String?): Boolean {
        ensureMoved()
        if (installationId == null) {
            slots.remove(listOf(SELECTED))
            return true
        }
        if (stored().none { it.installationId == installationId }) return false
        slots.write(SELECTED, installationId)
        return true
    }

    // Replace the stored record in place; the record has to exist already.
    fun save(value: Pairing) {
        ensureMoved()
        val kept = stored()
        // A missing record throws IllegalStateException; nothing is added.
        check(kept.any { it.installationId == value.installationId }) { "STORE_NO_PAIRING" }
        keep(kept.map { if (it.installationId == value.installationId) value else it })
    }

    // A renewed token for one pairing, and only while it is still the token that was being replaced.
    fun renewed(installationId: String, replaced: String, token: String, expiresMs: Long): Boolean {
        ensureMoved()
        val kept = stored()
        // This compares the current token with the replaced one, so a renewal based on a token
        // that has since changed is refused and does not overwrite the newer token.
        if (kept.none { it.installationId == installationId && it.token == replaced }) return false
        keep(kept.map {
            if (it.installationId == installationId) it.copy(token = token, expiresMs = expiresMs) else it
        })
        return true
    }

    // Re-record one pairing under the name it carries now. False when the pairing is unknown or
    // already carries that name.
    fun named(installationId: String, name: String): Boolean {
        ensureMoved()
        val kept = stored()
        // When the name is unchanged, nothing is written.
        if (kept.none { it.installationId == installationId && it.name != name }) return false
        keep(kept.map { if (it.installationId == installationId) it.copy(name = name) else it })
        return true
    }

    // Record a pairing and drive it. An earlier record of the same installation is replaced and the
    // slots addressed to that installation are cleared.
    fun add(value: Pairing) {
        ensureMoved()
        // The addressed slots are cleared before the record is written, so re-pairing the same
        // installation starts with no conversation, beacon or pending state.
        slots.remove(slotsOf(value.installationId))
        keep(stored().filterNot { it.installationId == value.installationId } + value)
        slots.write(SELECTED, value.installationId)
    }

    // Un-pair one workstation and the state that addressed it; the selection falls to the first left.
    fun remove(installationId: String) {
        ensureMoved()
        val left = stored().filterNot { it.installationId == installationId }
        slots.remove(slotsOf(installationId))
        keep(left)
        if (slots.read(SELECTED) == installationId) {
            left.firstOrNull()?.let { slots.write(SELECTED, it.installationId) }
                ?: slots.remove(listOf(SELECTED))
        }
    }

    // The installation moved across from the single-pairing slot, handed out once; null otherwise.
    fun takeMoved(): String? {
        ensureMoved()
        val moved = slots.read(MOVED) ?: return null
        slots.remove(listOf(MOVED))
        return moved
    }

    // The stored records; empty when absent or unreadable.
    private fun stored(): List<Pairing> {
        slots.read(PAIRINGS)?.let { raw ->
            runCatching { json.decodeFromString(list, raw) }.getOrNull()?.let { return it }
        }
        return emptyList()
    }

    private fun keep(value: List<Pairing>) {
        slots.write(PAIRINGS, json.encodeToString(list, value))
    }

    private fun ensureMoved() {
        // Migration runs only while the list slot is absent. Every branch below ends by writing
        // that slot, so it is tried once and then skipped.
        if (slots.has(PAIRINGS)) {
            // The list exists already; leftovers of the single-pairing layout are dropped.
            if (slots.has(LEGACY_PAIRING)) runCatching { slots.remove(LEGACY_SLOTS) }
            return
        }
        val old = slots.read(LEGACY_PAIRING)
            ?.let { runCatching { json.decodeFromString(Pairing.serializer(), it) }.getOrNull() }
        if (old == null) {
            // nothing was stored — start empty, and do not keep re-trying the old slot
            keep(emptyList())
            return
        }
        // the unaddressed slots of the old pairing are carried across under its installation
        for (legacy in listOf("pending", BEACON, CONVERSATION)) {
            val value = slots.read(legacy) ?: continue
            slots.write(slot(legacy, old.installationId), value)
        }
        slots.write(SELECTED, old.installationId)
        // remembered until takeMoved hands it out
        slots.write(MOVED, old.installationId)
        // The list is written after the carried slots, the selection and the moved marker. If an
        // earlier write fails, the list is still absent and the next call redoes the whole
        // migration from the old slot, rewriting the same values.
        keep(listOf(old))
        // A failed removal does not undo the migration. Leftover old slots are removed again on a
        // later call.
        runCatching { slots.remove(LEGACY_SLOTS) }
    }

    /**
     * For installation "abc", this gives "pending:abc", "beacon:abc" and "conversation:abc".
     */
    private fun slotsOf(installationId: String): List<String> =
        listOf(PENDING, BEACON, CONVERSATION).map { slot(it, installationId) }

    companion object {
        // The single pairing of the earlier layout.
        private const val LEGACY_PAIRING = "pairing"
        private const val PAIRINGS = "pairings"
        private const val SELECTED = "selected"
        private const val MOVED = "moved"
        private val LEGACY_SLOTS = listOf(LEGACY_PAIRING, "pending", "beacon", "conversation")

        // The slot name of a value addressed to one installation.
        fun slot(name: String, installationId: String) = "$name:$installationId"

        const val PENDING = "pending"
        const val BEACON = "beacon"
        const val CONVERSATION = "conversation"
    }
}
