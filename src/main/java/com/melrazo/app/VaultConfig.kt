package com.melrazo.app

/**
 * Client-side backend configuration.
 */
object VaultConfig {
    const val applicationId = "com.melrazo.app"
    const val supabaseURL = "https://backend.example"
    const val supabaseAnonKey = "YOUR_SUPABASE_ANON_KEY"
}
