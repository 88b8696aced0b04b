/*
 * Hosts the Compose UI: on creation it turns on edge-to-edge drawing, requests notification
 * permission when it is missing, then renders RootScreen inside VaultTheme with the application's
 * auth session and chat store.
 */
package com.melrazo.app

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.melrazo.app.ui.theme.VaultTheme

class MainActivity : ComponentActivity() {

    // Request POST_NOTIFICATIONS on Android 13+. The callback ignores the
    // grant/deny result.
    private val notificationsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { _ -> }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        askForNotificationsPermissionIfNeeded()
        // The cast throws ClassCastException unless the process's Application is a VaultApp.
        val app = application as VaultApp
        setContent {
            VaultTheme {
                RootScreen(app.auth, app.chat)
            }
        }
    }

    private fun askForNotificationsPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older
        // versions return without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(
            this,
            android.Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        // The prompt launches only when the permission is not already granted.
        if (!granted) {
            notificationsLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
