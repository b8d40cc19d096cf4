/*
 * Keeps every collection as mutable JSON inside one shared data object, which snapshot reads and
 * apply changes in place. snapshot filters projects through sees for the user's role, then adds
 * only the sections that the role's set membership selects, and puts revision hashes on the rows
 * that later commands must echo back. apply dispatches on the command type and checks through
 * refuse, which throws Refusal with a status. It then mutates data, may queue notifications and
 * only on success reaches the final audit entry. Ids for projects, stages, daily items, chat
 * messages, notifications, tickets and users all come from the one next_id counter. The created
 * map records the id made by each project.create or user.create command, so a later project.create
 * can resolve its client_ref. Media tokens come from a hash of their key and are remembered in
 * tokens, so media returns bytes only for a token that token has already issued.
 */
package stubs.server

import java.io.File
import java.math.BigDecimal
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/*
 * Stands in for the data side of the builder portal behind https://app.example: projects, stages,
 * photo reports, documents, support, daily work, directories, CRM caches, sales requests, quotes
 * and users, kept in memory from stubs/server/seed.json. It builds each role's native snapshot and
 * applies the commands the app queues. Every record's revision is a hash of its content, so a
 * command carrying an old one is a conflict.
 */

/** A refused command: 409 for a stale revision, 400, 403 or 404 when denied. */
class Refusal(val status: Int, message: String) : Exception(message)

private val zone = ZoneOffset.ofHours(4)
private fun today() = LocalDate.now(zone)
private fun now() = LocalDateTime.now(zone).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
private fun refuse(status: Int, message: String): Nothing = throw Refusal(status, message)
private fun rev(vararg parts: Any?) = sha(parts.joinToString("|")).take(16)
private fun without(value: JSONObject, vararg keys: String) = JSONObject(value.toString()).apply { keys.forEach { remove(it) } }
private fun JSONObject.nullable(key: String): Any = opt(key) ?: JSONObject.NULL
private fun JSONObject.role() = getString("role")
private fun active(user: JSONObject) = user.optInt("is_active", 1) == 1
private fun number(value: Double) = BigDecimal.valueOf(Math.round(value * 10) / 10.0).stripTrailingZeros().toPlainString()

/** Seed dates written as "@N" or "@N 10:15" become today + N days. */
private fun live(value: Any?): Any? = when (value) {
    is JSONObject -> value.apply { keys().asSequence().toList().forEach { put(it, live(get(it))) } }
    is JSONArray -> value.apply { for (index in 0 until length()) put(index, live(get(index))) }
    is String -> Regex("@(-?\\d+)(.*)").matchEntire(value)?.let { today().plusDays(it.groupValues[1].toLong()).toString() + it.groupValues[2] } ?: value
    else -> value
}

class Portal(dir: File) {
    val data = live(JSONObject(File(dir, "seed.json").readText())) as JSONObject
    val catalog = Catalog(File(dir, "catalog"))
    private val files = HashMap<String, ByteArray>()
    private val tokens = HashMap<String, String>()
    /** Records made by a command, by command id (project.create names a queued client by it). */
    private val created = HashMap<String, Long>()
    private val sales = setOf("admin", "rop", "manager_op")
    private val manageFields = listOf("name", "address", "type", "client_id", "master_id", "responsible_manager_id", "director_production_id",
        "director_construction_id", "production_modules", "sales_contract_signed_date", "sales_site_target_date", "production_start_date", "production_end_date")
    private val percents = (10..100 step 10).toList()
    private val stageLabels = mapOf("in_progress" to "В работе", "pending" to "На проверке", "confirmed" to "Подтверждён", "rejected" to "Возвращён на доработку")
    private val documentLabels = mapOf("none" to "Не загружен", "pending" to "На согласовании", "approved" to "Согласован", "rejected" to "Отклонён")
    private val ticketLabels = mapOf("new" to "Новое", "in_progress" to "В работе", "closed" to "Закрыто")

    private fun all(name: String) = data.getJSONArray(name).objects()
    private fun directory(kind: String) = data.getJSONObject("directories").getJSONArray(kind)
    fun accounts() = all("users")
    fun user(id: Long) = all("users").firstOrNull { it.getLong("id") == id }
    fun user(login: String) = all("users").firstOrNull { it.getString("username").equals(login.trim(), true) }
    private fun name(id: Long) = user(id)?.getString("full_name").orEmpty()
    private fun project(id: Long) = all("projects").firstOrNull { it.getLong("id") == id } ?: refuse(404, "Объект не найден")
    private fun visible(u: JSONObject, id: Long) = project(id).also { if (!sees(u, it)) refuse(403, "Нет доступа к объекту") }
    private fun stage(project: JSONObject, id: Long) = project.getJSONArray("stages").objects().firstOrNull { it.getLong("id") == id } ?: refuse(404, "Этап не найден")
    private fun work(id: Long) = directory("works").objects().firstOrNull { it.getLong("id") == id }
    private fun nextId() = data.getLong("next_id").also { data.put("next_id", it + 1) }
    private fun same(given: Any?, current: String) { if (given?.toString() != current) refuse(409, "Данные изменились на сервере") }
    private fun remove(array: JSONArray, item: JSONObject) { array.remove((0 until array.length()).first { array.get(it) === item }) }

    // Files: seed names are drawn on demand, uploads are kept under their digest.
    fun token(key: String) = ("m" + sha("media:$key").take(31)).also { tokens[it] = key }
    fun media(token: String): ByteArray? = tokens[token]?.let { key -> files.getOrPut(key) { Files.make(key) } }
    private fun tokens(keys: JSONArray?) = JSONArray(keys.strings().map(::token))
    private fun upload(file: JSONObject, suffix: String): String {
        val hash = file.getString("sha256")
        val key = "u-$hash$suffix"
        if (file.has("data")) {
            val bytes = Base64.getMimeDecoder().decode(file.getString("data"))
            if (digest(bytes) != hash) refuse(400, "Контрольная сумма файла не совпала")
            files[key] = bytes
        } else if (key !in files) refuse(400, "Файл не передан")
        return key
    }
    private fun photos(payload: JSONObject, limit: Int) = payload.optJSONArray("photos").objects()
        .also { if (it.size > limit) refuse(400, "Слишком много фотографий") }.map { upload(it, ".jpg") }

    fun audit(userId: Long, action: String, details: String, ip: String) {
        val audit = data.getJSONArray("audit")
        audit.put(JSONObject().put("created_at", now()).put("user_id", userId).put("action", action).put("details", details).put("ip", ip))
        if (audit.length() > 2000) audit.remove(0)
    }
    private fun notify(users: Collection<Long>, title: String, message: String, projectId: Long?) = users.filter { it > 0 }.distinct().forEach {
        data.getJSONArray("notifications").put(JSONObject().put("id", nextId()).put("user_id", it).put("title", title).put("message", message)
            .put("project_id", projectId ?: JSONObject.NULL).put("created_at", now()))
    }
    private fun notifyProject(p: JSONObject, except: Long, title: String, message: String) =
        notify(listOf("client_id", "master_id", "responsible_manager_id").map { p.optLong(it) }.filter { it != except }, title, "${p.getString("name")}: $message", p.getLong("id"))

    /** A test hook: changes a record behind the app's back, so its revision moves on. */
    fun touch(collection: String, id: Long) {
        fun find(value: Any?): JSONObject? = when (value) {
            is JSONObject -> if (value.optLong("id", -1) == id) value else value.keys().asSequence().firstNotNullOfOrNull { find(value.get(it)) }
            is JSONArray -> (0 until value.length()).firstNotNullOfOrNull { find(value.get(it)) }
            else -> null
        }
        val target = find(data.get(collection)) ?: refuse(404, "Запись не найдена")
        target.put("touched", target.optInt("touched") + 1)
    }

    // Who sees what.
    private fun sees(u: JSONObject, p: JSONObject): Boolean {
        val me = u.getLong("id")
        return when (u.role()) {
            "admin", "rop" -> true
            "manager_op" -> p.optLong("responsible_manager_id") == me
            "director_production" -> p.getString("type") == "module"
            "director_construction" -> p.getString("type") != "module"
            "master", "foreman" -> p.optLong("master_id") == me
            "worker" -> assignment(p, me) != null
            "client" -> p.optLong("client_id") == me
            "service_engineer" -> !p.isNull("completed_at")
            else -> false
        }
    }
    private fun manages(u: JSONObject, p: JSONObject) = u.role() in setOf("admin", "rop") || (u.role() == "manager_op" && p.optLong("responsible_manager_id") == u.getLong("id"))
    private fun access(u: JSONObject, group: String, key: String) = u.optJSONObject("access")?.optJSONObject(group)?.optBoolean(key) ?: true
    private fun assignment(p: JSONObject, worker: Long) = p.getJSONArray("workers").objects().firstOrNull { it.getLong("id") == worker }
    private fun reviewer(u: JSONObject, kind: String) = u.role() == "admin" || u.role() == if (kind == "module") "director_production" else "director_construction"

    // Revisions.
    private fun cardRevision(p: JSONObject) = rev(manageFields.map { p.opt(it) }, p.opt("touched"))
    private fun stageRevision(stage: JSONObject) = rev(without(stage, "comments"))
    private fun planRevision(p: JSONObject) = rev(p.getJSONArray("stages").objects().map { s -> listOf("id", "name", "planned_start_date", "planned_end_date", "planned_date").map { s.opt(it) } },
        p.opt("master_id"), p.optBoolean("site_started"), p.opt("touched"))
    private fun structureRevision(p: JSONObject) = rev(p.getJSONArray("stages").objects().map { it.getLong("id") }, p.opt("touched"))
    private fun userRevision(user: JSONObject) = rev(without(user, "password", "must_change_password"))
    private fun days(project: Long, worker: Long) = all("daily").filter { it.getLong("project_id") == project && it.getLong("worker_id") == worker }

    fun card(u: JSONObject): JSONObject = JSONObject().put("id", u.getLong("id")).put("username", u.getString("username")).put("full_name", u.getString("full_name"))
        .put("role", u.role()).put("role_label", data.getJSONObject("roles").optString(u.role())).put("email", u.optString("email")).put("phone", u.optString("phone"))

    /** The native snapshot of one user: the parts each screen of that role reads. */
    fun snapshot(u: JSONObject): JSONObject {
        val me = u.getLong("id")
        val role = u.role()
        val projects = all("projects").filter { sees(u, it) }
        val open = projects.filter { it.isNull("completed_at") }
        val s = JSONObject().put("user_id", me).put("role", role).put("user", card(u))
            .put("projects", JSONArray(projects.map { projectRow(u, it) }))
            .put("reports", JSONArray(projects.flatMap(::reportRows).sortedByDescending { it.getString("created_at") }))
            .put("notifications", JSONArray(all("notifications").filter { it.getLong("user_id") == me }.reversed().map { without(it, "user_id") }))
        if (role == "client") s.put("support", tickets(u, projects)).put("support_categories", data.getJSONObject("support_categories"))
            .put("document_approvals", JSONArray(projects.flatMap { p -> p.getJSONArray("documents").objects().filter { !it.isNull("file") }.map { documentRow(u, p, it).put("project_id", p.getLong("id")).put("project_name", p.getString("name")) } }))
        if (role in setOf("admin", "service_engineer")) s.put("staff_support", tickets(u, all("projects")))
        if (role == "worker") s.put("daily_work", dailyWork(u, open))
        if (role in setOf("master", "foreman")) s.put("team", team(u, open))
        if (role in setOf("admin", "master", "director_production")) s.put("work_review", workReview(u)).put("module_stages", stageRows(u, projects, "module"))
        if (role in setOf("admin", "foreman", "director_construction")) s.put("construction_stages", stageRows(u, projects, "construction"))
        if (role in setOf("admin", "foreman", "director_production", "director_construction")) s.put("stage_plans", JSONArray(open.map { plan(u, it) }))
        if (role in sales + setOf("master", "foreman", "director_production", "director_construction")) s.put("calendar", calendar(projects)).put("production_load", load(u))
        if (role in sales + "marketer" && access(u, "modules", "crm")) s.put("crm", JSONObject().apply {
            listOf("leads", "projects").filter { access(u, "pages", it) }.forEach { put(it, JSONObject(data.getJSONObject("crm").getJSONObject(it).toString()).put("available", true)) }
        })
        if (role in setOf("admin", "rop", "marketer") && access(u, "modules", "sources")) s.put("crm_sources", sources(u))
        if (role in setOf("admin", "director_production", "director_construction")) s.put("directories", directories(u)).put("labour", labour(u))
        if (role in setOf("admin", "rop", "director_production", "director_construction")) s.put("analytics", analytics(u, projects)).put("user_directory", users(u))
        if (role == "admin") s.put("audit", JSONArray(all("audit").reversed().map { without(it, "user_id").put("username", user(it.getLong("user_id"))?.getString("username").orEmpty()) }))
            .put("audit_limit", 2000)
        if (role in sales) s.put("sales_requests", salesRequests(u)).put("project_creation", JSONObject().put("can_create", true)
            .put("building_types", data.getJSONObject("building_types")).put("people", people()))
            .put("project_management", JSONObject().put("people", people()).put("building_types", data.getJSONObject("building_types")).put("projects", JSONArray(projects.map { p ->
                JSONObject().put("fields", JSONObject().put("id", p.getLong("id")).apply { manageFields.forEach { put(it, p.nullable(it)) } })
                    .put("permissions", JSONObject().put("edit", manages(u, p))).put("revision", cardRevision(p))
            })))
            .put("document_uploads", JSONArray(projects.filter { manages(u, it) }.map { p ->
                JSONObject().put("project_id", p.getLong("id")).put("name", p.getString("name")).put("documents", JSONArray(p.getJSONArray("documents").objects().map { documentRow(u, p, it) }))
            }))
        if (role in sales + "marketer") {
            val own = all("publications").filter { it.getLong("author_id") == me }
            s.put("kp_publications", JSONArray(own.map { publication(it) }))
            s.put("kp_registry", JSONArray((if (role in setOf("admin", "rop")) all("publications") else own).reversed().map { publication(it)
                .put("author_name", name(it.getLong("author_id"))).put("client", it.getJSONObject("quote").optString("client"))
                .put("project_name", it.getJSONObject("quote").optString("projectName")).put("quote", it.getJSONObject("quote")) }))
        }
        return s
    }

    private fun projectRow(u: JSONObject, p: JSONObject): JSONObject {
        val photos = p.getJSONArray("photos").strings().map(::token)
        return JSONObject().put("id", p.getLong("id")).put("name", p.getString("name")).put("address", p.getString("address"))
            .put("type", p.getString("type")).put("completed_at", p.nullable("completed_at")).put("revision", cardRevision(p))
            .put("client_name", name(p.optLong("client_id"))).put("master_name", name(p.optLong("master_id")))
            .put("manager_name", name(p.optLong("responsible_manager_id")))
            .put("photo_token", photos.firstOrNull() ?: JSONObject.NULL).put("gallery_tokens", JSONArray(photos))
            .put("can_edit", manages(u, p)).put("can_report", u.role() == "admin" || p.optLong("master_id") == u.getLong("id"))
            .put("stages", JSONArray(p.getJSONArray("stages").objects().map { stage ->
                JSONObject(stage.toString()).put("revision", stageRevision(stage)).put("status_label", stageLabels[stage.getString("status")])
                    .put("comments", JSONArray(stage.getJSONArray("comments").objects().map { JSONObject(it.toString()).put("author_name", name(it.getLong("author_id"))) }))
            }))
            .put("documents", JSONArray(p.getJSONArray("documents").objects().map { documentRow(u, p, it) }))
            .put("chat", JSONArray(p.getJSONArray("chat").objects().map {
                JSONObject(it.toString()).put("author_name", name(it.getLong("author_id"))).put("mine", it.getLong("author_id") == u.getLong("id"))
            }))
    }

    private fun documentRow(u: JSONObject, p: JSONObject, d: JSONObject) = JSONObject().put("kind", d.getString("kind")).put("name", d.getString("name"))
        .put("status", d.getString("status")).put("status_label", documentLabels[d.getString("status")]).put("comment", d.optString("comment"))
        .put("token", if (d.isNull("file")) JSONObject.NULL else token(d.getString("file"))).put("revision", rev(d))
        .put("can_upload", manages(u, p) && d.getString("status") != "approved").put("can_review", u.role() == "client" && d.getString("status") == "pending")

    /** One row per photo, so every photo's token is fetched as "report-photo:<owner>:<token>". */
    private fun reportRows(p: JSONObject) = all("reports").filter { it.getLong("project_id") == p.getLong("id") }.flatMap { r ->
        val stage = p.getJSONArray("stages").objects().firstOrNull { it.getLong("id") == r.optLong("stage_id") }
        r.getJSONArray("photos").strings().mapIndexed { index, key ->
            JSONObject().put("id", r.getLong("id") * 100 + index).put("report_id", r.getLong("id")).put("project_id", p.getLong("id"))
                .put("stage_id", r.nullable("stage_id")).put("stage_name", stage?.getString("name").orEmpty()).put("substage", r.nullable("substage"))
                .put("author_name", name(r.getLong("author_id"))).put("comment", r.optString("comment")).put("created_at", r.getString("created_at"))
                .put("photo_token", token(key))
        }
    }

    private fun tickets(u: JSONObject, projects: List<JSONObject>): JSONArray {
        val names = projects.associate { it.getLong("id") to it.getString("name") }
        val categories = data.getJSONObject("support_categories")
        return JSONArray(all("support").filter { it.getLong("project_id") in names }.sortedByDescending { it.getString("created_at") }.map { t ->
            JSONObject().put("id", t.getLong("id")).put("number", t.getString("number")).put("project_id", t.getLong("project_id"))
                .put("project_name", names[t.getLong("project_id")]).put("category", categories.optString(t.getString("category"), t.getString("category")))
                .put("status", ticketLabels[t.getString("status")]).put("status_key", t.getString("status")).put("description", t.getString("description"))
                .put("created_at", t.getString("created_at")).put("author_name", name(t.getLong("author_id"))).put("photos", tokens(t.getJSONArray("photos")))
                .put("events", JSONArray(t.getJSONArray("events").objects().map { e ->
                    JSONObject().put("created_at", e.getString("created_at")).put("author_name", name(e.getLong("author_id"))).put("message", e.nullable("message"))
                        .put("event_label", e.optString("event_label")).put("photo_tokens", tokens(e.getJSONArray("photos")))
                }))
                .put("can_reply", t.getString("status") != "closed" && (u.role() != "client" || t.getLong("author_id") == u.getLong("id")))
        })
    }

    private fun productionWorks() = JSONArray(directory("works").objects().filter { it.getString("work_item_type") == "production" && it.optInt("active") == 1 }
        .map { JSONObject().put("id", it.getLong("id")).put("code", it.optString("code")).put("name", it.getString("name")) })
    private fun progress(project: Long) = JSONObject().apply {
        all("daily").filter { it.getLong("project_id") == project }.flatMap { it.getJSONArray("items").objects() }.filter { it.getString("status") != "rejected" }
            .forEach { put(it.getLong("work_id").toString(), maxOf(optInt(it.getLong("work_id").toString()), it.getInt("percent"))) }
    }

    private fun dailyWork(u: JSONObject, open: List<JSONObject>) = JSONObject().put("catalogue", productionWorks()).put("percents", JSONArray(percents))
        .put("projects", JSONArray(open.map { p ->
            val days = days(p.getLong("id"), u.getLong("id"))
            JSONObject().put("project_id", p.getLong("id")).put("name", p.getString("name")).put("revision", rev(days)).put("progress", progress(p.getLong("id")))
                .put("days", JSONArray(days.sortedByDescending { it.getString("report_date") }.map { d ->
                    val items = d.getJSONArray("items").objects()
                    JSONObject().put("id", d.getLong("id")).put("report_date", d.getString("report_date")).put("revision", rev(d))
                        .put("can_withdraw", items.all { it.getString("status") == "pending" })
                        .put("items", JSONArray(items.map { JSONObject(it.toString()).put("name", work(it.getLong("work_id"))?.getString("name").orEmpty()) }))
                }))
        }))

    private fun team(u: JSONObject, open: List<JSONObject>): JSONArray {
        val me = u.getLong("id")
        val workers = all("users").filter { it.role() == "worker" && it.optLong("reports_to_id") == me }
        return JSONArray(open.filter { it.optLong("master_id") == me }.map { p ->
            JSONObject().put("project_id", p.getLong("id")).put("name", p.getString("name")).put("workers", JSONArray(workers.map { w ->
                val assigned = assignment(p, w.getLong("id"))
                JSONObject().put("id", w.getLong("id")).put("name", w.getString("full_name")).put("active", active(w)).put("assigned", assigned != null)
                    .put("can_assign", assigned == null && active(w)).put("can_remove", assigned?.optLong("by") == me)
                    .put("revision", rev(p.getLong("id"), w.getLong("id"), assigned))
            }))
        })
    }

    private fun workReview(u: JSONObject) = JSONObject().put("catalogue", productionWorks()).put("percents", JSONArray(percents))
        .put("items", JSONArray(all("daily").filter { u.role() != "master" || user(it.getLong("worker_id"))?.optLong("reports_to_id") == u.getLong("id") }.flatMap { d ->
            d.getJSONArray("items").objects().filter { it.getString("status") == "pending" }.map { item ->
                JSONObject().put("id", item.getLong("id")).put("worker_name", name(d.getLong("worker_id"))).put("report_date", d.getString("report_date"))
                    .put("project_name", project(d.getLong("project_id")).getString("name")).put("work_name", work(item.getLong("work_id"))?.getString("name").orEmpty())
                    .put("comment", item.optString("comment")).put("revision", rev(item)).put("work_item_id", item.getLong("work_id")).put("percent", item.getInt("percent"))
            }
        }))

    private fun stagePhotos(stage: Long) = all("reports").filter { it.optLong("stage_id") == stage }.flatMap { it.getJSONArray("photos").strings() }

    private fun stageRows(u: JSONObject, projects: List<JSONObject>, kind: String) = JSONArray(projects.flatMap { p ->
        p.getJSONArray("stages").objects().filter { it.getString("kind") == kind }.map { stage ->
            val photos = stagePhotos(stage.getLong("id")).map(::token)
            val status = stage.getString("status")
            JSONObject().put("id", stage.getLong("id")).put("project_id", p.getLong("id")).put("project_name", p.getString("name"))
                .put("name", stage.getString("name")).put("status", status).put("revision", stageRevision(stage))
                .put("can_request", p.optLong("master_id") == u.getLong("id") && status in setOf("in_progress", "rejected"))
                .put("can_review", reviewer(u, kind) && status == "pending").put("can_approve", photos.isNotEmpty())
                .put("photos", JSONArray(photos)).put("rejection_comment", stage.nullable("rejection_comment"))
        }
    })

    private fun templates(type: String) = if (type == "module") directory("stages").objects().sortedBy { it.optInt("order_num") }.map { it.getString("name") }
        else directory("construction").objects().map { it.getString("name") }
    private fun records(stage: JSONObject) = stagePhotos(stage.getLong("id")).size + stage.getJSONArray("comments").length()
    private fun planner(u: JSONObject, p: JSONObject) = reviewer(u, if (p.getString("type") == "module") "module" else "construction") ||
        (u.role() == "foreman" && p.optLong("master_id") == u.getLong("id"))

    private fun plan(u: JSONObject, p: JSONObject): JSONObject {
        val module = p.getString("type") == "module"
        val director = reviewer(u, if (module) "module" else "construction")
        val stages = p.getJSONArray("stages").objects()
        return JSONObject().put("project_id", p.getLong("id")).put("name", p.getString("name")).put("revision", planRevision(p))
            .put("stages", JSONArray(stages.map { s ->
                JSONObject().put("id", s.getLong("id")).put("name", s.getString("name")).put("planned_start_date", s.nullable("planned_start_date"))
                    .put("planned_end_date", s.nullable("planned_end_date")).apply { if (!s.isNull("planned_date")) put("planned_date", s.get("planned_date")) }
            }))
            .put("permissions", JSONObject().put("names", director).put("dates", planner(u, p)).put("reorder", director)
                .put("site_start", !module && planner(u, p) && !p.optBoolean("site_started")).put("finalize", module && director))
            .put("masters", JSONArray(all("users").filter { it.role() == (if (module) "master" else "foreman") && active(it) }
                .map { JSONObject().put("id", it.getLong("id")).put("full_name", it.getString("full_name")) }))
            .put("master_id", p.nullable("master_id"))
            .apply {
                if (director) put("structure", JSONObject().put("revision", structureRevision(p)).put("templates", JSONArray(templates(p.getString("type"))))
                    .put("records", stages.sumOf(::records))
                    .put("stages", JSONArray(stages.map { JSONObject().put("id", it.getLong("id")).put("name", it.getString("name")).put("records", records(it)) })))
            }
    }

    private fun calendar(projects: List<JSONObject>) = JSONArray(projects.map { p ->
        JSONObject().put("id", p.getLong("id")).put("name", p.getString("name")).put("archived", !p.isNull("completed_at"))
            .put("stages", JSONArray(p.getJSONArray("stages").objects().map {
                JSONObject().put("stage_name", it.getString("name")).put("planned_start", it.nullable("planned_start_date"))
                    .put("planned_end", it.nullable("planned_end_date")).put("actual_end", it.nullable("actual_end"))
            }))
    })

    /** Shop load: modules of module projects whose production window covers the day or week, against the capacity settings. */
    private fun load(u: JSONObject): JSONObject {
        val capacity = data.getJSONObject("capacity")
        val places = capacity.optDouble("assembly_places")
        fun modules(from: LocalDate, to: LocalDate) = all("projects").filter {
            it.getString("type") == "module" && it.isNull("completed_at") && !it.isNull("production_start_date") && !it.isNull("production_end_date") &&
                LocalDate.parse(it.getString("production_start_date")) <= to && LocalDate.parse(it.getString("production_end_date")) >= from
        }.sumOf { it.optDouble("production_modules", 0.0) }
        return JSONObject().put("enabled", u.role() in setOf("admin", "rop", "director_production")).put("as_of", today().toString())
            .put("kpi", JSONObject().put("today_load", number(modules(today(), today()))).put("today_capacity", number(places))
                .put("week_load", number(modules(today(), today().plusDays(6)))).put("week_capacity", number(places * capacity.optDouble("modules_per_place_month") * 7 / 30)))
            .put("settings", JSONObject().put("can_edit", u.role() in setOf("admin", "director_production")).put("revision", rev(capacity)).put("fields", JSONObject(capacity.toString())))
    }

    private fun sources(u: JSONObject): JSONObject {
        val copy = JSONObject(data.getJSONObject("sources").toString())
        val years = copy.getJSONObject("years")
        years.keys().forEach { year -> val sections = years.getJSONObject(year)
            sections.keys().forEach { section -> sections.optJSONArray(section).objects().forEach { it.put("revision", rev(it.getJSONObject("manual"), it.opt("touched"))) } }
        }
        return copy.put("can_edit", u.role() in setOf("admin", "marketer")).put("can_edit_regional", u.role() in setOf("admin", "rop"))
    }

    private fun allowedTypes(u: JSONObject) = when (u.role()) { "admin" -> listOf("production", "construction"); "director_production" -> listOf("production"); else -> listOf("construction") }

    private fun directories(u: JSONObject): JSONObject {
        val production = u.role() in setOf("admin", "director_production")
        fun items(kind: String) = JSONArray(directory(kind).objects().map { JSONObject(it.toString()).put("revision", rev(it)) })
        return JSONObject().apply {
            if (production) put("stages", JSONObject().put("can_edit", true).put("items", JSONArray(directory("stages").objects().sortedBy { it.optInt("order_num") }.map { stage ->
                JSONObject(stage.toString()).put("revision", rev(stage)).put("work_items_count", directory("works").objects().count { it.optLong("production_stage_id") == stage.getLong("id") })
            })))
            put("works", JSONObject().put("can_edit", true).put("allowed_types", JSONArray(allowedTypes(u))).put("items", items("works")))
            if (production) put("extras", JSONObject().put("can_edit", true).put("items", items("extras")))
            if (u.role() != "director_production") put("construction", JSONObject().put("can_edit", false).put("items", items("construction")))
        }
    }

    /** Stage timeliness from planned and actual ends, as the management analytics shows it. */
    private fun stats(pairs: List<Pair<JSONObject, JSONObject>>): JSONObject {
        fun day(stage: JSONObject, key: String) = LocalDate.parse(stage.getString(key))
        fun workdays(from: LocalDate, to: LocalDate) = generateSequence(from) { it.plusDays(1) }.takeWhile { it <= to }.count { it.dayOfWeek !in setOf(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY) }
        val done = pairs.filter { !it.second.isNull("actual_end") && !it.second.isNull("planned_end_date") }
        val shift = done.map { ChronoUnit.DAYS.between(day(it.second, "planned_end_date"), day(it.second, "actual_end")) }
        val late = shift.filter { it > 0 }
        val early = shift.filter { it < 0 }.map { -it }
        val planned = pairs.map { it.second }.filter { !it.isNull("planned_start_date") && !it.isNull("planned_end_date") }
        val masters = JSONObject()
        done.forEachIndexed { index, (p, _) ->
            val master = name(p.optLong("master_id")).ifBlank { "Без мастера" }
            val row = masters.optJSONObject(master) ?: JSONObject().put("completed", 0).put("ontime", 0).put("late", 0).also { masters.put(master, it) }
            row.put("completed", row.getInt("completed") + 1)
            val key = if (shift[index] > 0) "late" else "ontime"
            row.put(key, row.getInt(key) + 1)
        }
        return JSONObject().put("pct_ontime", if (done.isEmpty()) 0 else (done.size - late.size) * 100 / done.size).put("stages_completed", done.size)
            .put("total_stages", pairs.size).put("stages_early", early.size).put("stages_late", late.size).put("total_projects", pairs.map { it.first.getLong("id") }.distinct().size)
            .put("planned_working_days", planned.sumOf { workdays(day(it, "planned_start_date"), day(it, "planned_end_date")) })
            .put("actual_working_days", done.filter { !it.second.isNull("planned_start_date") }.sumOf { workdays(day(it.second, "planned_start_date"), day(it.second, "actual_end")) })
            .put("projects_with_delays", done.filterIndexed { index, _ -> shift[index] > 0 }.map { it.first.getLong("id") }.distinct().size)
            .put("total_delay_days", late.sum()).put("total_early_days", early.sum())
            .put("avg_delay_days", number(if (late.isEmpty()) 0.0 else late.sum().toDouble() / late.size))
            .put("avg_early_days", number(if (early.isEmpty()) 0.0 else early.sum().toDouble() / early.size)).put("by_master", masters)
    }

    private fun analytics(u: JSONObject, projects: List<JSONObject>): JSONObject {
        val pairs = projects.flatMap { p -> p.getJSONArray("stages").objects().map { p to it } }
        if (u.role() !in setOf("admin", "rop")) return JSONObject().put("production", stats(pairs))
        val types = data.getJSONObject("building_types")
        return JSONObject().put("company", JSONObject().put("all", stats(pairs)).put("module", stats(pairs.filter { it.first.getString("type") == "module" }))
            .put("construction", stats(pairs.filter { it.first.getString("type") != "module" }))
            .put("construction_types", JSONArray(pairs.map { it.first.getString("type") }.distinct().filter { it != "module" }.map { type ->
                stats(pairs.filter { it.first.getString("type") == type }).put("label", types.optString(type, type))
            })))
    }

    /** Paid work: approved daily items of workers, and substage reports of foremen. */
    private fun labour(u: JSONObject) = JSONObject().apply {
        if (u.role() != "director_construction") put("workers", JSONArray(all("daily").flatMap { d ->
            d.getJSONArray("items").objects().filter { it.getString("status") == "approved" }.map { item ->
                val work = work(item.getLong("work_id"))
                val price = work?.optDouble("unit_price", 0.0) ?: 0.0
                val stage = directory("stages").objects().firstOrNull { it.getLong("id") == work?.optLong("production_stage_id") }
                JSONObject().put("id", item.getLong("id")).put("report_date", d.getString("report_date")).put("project_id", d.getLong("project_id"))
                    .put("project_name", project(d.getLong("project_id")).getString("name")).put("person_id", d.getLong("worker_id")).put("person_name", name(d.getLong("worker_id")))
                    .put("work_item_id", item.getLong("work_id")).put("work_name", work?.getString("name").orEmpty()).put("stage_name", stage?.getString("name").orEmpty())
                    .put("percent", item.getInt("percent")).put("unit_price", price).put("amount", price * item.getInt("percent") / 100).put("comment", item.optString("comment"))
                    .put("director_id", user(d.getLong("worker_id"))?.nullable("reports_to_production_id") ?: JSONObject.NULL)
            }
        }))
        if (u.role() != "director_production") put("foremen", JSONArray(all("reports").filter { it.has("substage") }.map { r ->
            val p = project(r.getLong("project_id"))
            JSONObject().put("id", r.getLong("id")).put("report_date", r.getString("created_at").take(10)).put("project_id", p.getLong("id")).put("project_name", p.getString("name"))
                .put("person_id", r.getLong("author_id")).put("person_name", name(r.getLong("author_id")))
                .put("stage_name", p.getJSONArray("stages").objects().firstOrNull { it.getLong("id") == r.optLong("stage_id") }?.getString("name").orEmpty())
                .put("work_name", r.getString("substage")).put("comment", r.optString("comment"))
                .put("director_id", user(r.getLong("author_id"))?.nullable("reports_to_construction_id") ?: JSONObject.NULL)
        }))
    }

    private fun salesRequests(u: JSONObject): JSONObject {
        val me = u.getLong("id")
        val labels = data.getJSONObject("sources_labels")
        return JSONObject().put("items", JSONArray(all("sales_requests").filter { u.role() != "manager_op" || it.isNull("assigned_to") || it.getLong("assigned_to") == me }
            .sortedByDescending { it.getString("created_at") }.map { r ->
                JSONObject(r.toString()).put("revision", rev(r)).put("created_label", r.getString("created_at")).put("source_label", labels.optString(r.getString("source")))
                    .put("assigned_name", if (r.isNull("assigned_to")) "" else name(r.getLong("assigned_to")))
            }))
            .put("managers", JSONArray(if (u.role() == "manager_op") emptyList() else all("users").filter { it.role() == "manager_op" && active(it) }
                .map { JSONObject().put("id", it.getLong("id")).put("full_name", it.getString("full_name")) }))
    }

    private fun people() = JSONArray(all("users").filter { it.role() in setOf("client", "master", "foreman", "manager_op", "director_production", "director_construction") }
        .map { JSONObject().put("id", it.getLong("id")).put("full_name", it.getString("full_name")).put("role", it.role()).put("is_active", it.optInt("is_active", 1)) })

    private fun publication(p: JSONObject) = JSONObject().put("command_id", p.getString("command_id")).put("n", p.getString("n")).put("action", p.getString("action"))
        .put("created_at", p.getString("created_at")).put("closed", p.optBoolean("closed"))
        .put("expires_at", LocalDate.parse(p.getString("expires_on")).atStartOfDay(zone).toInstant().toEpochMilli())

    private fun scope(u: JSONObject): Set<String> = when (u.role()) {
        "admin" -> data.getJSONObject("roles").keys().asSequence().toSet()
        "rop" -> setOf("manager_op", "marketer")
        "director_production" -> setOf("master", "worker")
        "director_construction" -> setOf("foreman")
        else -> emptySet()
    }
    private fun editable(u: JSONObject, target: JSONObject) = if (u.role() == "admin") target.optInt("is_superadmin") == 0 || target.getLong("id") == u.getLong("id") else target.role() in scope(u)

    private fun users(u: JSONObject): JSONObject {
        val scope = scope(u)
        val roles = data.getJSONObject("roles")
        val supervisors = mapOf("worker" to listOf("reports_to_id", "reports_to_production_id"), "master" to listOf("reports_to_production_id"), "foreman" to listOf("reports_to_construction_id"))
        return JSONObject().put("roles", roles).put("can_change_role", u.role() == "admin").put("modules", data.getJSONArray("modules")).put("pages", data.getJSONArray("pages"))
            .put("create_roles", JSONObject().apply { roles.keys().forEach { if (it in scope && it != "admin") put(it, roles.getString(it)) } })
            .put("users", JSONArray(all("users").filter { u.role() == "admin" || it.role() in scope || it.getLong("id") == u.getLong("id") }.map { row ->
                without(row, "password", "must_change_password", "can_switch").put("revision", userRevision(row)).put("editable", editable(u, row))
                    .put("can_set_password", editable(u, row) && row.getLong("id") != u.getLong("id")).apply {
                        supervisors[row.role()].orEmpty().forEach { if (!has(it)) put(it, JSONObject.NULL) }
                        if (row.role() in setOf("rop", "manager_op", "marketer") && !has("access")) put("access", JSONObject().put("modules", JSONObject()).put("pages", JSONObject()))
                    }
            }))
    }

    /** Applies one queued command for [u]; throws [Refusal] before changing anything when it can't be applied. */
    fun apply(u: JSONObject, command: JSONObject, ip: String): JSONObject {
        val p = command.getJSONObject("payload")
        val me = u.getLong("id")
        val result = JSONObject()
        val type = command.getString("type")
        val details = when (type) {
            "chat.send" -> {
                val project = visible(u, p.getLong("project_id"))
                val text = p.getString("message").trim()
                if (text.isEmpty()) refuse(400, "Пустое сообщение")
                if (!p.isNull("stage_id")) stage(project, p.getLong("stage_id"))
                project.getJSONArray("chat").put(JSONObject().put("id", nextId()).put("author_id", me).put("message", text).put("stage_id", p.nullable("stage_id")).put("created_at", now()))
                notifyProject(project, me, "Новое сообщение", text)
                "Объект ${project.getLong("id")}: сообщение"
            }
            "stage.comment" -> {
                val project = visible(u, p.getLong("project_id"))
                val stage = stage(project, p.getLong("stage_id"))
                val text = p.getString("comment").trim()
                if (text.isEmpty()) refuse(400, "Пустой комментарий")
                stage.getJSONArray("comments").put(JSONObject().put("id", nextId()).put("author_id", me).put("comment", text).put("created_at", now()))
                notifyProject(project, me, "Комментарий к этапу", "${stage.getString("name")}: $text")
                "Этап ${stage.getLong("id")}: комментарий"
            }
            "project.edit", "project.manage" -> {
                val project = visible(u, p.getLong("project_id"))
                if (!manages(u, project)) refuse(403, "Нет прав на изменение объекта")
                same(p.opt("revision"), cardRevision(project))
                val fields = if (type == "project.edit") JSONObject().put("name", p.getString("name")).put("address", p.getString("address")) else p.getJSONObject("fields")
                fields.keys().forEach { if (it != "id" && it !in manageFields) refuse(400, "Поле $it не меняется") }
                if (listOf("name", "address").any { fields.has(it) && fields.optString(it).isBlank() }) refuse(400, "Заполните название и адрес")
                checkPeople(fields)
                fields.keys().forEach { if (it != "id") project.put(it, fields.get(it)) }
                "Объект ${project.getLong("id")}: ${fields.keys().asSequence().joinToString()}"
            }
            "project.create" -> {
                if (u.role() !in sales) refuse(403, "Нет прав на создание объекта")
                val fields = p.getJSONObject("fields")
                if (fields.optString("name").isBlank() || fields.optString("address").isBlank()) refuse(400, "Заполните название и адрес")
                val kind = fields.optString("type", "module")
                if (!data.getJSONObject("building_types").has(kind)) refuse(400, "Неизвестное направление")
                if (fields.optString("client_ref").isNotBlank()) fields.put("client_id", created[fields.getString("client_ref")] ?: refuse(409, "Заказчик ещё не создан"))
                if (kind == "module" && !fields.has("director_production_id")) all("users").firstOrNull { it.role() == "director_production" && active(it) }?.let { fields.put("director_production_id", it.getLong("id")) }
                if (kind != "module" && !fields.has("director_construction_id")) all("users").firstOrNull { it.role() == "director_construction" && active(it) }?.let { fields.put("director_construction_id", it.getLong("id")) }
                checkPeople(fields)
                if (listOf("client_id", "master_id", "responsible_manager_id").any { fields.optLong(it) <= 0 }) refuse(400, "Выберите заказчика и ответственных")
                if (p.optJSONArray("photos").objects().size < 3) refuse(400, "Нужно минимум 3 фотографии")
                val id = nextId()
                val project = JSONObject().put("id", id).put("completed_at", JSONObject.NULL).put("workers", JSONArray())
                manageFields.forEach { project.put(it, fields.nullable(it)) }
                project.put("type", kind).put("photos", JSONArray(photos(p, 20))).put("chat", JSONArray())
                    .put("stages", JSONArray(templates(kind).map { newStage(it, kind) }))
                    .put("documents", JSONArray(listOf("contract" to "Договор", "estimate" to "Смета").map { (key, label) ->
                        JSONObject().put("kind", key).put("name", label).put("file", JSONObject.NULL).put("status", "none").put("comment", "")
                    }))
                data.getJSONArray("projects").put(project)
                created[command.getString("id")] = id
                result.put("project_id", id)
                notifyProject(project, me, "Новый объект", "объект создан")
                "Объект $id создан"
            }
            "report.create", "substage.submit" -> {
                val project = visible(u, p.getLong("project_id"))
                if (u.role() != "admin" && project.optLong("master_id") != me) refuse(403, "Отчёт сдаёт ответственный мастер или прораб")
                val stage = if (p.isNull("stage_id")) null else stage(project, p.getLong("stage_id"))
                if (p.optJSONArray("photos").objects().isEmpty()) refuse(400, "Добавьте хотя бы одну фотографию")
                val report = JSONObject().put("id", nextId()).put("project_id", project.getLong("id")).put("stage_id", stage?.getLong("id") ?: JSONObject.NULL)
                    .put("author_id", me).put("comment", p.optString("comment")).put("created_at", now())
                if (type == "substage.submit") report.put("substage", p.optString("substage", p.optString("name")).ifBlank { refuse(400, "Укажите подэтап") })
                report.put("photos", JSONArray(photos(p, 6)))
                data.getJSONArray("reports").put(report)
                notifyProject(project, me, "Новый фотоотчёт", stage?.getString("name") ?: "фотоотчёт")
                "Объект ${project.getLong("id")}: отчёт ${report.getLong("id")}"
            }
            "document.upload" -> {
                val project = visible(u, p.getLong("project_id"))
                if (!manages(u, project)) refuse(403, "Нет прав на загрузку документа")
                val document = project.getJSONArray("documents").objects().firstOrNull { it.getString("kind") == p.getString("kind") } ?: refuse(404, "Документ не найден")
                if (document.getString("status") == "approved") refuse(403, "Документ подтверждён заказчиком")
                same(p.opt("revision"), rev(document))
                val file = p.getJSONObject("file")
                val name = file.getString("name")
                document.put("file", upload(file, "." + name.substringAfterLast('.', "bin"))).put("name", name).put("status", "pending").put("comment", "")
                notify(listOf(project.optLong("client_id")), "Документ на согласование", "${project.getString("name")}: $name", project.getLong("id"))
                "Объект ${project.getLong("id")}: ${p.getString("kind")}"
            }
            "document.review" -> {
                val project = visible(u, p.getLong("project_id"))
                if (project.optLong("client_id") != me) refuse(403, "Согласует заказчик объекта")
                val document = project.getJSONArray("documents").objects().firstOrNull { it.getString("kind") == p.getString("kind") && !it.isNull("file") } ?: refuse(404, "Документ не найден")
                same(p.opt("revision"), rev(document))
                if (document.getString("status") != "pending") refuse(409, "Документ уже рассмотрен")
                val approve = p.getString("decision") == "approve"
                if (!approve && p.optString("comment").isBlank()) refuse(400, "Укажите причину")
                document.put("status", if (approve) "approved" else "rejected").put("comment", p.optString("comment"))
                notify(listOf(project.optLong("responsible_manager_id")), if (approve) "Документ согласован" else "Документ отклонён", "${project.getString("name")}: ${document.getString("name")}", project.getLong("id"))
                "Объект ${project.getLong("id")}: ${p.getString("kind")} ${p.getString("decision")}"
            }
            "support.create" -> {
                val project = visible(u, p.getLong("project_id"))
                if (project.optLong("client_id") != me) refuse(403, "Обращение создаёт заказчик")
                if (project.isNull("completed_at")) refuse(400, "Объект ещё не сдан")
                if (!data.getJSONObject("support_categories").has(p.getString("category"))) refuse(400, "Неизвестная категория")
                if (p.getString("description").trim().length < 10) refuse(400, "Дополните описание")
                val id = nextId()
                data.getJSONArray("support").put(JSONObject().put("id", id).put("number", "SR-$id").put("project_id", project.getLong("id")).put("author_id", me)
                    .put("category", p.getString("category")).put("status", "new").put("description", p.getString("description").trim()).put("created_at", now())
                    .put("photos", JSONArray(photos(p, 5))).put("events", JSONArray().put(event(me, null, "Обращение создано", JSONArray()))))
                notify(all("users").filter { it.role() == "service_engineer" }.map { it.getLong("id") }, "Новое обращение", "${project.getString("name")}: SR-$id", project.getLong("id"))
                "Обращение SR-$id"
            }
            "support.reply", "support.staff" -> {
                val ticket = all("support").firstOrNull { it.getLong("id") == p.getLong("ticket_id") } ?: refuse(404, "Обращение не найдено")
                val staff = type == "support.staff"
                if (staff && u.role() !in setOf("admin", "service_engineer")) refuse(403, "Отвечает сервисная служба")
                if (!staff && ticket.getLong("author_id") != me) refuse(403, "Отвечает автор обращения")
                if (ticket.getString("status") == "closed") refuse(409, "Обращение закрыто")
                val status = p.optString("status").takeIf { staff && it in ticketLabels } ?: ticket.getString("status")
                val message = p.optString("message").trim()
                if (message.isEmpty() && p.optJSONArray("photos").objects().isEmpty() && status == ticket.getString("status")) refuse(400, "Пустой ответ")
                val label = if (status != ticket.getString("status")) "Статус: ${ticketLabels[status]}" else if (staff) "Ответ сервиса" else "Сообщение заказчика"
                ticket.getJSONArray("events").put(event(me, message.ifEmpty { null }, label, JSONArray(photos(p, 5))))
                ticket.put("status", status)
                val recipients = if (staff) listOf(ticket.getLong("author_id")) else all("users").filter { it.role() == "service_engineer" }.map { it.getLong("id") }
                notify(recipients, "Ответ по обращению", "${ticket.getString("number")}: ${message.ifEmpty { label }}", ticket.getLong("project_id"))
                "Обращение ${ticket.getString("number")}: $label"
            }
            "team.assign" -> {
                val project = visible(u, p.getLong("project_id"))
                if (project.optLong("master_id") != me) refuse(403, "Назначает мастер объекта")
                val worker = user(p.getLong("worker_id"))?.takeIf { it.role() == "worker" && it.optLong("reports_to_id") == me } ?: refuse(404, "Работник не найден")
                val assigned = assignment(project, worker.getLong("id"))
                same(p.opt("revision"), rev(project.getLong("id"), worker.getLong("id"), assigned))
                when (p.getString("action")) {
                    "assign" -> if (assigned == null && active(worker)) project.getJSONArray("workers").put(JSONObject().put("id", worker.getLong("id")).put("by", me)) else refuse(409, "Уже назначен")
                    "remove" -> if (assigned?.optLong("by") == me) remove(project.getJSONArray("workers"), assigned) else refuse(403, "Назначен другим сотрудником")
                    else -> refuse(400, "Неизвестное действие")
                }
                notify(listOf(worker.getLong("id")), if (p.getString("action") == "assign") "Назначение на объект" else "Снятие с объекта", project.getString("name"), project.getLong("id"))
                "Объект ${project.getLong("id")}: ${p.getString("action")} ${worker.getLong("id")}"
            }
            "daily.create" -> {
                val project = visible(u, p.getLong("project_id"))
                if (u.role() != "worker") refuse(403, "Рабочий день закрывает работник")
                same(p.opt("revision"), rev(days(project.getLong("id"), me)))
                val date = runCatching { LocalDate.parse(p.getString("report_date")) }.getOrNull()?.takeIf { it <= today() } ?: refuse(400, "Проверьте дату")
                val done = progress(project.getLong("id"))
                val items = p.getJSONArray("items").objects()
                val works = productionWorks().objects().map { it.getLong("id") }
                if (items.isEmpty() || items.map { it.getLong("work_id") }.distinct().size != items.size) refuse(400, "Проверьте список работ")
                items.forEach { if (it.getLong("work_id") !in works || it.getInt("percent") !in percents || it.getInt("percent") <= done.optInt(it.getLong("work_id").toString())) refuse(400, "Проверьте работы и проценты") }
                val id = nextId()
                data.getJSONArray("daily").put(JSONObject().put("id", id).put("project_id", project.getLong("id")).put("worker_id", me).put("report_date", date.toString())
                    .put("items", JSONArray(items.map { JSONObject().put("id", nextId()).put("work_id", it.getLong("work_id")).put("percent", it.getInt("percent")).put("comment", it.optString("comment")).put("status", "pending") })))
                notify(listOf(u.optLong("reports_to_id")), "Новый отчёт работника", "${u.getString("full_name")}: ${items.size} работ", project.getLong("id"))
                "Объект ${project.getLong("id")}: день $date"
            }
            "daily.withdraw" -> {
                val day = all("daily").firstOrNull { it.getLong("id") == p.getLong("report_id") && it.getLong("worker_id") == me && it.getLong("project_id") == p.getLong("project_id") } ?: refuse(404, "День не найден")
                same(p.opt("revision"), rev(day))
                if (day.getJSONArray("items").objects().any { it.getString("status") != "pending" }) refuse(409, "День уже проверен")
                remove(data.getJSONArray("daily"), day)
                "Объект ${p.getLong("project_id")}: отзыв дня ${day.getString("report_date")}"
            }
            "work.review" -> {
                val day = all("daily").firstOrNull { d -> d.getJSONArray("items").objects().any { it.getLong("id") == p.getLong("item_id") } } ?: refuse(404, "Работа не найдена")
                val item = day.getJSONArray("items").objects().first { it.getLong("id") == p.getLong("item_id") }
                if (u.role() !in setOf("admin", "director_production") && !(u.role() == "master" && user(day.getLong("worker_id"))?.optLong("reports_to_id") == me)) refuse(403, "Проверяет мастер работника")
                same(p.opt("revision"), rev(item))
                if (item.getString("status") != "pending") refuse(409, "Работа уже проверена")
                val approve = p.getString("decision") == "approve"
                if (approve && (work(p.optLong("work_item_id"))?.getString("work_item_type") != "production" || p.optInt("percent") !in percents)) refuse(400, "Выберите работу и процент")
                if (approve) item.put("work_id", p.getLong("work_item_id")).put("percent", p.getInt("percent"))
                item.put("status", if (approve) "approved" else "rejected")
                notify(listOf(day.getLong("worker_id")), if (approve) "Работа подтверждена" else "Работа отклонена", "${day.getString("report_date")}: ${work(item.getLong("work_id"))?.getString("name")}", day.getLong("project_id"))
                "Работа ${item.getLong("id")}: ${p.getString("decision")}"
            }
            "stage.request", "construction.stage.request", "stage.review", "construction.stage.review" -> {
                val kind = if (type.startsWith("construction.")) "construction" else "module"
                val project = all("projects").firstOrNull { candidate -> candidate.getJSONArray("stages").objects().any { it.getLong("id") == p.getLong("stage_id") } } ?: refuse(404, "Этап не найден")
                val stage = stage(project, p.getLong("stage_id"))
                if (stage.getString("kind") != kind || !sees(u, project)) refuse(404, "Этап не найден")
                same(p.opt("revision"), stageRevision(stage))
                if (type.endsWith(".request")) {
                    if (project.optLong("master_id") != me) refuse(403, "Этап передаёт ответственный")
                    if (stage.getString("status") !in setOf("in_progress", "rejected")) refuse(409, "Этап уже на проверке")
                    stage.put("status", "pending").remove("rejection_comment")
                    notify(listOf(project.optLong(if (kind == "module") "director_production_id" else "director_construction_id")), "Этап на проверке", "${project.getString("name")}: ${stage.getString("name")}", project.getLong("id"))
                } else {
                    if (!reviewer(u, kind)) refuse(403, "Этап проверяет директор")
                    if (stage.getString("status") != "pending") refuse(409, "Этап не на проверке")
                    val approve = p.getString("decision") == "approve"
                    if (approve && stagePhotos(stage.getLong("id")).isEmpty()) refuse(400, "Не хватает фотографий для проверки этапа")
                    if (!approve && p.optString("comment").isBlank()) refuse(400, "Укажите причину")
                    if (approve) stage.put("status", "confirmed").put("actual_end", today().toString()) else stage.put("status", "rejected").put("rejection_comment", p.getString("comment"))
                    notifyProject(project, me, if (approve) "Этап принят" else "Этап возвращён", stage.getString("name"))
                }
                "Этап ${stage.getLong("id")}: ${p.optString("decision", "request")}"
            }
            "plan.save" -> {
                val project = visible(u, p.getLong("project_id"))
                val module = project.getString("type") == "module"
                val director = reviewer(u, if (module) "module" else "construction")
                if (!planner(u, project)) refuse(403, "Нет прав на план")
                same(p.opt("revision"), planRevision(project))
                val current = project.getJSONArray("stages").objects().associateBy { it.getLong("id") }
                val incoming = p.getJSONArray("stages").objects()
                if (incoming.map { it.getLong("id") }.toSet() != current.keys || incoming.size != current.size) refuse(409, "Состав этапов изменился")
                incoming.forEach {
                    if (director && it.optString("name").isBlank()) refuse(400, "Укажите название этапа")
                    if (!it.isNull("planned_start_date") && !it.isNull("planned_end_date") && it.getString("planned_start_date") > it.getString("planned_end_date")) refuse(400, "Начало этапа не может быть позже окончания")
                    if (p.optBoolean("finalize") && (it.isNull("planned_start_date") || it.isNull("planned_end_date"))) refuse(400, "Заполните начало и окончание каждого этапа")
                }
                val master = if (p.optBoolean("finalize") && module) user(p.optLong("master_id"))?.takeIf { director && it.role() == "master" && active(it) } ?: refuse(400, "Выберите мастера") else null
                val order = if (director) incoming.map { it.getLong("id") } else current.keys.toList()
                incoming.forEach { s -> current.getValue(s.getLong("id")).apply {
                    if (director) put("name", s.getString("name"))
                    listOf("planned_start_date", "planned_end_date", "planned_date").forEach { if (s.has(it)) put(it, s.get(it)) }
                } }
                project.put("stages", JSONArray(order.map(current::getValue)))
                if (master != null) project.put("master_id", master.getLong("id")).put("plan_finalized", true)
                if (p.optBoolean("finalize") && !module) project.put("site_started", true)
                notifyProject(project, me, "План обновлён", if (p.optBoolean("finalize")) "план утверждён" else "сроки этапов изменены")
                "Объект ${project.getLong("id")}: план${if (p.optBoolean("finalize")) " утверждён" else ""}"
            }
            "plan.structure" -> {
                val project = visible(u, p.getLong("project_id"))
                val kind = if (project.getString("type") == "module") "module" else "construction"
                if (!reviewer(u, kind)) refuse(403, "Состав этапов меняет директор")
                same(p.opt("revision"), structureRevision(project))
                val stages = project.getJSONArray("stages")
                when (p.getString("action")) {
                    "add" -> stages.put(newStage(p.optString("name").trim().ifEmpty { refuse(400, "Введите название этапа") }, kind))
                    "delete" -> remove(stages, stage(project, p.getLong("stage_id")))
                    "templates" -> project.put("stages", JSONArray(templates(project.getString("type")).map { newStage(it, kind) }))
                    else -> refuse(400, "Неизвестное действие")
                }
                "Объект ${project.getLong("id")}: этапы ${p.getString("action")}"
            }
            "calendar.capacity" -> {
                if (u.role() !in setOf("admin", "director_production")) refuse(403, "Мощность меняет директор производства")
                val capacity = data.getJSONObject("capacity")
                same(p.opt("revision"), rev(capacity))
                val fields = p.getJSONObject("fields")
                listOf("assembly_places", "modules_per_place_month").forEach { if (fields.optDouble(it).let { v -> !(v > 0 && v <= 100_000) }) refuse(400, "Введите положительные числа до 100 000") }
                listOf("assembly_places", "modules_per_place_month").forEach { capacity.put(it, fields.getDouble(it)) }
                "Мощность: ${capacity.getDouble("assembly_places")} × ${capacity.getDouble("modules_per_place_month")}"
            }
            "directory.edit" -> directoryEdit(u, p)
            "crm.plan" -> {
                val region = p.getString("kind") == "region"
                if (u.role() !in (if (region) setOf("admin", "rop") else setOf("admin", "marketer"))) refuse(403, "Нет прав на план")
                val section = mapOf("week" to "rows", "region" to "regional_rows", "month" to "yearly_source_rows", "price" to "price_rows", "sales" to "yearly_sales_rows",
                    "manager" to "manager_rows", "modules" to "module_rows")[p.getString("kind")] ?: refuse(400, "Неизвестный план")
                val component = mapOf("region" to "region_key", "modules" to "category_key", "price" to "category_key", "manager" to "manager_key", "month" to "source_name")[p.getString("kind")]
                val period = p.getString("period")
                val row = data.getJSONObject("sources").getJSONObject("years").optJSONObject(period.take(4))?.optJSONArray(section).objects().firstOrNull {
                    it.optString(if (section == "rows") "week_start" else "month_start") == period && (component == null || it.optString(component) == p.optString("source"))
                } ?: refuse(404, "Строка плана не найдена")
                same(p.opt("revision"), rev(row.getJSONObject("manual"), row.opt("touched")))
                val fields = p.getJSONObject("fields")
                fields.keys().forEach { if (!row.getJSONObject("manual").has(it) && it !in setOf("plan_area_sqm", "price_per_sqm")) refuse(400, "Поле $it не меняется") }
                fields.keys().forEach { key -> row.getJSONObject("manual").put(key, fields.get(key)); row.put(if (key == "plan_area_sqm") "plan_area" else key, fields.get(key)) }
                if (region) row.put("plan_amount", row.optDouble("plan_area", 0.0) * row.optDouble("price_per_sqm", 0.0))
                "План ${p.getString("kind")} $period ${p.optString("source")}"
            }
            "quote.request" -> {
                if (u.role() !in sales) refuse(403, "Нет доступа к заявкам")
                val request = all("sales_requests").firstOrNull { it.getLong("id") == p.getLong("request_id") } ?: refuse(404, "Заявка не найдена")
                if (u.role() == "manager_op" && !request.isNull("assigned_to") && request.getLong("assigned_to") != me) refuse(403, "Заявка другого менеджера")
                same(p.opt("revision"), rev(request))
                when (p.getString("action")) {
                    "assign" -> {
                        val manager = user(p.getLong("assigned_to"))?.takeIf { it.role() == "manager_op" && active(it) && (u.role() != "manager_op" || it.getLong("id") == me) } ?: refuse(400, "Выберите менеджера")
                        request.put("assigned_to", manager.getLong("id")).put("crm_status", "pending")
                        notify(listOf(manager.getLong("id")), "Новая заявка на КП", request.getString("client_name"), null)
                    }
                    "declined" -> if (request.getString("status") == "new") request.put("status", "declined") else refuse(409, "Заявка уже обработана")
                    "new" -> if (request.getString("status") != "new") request.put("status", "new") else refuse(409, "Заявка уже в работе")
                    else -> refuse(400, "Неизвестное действие")
                }
                "Заявка ${request.getLong("id")}: ${p.getString("action")}"
            }
            "quote.publish" -> {
                if (u.role() !in sales + "marketer") refuse(403, "Нет прав на публикацию КП")
                val quote = p.getJSONObject("quote")
                if (p.optString("catalog_revision") != catalog.revision || quote.optString("pricing_revision") != catalog.pricingRevision) refuse(409, "Каталог обновился, пересчитайте КП")
                if (!catalog.has("google-sheet-projects.csv", "id_проекта", quote.getString("id")) || !catalog.has("cities.csv", "id", quote.getString("city")) ||
                    !catalog.has("payment-methods.csv", "id", quote.getString("pay"))) refuse(400, "Состав КП недоступен в каталоге")
                val publications = data.getJSONArray("publications")
                val number = "1" + "%07d".format(publications.length() + 1)
                publications.put(JSONObject().put("n", number).put("command_id", command.getString("id")).put("author_id", me).put("created_at", now())
                    .put("expires_on", today().plusDays(7).toString()).put("closed", false).put("action", "Открыть предложение").put("quote", quote))
                val phone = quote.optString("clientPhone").filter(Char::isDigit)
                all("sales_requests").filter { phone.isNotEmpty() && it.getString("status") == "new" && it.getString("phone").filter(Char::isDigit) == phone }.forEach { it.put("status", "done") }
                result.put("n", number)
                "КП № $number"
            }
            "user.create" -> {
                val role = p.getString("role")
                if (role !in scope(u) || role == "admin") refuse(403, "Нет прав на эту роль")
                val login = p.getString("username")
                if (!login.matches(Regex("[A-Za-z0-9][A-Za-z0-9._-]{2,63}")) || p.optString("full_name").isBlank() || p.getString("new_password").length < 8) refuse(400, "Проверьте имя, логин и пароль")
                if (user(login) != null) refuse(409, "Логин уже занят")
                val id = nextId()
                data.getJSONArray("users").put(JSONObject().put("id", id).put("username", login).put("password", p.getString("new_password")).put("full_name", p.getString("full_name").trim())
                    .put("role", role).put("email", p.optString("email")).put("phone", p.optString("phone")).put("is_active", 1).put("must_change_password", true))
                created[command.getString("id")] = id
                result.put("user_id", id)
                "Пользователь $id ($login) создан"
            }
            "user.edit" -> {
                val target = user(p.getLong("user_id")) ?: refuse(404, "Пользователь не найден")
                if (!editable(u, target)) refuse(403, "Нет прав на этот профиль")
                same(p.opt("revision"), userRevision(target))
                val fields = p.getJSONObject("fields")
                val allowed = setOf("full_name", "username", "email", "phone", "reports_to_id", "reports_to_production_id", "reports_to_construction_id", "access", "new_password") +
                    if (u.role() == "admin") setOf("role", "is_active") else emptySet()
                fields.keys().forEach { if (it !in allowed) refuse(403, "Поле $it не меняется") }
                if (fields.has("username") && user(fields.getString("username"))?.takeIf { it !== target } != null) refuse(409, "Логин уже занят")
                if (fields.has("full_name") && fields.optString("full_name").isBlank()) refuse(400, "Введите имя")
                if (fields.has("role") && fields.getString("role") !in scope(u)) refuse(400, "Неизвестная роль")
                if (fields.has("new_password") && fields.getString("new_password").length < 8) refuse(400, "Пароль слишком короткий")
                fields.keys().forEach { key -> if (key == "new_password") target.put("password", fields.getString(key)).put("must_change_password", true) else target.put(key, fields.get(key)) }
                "Пользователь ${target.getLong("id")}: ${fields.keys().asSequence().filter { it != "new_password" }.joinToString()}"
            }
            else -> refuse(400, "Неизвестная команда $type")
        }
        audit(me, type, details, ip)
        return result
    }

    private fun newStage(name: String, kind: String) = JSONObject().put("id", nextId()).put("name", name).put("kind", kind).put("status", "in_progress")
        .put("planned_start_date", JSONObject.NULL).put("planned_end_date", JSONObject.NULL).put("actual_end", JSONObject.NULL).put("comments", JSONArray())

    private fun event(author: Long, message: String?, label: String, photos: JSONArray) = JSONObject().put("created_at", now()).put("author_id", author)
        .put("message", message ?: JSONObject.NULL).put("event_label", label).put("photos", photos)

    /** The people named on a project card must hold the roles the card's fields stand for. */
    private fun checkPeople(fields: JSONObject) = mapOf("client_id" to setOf("client"), "master_id" to setOf("master", "foreman"), "responsible_manager_id" to setOf("manager_op", "rop", "admin"),
        "director_production_id" to setOf("director_production"), "director_construction_id" to setOf("director_construction")).forEach { (key, roles) ->
        if (fields.has(key) && !fields.isNull(key) && user(fields.optLong(key))?.role() !in roles) refuse(400, "Проверьте ответственных")
    }

    private fun directoryEdit(u: JSONObject, p: JSONObject): String {
        val kind = p.getString("kind")
        val editable = when (kind) { "works" -> u.role() in setOf("admin", "director_production", "director_construction"); "stages", "extras" -> u.role() in setOf("admin", "director_production"); else -> false }
        if (!editable) refuse(403, "Справочник недоступен для изменения")
        val items = directory(kind)
        val id = p.getLong("id")
        val item = if (id == 0L) null else items.objects().firstOrNull { it.getLong("id") == id } ?: refuse(404, "Запись не найдена")
        if (item != null) same(p.opt("revision"), rev(item))
        if (kind == "works" && listOfNotNull(item?.optString("work_item_type"), p.getJSONObject("fields").optString("work_item_type").ifEmpty { null }).any { it !in allowedTypes(u) }) refuse(403, "Направление недоступно")
        if (p.getString("action") == "delete") {
            if (item == null) refuse(404, "Запись не найдена")
            if (kind == "stages" && directory("works").objects().any { it.optLong("production_stage_id") == id }) refuse(409, "Этап используется в работах")
            remove(items, item)
            return "Справочник $kind: удалена запись $id"
        }
        val fields = p.getJSONObject("fields")
        val allowed = mapOf("works" to listOf("name", "work_item_type", "active", "production_stage_id", "labor_hours", "hour_price", "work_cost", "unit_price"),
            "stages" to listOf("name", "order_num"), "extras" to listOf("name", "building_type", "material_cost", "work_cost")).getValue(kind)
        if (fields.optString("name").isBlank()) refuse(400, "Проверьте название и числа")
        fields.keys().forEach { key -> if (key !in allowed) refuse(400, "Поле $key не меняется")
            if (key != "name" && key != "work_item_type" && key != "building_type" && !fields.isNull(key) && fields.optDouble(key, -1.0) < 0) refuse(400, "Проверьте название и числа") }
        val target = item ?: JSONObject().put("id", nextId()).also {
            if (kind == "works") it.put("code", (if (fields.optString("work_item_type") == "construction") "C-" else "P-") + "%02d".format(items.length() + 1))
            items.put(it)
        }
        fields.keys().forEach { target.put(it, fields.get(it)) }
        return "Справочник $kind: запись ${target.getLong("id")}"
    }
}
