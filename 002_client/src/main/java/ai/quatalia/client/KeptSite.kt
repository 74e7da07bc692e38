package ai.quatalia.client

/** a kept credential: the site and username, no secret with it. */
class KeptSite(val site: String, val username: String)
