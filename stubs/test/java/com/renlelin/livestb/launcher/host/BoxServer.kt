/*
 * Stand-in for the box-management server (socket.io over HTTP), which commands real set-top boxes
 * and so cannot be used here. It runs on this machine's loopback only, with the served
 * io.socket:socket.io-server in a Jetty servlet container, and:
 *  - registers a box: "baptize" (the box's DeviceInfo JSON) is answered by "baptized" with a code
 *    it makes for that box's baptizeInfo.uid;
 *  - stands for the licence server too, and always refuses: "activate" is answered by
 *    "activationRefused" with the reason, never by an "account";
 *  - sends the events its operator (a test, the start) gives it, with the content the operator
 *    passes, to the boxes that told it their "deviceInfo", and the latest of each kind to every
 *    box when it tells its info, as a server hands a box its current setup;
 *  - serves over plain HTTP, under /files/, the files the operator names in those events.
 */
package com.renlelin.livestb.launcher.host

import com.google.gson.JsonParser
import io.socket.engineio.server.EngineIoServer
import io.socket.socketio.server.SocketIoServer
import io.socket.socketio.server.SocketIoSocket
import jakarta.servlet.http.HttpServlet
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.eclipse.jetty.ee10.servlet.ServletContextHandler
import org.eclipse.jetty.ee10.servlet.ServletHolder
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

class BoxServer private constructor() {

    private val engineIo = EngineIoServer()
    private val jetty = Server(InetSocketAddress("127.0.0.1", 0))
    private val boxes: MutableSet<SocketIoSocket> = ConcurrentHashMap.newKeySet()
    private val latest = LinkedHashMap<String, String>()
    private val codes = ConcurrentHashMap<String, String>()
    private val files = ConcurrentHashMap<String, ByteArray>()
    private val random = SecureRandom()

    /** Where boxes reach it, e.g. http://127.0.0.1:40123 */
    lateinit var url: String
        private set

    init {
        SocketIoServer(engineIo).namespace("/").on("connection") { args ->
            val socket = args[0] as SocketIoSocket
            socket.on("deviceInfo") {
                boxes.add(socket)
                synchronized(latest) { latest.forEach { (event, payload) -> socket.send(event, payload) } }
            }
            socket.on("baptize") { info ->
                val uid = JsonParser.parseString(info[0] as String)
                    .asJsonObject["baptizeInfo"].asJsonObject["uid"].asString
                socket.send("baptized", codes.computeIfAbsent(uid) { newCode() })
            }
            socket.on("activate") {
                socket.send("activationRefused", "This box has no licence")
            }
            socket.on("disconnect") { boxes.remove(socket) }
        }
        val context = ServletContextHandler()
        context.addServlet(ServletHolder(object : HttpServlet() {
            override fun service(request: HttpServletRequest, response: HttpServletResponse) {
                engineIo.handleRequest(request, response)
            }
        }).apply { isAsyncSupported = true }, "/socket.io/*")
        context.addServlet(ServletHolder(object : HttpServlet() {
            override fun doGet(request: HttpServletRequest, response: HttpServletResponse) {
                val bytes = files[request.pathInfo.removePrefix("/")]
                    ?: return response.sendError(HttpServletResponse.SC_NOT_FOUND)
                response.setContentLength(bytes.size)
                response.outputStream.write(bytes)
            }
        }), "/files/*")
        jetty.handler = context
    }

    /** A code no other box has, six digits. */
    private fun newCode(): String {
        while (true) {
            val code = "%06d".format(random.nextInt(1_000_000))
            if (!codes.containsValue(code)) return code
        }
    }

    /** Serves bytes at the returned address, for the events that name a file. */
    fun serveFile(name: String, bytes: ByteArray): String {
        files[name] = bytes
        return "$url/files/$name"
    }

    private fun send(event: String, payload: String) {
        synchronized(latest) { latest[event] = payload }
        boxes.forEach { it.send(event, payload) }
    }

    fun sendWhiteLabel(json: String) = send("whiteLabel", json)

    fun sendChannels(json: String) = send("channels", json)

    fun sendFavorites(json: String) = send("favorites", json)

    fun sendFirmware(json: String) = send("firmware", json)

    fun sendWhiteLabelUpdate(json: String) = send("whiteLabelUpdate", json)

    fun changeUpdateServer(server: String) = send("updateServer", server)

    fun changeActivationServer(server: String) = send("activationServer", server)

    fun stop() {
        jetty.stop()
        engineIo.shutdown()
    }

    companion object {
        /** Starts a server on a free loopback port. */
        fun start(): BoxServer = BoxServer().apply {
            jetty.start()
            url = "http://127.0.0.1:${(jetty.connectors[0] as ServerConnector).localPort}"
        }
    }
}
