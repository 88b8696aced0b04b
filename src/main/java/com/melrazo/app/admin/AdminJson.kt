/*
 * Typed, null-tolerant getters over kotlinx JsonObject. Each getter casts the value under a key to
 * the expected kind and returns null when the key is absent or holds another kind. The *Or
 * variants replace that null with a default.
 */
package com.melrazo.app.admin

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

// ────────────────────────────────────────────────────────────────────────
// JsonElement ergonomics. Screens need typed getters that don't blow up
// when a field is null or absent.
// ────────────────────────────────────────────────────────────────────────

fun JsonElement.asObj(): JsonObject? = this as? JsonObject
fun JsonElement.asArr(): JsonArray? = this as? JsonArray
fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject
fun JsonObject.arr(key: String): JsonArray? = this[key] as? JsonArray
/**
 * contentOrNull is null for JSON null, while numbers and booleans come back as their text, so 5
 * gives "5".
 */
fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
/**
 * A fractional or out-of-range number falls back to doubleOrNull and Kotlin's truncating,
 * saturating toInt: 3.9 gives 3 and 1e12 gives 2147483647.
 */
fun JsonObject.int_(key: String): Int? = (this[key] as? JsonPrimitive)?.let { it.intOrNull ?: it.doubleOrNull?.toInt() }
fun JsonObject.long_(key: String): Long? = (this[key] as? JsonPrimitive)?.let { it.longOrNull ?: it.doubleOrNull?.toLong() }
fun JsonObject.dbl(key: String): Double? = (this[key] as? JsonPrimitive)?.doubleOrNull
fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

/**
 * With the default of 0, an absent key, a null and a stored 0 all look the same to the caller.
 */
fun JsonObject.intOr(key: String, default: Int = 0): Int = int_(key) ?: default
fun JsonObject.longOr(key: String, default: Long = 0L): Long = long_(key) ?: default
fun JsonObject.dblOr(key: String, default: Double = 0.0): Double = dbl(key) ?: default
fun JsonObject.boolOr(key: String, default: Boolean = false): Boolean = bool(key) ?: default
fun JsonObject.strOr(key: String, default: String = ""): String = str(key) ?: default
