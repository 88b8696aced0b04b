/*
 * Stand-in for PostgREST's table endpoints (/rest/v1/<table>): rows kept in memory as JSON
 * objects. GET with select, the filters eq. neq. in.() is. gt. lt. gte. lte. ilike. (each may
 * follow not.), order, limit and offset; POST inserts one object or an array; PATCH and DELETE
 * take the same filters. Prefer: return=representation answers the rows written. Every write
 * fires the realtime postgres_changes event for its table.
 */
package com.melrazo.stub.backend

import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.Instant
import java.util.UUID

/** Every table's rows, by table name; writes tell the realtime socket. */
class TableStore(private val backend: StubBackend) {
    private val data = HashMap<String, MutableList<JsonObject>>()

    /** A copy of [table]'s rows, in insertion order. */
    fun rows(table: String): List<JsonObject> = synchronized(data) { data[table].orEmpty().toList() }

    /** Stores [row] with the table's defaults filled in; answers the stored row. */
    fun insert(table: String, row: JsonObject): JsonObject {
        val full = (backend.defaults[table] ?: ::standardDefaults)(row)
        synchronized(data) { data.getOrPut(table) { mutableListOf() } += full }
        backend.realtime.changed(table, "INSERT", full)
        return full
    }

    /** Merges [patch] into each row [match] takes; answers the updated rows. */
    fun update(table: String, match: (JsonObject) -> Boolean, patch: JsonObject): List<JsonObject> {
        val changed = synchronized(data) {
            val list = data[table] ?: return emptyList()
            list.indices.filter { match(list[it]) }.map { i -> JsonObject(list[i] + patch).also { list[i] = it } }
        }
        changed.forEach { backend.realtime.changed(table, "UPDATE", it) }
        return changed
    }

    /** Removes each row [match] takes; answers the removed rows. */
    fun delete(table: String, match: (JsonObject) -> Boolean): List<JsonObject> = synchronized(data) {
        val list = data[table] ?: return emptyList()
        list.filter(match).also { list.removeAll(it) }
    }

    /** The columns every table fills in: id (a uuid) and created_at, unless [row] has them. */
    fun standardDefaults(row: JsonObject) = JsonObject(
        mapOf(
            "id" to JsonPrimitive(UUID.randomUUID().toString()),
            "created_at" to JsonPrimitive(Instant.now().toString()),
        ) + row
    )

    /** GET, POST, PATCH or DELETE on /rest/v1/[table], within the table's row policy. */
    internal fun handle(table: String, method: HttpMethod, call: StubCall): JsonElement? {
        val uid = call.uidOrNull
        val visible = backend.policies[table]
        val filters = call.query.entries()
            .filter { it.key !in setOf("select", "order", "limit", "offset", "on_conflict", "columns") }
        val match = { row: JsonObject ->
            (visible == null || visible(uid, row)) &&
                filters.all { (col, values) -> values.all { matches(row[col], it) } }
        }
        val representation = call.header("Prefer")?.contains("return=representation") == true
        val written: List<JsonObject> = when (method) {
            HttpMethod.Get -> return JsonArray(read(table, match, call))
            HttpMethod.Post -> {
                val body = call.body
                val input = if (body is JsonArray) body.map { it as JsonObject }
                else listOf(body as? JsonObject ?: fail(400, "PGRST102", "Empty or invalid json"))
                // A row the table's policy would not show the caller is refused.
                input.forEach {
                    if (visible != null && !visible(uid, it)) {
                        fail(403, "42501", "new row violates row-level security policy for table \"$table\"")
                    }
                }
                input.map { insert(table, it) }
            }
            HttpMethod.Patch ->
                update(table, match, call.body as? JsonObject ?: fail(400, "PGRST102", "Empty or invalid json"))
            HttpMethod.Delete -> delete(table, match)
            else -> fail(405, "method_not_allowed")
        }
        // Prefer: return=representation answers the rows written.
        return if (representation) JsonArray(written.map { select(it, call.query["select"]) }) else null
    }

    /** The matching rows, ordered, paged and cut to `select` as the query asks. */
    private fun read(table: String, match: (JsonObject) -> Boolean, call: StubCall): List<JsonObject> {
        var rows = rows(table).filter(match)
        call.query["order"]?.split(',')?.reversed()?.forEach { term ->
            val parts = term.split('.')
            val cmp = Comparator<JsonObject> { a, b -> compare(a[parts[0]], b[parts[0]]) }
            rows = rows.sortedWith(if ("desc" in parts) cmp.reversed() else cmp)
        }
        rows = rows.drop(call.query["offset"]?.toInt() ?: 0)
        call.query["limit"]?.let { rows = rows.take(it.toInt()) }
        return rows.map { select(it, call.query["select"]) }
    }

    /** Plain columns of `select` (alias:column allowed); `*` or none keeps the whole row. */
    private fun select(row: JsonObject, select: String?): JsonObject {
        if (select == null || select == "*") return row
        return buildJsonObject {
            for (item in select.split(',').map { it.trim() }) {
                if (item == "*") row.forEach { (k, v) -> put(k, v) }
                else put(item.substringBefore(':'), row[item.substringAfter(':').substringBefore("::")] ?: JsonNull)
            }
        }
    }

    /** Whether [cell] passes one PostgREST filter such as `eq.x` or `not.is.null`. */
    private fun matches(cell: JsonElement?, filter: String): Boolean {
        if (filter.startsWith("not.")) return !matches(cell, filter.removePrefix("not."))
        val op = filter.substringBefore('.')
        val arg = filter.substringAfter('.')
        val text = (cell as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
        return when (op) {
            "eq" -> text == arg
            "neq" -> text != null && text != arg
            "in" -> text != null &&
                text in arg.removeSurrounding("(", ")").split(',').map { it.trim().removeSurrounding("\"") }
            "is" -> when (arg) {
                "null" -> text == null
                "true" -> text == "true"
                "false" -> text == "false"
                else -> false
            }
            "gt" -> text != null && compare(cell, JsonPrimitive(arg)) > 0
            "lt" -> text != null && compare(cell, JsonPrimitive(arg)) < 0
            "gte" -> text != null && compare(cell, JsonPrimitive(arg)) >= 0
            "lte" -> text != null && compare(cell, JsonPrimitive(arg)) <= 0
            "ilike" -> {
                val pattern = arg.split('*', '%').joinToString(".*") { Regex.escape(it) }
                text != null && Regex(pattern, RegexOption.IGNORE_CASE).matches(text)
            }
            else -> fail(400, "PGRST100", "unknown operator $op")
        }
    }

    /** Numbers compare as numbers, everything else as text (ISO timestamps sort as text); null last. */
    private fun compare(a: JsonElement?, b: JsonElement?): Int {
        val x = (a as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
        val y = (b as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
        if (x == null || y == null) return compareValues(y, x)
        val nx = x.toDoubleOrNull()
        val ny = y.toDoubleOrNull()
        return if (nx != null && ny != null) nx.compareTo(ny) else x.compareTo(y)
    }
}
