// Stand-in for the three repositories and the sites they list, which can't be had here: an HTTPS
// file server on this machine's port 443 that serves <root>/<host>/<path> ("/" gives index.html)
// and answers 404 where no file is. The names in stubs/hosts (-Djdk.net.hosts.file) point here;
// its certificate names them and is trusted through javax.net.ssl.trustStore.
package stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class SiteServer(private val root: File) : Dispatcher() {
    override fun dispatch(request: RecordedRequest): MockResponse {
        // Over HTTP/2 the host comes as :authority, over HTTP/1.1 as Host.
        val host = (request.getHeader(":authority") ?: request.getHeader("Host")!!).substringBefore(':')
        val file = File(root, host + request.requestUrl!!.encodedPath.replace(Regex("/$"), "/index.html"))
        return if (file.isFile) MockResponse().setBody(file.readText()) else MockResponse().setResponseCode(404)
    }

    fun start(): MockWebServer {
        val names = File(System.getProperty("jdk.net.hosts.file")).readLines()
            .filterNot { it.startsWith("#") }.flatMap { it.trim().split(Regex("\\s+")).drop(1) }
        val certificate = HeldCertificate.Builder().apply { names.forEach { addSubjectAlternativeName(it) } }.build()
        val trustStore = File.createTempFile("stand-in", ".p12").apply { deleteOnExit() }
        val keyStore = KeyStore.getInstance("PKCS12")
        keyStore.load(null, null)
        keyStore.setCertificateEntry("stand-in", certificate.certificate)
        trustStore.outputStream().use { keyStore.store(it, "stand-in".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
        val server = MockWebServer()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = this
        server.start(InetAddress.getLoopbackAddress(), 443)
        return server
    }
}
