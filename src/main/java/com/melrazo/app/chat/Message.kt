package com.melrazo.app.chat

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * One encrypted message.
 */
@Serializable
data class Message(
    val id: String,
    val conversation_id: String,
    val sender_handle: String,
    val ciphertext: String? = null,
    val e2ee_payload: String? = null,
    val media_type: String? = null,
    val media: List<Attachment>? = null,
    val reply_to_message_id: String? = null,
    val expires_at: String? = null,
    val created_at: String,
    val envelope_version: Int? = null,
    val reactions: List<MessageReaction>? = null,
    val delivered_at: String? = null,
    val deleted_at: String? = null,
    val deleted_by: String? = null,
    /**
     * Gebruikt voor kaarten via `meta.cards`.
     */
    val meta: JsonElement? = null,
    /** The readable text: decrypted from the envelope, or the plain body of an unsealed row. */
    val text: String? = null,
) {
    /**
     * Deletion depends only on deleted_at; deleted_by is not checked.
     */
    val isDeleted: Boolean get() = deleted_at != null

    /** Eenmalig gedecodeerde `meta.cards`; null als het ontbreekt of niet te decoderen is. */
    private val decodedCards: MessageCardSet? by lazy {
        // A meta that is an array, a primitive or JsonNull counts as having no cards.
        val metaObject = (meta as? JsonObject) ?: return@lazy null
        val raw = metaObject["cards"] ?: return@lazy null
        // A malformed cards value yields null instead of throwing, and the lazy delegate caches
        // that null, so decoding runs at most once per instance.
        runCatching { cardJson.decodeFromJsonElement(MessageCardSet.serializer(), raw) }
            .getOrNull()
    }

    /**
     * Kaarten rendering (meta.cards.v1). We houden 'm opzettelijk strikt:
     * als er iets niet klopt om in de band te passen, tonen we ‘m gewoon niet.
     */
    val cards: MessageCardSet?
        get() {
            val decoded = decodedCards ?: return null
            // Any version other than 1 hides the cards.
            if (decoded.v != 1) return null
            // Null or empty items count as no cards.
            if (decoded.items.isNullOrEmpty()) return null
            return decoded
        }
}

/** Lenient reader for `meta.cards`: unknown keys are skipped. */
internal val cardJson = Json { ignoreUnknownKeys = true }
