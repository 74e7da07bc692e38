package ai.quatalia.client

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A mailbox as an accounts reply names it: its address, its reading server and its sending server.
 */
internal data class MailBox(val address: String, val server: String, val sending: String)
/**
 * One kept site as an accounts reply names it: the site and its username, with no password.
 */
internal data class KeptSite(val site: String, val username: String)
/**
 * Reads accounts replies, guesses mail servers from addresses, and turns setup error codes into sentences.
 */
internal object Accounts {
    /**
     * Reads one accounts reply into the view the account screen shows. Gives null when there is no body
     * or no `sites` list; a mailbox without an address and a site without a name are left out.
     */
    fun view(json: JsonObject?): AccountsView? {
        // A missing body gives null rather than an empty view, so callers can tell "no reply" from
        // "no accounts".
        if (json == null) return null
        val mail = (json["mail"] as? JsonObject)?.let {
            // A mail object with no usable address drops the whole mailbox. Missing server names
            // become empty strings instead.
            val address = text(it, "address", longest = 254) ?: return@let null
            MailBox(
                address,
                server = text(it, "server", longest = 253) ?: "",
                sending = text(it, "sending_server", longest = 253) ?: "",
            )
        }
        // A missing or non-list `sites` fails the whole view. The cap is applied before rows are
        // filtered, so dropped rows still use up places among the first 200.
        val sites = ((json["sites"] as? JsonArray) ?: return null)
            .take(MAX_SITES)
            .mapNotNull {
                // A row that is not an object reaches `text` as null and is left out.
                val row = it as? JsonObject
                KeptSite(
                    site = text(row, "site", longest = 253) ?: return@mapNotNull null,
                    username = text(row, "username", longest = 200) ?: "",
                )
            }
        return AccountsView(mail, sites)
    }

    /**
     * Names the reading server for an address: the known one for its domain, else `imap.` before the domain.
     * Gives null when the part after the last `@` is not a host name of two or more dot joined labels.
     */
    fun server(address: String): String? {
        val domain = address.trim().substringAfterLast('@', "").lowercase()
        // At least one dot is required, so a single label such as "localhost" gives null.
        if (!Regex("^[a-z0-9-]+(\\.[a-z0-9-]+)+$").matches(domain)) return null
        return KNOWN[domain] ?: "imap.$domain"
    }

    /**
     * Names the sending server and port for an address: the known pair for its domain, else `smtp.` before
     * the domain on port 465. Gives null when the domain is not a clean host name.
     */
    fun sending(address: String): Pair<String, Int>? {
        val domain = address.trim().substringAfterLast('@', "").lowercase()
        if (!Regex("^[a-z0-9-]+(\\.[a-z0-9-]+)+$").matches(domain)) return null
        return SENDING[domain] ?: ("smtp.$domain" to 465)
    }

    /**
     * Reads a typed sending server, a host with an optional port, into a lowercased host and a port.
     * Without a port it takes the known port for that host, else 465. Anything but a clean host, or a port
     * outside 1..65535, gives null.
     */
    fun sendingServer(typed: String): Pair<String, Int>? {
        // The whole string is lowercased, so the host compares equal to the lowercase known
        // servers.
        val value = typed.trim().lowercase()
        val parts = value.split(':')
        // More than one colon, as in "a:b:c", is refused rather than guessed at.
        if (parts.size > 2) return null
        val host = parts[0]
        val port = if (parts.size == 2) {
            // An empty or non-numeric port, as in "host:", gives null instead of falling back to a
            // default.
            parts[1].toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
        } else {
            null
        }
        if (!Regex("^[a-z0-9-]+(\\.[a-z0-9-]+)+$").matches(host)) return null
        // The port is looked up by server host, not by mail domain. For example,
        // "smtp.office365.com" gets 587.
        val remembered = SENDING.values.firstOrNull { it.first == host }?.second
        // A typed port always wins over a remembered one.
        return host to (port ?: remembered ?: 465)
    }

    /**
     * Turns one account setup error code into the sentence shown to the person.
     */
    fun explain(code: String?): String = when (code) {
        "MAIL_SIGN_IN_FAILED" ->
            "That mailbox refused the address or password. Many providers want an app password: make one in the mailbox's security settings."
        "MAIL_SENDING_UNREACHABLE" ->
            "The mailbox reads, but Quatalia could not reach its sending server. Check its name, then try again."
        "MAIL_SENDING_SIGN_IN_FAILED" ->
            "The mailbox reads, but its sending server refused the address or password. Check the sending server, or make an app password."
        "MAIL_UNREACHABLE" -> "Quatalia could not reach that mail server. Check its name, then try again."
        "MAIL_ACCOUNT_INVALID" -> "Check the address and the mail server's name."
        "APP_NOT_APPROVER" -> "Only your own phone can set up its accounts."
        else -> "Its email could not be set up just now. Try again."
    }

    private fun text(obj: JsonObject?, key: String, longest: Int): String? {
        val value = obj?.get(key) as? JsonPrimitive ?: return null
        if (!value.isString) return null
        val text = value.content
        // Keeps only a string that is not blank and is at most longest characters long.
        return text.takeIf { it.isNotBlank() && it.length <= longest }
    }

    // Known reading servers by mail domain.
    private val KNOWN = mapOf(
        "gmail.com" to "imap.gmail.com",
        "googlemail.com" to "imap.gmail.com",
        "outlook.com" to "outlook.office365.com",
        "hotmail.com" to "outlook.office365.com",
        "live.com" to "outlook.office365.com",
        "msn.com" to "outlook.office365.com",
        "yahoo.com" to "imap.mail.yahoo.com",
        "icloud.com" to "imap.mail.me.com",
        "me.com" to "imap.mail.me.com",
        "mac.com" to "imap.mail.me.com",
        "fastmail.com" to "imap.fastmail.com",
        "aol.com" to "imap.aol.com",
        "zoho.com" to "imap.zoho.com",
        "gmx.com" to "imap.gmx.com",
        "yandex.com" to "imap.yandex.com",
    )

    // Known sending servers and their ports by mail domain.
    private val SENDING = mapOf(
        "gmail.com" to ("smtp.gmail.com" to 465),
        "googlemail.com" to ("smtp.gmail.com" to 465),
        "outlook.com" to ("smtp.office365.com" to 587),
        "hotmail.com" to ("smtp.office365.com" to 587),
        "live.com" to ("smtp.office365.com" to 587),
        "msn.com" to ("smtp.office365.com" to 587),
        "yahoo.com" to ("smtp.mail.yahoo.com" to 465),
        "icloud.com" to ("smtp.mail.me.com" to 587),
        "me.com" to ("smtp.mail.me.com" to 587),
        "mac.com" to ("smtp.mail.me.com" to 587),
        "fastmail.com" to ("smtp.fastmail.com" to 465),
        "aol.com" to ("smtp.aol.com" to 465),
        "zoho.com" to ("smtp.zoho.com" to 465),
        "gmx.com" to ("mail.gmx.com" to 465),
        "yandex.com" to ("smtp.yandex.com" to 465),
    )

    private const val MAX_SITES = 200
}
