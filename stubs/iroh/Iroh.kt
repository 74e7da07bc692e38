// A stand-in for iroh (package computer.iroh), which is not served here: only the members that
// AwayTunnel calls, doing the work over loopback TCP. An endpoint id is reachable where the system
// property iroh.endpoint.<id> (127.0.0.1:PORT) says; each bidirectional stream is one TCP
// connection there, its two directions being the send and the recv stream.
package computer.iroh

import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

/** A failure to reach a peer. */
class IrohException(message: String) : Exception(message)

/** The id (public key) an endpoint is known by. */
class EndpointId private constructor(private val key: String) {
    override fun toString(): String = key

    companion object {
        fun fromString(key: String): EndpointId = EndpointId(key)
    }
}

/** Where to dial an endpoint: its id, an optional relay and direct addresses. */
class EndpointAddr(val id: EndpointId, val relayUrl: String?, val directAddresses: List<String>)

/** The discovery preset an endpoint binds with. */
class Preset

/** The default preset. */
fun presetN0(): Preset = Preset()

class EndpointOptions(val preset: Preset)

/** This side's endpoint. */
class Endpoint private constructor(val options: EndpointOptions) {
    private val connections = CopyOnWriteArrayList<Connection>()

    /** Dials [addr]; fails when no address is set for its id. */
    suspend fun connect(addr: EndpointAddr, alpn: ByteArray): Connection {
        val at = System.getProperty("iroh.endpoint.${addr.id}")
            ?: throw IrohException("no address for endpoint ${addr.id}")
        return Connection(InetSocketAddress(at.substringBeforeLast(':'), at.substringAfterLast(':').toInt()))
            .also { connections += it }
    }

    /** Closes this endpoint and every connection it dialed. */
    suspend fun close() {
        connections.forEach { it.close(0uL, "endpoint closed".toByteArray()) }
        connections.clear()
    }

    companion object {
        suspend fun bind(options: EndpointOptions): Endpoint = Endpoint(options)
    }
}

/** A connection to one peer; its streams end when it is closed. */
class Connection internal constructor(private val peer: InetSocketAddress) {
    @Volatile private var reason: String? = null
    private val sockets = CopyOnWriteArrayList<Socket>()

    /** Null while the connection is open. */
    fun closeReason(): String? = reason

    fun close(code: ULong, reason: ByteArray) {
        this.reason = "$code ${String(reason)}"
        sockets.forEach { runCatching { it.close() } }
    }

    /** Opens one bidirectional stream to the peer. */
    suspend fun openBi(): BiStream {
        reason?.let { throw IrohException("connection closed: $it") }
        val socket = Socket()
        try {
            socket.connect(peer, 5_000)
        } catch (e: Exception) {
            reason = "unreachable"
            throw IrohException("peer unreachable: ${e.message}")
        }
        sockets.removeIf { it.isClosed }
        sockets += socket
        return BiStream(SendStream(socket), RecvStream(socket))
    }
}

class BiStream(private val send: SendStream, private val recv: RecvStream) {
    fun send(): SendStream = send
    fun recv(): RecvStream = recv
}

class SendStream(private val socket: Socket) {
    suspend fun writeAll(data: ByteArray) {
        socket.getOutputStream().apply { write(data); flush() }
    }

    /** Ends this direction; the peer reads the end of its stream. */
    suspend fun finish() {
        socket.shutdownOutput()
    }
}

class RecvStream(private val socket: Socket) {
    /** Up to [max] bytes; an empty array once the far side has finished. */
    suspend fun read(max: UInt): ByteArray {
        val buffer = ByteArray(max.toInt())
        val n = socket.getInputStream().read(buffer)
        if (n < 0) {
            socket.close()
            return ByteArray(0)
        }
        return buffer.copyOf(n)
    }
}
