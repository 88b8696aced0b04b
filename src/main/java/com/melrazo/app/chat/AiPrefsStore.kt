package com.melrazo.app.chat

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.json.JsonObject

/**
 * LOCAL per-provider prefs for the manifest-driven capability context menu.
 * The thinking level is persisted client-side here.
 */
object AiPrefsStore {
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("vault_ai_prefs", Context.MODE_PRIVATE)

    /** Stored thinking level for [provider], or null = provider default. */
    fun getThinking(ctx: Context, provider: String): String? =
        prefs(ctx).getString("thinking.$provider", null)

    fun setThinking(ctx: Context, provider: String, level: String?) {
        val e = prefs(ctx).edit()
        // Null removes the key, so getThinking reads back null.
        if (level == null) e.remove("thinking.$provider") else e.putString("thinking.$provider", level)
        e.apply()
    }

    /**
     * Effective thinking level for dispatch, by precedence:
     * stored (if the manifest still lists it) → manifest default →
     * first advertised level → null (no selector / provider default).
     */
    fun effectiveThinking(ctx: Context, caps: JsonObject?, provider: String): String? {
        val levels = thinkingLevels(caps)
        // With no advertised levels, any stored level is ignored.
        if (levels.isEmpty()) return null
        // A stored level the manifest no longer lists is skipped but stays stored.
        getThinking(ctx, provider)?.let { if (it in levels) return it }
        // The manifest default is returned without checking it against the levels.
        thinkingDefault(caps)?.let { return it }
        return levels.first()
    }
}
