package ai.quatalia.client

import computer.iroh.Connection
import computer.iroh.Endpoint
import computer.iroh.EndpointAddr
import computer.iroh.EndpointId
import computer.iroh.EndpointOptions
import computer.iroh.presetN0
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Semaphore
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Loopback proxy that forwards the raw bytes of each accepted TCP connection
 * over one bidirectional iroh stream (ALPN "quatalia/api/1") to the endpoint
 * with the pinned away key. One iroh [Connection] is cached and reused across
 * connections; opening a stream is bounded by a timeout.
 */
class AwayTunnel(private val prepare: () -> Unit = {}) {
    private val alpn = "quatalia/api/1".toByteArray()

    @Volatile private var key: String? = null
    @Volatile private var server: ServerSocket? = null
    private var endpoint: Endpoint? = null
    private var connection: Connection? = null
    private val lock = Any()
    private val dialing = Mutex()
    /**
     * Bound on concurrent forwarding pipes. Connections accepted while the
     * bound is reached are closed at once.
     */
    private val pipes = Semaphore(MAX_PIPES)

    /**
     * Ensure the door to [awayKey]; returns a proxy-port provider, or null if
     * the door can't open.
     */
    fun door(awayKey: String): (() -> Int?)? {
        val ready = runCatching { open(awayKey) }.isSuccess
        // The provider reads server on every call, so it reflects the listener of the latest door
        // open.
        return if (ready) ({ server?.localPort }) else null
    }

    private fun open(awayKey: String) {
        synchronized(lock) {
            if (key == awayKey && server?.isClosed == false) return // same key with a live listener — keep it
            server?.let { runCatching { it.close() } }
            // The door is changing keys: forget the cached connection so the
            // fresh door doesn't reuse one dialed to the old key.
            runBlocking { dialing.withLock {
                connection = null
            } }
            key = awayKey

            // Called once per door open, before the listener starts.
            prepare()

            // Port 0 lets the OS pick a free port. Binding to loopback keeps the proxy off other
            // interfaces.
            val listener = ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))
            server = listener
            thread(name = "quatalia-away-door", isDaemon = true) {
                while (!listener.isClosed) {
                    // accept throws once the listener is closed, including when a key change
                    // closes it, and that ends this loop.
                    val socket = runCatching { listener.accept() }.getOrNull() ?: break
                    if (!pipes.tryAcquire()) {
                        // Saturated (MAX_PIPES in flight): shed at once.
                        runCatching { socket.close() }
                        continue
                    }
                    thread(name = "quatalia-away-stream", isDaemon = true) {
                        // The permit is released even when pipe fails or returns early.
                        try { pipe(socket, awayKey) } finally { pipes.release() }
                    }
                }
            }
        }
    }

    private fun pipe(local: Socket, awayKey: String) {
        local.use { sock ->
            val bi = try {
                // The 20-second bound covers dialing a fresh connection as well as opening the
                // stream.
                runBlocking { withTimeout(CONNECT_MS) {
                    connected(awayKey).openBi()
                } }
            } catch (_: Throwable) {
                // Drop the suspect connection so the next pipe dials fresh.
                runBlocking { forget(awayKey) }
                return
            }
            val send = bi.send()
            val recv = bi.recv()
            val up = thread(name = "quatalia-away-up", isDaemon = true) {
                try {
                    val input = sock.getInputStream()
                    val buf = ByteArray(CHUNK)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        // Only the n bytes just read are sent. The copy also keeps the next read
                        // from overwriting bytes still being written.
                        runBlocking { send.writeAll(buf.copyOf(n)) }
                    }
                } catch (_: Exception) {
                } finally {
                    runCatching { runBlocking { send.finish() } }
                }
            }
            runCatching {
                val out = sock.getOutputStream()
                while (true) {
                    val data = runBlocking { recv.read(CHUNK.toUInt()) }
                    // An empty read means the remote side finished its send half. Local output is
                    // then half-closed, so the client sees EOF.
                    if (data.isEmpty()) break
                    out.write(data)
                    out.flush()
                }
            }
            runCatching { sock.shutdownOutput() }
            // The wait is capped at one second. Closing the socket after it unblocks any read
            // still pending in the up thread.
            up.join(1000)
        }
    }

    private suspend fun connected(awayKey: String): Connection = dialing.withLock {
        // A cached connection is reused only while it has no close reason.
        connection?.let { if (it.closeReason() == null) return it }
        val ep = endpoint ?: Endpoint.bind(EndpointOptions(presetN0()))
            .also { endpoint = it }
        ep.connect(
            EndpointAddr(EndpointId.fromString(awayKey), null, emptyList()),
            alpn,
        ).also { connection = it }
    }

    private suspend fun forget(awayKey: String) = dialing.withLock {
        // Only drop the connection if the door still targets this key. That way a failing pipe for
        // an old key can't tear down a newer key's connection.
        if (key == awayKey) {
            drop()
        }
    }

    /**
     * A network transport change can leave the cached [connection] dialing a
     * dead address; dropping it makes the next [connected] call redial.
     */
    fun networkChanged() {
        runBlocking { dialing.withLock {
            drop()
        } }
    }

    /** Close + clear the cached connection AND endpoint. The next dial binds a fresh one. */
    private suspend fun drop() {
        connection?.let { runCatching { it.close(0uL, "network".toByteArray()) } }
        connection = null
        endpoint?.let { runCatching { it.close() } }
        endpoint = null
    }

    private companion object {
        const val CONNECT_MS = 20_000L
        const val CHUNK = 64 * 1024
        const val MAX_PIPES = 8
    }
}
