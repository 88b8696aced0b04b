package com.melrazo.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ResourcesTest {
    @Test
    fun handWrittenRMatchesThePackagedResources() {
        val res = ApplicationProvider.getApplicationContext<Context>().resources
        assertEquals("com.melrazo.app:string/call_tab_history", res.getResourceName(R.string.call_tab_history))
        assertEquals("com.melrazo.app:raw/nav_chats", res.getResourceName(R.raw.nav_chats))
        assertEquals("com.melrazo.app:style/Theme.Vault.Splash", res.getResourceName(R.style.Theme_Vault_Splash))
        assertEquals(0xFF090B13.toInt(), res.getColor(R.color.vault_bg, null))
    }
}
