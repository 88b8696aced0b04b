package com.melrazo.app

/**
 * Client-side backend configuration.
 */
object VaultConfig {
    const val applicationId = "com.melrazo.app"
    /** The backend; the system property vault.backend points runs here at this machine. */
    val supabaseURL: String = System.getProperty("vault.backend") ?: "https://backend.example"
    const val supabaseAnonKey = "YOUR_SUPABASE_ANON_KEY"
}
