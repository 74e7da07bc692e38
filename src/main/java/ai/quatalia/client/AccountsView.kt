package ai.quatalia.client

/**
 * The mailbox and the kept sites read from one accounts reply.
 */
internal class AccountsView(val mail: MailBox?, val sites: List<KeptSite>)
