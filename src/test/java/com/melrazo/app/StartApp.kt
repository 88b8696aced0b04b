package com.melrazo.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.melrazo.stub.backend.StubBackend
import com.melrazo.stub.keystore.AndroidKeyStoreProvider
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README: `mvn -B test -Dtest=StartApp`): the host's part only. It serves stubs/backend,
 * installs the device stand-ins, launches MainActivity through the manifest's VaultApp under
 * Robolectric, prints the text of the screen's semantics tree and saves a screenshot to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    companion object {
        /** What the device and the network give the app here: the backend and the Android key store. */
        @JvmStatic @BeforeClass fun host() { StubBackend.start(); AndroidKeyStoreProvider.install() }

        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
                node.children.flatMap(::texts)
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitForIdle()
        println("Screen: " + texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString(" | "))
        val shot = compose.onRoot().captureToImage().asAndroidBitmap()
        File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
