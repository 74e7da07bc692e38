package ai.quatalia.client

/** a mail box: its address, server and sending setting. */
class MailBox(val address: String, val server: String, val sending: String = "")
