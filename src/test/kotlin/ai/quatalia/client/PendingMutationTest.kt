/*
 * Sends pending mutations to a real daemon that is started once for the class. The tests cover
 * creating a mission with files, steering it, and answering its question under a version check.
 * They also cover the errors for a stale version, a request without the needed fields, a lost
 * upload, a missing file and a rejected token. Each test builds its API client from
 * pairingWith(daemon) and writes files into its own temporary directory.
 */
package ai.quatalia.client

import ai.quatalia.daemon.Daemon
import java.io.File
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class PendingMutationTest {
    companion object {
        /**
         * The daemon starts before the first test and closes after the last, so all tests share it
         * and the missions they create.
         */
        lateinit var daemon: Daemon

        @BeforeAll @JvmStatic fun start() { daemon = Daemon.start() }
        @AfterAll @JvmStatic fun stop() = daemon.close()
    }

    @TempDir lateinit var dir: File

    /**
     * Reads a string field and throws if the key is absent, which fails the test.
     */
    private fun JsonObject.text(key: String) = this[key]!!.jsonPrimitive.content
    private fun JsonObject.files() = (this["attachments"] as JsonArray).map { (it as JsonPrimitive).content }

    /**
     * Each call overwrites notes.txt in the temporary directory and returns a PendingFile with its
     * path, name, a text/plain type and its current size.
     */
    private fun file(text: String): PendingFile {
        val file = File(dir, "notes.txt").apply { writeText(text) }
        return PendingFile(file.path, file.name, "text/plain", file.length())
    }

    @Test
    fun `the owner's messages are sent with their files`() {
        val api = QuataliaApi(pairingWith(daemon))
        // A create with one file returns a mission id, a question id and the daemon's ids for its
        // attachments, which begin with art_.
        val created = PendingMutation("create", requestId = "r1", goal = "Sum these", origin = "app",
            files = listOf(file("1 2 3"))).send(api)
        val mission = created.text("mission_id")
        assertEquals(1, created.files().size)
        assertTrue(created.files()[0].startsWith("art_"))

        // The steer moves the mission to version 2, which the answer then passes as
        // expectedVersion.
        val steered = PendingMutation("steer", requestId = "r2", missionId = mission, text = "Quickly").send(api)
        assertEquals(2L, steered["version"]!!.jsonPrimitive.long)
        val answered = PendingMutation("answer", missionId = mission, expectedVersion = 2, questionId = created.text("question_id"),
            text = "Yes", files = listOf(file("4 5"))).send(api)
        // The answer's response lists all three texts in order, and attachments add up across the
        // create and the answer.
        assertEquals(listOf("Sum these", "Quickly", "Yes"), (answered["said"] as JsonArray).map { it.jsonPrimitive.content })
        assertEquals(2, answered.files().size)

        // Passing version 2 again after the answer has moved the mission on fails with 409
        // MISSION_VERSION_CHANGED. A delete with no other fields is refused as
        // PENDING_REQUEST_INVALID.
        val stale = PendingMutation("answer", missionId = mission, expectedVersion = 2, questionId = "q", text = "Again")
        assertEquals(409 to "MISSION_VERSION_CHANGED", assertThrows<ApiError> { stale.send(api) }.let { it.status to it.code })
        assertEquals("PENDING_REQUEST_INVALID", assertThrows<ApiError> { PendingMutation("delete").send(api) }.code)
    }

    @Test
    fun `a lost upload is sent again once, and a file gone from disk stops the send`() {
        val api = QuataliaApi(pairingWith(daemon))
        // The receipt names an attachment id and digest the daemon does not hold, so send uploads
        // the file again and the mission gets one new id instead of the lost one.
        val lost = "art_" + "0".repeat(24)
        val receipt = file("kept").copy(id = lost, sha256 = "0".repeat(64))
        val created = PendingMutation("create", requestId = "r3", goal = "Read it", files = listOf(receipt)).send(api)
        assertNotEquals(listOf(lost), created.files())
        assertEquals(1, created.files().size)

        // A file whose path does not exist stops the send with 410 ATTACHMENT_GONE.
        val gone = PendingFile(File(dir, "gone.txt").path, "gone.txt", "text/plain", 4)
        val error = assertThrows<ApiError> { PendingMutation("create", requestId = "r4", goal = "x", files = listOf(gone)).send(api) }
        assertEquals(410 to "ATTACHMENT_GONE", error.status to error.code)

        // A client whose token the daemon does not accept gets status 401.
        val offline = QuataliaApi(pairingWith(daemon).copy(token = "old"))
        assertEquals(401, assertThrows<ApiError> { PendingMutation("create", requestId = "r5", goal = "x").send(offline) }.status)
    }

    @Test
    fun `a sent mutation is current only while neither it nor its client was replaced`() {
        val api = QuataliaApi(pairingWith(daemon))
        // The check is by identity. The same client passed twice with the same mutation object is
        // current, but a second client built from an equal pairing is not, and neither is a copy
        // equal to the mutation.
        val pending = PendingMutation("steer", requestId = "r", missionId = "m", text = "t")
        assertTrue(pending.isCurrent(api, api, pending))
        assertFalse(pending.isCurrent(api, QuataliaApi(pairingWith(daemon)), pending))
        assertFalse(pending.isCurrent(api, api, pending.copy()))
    }
}
