/*
 * Checks the Accounts helpers against hand-written JSON and addresses. It covers reading the saved
 * mail box and kept sites, guessing receiving and sending servers from an address, splitting a
 * typed sending server into host and port, and turning setup error codes into sentences. Each test
 * only calls the helpers and compares results, so the tests share no state and can run in any
 * order.
 */
package ai.quatalia.client

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class AccountsTest {
    @Test
    fun `the accounts are read without secrets`() {
        val view = Accounts.view(json("""{"mail": {"address": "me@example.com", "server": "imap.example.com"},
            "sites": [{"site": "shop.example", "username": "me"}, {"username": "nobody"}, "x", {"site": "news.example"}]}"""))!!
        assertEquals(MailBox("me@example.com", "imap.example.com", ""), view.mail)
        assertEquals(listOf(KeptSite("shop.example", "me"), KeptSite("news.example", "")), view.sites)
        // A mail entry without an address gives a null mail, but the view itself is still read.
        assertNull(Accounts.view(json("""{"sites": [], "mail": {"server": "x"}}"""))!!.mail)
        // With no "sites" key, the whole view is null even though the mail entry is complete.
        assertNull(Accounts.view(json("""{"mail": {"address": "me@example.com"}}""")))
    }

    @Test
    fun `mail servers are guessed from the address`() {
        // The address is trimmed and its case ignored before the known provider is matched.
        assertEquals("imap.gmail.com", Accounts.server(" Ann@Gmail.com "))
        assertEquals("imap.example.org", Accounts.server("ann@example.org"))
        // A bare host like localhost yields no guess.
        assertNull(Accounts.server("ann@localhost"))
        assertEquals("smtp.office365.com" to 587, Accounts.sending("bo@outlook.com"))
        assertEquals("smtp.example.org" to 465, Accounts.sending("bo@example.org"))
        // A domain with an underscore yields no sending server.
        assertNull(Accounts.sending("bo@under_score.org"))
    }

    @Test
    fun `a typed sending server reads into host and port`() {
        assertEquals("smtp.office365.com" to 587, Accounts.sendingServer("SMTP.office365.com"))
        // A typed port wins over the default. With no port, the known host gets 587 and any other
        // host gets 465.
        assertEquals("smtp.office365.com" to 25, Accounts.sendingServer("smtp.office365.com:25"))
        assertEquals("mail.example.org" to 465, Accounts.sendingServer("mail.example.org"))
        // An empty port, a port above 65535 and a second colon each give null.
        assertNull(Accounts.sendingServer("mail.example.org:"))
        assertNull(Accounts.sendingServer("mail.example.org:70000"))
        assertNull(Accounts.sendingServer("a:b:c"))
    }

    @Test
    fun `setup errors are explained`() {
        assertEquals("Check the address and the mail server's name.", Accounts.explain("MAIL_ACCOUNT_INVALID"))
        assertEquals("Its email could not be set up just now. Try again.", Accounts.explain(null))
    }
}
