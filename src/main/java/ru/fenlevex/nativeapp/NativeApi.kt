/*
 * Talks to a single HTTP origin for a native client. It keeps a session cookie and a CSRF token,
 * signs in and out, switches between roles, and pulls a per-user snapshot and the media it
 * references into LocalStore and CatalogueMedia. Every network call goes through requestBytes,
 * which attaches the current cookie, records any returned session cookie and ETag, and caps
 * replies at 25 MiB. sync first delivers queued commands, then fetches the snapshot and catalogue
 * with ETag revalidation, then downloads missing files keyed by their SHA-256 digest. cacheRoles
 * repeats sync for other users by switching roles and switches back at the end.
 */
package ru.fenlevex.nativeapp

import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.ZipInputStream

/**
 * The fields below are plain vars shared by every call on one instance, so each request sees the
 * cookie, csrf and tags left by the previous one.
 */
class NativeApi(private val store: LocalStore, private val media: CatalogueMedia) {
    private val origin = "https://app.example"
    /**
     * Set by identity() and switchRole responses, and sent as X-CSRFToken on every POST.
     */
    private var csrf = ""
    /**
     * Set only by cachedJson for the span of one request, so that requestBytes adds If-None-Match.
     * It is cleared in cachedJson's finally so that other requests stay unconditional.
     */
    private var conditionalTag: String? = null
    /**
     * Overwritten by every requestBytes call with the response ETag if it is a quoted 64-character
     * lowercase hex value, and null otherwise. cachedJson reads it right after its own request.
     */
    private var responseTag: String? = null
    /**
     * True keeps the cookie in temporaryCookie; false reads and writes the store's "cookie" entry.
     * It starts true, so a new instance ignores the stored cookie until resumeStoredSession or
     * saveAuthentication runs.
     */
    private var authenticating = true
    private var temporaryCookie = ""
    /**
     * A missing stored entry gives an empty string, which requestBytes treats as sending no Cookie
     * header.
     */
    private fun cookie() = if (authenticating) temporaryCookie else store.get("cookie").orEmpty()
    private fun cookie(value: String) { if (authenticating) temporaryCookie = value else store.put("cookie", value) }
    /**
     * Starts a fresh in-memory session by dropping the temporary cookie and the csrf.
     */
    fun beginAuthentication() {
        authenticating = true
        temporaryCookie = ""
        csrf = ""
    }
    /**
     * Uses the stored cookie but leaves csrf unchanged; identity() refreshes the token before
     * later POSTs.
     */
    fun resumeStoredSession() {
        authenticating = false
        temporaryCookie = ""
    }
    /**
     * Persists the in-memory cookie as the stored cookie, then reads and writes the store from
     * then on.
     */
    fun saveAuthentication() {
        store.put("cookie", temporaryCookie)
        authenticating = false
        temporaryCookie = ""
    }

    /**
     * Copies this instance's current cookie and csrf into other's in-memory slot. other only sends
     * that cookie while it is still authenticating.
     */
    fun transferAuthentication(other: NativeApi) {
        other.temporaryCookie = cookie()
        other.csrf = csrf
    }

    /**
     * Same as requestBytes, but decodes the body as UTF-8; a 304 gives an empty string.
     */
    fun request(path: String, body: String? = null, json: Boolean = false): Pair<Int, String> {
        val (code, bytes) = requestBytes(path, body, json)
        return code to bytes.toString(Charsets.UTF_8)
    }

    /**
     * Fetches a JSON document carrying user_id and revalidates it with a stored ETag. The tag is
     * sent only when a cached body exists and its stored tag has the expected shape. A 200 must
     * name owner and is saved with its ETag, or with an empty tag when there is none. Any status
     * other than 200 or 304 throws ApiFailure.
     */
    private fun cachedJson(owner: Long, path: String, key: String): String {
        val cached = store.get(key)
        conditionalTag = cached?.let { store.get("etag:$key") }?.takeIf { Regex("\"[a-f0-9]{64}\"").matches(it) }
        responseTag = null
        return try {
            val (code, body) = request(path)
            when (code) {
                // A 304 is accepted only if a tag was actually sent and the cached body belongs to
                // owner; otherwise it raises an error instead of returning another user's data.
                304 -> cached?.takeIf { conditionalTag != null && JSONObject(it).getLong("user_id") == owner }
                    ?: error("Нет сохранённого ответа для этого пользователя")
                200 -> {
                    // The owner is checked before caching, so a reply for another user is never
                    // stored under this key.
                    check(JSONObject(body).getLong("user_id") == owner) { "Сменился пользователь" }
                    store.putCachedJson(key, body, responseTag.orEmpty())
                    body
                }
                else -> throw ApiFailure(code)
            }
        } finally { conditionalTag = null; responseTag = null }
    }

    /**
     * The require rejects any path that does not start with a single slash, so a path like
     * "//host" cannot change the host. Redirects are not followed, which lets logout, login and
     * code() see their expected 302. A non-null body turns the request into a POST with the CSRF
     * header and a form or JSON content type.
     */
    fun requestBytes(path: String, body: String? = null, json: Boolean = false): Pair<Int, ByteArray> {
        require(path.startsWith('/') && !path.startsWith("//"))
        val connection = URL("$origin$path").openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        // An empty cookie means no Cookie header is sent at all.
        cookie().ifEmpty { null }?.let { connection.setRequestProperty("Cookie", it) }
        conditionalTag?.let { connection.setRequestProperty("If-None-Match", it) }
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("X-KP-Pricing-Schema", "2")
        connection.setRequestProperty("User-Agent", "FenleVex-Native-Preview/1")
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", if (json) "application/json" else "application/x-www-form-urlencoded")
            connection.setRequestProperty("X-CSRFToken", csrf)
            // If writing the body fails, the connection is closed here, because the finally below
            // does not yet apply.
            try { connection.outputStream.use { it.write(body.toByteArray()) } } catch (e: IOException) { connection.disconnect(); throw e }
        }
        return try {
            val code = connection.responseCode
            responseTag = connection.getHeaderField("ETag")?.takeIf { Regex("\"[a-f0-9]{64}\"").matches(it) }
            // Each session= cookie replaces the current one, so with several the last wins.
            // Attributes after the first semicolon are dropped.
            connection.headerFields.filterKeys { it.equals("Set-Cookie", true) }.values.flatten()
                .filter { it.startsWith("session=") }
                .forEach { cookie(it.substringBefore(';')) }
            // A length of -1 (unknown) passes this check; the read loop below enforces the same
            // cap on replies with no declared length.
            check(connection.contentLengthLong <= 25 * 1024 * 1024) { "Ответ сервера слишком большой" }
            // Error statuses are read from errorStream so callers still get the body; a 304 has no
            // body to read.
            val stream = when { code == 304 -> null; code >= 400 -> connection.errorStream; else -> connection.inputStream }
            code to (stream?.use {
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(32 * 1024)
                while (true) {
                    val read = it.read(buffer)
                    if (read < 0) break
                    // Example: with 25 MiB minus 10 KiB already read, a full 32 KiB chunk would
                    // pass the cap, so the check fails before it is written.
                    check(output.size() + read <= 25 * 1024 * 1024) { "Ответ сервера слишком большой" }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            } ?: ByteArray(0))
        } finally { connection.disconnect() }
    }
    /**
     * Reads the session description and refreshes csrf from it. Most methods call this first so
     * that their POST carries a current token.
     */
    fun identity(): JSONObject { val (code, body) = request("/auth/native/session"); if (code != 200) throw ApiFailure(code); return JSONObject(body).also { csrf = it.getString("csrf") } }
    /**
     * Logging out requires a 302 from /logout and a follow-up identity that is no longer
     * authenticated. The delivery credential, cookie and csrf are wiped only after both checks
     * pass. During authentication, owner 0 is used. clearOwner false keeps the stored owner; login
     * and passkey login use it when they replace an existing session.
     */
    fun logout(clearOwner: Boolean = true) {
        val owner = if (authenticating) 0L else store.get("owner")?.toLongOrNull() ?: 0L
        val (code, _) = request("/logout")
        if (code != 302) throw ApiFailure(code)
        check(!identity().optBoolean("authenticated")) { "Выход не подтверждён сервером" }
        store.delivery.clearCredential(owner)
        cookie("")
        csrf = ""
        if (clearOwner && !authenticating) store.put("owner", "0")
    }
    private fun form(values: Map<String, String>) = values.entries.joinToString("&") { "${java.net.URLEncoder.encode(it.key, "UTF-8")}=${java.net.URLEncoder.encode(it.value, "UTF-8")}" }
    /**
     * An existing cookie is logged out first, so credentials are never posted into another
     * session. A 200 is treated as rejected credentials and a 302 as success. The last identity()
     * gives the new session its csrf.
     */
    fun login(username: String, password: String) { if (cookie().isNotBlank()) logout(clearOwner = false); identity().run { val (code, _) = request("/login", form(mapOf("username" to username, "password" to password, "remember" to "1"))); if (code == 200) error("Не удалось войти. Проверьте логин и пароль."); if (code != 302) throw ApiFailure(code); identity() } }
    /**
     * Success needs a 302 and then an identity that reports authenticated. The POST uses the csrf
     * left by an earlier identity call.
     */
    fun code(value: String): JSONObject { val (code, _) = request("/auth/email", form(mapOf("code" to value))); if (code != 302) throw ApiFailure(code); return identity().also { check(it.optBoolean("authenticated")) { "Вход не завершён" } } }
    /**
     * identity() refreshes csrf first. Success needs a 302 and an identity that is authenticated
     * and no longer has must_change_password set.
     */
    fun changePassword(current: String, new: String, confirm: String): JSONObject {
        identity()
        val (code, _) = request(
            "/change-password",
            form(mapOf("current_password" to current, "new_password" to new, "confirm_password" to confirm)),
        )
        if (code != 302) throw ApiFailure(code)
        return identity().also {
            check(it.optBoolean("authenticated") && !it.optBoolean("must_change_password")) {
                "Смена пароля не завершена"
            }
        }
    }
    /**
     * For login, any existing session is logged out first; for registration, the current session
     * is kept. Requires a 200 and returns the options body unchanged.
     */
    fun passkeyOptions(register: Boolean): String { if (!register && cookie().isNotBlank()) logout(clearOwner = false); identity(); val (code, body) = request("/auth/passkey/${if (register) "register" else "login"}/options", JSONObject().put("remember", true).toString(), true); if (code != 200) throw ApiFailure(code); return body }
    /**
     * credential must be JSON object text; it is nested as an object, with the name Android. No
     * identity() runs before the POST, so the csrf is whatever the previous call left.
     */
    fun passkeyVerify(register: Boolean, credential: String): JSONObject { val body = JSONObject().put("credential", JSONObject(credential)).put("name", "Android"); val (code, _) = request("/auth/passkey/${if (register) "register" else "login"}/verify", body.toString(), true); if (code != 200) throw ApiFailure(code); return identity().also { check(it.optBoolean("authenticated")) { "Вход не завершён" } } }
    /**
     * Stores the raw roles reply under the owner_id it reports.
     */
    fun roles(): JSONObject { identity(); val (code, body) = request("/auth/native/roles"); if (code != 200) throw ApiFailure(code); return JSONObject(body).also { store.put("role-users:${it.getLong("owner_id")}", it.toString()) } }
    /**
     * Delivery credentials of the current user, the session owner and the target are cleared
     * before switching. The reply brings a new csrf and must name the requested user.
     */
    fun switchRole(id: Long): JSONObject {
        val identity = identity()
        check(identity.optBoolean("can_switch"))
        store.delivery.clearCredential(identity.getJSONObject("user").getLong("id"))
        store.delivery.clearCredential(identity.getLong("session_owner_id"))
        store.delivery.clearCredential(id)
        val (code, body) = request("/auth/native/switch", form(mapOf("user_id" to id.toString())))
        if (code != 200) throw ApiFailure(code)
        return JSONObject(body).also {
            csrf = it.getString("csrf")
            check(it.getJSONObject("user").getLong("id") == id)
        }
    }

    /**
     * Brings one owner's local data up to date, and progress receives the snapshot and a status
     * text. Queued commands are delivered before the snapshot and media are fetched.
     */
    fun sync(
        owner: Long,
        deliverChanges: Boolean = true,
        progress: (JSONObject, String) -> Unit = { _, _ -> },
    ): JSONObject {
        // For stores that are not temporary, delivered results are imported and each pending
        // command is staged for background delivery. cacheRoles skips this step by passing
        // deliverChanges false.
        if (deliverChanges && !store.temporary) {
            store.delivery.importResults(owner, store)
            store.pending(owner).forEach { store.delivery.prepare(owner, it, media) }
            store.scheduleDelivery()
        }
        var identity = identity()
        check(identity.optBoolean("authenticated")) { throw ApiFailure(401) }
        // When the session is signed in as someone else, it switches only if switching is allowed
        // and the session owner matches the principal saved by an earlier sync. Otherwise the
        // check below fails.
        if (identity.getJSONObject("user").getLong("id") != owner && identity.optBoolean("can_switch")
            && store.get("session-principal")?.toLongOrNull() == identity.optLong("session_owner_id")
        ) identity = switchRole(owner)
        check(identity.getJSONObject("user").getLong("id") == owner) { "Сменился пользователь" }
        store.put("can-switch:$owner", if (identity.optBoolean("can_switch")) "1" else "0")
        // Without session_owner_id, owner itself is saved as the principal.
        store.put("session-principal", identity.optLong("session_owner_id", owner).toString())
        // A delivery token is fetched only for the listed roles, and never while impersonating.
        if (deliverChanges && !store.temporary && !identity.optBoolean("impersonating") && identity.getJSONObject("user").optString("role") in setOf("admin", "master", "worker", "foreman", "client", "manager_op", "rop", "marketer", "director_production", "director_construction", "service_engineer")) {
            val credential = store.delivery.credential(owner)
            // expires is compared in epoch seconds with a 60 s margin. Example: expires 1000 and
            // now 950 s gives 1000 <= 1010, so the token is refreshed. A 404 or 503 leaves the old
            // credential.
            if (credential == null || credential.optLong("expires") <= System.currentTimeMillis() / 1000 + 60) { val (code, body) = request("/auth/native/delivery-token", "{}", true); if (code == 200) { store.delivery.credential(owner, JSONObject(body)); store.scheduleDelivery() } else if (code != 404 && code != 503) throw ApiFailure(code) }
        }
        // Each pending command is sent with its media inlined. An unexpected status throws and
        // leaves the rest of the queue pending.
        if (deliverChanges) store.pending(owner).forEach {
            val command = withMedia(it, media)
            val (code, body) = request("/auth/native/commands", command.toString(), true)
            // the server must acknowledge exactly this command as applied
            if (code == 200) JSONObject(body).let { receipt ->
                check(receipt.optString("id") == it.getString("id") && receipt.optString("state") == "applied") { "Некорректная квитанция сервера" }
            }
            // Both the local queue and the delivery store record the same final state.
            val result = when (code) { 200 -> "applied"; 409 -> "conflict"; 400, 413, 403, 404 -> "denied"; else -> throw ApiFailure(code) }
            store.mark(it.getString("id"), result)
            store.delivery.mark(it.getString("id"), result)
        }
        val snapshot = JSONObject(cachedJson(owner, "/auth/native/snapshot", "snapshot:$owner"))
        check(snapshot.getLong("user_id") == owner)
        progress(snapshot, "Проекты обновлены")
        // Only these roles get the catalogue; every other role just warms project covers.
        if (snapshot.getString("role") in setOf("admin", "manager_op", "rop", "marketer")) {
            progress(snapshot, "Получение каталога…")
            val catalogSnapshot = JSONObject(cachedJson(owner, "/auth/native/catalog", "catalog:$owner"))
            check(catalogSnapshot.getLong("user_id") == owner)
            progress(snapshot, "Каталог открыт · фотографии загружаются в фоне")
            warmProjectCovers(snapshot, owner, progress)
            val rows = catalogSnapshot.getJSONArray("media")
            // Rows are deduplicated by digest, and files already in media are skipped, so a
            // repeated sync downloads only what is missing.
            val rawTargets = (0 until rows.length()).map(rows::getJSONObject).distinctBy { it.getString("sha256") }
            val targets = rawTargets.filterNot { media.has(it.getString("sha256")) }.toMutableList()
            // The estimate covers only missing bytes, and completedBytes grows by one whole batch
            // at a time.
            val estimate = DownloadEstimate(targets.sumOf { it.getLong("size") }, System.nanoTime())
            progress(snapshot, estimate.label(0, System.nanoTime()))
            var completedBytes = 0L
            var offset = 0
            while (offset < targets.size) {
                // prioritised files are moved to the front of the remaining queue
                val priorityValues = store.get("catalog-priority:$owner")?.let(::JSONArray)?.let { values -> (0 until values.length()).map(values::getString).toSet() }.orEmpty()
                // sortedBy is stable, so prioritised files and other files each keep their earlier
                // relative order.
                val priorityOrder = targets.drop(offset).sortedBy { if (it.getString("sha256") in priorityValues) 0 else 1 }
                priorityOrder.indices.forEach { targets[offset + it] = priorityOrder[it] }
                val batch = ArrayList<JSONObject>(); var batchBytes = 0L
                // A batch holds at most 20 files and 24 MiB. Example: sizes of 10, 10 and 6 MiB
                // make a batch of the first two, since 26 MiB would exceed the cap. The first file
                // always fits because each size is checked to be within 1 to 24 MiB.
                for (candidate in targets.drop(offset).take(20)) {
                    val size = candidate.getLong("size"); check(size in 1..(24L * 1024L * 1024L)) { "Изображение слишком большое" }
                    if (batchBytes + size > 24L * 1024L * 1024L) break
                    batch += candidate; batchBytes += size
                }
                val (code, body) = requestBytes("/auth/native/catalog/batch", JSONArray(batch).toString(), true)
                if (code != 200) throw ApiFailure(code)
                val expected = batch.associateBy { it.getString("sha256") }; val seen = mutableSetOf<String>()
                // Each ZIP entry name must be a requested digest that appears only once and has
                // exactly its declared size. The bytes are stored under that name without being
                // hashed again.
                ZipInputStream(ByteArrayInputStream(body)).use { zip ->
                    while (true) { val entry = zip.nextEntry ?: break; val descriptor = expected[entry.name] ?: error("Неизвестный файл в пакете"); check(seen.add(entry.name)) { "Повтор файла" }
                        val output = ByteArrayOutputStream(); val buffer = ByteArray(32 * 1024)
                        while (true) { val read = zip.read(buffer); if (read < 0) break; check(output.size() + read <= descriptor.getLong("size")) { "Неверный размер файла" }; output.write(buffer, 0, read) }
                        check(output.size().toLong() == descriptor.getLong("size")); media.put(entry.name, output.toByteArray()); zip.closeEntry()
                    }
                }
                // Every requested file must arrive; otherwise the sync fails before offset moves
                // past this batch.
                check(seen == expected.keys) { "Пакет неполный" }
                completedBytes += batchBytes
                offset += batch.size
                progress(snapshot, estimate.label(completedBytes, System.nanoTime()))
            }
            // The revision is recorded only after every missing file has been stored.
            store.put("catalog-complete:$owner", catalogSnapshot.getString("revision"))
            progress(snapshot, "Каталог готов")
        }
        else warmProjectCovers(snapshot, owner, progress)
        // Adds each string of an optional array to target; a null array adds nothing.
        fun collect(target: MutableSet<String>, values: JSONArray?) { values?.let { for (index in 0 until it.length()) target += it.getString(index) } }
        val projects = snapshot.getJSONArray("projects")
        for (index in 0 until projects.length()) {
            val gallery = projects.getJSONObject(index).optJSONArray("gallery_tokens") ?: JSONArray()
            // Each token must be 10 to 100 URL-safe characters before it goes into a /media path,
            // and a bad token aborts the sync. A 403 or 404 skips that file.
            for (galleryIndex in 0 until gallery.length()) { val galleryToken = gallery.getString(galleryIndex); check(Regex("[A-Za-z0-9_-]{10,100}").matches(galleryToken)); val galleryKey = "project-photo:$owner:$galleryToken"; if (cachedMedia(galleryKey, galleryToken)) continue
                val (galleryCode, galleryBytes) = requestBytes("/media/$galleryToken")
                if (galleryCode in setOf(403, 404)) continue; if (galleryCode != 200) throw ApiFailure(galleryCode)
                // Bytes are stored under their lowercase hex SHA-256. Both the per-owner key and
                // the token map point to that digest so that cachedMedia can reuse it.
                val digest = MessageDigest.getInstance("SHA-256").digest(galleryBytes).joinToString("") { "%02x".format(it) }; media.put(digest, galleryBytes); store.put(galleryKey, digest); store.put("media-token:$galleryToken", digest) }
            projects.getJSONObject(index).optJSONArray("documents")?.let { documents ->
                for (documentIndex in 0 until documents.length()) {
                    val documentToken = documents.getJSONObject(documentIndex).optString("token")
                    // optString gives an empty string for a missing key and the text null for a
                    // JSON null, so both cases are skipped.
                    if (documentToken.isBlank() || documentToken == "null") continue
                    check(Regex("[A-Za-z0-9_-]{10,100}").matches(documentToken))
                    val documentKey = "document:$owner:$documentToken"
                    if (cachedMedia(documentKey, documentToken)) continue
                    val (documentCode, documentBytes) = requestBytes("/media/$documentToken")
                    if (documentCode in setOf(403, 404)) continue
                    if (documentCode != 200) throw ApiFailure(documentCode)
                    val documentDigest = MessageDigest.getInstance("SHA-256").digest(documentBytes).joinToString("") { "%02x".format(it) }
                    media.put(documentDigest, documentBytes)
                    store.put(documentKey, documentDigest)
                    store.put("media-token:$documentToken", documentDigest)
                }
            }
        }
        // Approval documents use the same document: keys as project documents, so a file cached
        // for either is reused.
        val approvals = snapshot.optJSONArray("document_approvals") ?: JSONArray()
        for (index in 0 until approvals.length()) { val token = approvals.getJSONObject(index).getString("token"); check(Regex("[A-Za-z0-9_-]{10,100}").matches(token)); val key = "document:$owner:$token"; if (cachedMedia(key, token)) continue
            val (code, bytes) = requestBytes("/media/$token"); if (code in setOf(403, 404)) continue; if (code != 200) throw ApiFailure(code)
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }; media.put(digest, bytes); store.put(key, digest); store.put("media-token:$token", digest) }
        // Photo tokens from both support lists go into one set, so a photo shared by several
        // tickets or events is fetched once.
        val supportThreads = JSONArray(); listOf("support", "staff_support").forEach { key -> snapshot.optJSONArray(key)?.let { for (index in 0 until it.length()) supportThreads.put(it.getJSONObject(index)) } }
        val supportTokens = mutableSetOf<String>()
        for (index in 0 until supportThreads.length()) { val ticket = supportThreads.getJSONObject(index); collect(supportTokens, ticket.optJSONArray("photos")); val events = ticket.optJSONArray("events") ?: JSONArray(); for (eventIndex in 0 until events.length()) collect(supportTokens, events.getJSONObject(eventIndex).optJSONArray("photo_tokens")) }
        for (token in supportTokens) { check(Regex("[A-Za-z0-9_-]{10,100}").matches(token)); val key = "support-photo:$owner:$token"; if (cachedMedia(key, token)) continue
            val (code, bytes) = requestBytes("/media/$token"); if (code in setOf(403, 404)) continue; if (code != 200) throw ApiFailure(code)
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }; media.put(digest, bytes); store.put(key, digest); store.put("media-token:$token", digest) }
        snapshot.optJSONArray("reports")?.let { reports ->
            for (index in 0 until reports.length()) {
                val token = reports.getJSONObject(index).optString("photo_token")
                if (token.isBlank() || token == "null") continue
                check(Regex("[A-Za-z0-9_-]{10,100}").matches(token))
                val key = "report-photo:$owner:$token"
                if (cachedMedia(key, token)) continue
                val (code, bytes) = requestBytes("/media/$token")
                if (code in setOf(403, 404)) continue
                if (code != 200) throw ApiFailure(code)
                val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
                media.put(digest, bytes); store.put(key, digest); store.put("media-token:$token", digest)
                // Progress is reported only after an actual download, counted against all reports.
                progress(snapshot, "Фотоотчёты: ${index + 1} / ${reports.length()}")
            }
        }
        // cacheRoles compares this timestamp to decide whether a user needs caching again.
        store.put("cache-ready:$owner", System.currentTimeMillis().toString())
        return snapshot
    }

    /**
     * Returns true when key already names a digest present in media. Failing that, a digest saved
     * for the same token under another key is copied to key. It returns false only when the bytes
     * have to be downloaded.
     */
    private fun cachedMedia(key: String, token: String): Boolean {
        if (store.get(key)?.let(media::has) == true) return true
        // a file already fetched for the same token is reused under the new key
        val shared = store.get("media-token:$token")
        if (shared != null && media.has(shared)) {
            store.put(key, shared)
            return true
        }
        return false
    }

    /**
     * Fetches cover photos for at most the first four projects. Unlike the other media loops, a
     * missing or malformed photo_token is skipped here rather than failing the sync.
     */
    private fun warmProjectCovers(
        snapshot: JSONObject,
        owner: Long,
        progress: (JSONObject, String) -> Unit,
    ) {
        val projects = snapshot.getJSONArray("projects")
        for (index in 0 until minOf(projects.length(), 4)) {
            val token = projects.getJSONObject(index).optString("photo_token")
            if (!Regex("[A-Za-z0-9_-]{10,100}").matches(token)) continue
            val key = "project-photo:$owner:$token"
            if (cachedMedia(key, token)) continue
            val (code, bytes) = requestBytes("/media/$token")
            if (code in setOf(403, 404)) continue
            if (code != 200) throw ApiFailure(code)
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { byte -> "%02x".format(byte) }
            media.put(digest, bytes)
            store.put(key, digest)
            store.put("media-token:$token", digest)
            progress(snapshot, "Фотографии объектов: ${index + 1} / ${minOf(projects.length(), 4)}")
        }
    }

    /**
     * Syncs, without delivering commands, each user of the listed roles except principal whose
     * cache is older than 15 minutes, switching to each user in turn. continueCaching is checked
     * before each user and, through the progress callback, during sync; false makes it return
     * early. Returns whether any user was attempted.
     */
    fun cacheRoles(
        principal: Long,
        continueCaching: () -> Boolean = { true },
        progress: (Int, Int) -> Unit = { _, _ -> },
    ) = run {
        val auth = identity()
        // Only the session's own principal may start this, and only on a session that can switch.
        check(auth.optBoolean("can_switch") && auth.optLong("session_owner_id") == principal)
        val users = run {
            val values = roles().getJSONArray("users")
            (0 until values.length()).map(values::getJSONObject)
        }
        // Example: a user cached 10 minutes ago is skipped, while one never cached counts as 0 and
        // is included.
        val targets = users.filter { it.optString("role") in setOf("admin", "rop", "manager_op", "marketer", "master", "foreman", "director_production", "director_construction", "client") }.map { it.getLong("id") }.distinct().filter { it != principal && System.currentTimeMillis() - (store.get("cache-ready:$it")?.toLongOrNull() ?: 0) > 15 * 60_000 }
        var cachedAnyRole = false
        // cachedAnyRole is set before switchRole, so even a failed switch triggers the switch back
        // in finally. Stopping inside sync surfaces as CachingInterrupted, which ends the loop.
        try { targets.forEachIndexed { index, id -> if (!continueCaching()) return@run cachedAnyRole; cachedAnyRole = true; switchRole(id); try { sync(id, deliverChanges = false) { _, _ -> if (!continueCaching()) throw CachingInterrupted() } } catch (_: CachingInterrupted) { return@run cachedAnyRole } ; progress(index + 1, targets.size) } }
        finally { if (cachedAnyRole) switchRole(principal) }
        cachedAnyRole
    }

    /**
     * Thrown from the progress callback to abort a nested sync, and caught only in cacheRoles.
     */
    private class CachingInterrupted : RuntimeException()

    companion object {
        /** The request body of a queued command; DeliveryStore keeps the same for background delivery. */
        fun withMedia(pending: JSONObject, media: CatalogueMedia): JSONObject {
            // Copies the command through its text, so inlining data never changes the queued
            // command.
            val command = JSONObject(pending.toString())
            if (command.optString("type") == "document.upload") {
                val file = command.getJSONObject("payload").getJSONObject("file")
                // document.upload embeds the file's bytes as Base64 without line breaks.
                file.put("data", android.util.Base64.encodeToString(media.read(file.getString("sha256")), android.util.Base64.NO_WRAP))
            }
            if (command.optString("type") in setOf("report.create", "support.create", "support.reply", "support.staff", "substage.submit", "project.create")) {
                val photos = command.getJSONObject("payload").optJSONArray("photos") ?: JSONArray()
                for (index in 0 until photos.length()) {
                    val digest = photos.getJSONObject(index).getString("sha256")
                    // Each photo entry is rebuilt with just its digest and Base64 data, so any
                    // other fields of the entry are dropped.
                    photos.put(index, JSONObject().put("sha256", digest).put("data", android.util.Base64.encodeToString(media.read(digest), android.util.Base64.NO_WRAP)))
                }
            }
            return command
        }
    }
}
