/*
 * Binds port 0 so the system picks a free loopback port, and a repeated PUT to one path replaces
 * the stored body.
 */
package com.caltanex.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/**
 * Stand-in for the app's API server and the upload destinations, on loopback: keeps each PUT
 * body under its path, records every request, and answers 200.
 */
class StubServer(var log: (String) -> Unit = {}) {
    class Request(val method: String, val path: String, val headers: Map<String, String>, val body: ByteArray)

    val requests = mutableListOf<Request>()
    val files = mutableMapOf<String, ByteArray>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes()
            val headers = exchange.requestHeaders.mapValues { it.value.joinToString(",") }
            val request = Request(exchange.requestMethod, exchange.requestURI.path, headers, body)
            synchronized(this) {
                requests += request
                if (request.method == "PUT") files[request.path] = body
            }
            val detail = if (request.method == "PUT") {
                "${body.size} bytes, ${headers["Content-type"]}"
            } else {
                "Authorization: ${headers["Authorization"]}, ${String(body)}"
            }
            log("server: ${request.method} ${request.path} ($detail)")
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
