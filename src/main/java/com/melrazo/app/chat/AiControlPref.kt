package com.melrazo.app.chat

import android.content.Context
import android.content.SharedPreferences

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Per-(provider, model, controlId) generation-control preference store. One SharedPreferences
 * namespace keyed by `ctrl.<provider>.<modelId>.<controlId>`, so different models keep independent
 * values. Each stored value is one JSON-encoded [JsonElement] under its own key.
 */
object AiControlPref {
    /** Canonical render order of the controls. */
    val order = listOf(
        "reasoning", "length", "sampling", "penalties", "verbosity", "web", "structured", "tools", "serverTools", "media", "serviceTier", "citations",
        "reasoningEffort", "searchMode", "returnImages", "relatedQuestions", "searchClassifier",
        "size", "aspect_ratio", "image_size", "quality", "background", "candidates", "compression", "outputFormat",
    )

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("vault_ai_prefs", Context.MODE_PRIVATE)

    private fun key(p: String, m: String, id: String) = "ctrl.$p.$m.$id"

    fun stored(ctx: Context, provider: String, modelId: String, id: String): JsonElement? {
        val raw = prefs(ctx).getString(key(provider, modelId, id), null) ?: return null
        // Unparseable stored text reads as no value, so effective() falls back to the default and
        // changedControls() skips the control.
        return try { Json.parseToJsonElement(raw) } catch (_: Throwable) { null }
    }

    /** `value == null` REMOVES the saved preference (revert-to-default path); otherwise stores it. */
    fun set(ctx: Context, provider: String, modelId: String, id: String, value: JsonElement?) {
        val editor = prefs(ctx).edit()
        // toString() writes JSON text, which stored() parses back.
        if (value == null) editor.remove(key(provider, modelId, id)) else editor.putString(key(provider, modelId, id), value.toString())
        // apply() updates the in-memory prefs at once, so a following stored() call sees the
        // change.
        editor.apply()
    }

    /** Stored value if its shape still matches the spec, else the spec default. */
    fun effective(ctx: Context, spec: ControlSpec, provider: String, modelId: String, id: String): JsonElement? {
        val s = stored(ctx, provider, modelId, id)
        // Returns null when there is no valid stored value and the spec has no default.
        return if (s != null && valid(spec, s)) s else spec.def
    }

    /** Does this value's shape still match the control spec? Unknown widget kinds never match. */
    fun valid(spec: ControlSpec, v: JsonElement): Boolean = when (spec.w) {
        "segmented" -> spec.opts?.any { ctrlOptKey(it) == ctrlOptKey(v) } == true
        "slider" -> ctrlAsDouble(v).let { it != null && (spec.min == null || it >= spec.min) && (spec.max == null || it <= spec.max) }
        "dual" -> v is JsonArray && v.size == 2 && ctrlAsDouble(v[0]).let { a -> ctrlAsDouble(v[1]).let { b -> a != null && b != null && a <= b && (spec.min == null || a >= spec.min) && (spec.max == null || b <= spec.max) } }
        "toggle" -> ctrlAsBool(v) != null
        "multi" -> v is JsonArray && spec.opts != null && v.all { spec.opts.any { o -> ctrlOptKey(o) == ctrlOptKey(it) } }
        else -> false
    }

    /**
     * Is this value equal to the control's default? Arrays of the same size compare as multisets by
     * option key; primitives compare as booleans, then numbers, then strings, then option keys.
     */
    fun equalsDefault(v: JsonElement, def: JsonElement): Boolean {
        if (v is JsonArray && def is JsonArray) {
            if (v.size != def.size) return false
            // Order is ignored, so ["x","y"] equals the default ["y","x"]; repeats count, so
            // ["x","x"] does not.
            return v.map { ctrlOptKey(it) }.sorted() == def.map { ctrlOptKey(it) }.sorted()
        }
        if (v is JsonPrimitive && def is JsonPrimitive) {
            val vb = ctrlAsBool(v); val db = ctrlAsBool(def)
            if (vb != null && db != null) return vb == db
            val vn = ctrlAsDouble(v); val dn = ctrlAsDouble(def)
            if (vn != null && dn != null) return vn == dn
            // When one side is a string, the option-key comparison below still matches string "1"
            // with number 1.0, since both keys are "1".
            if (v.isString && def.isString) return v.content == def.content
            return ctrlOptKey(v) == ctrlOptKey(def)
        }
        return false
    }

    /**
     * The `<controlId, normalizedWireValue>` map of `change-only` / `real-default-on` controls whose
     * VALID stored value differs from the default, in [order].
     */
    fun changedControls(ctx: Context, caps: JsonObject?, provider: String, modelId: String): Map<String, JsonElement> {
        val controls = controlsMap(caps)
        if (controls.isEmpty()) return emptyMap()
        val out = LinkedHashMap<String, JsonElement>()
        // Iterating the fixed order rather than the caps map keeps the output order stable, and
        // ids not listed in order are never sent.
        for (id in order) {
            val spec = controls[id] ?: continue
            // Only these two wire modes are sent; parsing turns a missing wire into "display",
            // which is never sent.
            if (spec.wire != "change-only" && spec.wire != "real-default-on") continue
            val stored = stored(ctx, provider, modelId, id) ?: continue
            // A value saved under an older spec that no longer fits is dropped rather than sent.
            if (!valid(spec, stored)) continue
            val def = spec.def
            // With no default, any valid stored value counts as a change.
            if (def != null && equalsDefault(stored, def)) continue
            out[id] = ctrlNormalizeForWire(stored)
        }
        return out
    }
}
