/*
 * Runs one HTTPS server per JVM and keeps its handle in the system properties as a Function, so
 * the control calls on StubServer reach that server from any class loader. Each request is handled
 * under one lock on the server, so records, sessions, e-mail codes, bearer tokens, passkeys and
 * stored command replies change one request at a time. The request's Host header, without its
 * port, picks the route. A host that has a version file gets only the version file and package
 * routes; every other host gets the portal routes, which share one session per cookie.
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.function.Function
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/*
 * Stands in for the builder company's servers, which can't be had here: the portal at
 * https://app.example (session, sign-in with password and e-mail code, passkeys, roles, native
 * snapshot and catalogue, commands, background delivery, media) and the update hosts
 * https://updates.example and https://builder-portal.example (version file and package).
 * HTTPS on port 443 of this machine with the key of stubs/stub.p12; the JVM reaches it by name
 * through -Djdk.net.hosts.file=stubs/hosts. The e-mail a real portal would send is printed.
 */
object StubServer {
    private const val KEY = "stubs.server.control"

    /** The running server's handle. It lives in the JVM-wide properties, so every Robolectric class loader finds the same server. */
    @Suppress("UNCHECKED_CAST")
    private fun call(vararg args: String): String? = (System.getProperties()[KEY] as Function<Array<String>, String?>).apply(arrayOf(*args))

    /** Starts the server once per JVM; later calls return the running one. */
    @JvmStatic fun start(): StubServer {
        synchronized(System.getProperties()) { if (System.getProperties()[KEY] == null) System.getProperties()[KEY] = Server().control }
        return this
    }

    /** The last e-mail code sent to [login], or null. */
    fun lastCode(login: String): String? = call("code", login)

    /** Replaces the version file of [host] (updates.example or builder-portal.example) with [json]. */
    fun version(host: String, json: String) { call("version", host, json) }

    /** Changes record [id] of [collection] (e.g. "projects", "users", "sales_requests") behind the app's back: its revision moves on. */
    fun touch(collection: String, id: Long) { call("touch", collection, id.toString()) }

    /** While [on], every connection is dropped unanswered, as by a server that is down. */
    fun down(on: Boolean) { call("down", on.toString()) }

    /** The portal's records as JSON text. */
    fun dump(): String = call("dump")!!

    /** Back to the seed: records, sessions, e-mail codes, delivery tokens and passkeys. */
    fun reset() { call("reset") }

    @JvmStatic fun main(args: Array<String>) {
        start()
        println("Stub portal on port ${Integer.getInteger("stub.port", 443)}: https://app.example, https://updates.example, https://builder-portal.example (users: stubs/server/seed.json)")
    }
}

private const val RP = "app.example"
private const val JSON = "application/json; charset=utf-8"

private class Session(val id: String, var csrf: String) {
    var user = 0L
    var principal = 0L
    var pending = 0L
    var challenge: ByteArray? = null
}

private class Server {
    private val dir = File(System.getProperty("stub.dir", "stubs/server"))
    private val random = SecureRandom()
    private var portal = Portal(dir)
    private val sessions = HashMap<String, Session>()
    private val codes = HashMap<String, String>()
    private val bearers = HashMap<String, Pair<Long, Long>>()
    private val passkeys = HashMap<String, Pair<Long, PublicKey>>()
    private val replies = HashMap<String, Pair<Int, JSONObject>>()
    @Volatile private var down = false

    val control = Function<Array<String>, String?> { args ->
        synchronized(this) {
            when (args[0]) {
                "code" -> codes[args[1].lowercase()]
                "version" -> { portal.data.getJSONObject("versions").put(args[1], JSONObject(args[2])); null }
                "touch" -> { portal.touch(args[1], args[2].toLong()); null }
                "down" -> { down = args[1].toBoolean(); null }
                "dump" -> portal.data.toString()
                "reset" -> { portal = Portal(dir); listOf(sessions, codes, bearers, passkeys, replies).forEach { it.clear() }; down = false; null }
                else -> error("Unknown request ${args[0]}")
            }
        }
    }

    init {
        val password = System.getProperty("javax.net.ssl.trustStorePassword", "stubpass").toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/stub.p12")).use { load(it, password) }
        }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        val ssl = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        HttpsServer.create(InetSocketAddress(Integer.getInteger("stub.port", 443)), 64).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { exchange -> serve(exchange) }
            // A slow connection never holds up the others; the records change one request at a time.
            executor = java.util.concurrent.Executors.newCachedThreadPool()
            start()
        }
    }

    private fun serve(x: HttpExchange) {
        try {
            if (down) return
            val body = x.requestBody.readBytes().toString(Charsets.UTF_8)
            synchronized(this) {
                val version = portal.data.getJSONObject("versions").optJSONObject(x.requestHeaders.getFirst("Host").orEmpty().substringBefore(':'))
                if (version != null) updates(x, version) else route(x, body)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { reply(x, 500, problem(e.toString())) }
        } finally {
            x.close()
        }
    }

    private fun updates(x: HttpExchange, version: JSONObject) {
        val apk = File(System.getProperty("stub.apk", "target/resources.ap_"))
        when {
            x.requestURI.path == "/app/version.json" -> reply(x, 200, version)
            x.requestURI.path == "/app/fenlevex.apk" && apk.isFile -> send(x, 200, apk.readBytes(), "application/vnd.android.package-archive")
            else -> reply(x, 404, problem("Не найдено"))
        }
    }

    private fun route(x: HttpExchange, body: String) {
        val path = x.requestURI.path
        val post = x.requestMethod == "POST"
        val ip = x.remoteAddress.address.hostAddress
        if (path == "/auth/native/deliver" && post) return deliver(x, body, ip)
        val s = session(x)
        if (post && x.requestHeaders.getFirst("X-CSRFToken") != s.csrf) return reply(x, 403, problem("Неверный CSRF-токен"))
        val u = portal.user(s.user)
        when {
            path == "/auth/native/session" -> reply(x, 200, identity(s))
            path == "/logout" -> {
                u?.let { portal.audit(it.getLong("id"), "logout", "Выход", ip) }
                s.user = 0; s.principal = 0; s.pending = 0; s.csrf = secret()
                redirect(x, "/login")
            }
            path == "/login" && post -> login(x, s, form(body), ip)
            path == "/auth/email" && post -> code(x, s, form(body), ip)
            path.startsWith("/auth/passkey/") && post -> passkey(x, s, path, body, ip)
            u == null -> reply(x, 401, problem("Войдите в систему"))
            path == "/change-password" && post -> changePassword(x, s, form(body), ip)
            portal.user(s.principal)?.optBoolean("must_change_password") == true -> reply(x, 403, problem("Сначала смените пароль"))
            path == "/auth/native/roles" -> roles(x, s)
            path == "/auth/native/switch" && post -> switch(x, s, form(body))
            path == "/auth/native/delivery-token" && post -> {
                if (s.user != s.principal) return reply(x, 403, problem("Недоступно в чужой роли"))
                val token = secret()
                val expires = System.currentTimeMillis() / 1000 + 3600
                bearers[token] = s.user to expires
                reply(x, 200, JSONObject().put("token", token).put("expires", expires))
            }
            path == "/auth/native/commands" && post -> command(x, u, body, ip)
            path == "/auth/native/snapshot" -> tagged(x, portal.snapshot(u).toString())
            path == "/auth/native/catalog" -> if (u.getString("role") in setOf("admin", "manager_op", "rop", "marketer"))
                tagged(x, portal.catalog.json(u.getLong("id"), x.requestHeaders.getFirst("X-KP-Pricing-Schema")?.toIntOrNull() ?: 1).toString())
                else reply(x, 403, problem("Каталог недоступен"))
            path == "/auth/native/catalog/batch" && post -> batch(x, body)
            path.startsWith("/media/") -> portal.media(path.removePrefix("/media/"))?.let { send(x, 200, it, "application/octet-stream") }
                ?: reply(x, 404, problem("Файл не найден"))
            else -> reply(x, 404, problem("Не найдено"))
        }
    }

    private fun identity(s: Session): JSONObject {
        val u = portal.user(s.user)
        val out = JSONObject().put("authenticated", u != null).put("csrf", s.csrf).put("code_required", s.pending != 0L)
        if (u != null) out.put("user", portal.card(u)).put("session_owner_id", s.principal).put("impersonating", s.user != s.principal)
            .put("can_switch", portal.user(s.principal)?.optBoolean("can_switch") == true).put("must_change_password", u.optBoolean("must_change_password"))
        return out
    }

    /** Right password: a six-digit code goes to the user's e-mail (printed here) and the form moves on with 302. Wrong: the form again (200). */
    private fun login(x: HttpExchange, s: Session, f: Map<String, String>, ip: String) {
        val u = portal.user(f["username"].orEmpty())?.takeIf { it.getString("password") == f["password"] && it.optInt("is_active", 1) == 1 }
        s.user = 0; s.principal = 0; s.pending = 0
        if (u == null) return page(x, "Неверный логин или пароль")
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[u.getString("username").lowercase()] = code
        s.pending = u.getLong("id")
        println("[stub e-mail] to ${u.optString("email").ifBlank { u.getString("username") }}: код для входа $code")
        portal.audit(s.pending, "login", "Пароль принят, код отправлен на почту", ip)
        redirect(x, "/auth/email")
    }

    private fun code(x: HttpExchange, s: Session, f: Map<String, String>, ip: String) {
        val u = portal.user(s.pending)
        if (u == null || codes[u.getString("username").lowercase()] != f["code"]?.trim()) return page(x, "Неверный код")
        s.user = u.getLong("id"); s.principal = s.user; s.pending = 0
        portal.audit(s.user, "login", "Вход по коду из письма", ip)
        redirect(x, "/")
    }

    private fun changePassword(x: HttpExchange, s: Session, f: Map<String, String>, ip: String) {
        val u = portal.user(s.principal)!!
        val next = f["new_password"].orEmpty()
        if (f["current_password"] != u.getString("password") || next != f["confirm_password"] || next.length < 8 || next == u.getString("password")) return page(x, "Проверьте пароли")
        u.put("password", next).put("must_change_password", false)
        portal.audit(s.principal, "password", "Пароль изменён", ip)
        redirect(x, "/")
    }

    private fun roles(x: HttpExchange, s: Session) {
        if (portal.user(s.principal)?.optBoolean("can_switch") != true) return reply(x, 403, problem("Переключение ролей недоступно"))
        reply(x, 200, JSONObject().put("owner_id", s.principal).put("current_id", s.user)
            .put("users", JSONArray(portal.accounts().filter { it.getLong("id") != s.principal && it.optInt("is_active", 1) == 1 }.map(portal::card))))
    }

    private fun switch(x: HttpExchange, s: Session, f: Map<String, String>) {
        val target = f["user_id"]?.toLongOrNull()?.let { portal.user(it) }?.takeIf { it.optInt("is_active", 1) == 1 }
        if (portal.user(s.principal)?.optBoolean("can_switch") != true || target == null) return reply(x, 403, problem("Переключение недоступно"))
        s.user = target.getLong("id")
        s.csrf = secret()
        reply(x, 200, identity(s))
    }

    private fun passkey(x: HttpExchange, s: Session, path: String, body: String, ip: String) {
        val register = path.startsWith("/auth/passkey/register/")
        val u = portal.user(s.user)
        if (register && u == null) return reply(x, 401, problem("Войдите в систему"))
        when (path.substringAfterLast('/')) {
            "options" -> {
                val challenge = ByteArray(32).also(random::nextBytes)
                s.challenge = challenge
                reply(x, 200, if (u != null && register) JSONObject().put("challenge", b64(challenge)).put("rp", JSONObject().put("id", RP).put("name", "FenleVex"))
                    .put("user", JSONObject().put("id", b64("user:${u.getLong("id")}".toByteArray())).put("name", u.getString("username")).put("displayName", u.getString("full_name")))
                    .put("pubKeyCredParams", JSONArray().put(JSONObject().put("type", "public-key").put("alg", -7))).put("timeout", 60000).put("attestation", "none")
                    .put("excludeCredentials", JSONArray(passkeys.filterValues { it.first == u.getLong("id") }.keys.map { JSONObject().put("type", "public-key").put("id", it) }))
                    .put("authenticatorSelection", JSONObject().put("residentKey", "required").put("userVerification", "required"))
                    else JSONObject().put("challenge", b64(challenge)).put("rpId", RP).put("allowCredentials", JSONArray()).put("timeout", 60000).put("userVerification", "required"))
            }
            "verify" -> {
                val owner = runCatching { verify(s, JSONObject(body).getJSONObject("credential"), u.takeIf { register }) }.getOrNull()
                s.challenge = null
                if (owner == null) return reply(x, 400, problem("Ключ доступа не подтверждён"))
                if (!register) { s.user = owner; s.principal = owner; s.pending = 0 }
                portal.audit(owner, if (register) "passkey" else "login", if (register) "Ключ доступа добавлен" else "Вход по ключу доступа", ip)
                reply(x, 200, JSONObject().put("ok", true))
            }
            else -> reply(x, 404, problem("Не найдено"))
        }
    }

    /**
     * WebAuthn checks: client data type and the session's challenge, the rpId hash and the UP|UV
     * flags; a new credential keeps its public key, an assertion must verify with the stored one.
     * Returns the credential's user, or null.
     */
    private fun verify(s: Session, credential: JSONObject, registering: JSONObject?): Long? {
        val challenge = s.challenge ?: return null
        val response = credential.getJSONObject("response")
        val clientBytes = unb64(response.getString("clientDataJSON"))
        val client = JSONObject(String(clientBytes, Charsets.UTF_8))
        // A WebAuthn relying party must also check that the client data's origin matches its own
        // origin. This stub checks only the type and the challenge, so an assertion or
        // registration from any origin passes this step.
        if (client.getString("type") != (if (registering != null) "webauthn.create" else "webauthn.get") || !unb64(client.getString("challenge")).contentEquals(challenge)) return null
        val data = unb64(response.getString("authenticatorData"))
        if (!data.copyOf(32).contentEquals(sha256(RP.toByteArray())) || data[32].toInt() and 0x05 != 0x05) return null
        val id = credential.getString("id")
        if (registering != null) {
            // A WebAuthn relying party reads the credential's public key from the attestation
            // object and should refuse a credential id already registered to a user. Here the
            // attestation is never examined. The key is taken from the response's publicKey field
            // as an X.509 EC key, and a repeated id silently replaces the earlier owner and key.
            passkeys[id] = registering.getLong("id") to KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(unb64(response.getString("publicKey"))))
            return registering.getLong("id")
        }
        // Unlike a WebAuthn relying party, this stub keeps no signature counter, so the
        // authenticator data's count is never compared with an earlier one.
        val (owner, key) = passkeys[id] ?: return null
        val signature = Signature.getInstance("SHA256withECDSA").apply { initVerify(key); update(data); update(sha256(clientBytes)) }
        return owner.takeIf { signature.verify(unb64(response.getString("signature"))) && portal.user(it)?.optInt("is_active", 1) == 1 }
    }

    /** Applies a command once: a repeated id (sync after a background delivery) gets the first answer again. */
    private fun command(x: HttpExchange, u: JSONObject, body: String, ip: String) {
        val command = runCatching { JSONObject(body) }.getOrNull()
        val id = command?.optString("id").orEmpty()
        if (command == null || id.isBlank()) return reply(x, 400, problem("Некорректная команда"))
        val (status, answer) = replies.getOrPut(id) {
            try {
                200 to JSONObject().put("id", id).put("state", "applied").put("result", portal.apply(u, command, ip))
            } catch (refusal: Refusal) {
                refusal.status to JSONObject().put("id", id).put("state", if (refusal.status == 409) "conflict" else "denied").put("error", refusal.message)
            } catch (_: JSONException) {
                400 to JSONObject().put("id", id).put("state", "denied").put("error", "Некорректные данные команды")
            }
        }
        reply(x, status, answer)
    }

    private fun deliver(x: HttpExchange, body: String, ip: String) {
        val (owner, expires) = bearers[x.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")] ?: (0L to 0L)
        val u = portal.user(owner)
        if (u == null || expires <= System.currentTimeMillis() / 1000) return reply(x, 401, problem("Нет доступа"))
        command(x, u, body, ip)
    }

    /** 200 with a quoted SHA-256 ETag, or 304 when the client already holds that body. */
    private fun tagged(x: HttpExchange, body: String) {
        val tag = "\"${digest(body.toByteArray())}\""
        x.responseHeaders.set("ETag", tag)
        // In HTTP, If-None-Match may list several tags, may be "*", and compares tags weakly. Here
        // only a header equal to this exact quoted tag gives 304; any other form gets the full 200
        // body.
        if (x.requestHeaders.getFirst("If-None-Match") == tag) x.sendResponseHeaders(304, -1) else send(x, 200, body.toByteArray(), JSON)
    }

    /** A zip of the requested catalogue files, each entry named by its SHA-256. */
    private fun batch(x: HttpExchange, body: String) {
        val wanted = JSONArray(body).objects().map { it.getString("sha256") }.distinct()
        if (wanted.isEmpty() || wanted.size > 20) return reply(x, 400, problem("Нужно от 1 до 20 файлов"))
        val files = wanted.map { it to (portal.catalog.bySha[it] ?: return reply(x, 404, problem("Файл $it не найден"))) }
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip -> files.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() } }
        send(x, 200, out.toByteArray(), "application/zip")
    }

    private fun session(x: HttpExchange): Session {
        val id = x.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map(String::trim).firstOrNull { it.startsWith("session=") }?.substringAfter('=')
        return id?.let(sessions::get) ?: Session(secret(), secret()).also {
            sessions[it.id] = it
            x.responseHeaders.add("Set-Cookie", "session=${it.id}; Path=/; HttpOnly; Secure; SameSite=Lax")
        }
    }

    private fun form(body: String) = body.split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    private fun secret() = b64(ByteArray(24).also(random::nextBytes))
    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    private fun unb64(text: String) = Base64.getUrlDecoder().decode(text.trimEnd('='))
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
    private fun problem(message: String) = JSONObject().put("error", message)
    private fun reply(x: HttpExchange, status: Int, json: JSONObject) = send(x, status, json.toString().toByteArray(), JSON)
    private fun page(x: HttpExchange, message: String) = send(x, 200, "<!doctype html><form method=\"post\"><p>$message</p></form>".toByteArray(), "text/html; charset=utf-8")
    private fun redirect(x: HttpExchange, location: String) { x.responseHeaders.set("Location", location); x.sendResponseHeaders(302, -1) }

    private fun send(x: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        x.responseHeaders.set("Content-Type", type)
        x.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) x.responseBody.write(bytes)
    }
}
