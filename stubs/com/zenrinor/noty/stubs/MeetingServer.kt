/*
 * STAND-IN for the meeting server's recording upload, which can't be had here: a small HTTPS
 * server on 127.0.0.1 and a free port, with a certificate that the JDK's keytool makes at run time.
 * POST /meetings/<meeting>/recording/begin, /chunk (multipart: fields and the audio) and /finish
 * need "Authorization: Bearer <token>"; it keeps each chunk's fields and audio by session and id,
 * answers a chunk with its id, and records begin and finish.
 */
package com.zenrinor.noty.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class MeetingServer(private val token: String) : AutoCloseable {
    class Chunk(val meeting: String, val fields: Map<String, String>, val audio: ByteArray)

    /** Bodies of begin and finish, with the meeting under "meeting". */
    val begun = CopyOnWriteArrayList<JSONObject>()
    val finished = CopyOnWriteArrayList<JSONObject>()
    /** Chunks by session id, then chunk id, in the order they came. */
    val chunks = ConcurrentHashMap<String, MutableMap<String, Chunk>>()

    private val ssl = sslContext()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(ssl)
        createContext("/meetings/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        start()
    }
    val base: String get() = "https://127.0.0.1:${server.address.port}"

    /** Trusts this server's certificate for the whole process, as a device with it installed would. */
    fun trustOnThisDevice() {
        SSLContext.setDefault(ssl)
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
    }

    private fun handle(exchange: HttpExchange) {
        val match = Regex("/meetings/([^/]+)/recording/(begin|chunk|finish)").matchEntire(exchange.requestURI.path)
        val status = when {
            exchange.requestMethod != "POST" || match == null -> 404
            exchange.requestHeaders.getFirst("Authorization") != "Bearer $token" -> 401
            else -> 200
        }
        if (status != 200) return exchange.sendResponseHeaders(status, -1)
        val (meeting, step) = match!!.destructured
        val body = exchange.requestBody.readBytes()
        val answer = if (step == "chunk") {
            val boundary = exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
            val fields = HashMap<String, String>()
            var audio: ByteArray? = null
            // ISO-8859-1 maps each byte to one char, so the audio comes back unchanged.
            String(body, Charsets.ISO_8859_1).split("--$boundary").drop(1).dropLast(1).forEach { part ->
                val name = Regex("name=\"([^\"]*)\"").find(part.substringBefore("\r\n\r\n"))!!.groupValues[1]
                val value = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
                if (name == "audio") audio = value.toByteArray(Charsets.ISO_8859_1) else fields[name] = value
            }
            val session = fields.getValue("session_id")
            chunks.computeIfAbsent(session) { java.util.Collections.synchronizedMap(LinkedHashMap()) }[fields.getValue("id")] =
                Chunk(meeting, fields, audio!!)
            JSONObject().put("id", fields["id"])
        } else {
            (if (step == "begin") begun else finished) += JSONObject(String(body)).put("meeting", meeting)
            JSONObject()
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)

    private companion object {
        const val PASSWORD = "meeting-server"

        fun sslContext(): SSLContext {
            val file = File.createTempFile("meeting-server", ".p12").apply { delete(); deleteOnExit() }
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val made = ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", file.path,
                "-storepass", PASSWORD).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor()
            check(made == 0) { "keytool failed" }
            val store = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD.toCharArray()) } }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASSWORD.toCharArray()) }
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
            return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, trust.trustManagers, null) }
        }
    }
}
