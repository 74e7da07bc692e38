/*
 * Reads the guide's consent cards with ConnectOffers.of and the after-lines with
 * ConnectOffers.after, and checks the folded line for each state. The card helper builds one card
 * JSON whose kind, state and optional service block vary per case. Service, mailbox and level
 * kinds are covered, along with malformed cards that give null.
 */
package ai.quatalia.client

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConnectOffersTest {
    /**
     * The service text is spliced after "asked", so it must begin with a comma.
     */
    private fun card(kind: String, state: String = "waiting", service: String = "") = json(
        """{"connect": {"offer_id": "offer-0123456789abcdef", "kind": "$kind", "state": "$state",
           "asked": "To file your issues" $service}}""")

    private val service = """, "service": {"name": "Linear", "url": "https://mcp.linear.app", "host": "linear.app",
        "sign_in": "key", "header": "Authorization", "prefix": "Bearer "}"""

    @Test
    fun `the guide's consent card is read and folds to its line`() {
        val offer = ConnectOffers.of(card("service", service = service))!!
        assertEquals("Linear", offer.name)
        assertEquals("Bearer ", offer.prefix)
        assertEquals("To file your issues", offer.asked)
        // The service signs in by key with a valid header, so the offer needs a key.
        assertTrue(offer.waiting && offer.needsKey)
        assertEquals("Linear connected", offer.copy(state = "connected").folded)
        assertEquals("Not now for Linear", offer.copy(state = "declined").folded)
        // The after-line is read from connected_after by its name and state.
        assertEquals("Linear connected", ConnectOffers.after(json("""{"connected_after": {"name": "Linear", "state": "connected"}}""")))
    }

    @Test
    fun `the mailbox and access cards take the client's own words`() {
        val mailbox = ConnectOffers.of(card("mailbox"))!!
        assertTrue(mailbox.mailbox)
        // A mailbox card takes a fixed name, since it carries no service.
        assertEquals("Your mailbox", mailbox.name)
        assertFalse(mailbox.needsKey)
        val level = ConnectOffers.of(card("level", "declined"))!!
        // Level cards fold to the shared constants, not to a name.
        assertEquals(ConnectOffers.LEVEL_DECLINED, level.folded)
        assertEquals(ConnectOffers.LEVEL_GIVEN, level.copy(state = "connected").folded)
        assertEquals(ConnectOffers.LEVEL_GIVEN, ConnectOffers.after(json("""{"connected_after": {"kind": "level", "state": "connected"}}""")))
        assertEquals("Not now for Notion", ConnectOffers.after(json("""{"connected_after": {"name": "Notion", "state": "declined"}}""")))
        // A waiting state gives no after-line.
        assertNull(ConnectOffers.after(json("""{"connected_after": {"name": "Notion", "state": "waiting"}}""")))
    }

    @Test
    fun `a malformed card gives none`() {
        // A service card without its service block, an http url, an unknown kind and an unknown
        // state each give null.
        assertNull(ConnectOffers.of(card("service")))
        assertNull(ConnectOffers.of(card("service", service = service.replace("https://mcp", "http://mcp"))))
        assertNull(ConnectOffers.of(card("robot")))
        assertNull(ConnectOffers.of(card("mailbox", "pending")))
        // This card has a short offer id and no "asked", and is refused.
        assertNull(ConnectOffers.of(json("""{"connect": {"offer_id": "offer-1", "kind": "mailbox", "state": "waiting"}}""")))
        // A header containing a colon and space is dropped to null while the offer is still read,
        // so no key is needed.
        val badHeader = ConnectOffers.of(card("service", service = service.replace("Authorization", "Auth: x")))!!
        assertNull(badHeader.header)
        assertFalse(badHeader.needsKey)
    }
}
