package com.melrazo.app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.melrazo.app.R
import com.melrazo.app.calls.TelecomBridge
import kotlinx.coroutines.runBlocking

/**
 * Receives FCM pushes. A new token is cached and uploaded for the signed-in member; a call push
 * (it carries call_id) goes to the calls code through Telecom; any other push is a message and
 * posts a notification that opens the app.
 */
class VaultMessagingService : FirebaseMessagingService() {

    companion object {
        const val CHANNEL_ID = "vault_messages"

        /** Creating an existing channel again is a no-op, so this runs on every start. */
        fun ensureChannel(ctx: Context) {
            val channel = NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_HIGH)
            val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }

    // FCM calls these on its own worker thread, so the upload may block it.
    override fun onNewToken(token: String) {
        PushTokenRegistry.cache(applicationContext, token)
        runBlocking { PushTokenRegistry.uploadIfPossible(applicationContext, token) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val callId = data["call_id"]
        if (callId != null) {
            // A cancel ends the ringing call; anything else is an invite.
            if (data["cancel"] == "true") {
                TelecomBridge.dismissRemote(callId, answeredElsewhere = data["reason"] == "answered_elsewhere")
            } else {
                TelecomBridge.startIncoming(
                    applicationContext,
                    callId,
                    // FCM keeps "from" for the sender id, so the caller comes as from_handle.
                    data["from_handle"].orEmpty(),
                    data["offer_sdp"].orEmpty(),
                    callKind = data["call_kind"] ?: "direct",
                    groupId = data["group_id"],
                    title = data["title"],
                    mediaKind = data["kind"] ?: "audio",
                    callKeyEnvelope = data["call_key_env"],
                    e2eeCap = data["e2ee_cap"] == "true",
                )
            }
            return
        }
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName)
        val open = PendingIntent.getActivity(this, 0, launcher, PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(message.notification?.title ?: data["title"] ?: "VAULT")
            .setContentText(message.notification?.body ?: data["body"] ?: "New message")
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // Each message gets its own id, so a new one does not replace the last.
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(System.currentTimeMillis().toInt(), notification)
    }
}
