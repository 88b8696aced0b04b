package com.melrazo.app.settings

/**
 * Normalized state bucket.
 */
internal enum class Bucket {
    /**
     * Only four buckets, with no catch-all member for unrecognised states.
     */
    Active,
    Used,
    Expired,
    Revoked,
}
