/*
 * Stand-in for the SMS gateway, the licence server and the update server that the app talks to;
 * not those servers. It runs on this machine on okhttp3 MockWebServer. start() brings it up and
 * points the JVM's proxy and trust-store settings at it, so the app's own server names reach it
 * with no change to the app. Runs and tests queue messages into it, set the update server's answers
 * and read what the app sent. Its licence answer is always a refusal.
 */
package pl.brilanex.asystentsms.stubs

import java.io.File
import java.security.KeyStore
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Collections
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

object Gateway {
    private const val TRUST_PASSWORD = "changeit"
    private var started = false
    private val queued = mutableListOf<JSONObject>()

    /** The form fields of every request the app made, in order; a download has only "path". */
    val requests: MutableList<Map<String, String>> = Collections.synchronizedList(mutableListOf())

    @Volatile
    var licenceAnswer = "false"
        private set

    @Volatile
    var currentVersion = ""

    @Volatile
    var apk = ByteArray(0)

    /** Another refusal for method=validate; a licence date still to come is never answered. */
    fun refuseLoginWith(answer: String) {
        val date = SimpleDateFormat("yyyy-MM-dd").parse(answer, ParsePosition(0))
        require(date == null || date.time < System.currentTimeMillis() - 86_400_000L) {
            "the stand-in grants no licence"
        }
        licenceAnswer = answer
    }

    /** A message for method=get to hand out until the app reports it; a null phone is left out. */
    fun queueMessage(uuid: String, phone: String?, text: String, sendTime: String) {
        val message = JSONObject().put("uuid", uuid).put("text", text).put("send_time", sendTime)
        if (phone != null) message.put("phone", phone)
        synchronized(queued) { queued.add(message) }
    }

    fun requests(method: String): List<Map<String, String>> =
        synchronized(requests) { requests.filter { it["method"] == method } }

    fun reset() {
        synchronized(queued) { queued.clear() }
        requests.clear()
        licenceAnswer = "false"
        currentVersion = ""
        apk = ByteArray(0)
    }

    private val dispatcher = object : Dispatcher() {
        // An https connection through the proxy begins with CONNECT, answered by switching to TLS.
        override fun peek() =
            MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END).clearHeaders()

        override fun dispatch(request: RecordedRequest): MockResponse {
            if (request.method == "CONNECT") return peek()
            val path = request.path ?: ""
            if (request.method == "GET") {
                requests.add(mapOf("path" to path))
                if (!path.endsWith("/smsapi/update/app-release.apk")) return MockResponse().setResponseCode(404)
                return MockResponse().setBody(Buffer().write(apk))
            }
            val form = readForm(request)
            requests.add(form)
            val answer = when (form["method"]) {
                "validate" -> licenceAnswer
                "get" -> synchronized(queued) { JSONArray(queued).toString() }
                "update" -> {
                    synchronized(queued) { queued.removeAll { it.getString("uuid") == form["uuid"] } }
                    "true"
                }
                "currentVersion" -> currentVersion
                else -> return MockResponse().setResponseCode(400)
            }
            return MockResponse().setBody(answer)
        }
    }

    private fun readForm(request: RecordedRequest): Map<String, String> {
        val boundary = request.getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!
        val form = mutableMapOf<String, String>()
        MultipartReader(request.body, boundary).use { reader ->
            var part = reader.nextPart()
            while (part != null) {
                val disposition = part.headers["Content-Disposition"] ?: ""
                val name = Regex("name=\"([^\"]*)\"").find(disposition)!!.groupValues[1]
                form[name] = part.body.readUtf8()
                part = reader.nextPart()
            }
        }
        return form
    }

    /** Starts both servers once per JVM and points the proxy and trust-store settings at them. */
    @Synchronized
    fun start() {
        if (started) return
        val root = HeldCertificate.Builder().certificateAuthority(0).commonName("stand-in CA").build()
        val leaf = HeldCertificate.Builder()
            .commonName("sms-gateway.example")
            .addSubjectAlternativeName("sms-gateway.example")
            .addSubjectAlternativeName("api100.vendor.example")
            .signedBy(root)
            .build()
        val certificates = HandshakeCertificates.Builder().heldCertificate(leaf, root.certificate).build()
        val https = MockWebServer()
        https.useHttps(certificates.sslSocketFactory(), true)
        https.protocols = listOf(Protocol.HTTP_1_1)
        https.dispatcher = dispatcher
        https.start()
        val http = MockWebServer()
        http.dispatcher = dispatcher
        http.start()

        val trustStore = KeyStore.getInstance("PKCS12")
        trustStore.load(null, null)
        trustStore.setCertificateEntry("stand-in", root.certificate)
        val trustFile = File.createTempFile("stand-in-trust", ".p12")
        trustFile.deleteOnExit()
        trustFile.outputStream().use { trustStore.store(it, TRUST_PASSWORD.toCharArray()) }

        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", https.port.toString())
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", http.port.toString())
        System.setProperty("javax.net.ssl.trustStore", trustFile.absolutePath)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_PASSWORD)
        started = true
    }
}
