package com.melrazo.app.chat

import java.text.NumberFormat
import java.util.Locale
import kotlin.math.pow

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Pure (non-Compose) model-capability control helpers: parsing the `controls` block into
 * [ControlSpec]s, value math, display labels and the wire-normalization rule.
 */

/** String form of a capability value, WITHOUT quotes for strings — for option identity / labels. */
fun ctrlOptKey(el: JsonElement?): String {
    // Kotlin null, arrays and objects all give "".
    if (el !is JsonPrimitive) return ""
    // Strings are taken as is, so string "true" and boolean true share the key "true".
    if (el.isString) return el.content
    el.booleanOrNull?.let { return if (it) "true" else "false" }
    el.doubleOrNull?.let { n ->
        return if (n.isFinite() && n == kotlin.math.floor(n) && kotlin.math.abs(n) < 9.2e18)
            n.toLong().toString() else n.toString()
    }
    return el.content
}

fun ctrlAsDouble(el: JsonElement?): Double? {
    val p = el as? JsonPrimitive ?: return null
    // Numeric-looking strings such as "0.5" are not treated as numbers.
    return if (p.isString) null else p.doubleOrNull
}

fun ctrlAsBool(el: JsonElement?): Boolean? {
    val p = el as? JsonPrimitive ?: return null
    return if (p.isString) null else p.booleanOrNull
}

/**
 * Normalize a control value for the WIRE: an array is normalized element-wise; a numeric
 * primitive equal to its integer value is emitted as the integer; anything else is unchanged.
 */
fun ctrlNormalizeForWire(el: JsonElement): JsonElement {
    if (el is JsonArray) return JsonArray(el.map { ctrlNormalizeForWire(it) })
    if (el is JsonPrimitive) {
        if (!el.isString) {
            el.doubleOrNull?.let { n ->
                if (n.isFinite() && n == kotlin.math.floor(n) && kotlin.math.abs(n) < 9.2e18)
                    // 1024.0 is sent as 1024; 1e19 fails the bound and stays a double.
                    return JsonPrimitive(n.toLong())
            }
        }
        return el
    }
    return el
}

// ----- capabilities -> controls table -----

private fun JsonObject.jp(name: String): JsonPrimitive? = this[name] as? JsonPrimitive

/** Decode one control spec object; missing `w` becomes "", missing `wire` becomes "display". */
private fun parseControlSpec(o: JsonObject): ControlSpec {
    // An empty w matches no widget kind, so valid() rejects every value for this control.
    val w = o.jp("w")?.contentOrNull ?: ""
    val wire = o.jp("wire")?.contentOrNull ?: "display"
    // A non-array opts becomes null, and segmented or multi values then never validate.
    val opts = (o["opts"] as? JsonArray)?.toList()
    // An explicit JSON null default is treated the same as a missing one.
    val def: JsonElement? = o["default"]?.let { if (it is JsonNull) null else it }
    return ControlSpec(
        w = w,
        wire = wire,
        opts = opts,
        def = def,
        min = o.jp("min")?.doubleOrNull,
        max = o.jp("max")?.doubleOrNull,
        step = o.jp("step")?.doubleOrNull,
        unit = o.jp("unit")?.contentOrNull,
        dec = o.jp("dec")?.intOrNull,
        single = o.jp("single")?.booleanOrNull,
        locked = o.jp("locked")?.booleanOrNull,
    )
}

/**
 * Build the controls map from the capabilities' `controls` block (`{controlId: spec}`);
 * entries that are not objects are skipped.
 */
fun controlsMap(caps: JsonObject?): Map<String, ControlSpec> {
    val controlsEl = caps?.get("controls")
    val controlsObj = controlsEl as? JsonObject ?: return emptyMap()
    val out = LinkedHashMap<String, ControlSpec>()
    for ((k, v) in controlsObj) {
        if (v is JsonObject) out[k] = parseControlSpec(v)
    }
    return out
}

/** The thinking levels the capabilities' `thinking` block advertises, in its order; none without one. */
fun thinkingLevels(caps: JsonObject?): List<String> =
    ((caps?.get("thinking") as? JsonObject)?.get("levels") as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()

/** The `thinking` block's default level, or null. */
fun thinkingDefault(caps: JsonObject?): String? =
    ((caps?.get("thinking") as? JsonObject)?.get("default") as? JsonPrimitive)?.contentOrNull

// ----- value math -----

/**
 * Snap a raw slider value to the control's `step` and clamp to `[min, max]`, rounded to the
 * control's display precision (`dec`, default 2) to strip float noise.
 */
fun snapControlValue(spec: ControlSpec, v: Double): Double {
    val bounds = controlBounds(spec)
    val lo = bounds.start
    val st = spec.step ?: 0.01
    val x = v.coerceIn(bounds)
    // A zero or negative step only clamps.
    if (st <= 0) return x
    // Steps are counted from lo: with lo 0.1, step 0.25 and x 0.5, 1.6 rounds to 2, giving 0.6.
    // Clamped again, since rounding up near max can step past it: 0..1 with step 0.4 and x 1 gives 1.
    val snapped = (lo + Math.round((x - lo) / st) * st).coerceIn(bounds)
    val dec = spec.dec ?: 2
    val pow = 10.0.pow(dec)
    // Strips float noise, so 0.30000000000000004 with dec 2 becomes 0.3.
    return Math.round(snapped * pow) / pow
}

/**
 * A slider control's bounds: with no max the range ends at 1.0, or stays open above a min past
 * it; a max below the min gives way to the min.
 */
fun controlBounds(spec: ControlSpec): ClosedFloatingPointRange<Double> {
    val lo = spec.min ?: 0.0
    return lo..maxOf(lo, spec.max ?: if (lo > 1.0) Double.POSITIVE_INFINITY else 1.0)
}

/** A control value's display string: unit-aware for token budgets, else fixed `dec` precision. */
fun controlDisplayValue(spec: ControlSpec, v: Double): String {
    if (spec.unit != null && spec.unit.startsWith("tok")) {
        // A unit such as "tokens" with 4096.0 shows "4,096 tok"; Locale.US fixes the separator.
        return "${NumberFormat.getIntegerInstance(Locale.US).format(Math.round(v))} tok"
    }
    // With the default dec of 2, 0.7 shows as "0.70".
    return String.format(Locale.US, "%." + (spec.dec ?: 2) + "f", v)
}

/** Control row title — the control `id` mapped to a human label (fallback: capitalized id). */
fun aiControlTitle(id: String): String = when (id) {
    "reasoning" -> "Reasoning effort"
    "length" -> "Max response length"
    "sampling" -> "Temperature"
    "penalties" -> "Penalties"
    "verbosity" -> "Verbosity"
    "web" -> "Web search"
    "structured" -> "Structured output"
    "tools" -> "Function calling"
    "serverTools" -> "Server tools"
    "media" -> "Media resolution"
    "serviceTier" -> "Service tier"
    "citations" -> "Citations"
    "reasoningEffort" -> "Reasoning effort"
    "searchMode" -> "Search mode"
    "returnImages" -> "Image results"
    "relatedQuestions" -> "Related questions"
    "searchClassifier" -> "Automatic search"
    "size" -> "Image size"
    "aspect_ratio" -> "Aspect ratio"
    "image_size" -> "Image resolution"
    "quality" -> "Image quality"
    "background" -> "Background"
    "candidates" -> "Variations"
    "compression" -> "Compression"
    "outputFormat" -> "Output format"
    else -> id.replaceFirstChar { it.uppercase() }
}

/** A control spec's default rendered as a label, or null when it has no primitive default. */
fun controlDefaultLabel(spec: ControlSpec): String? {
    val p = spec.def as? JsonPrimitive ?: return null
    // Booleans are checked first, so true shows "On" rather than "true".
    val bv = ctrlAsBool(p); if (bv != null) return if (bv) "On" else "Off"
    if (p.isString) return p.content
    val dv = ctrlAsDouble(p)
    // 2.0 shows "2" and 0.7 shows "0.7".
    if (dv != null) return if (dv == kotlin.math.floor(dv)) dv.toLong().toString() else dv.toString()
    return null
}
