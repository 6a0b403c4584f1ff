// Stand-in for the voice server: a small UDP relay that forwards each voice packet to the other
// members of its sender's room (see VoiceMediaSession for the packets). Start it with
// `java -cp "target/classes:target/lib/*" com.melderia.voice.VoiceRelay 127.0.0.1 7700`.
package com.melderia.voice

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class VoiceRelay(host: String, port: Int) : AutoCloseable {
    private class Member(val room: String, val sender: Int, var lastSeen: Long)

    private val socket = DatagramSocket(InetSocketAddress(host, port))
    private val members = ConcurrentHashMap<SocketAddress, Member>()
    val port: Int get() = socket.localPort

    init {
        thread(isDaemon = true, name = "voice-relay") { serve() }
    }

    private fun serve() {
        val buf = ByteArray(1500)
        val p = DatagramPacket(buf, buf.size)
        while (!socket.isClosed) {
            p.length = buf.size
            if (runCatching { socket.receive(p) }.isFailure) continue
            val now = System.currentTimeMillis()
            // Members that stopped sending keep-alives for ten seconds are gone.
            members.values.removeIf { now - it.lastSeen > 10_000 }
            if (p.length < 5) continue
            val sender = ByteBuffer.wrap(buf, 1, 4).int
            when (buf[0].toInt()) {
                1 -> {
                    members[p.socketAddress] = Member(String(buf, 5, p.length - 5), sender, now)
                    runCatching { socket.send(DatagramPacket(byteArrayOf(2), 1, p.socketAddress)) }
                }
                3 -> {
                    val from = members[p.socketAddress] ?: continue
                    from.lastSeen = now
                    // The registered sender id goes out, whatever the packet claims.
                    ByteBuffer.wrap(buf, 1, 4).putInt(from.sender)
                    members.forEach { (address, m) ->
                        if (m !== from && m.room == from.room) {
                            runCatching { socket.send(DatagramPacket(buf, p.length, address)) }
                        }
                    }
                }
                4 -> members.remove(p.socketAddress)
            }
        }
    }

    override fun close() = socket.close()

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val relay = VoiceRelay(args.getOrElse(0) { "127.0.0.1" }, args.getOrNull(1)?.toInt() ?: 7700)
            println("Voice relay listening on ${args.getOrElse(0) { "127.0.0.1" }}:${relay.port}")
            Thread.currentThread().join()
        }
    }
}
