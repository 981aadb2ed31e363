/*
 * Stand-in for the server of the subscribers' workbook (bs.xlsx): the JDK's own HTTP server
 * serves one file on 127.0.0.1, at a port of its own; any other path answers 404.
 */
package com.jalveren.baiti

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class ExcelServer(private val file: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url get() = "http://127.0.0.1:${server.address.port}/${file.name}"

    init {
        server.createContext("/") { exchange ->
            if (exchange.requestURI.path == "/${file.name}") {
                val bytes = file.readBytes()
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            } else {
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
