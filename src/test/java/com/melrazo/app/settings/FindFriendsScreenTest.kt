/*
 * Feeds the find-friends screen a fake device phone book and checks how it is matched against
 * members' hashed phone numbers. ff_bob is made discoverable with the hash of one book number, the
 * provider is registered under the contacts authority, and contact reading is granted before the
 * screen opens. The screen must list ff_bob once under the matches and offer the two remaining
 * distinct numbers as invites. The test then sends ff_bob a request and copies an invite link for
 * one selected contact.
 */
package com.melrazo.app.settings

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.melrazo.app.chat.phoneBookSha256
import com.melrazo.stub.backend.StubBackend
import com.melrazo.stub.backend.str
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The device's phone book: three people, one number under two names. */
class PhoneBook : ContentProvider() {
    /**
     * There are four rows but only three distinct numbers, because two names share one number. One
     * number matches ff_bob, which leaves the two invites the test expects.
     */
    private val people = listOf("Bob" to "+1 555 010 0199", "Cara" to "+44 7700 900123", "Dan" to "0301 555 7777", "Dan Work" to "0301 555 7777")
    /**
     * Selection, args and sort are ignored. Only Phone.CONTENT_URI returns rows; any other URI
     * gets an empty cursor with the requested columns.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(projection).apply {
            // Each row fills the requested columns from the map and leaves unknown columns null.
            // The projection must be non-null. CONTACT_ID is the index plus 1, so the two entries
            // with the shared number still get different ids.
            if (uri == Phone.CONTENT_URI) people.forEachIndexed { i, (name, number) ->
                addRow(projection!!.map { mapOf(Phone.DISPLAY_NAME to name, Phone.NUMBER to number, Phone.CONTACT_ID to i + 1L)[it] })
            }
        }
    /**
     * onCreate returns true so the provider counts as started; the write methods change nothing.
     */
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class FindFriendsScreenTest : StandInScreenTest() {
    @Test
    fun scansThePhoneBookListsEachMatchOnceRequestsAndInvitesTheRest() {
        member("ff_bob")
        // The stored hash is of the number without spaces, while the book lists it with spaces.
        // The match succeeds only if the screen strips the spaces before hashing with
        // phoneBookSha256.
        StubBackend.tables.update("members", { it.str("handle") == "ff_bob" }, buildJsonObject {
            put("discoverable_by_phone", true); put("phone_sha256", phoneBookSha256("+15550100199"))
        })
        // The provider and the permission are set up before the screen opens, so its scan can read
        // the book.
        Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY)
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.READ_CONTACTS)
        openContacts("ff_ann", "Find friends from your contacts")
        waitForText("ON VAULT — 1")
        rule.onNodeWithText("@ff_bob").assertExists()
        rule.onNodeWithText("INVITE TO VAULT — 2").assertExists()
        // The matched person appears under their handle, not under the name from the phone book.
        rule.onNodeWithText("Bob").assertDoesNotExist()
        // This is a prefix of the second number with its spaces removed, and it must appear
        // exactly once.
        assertEquals(1, rule.onAllNodesWithText("+4477009001", substring = true).fetchSemanticsNodes().size)

        // ff_bob is the only match, so his is the only Request button.
        rule.onNodeWithText("Request").performClick()
        waitFor { rows("connection_requests") { it.str("from_handle") == "ff_ann" }.isNotEmpty() }
        assertEquals("ff_bob", rows("connection_requests") { it.str("from_handle") == "ff_ann" }.single().str("to_handle"))

        // Tapping a row selects it, and the copy button's label counts the selected rows.
        rule.onNodeWithText("Cara").performClick()
        rule.onNodeWithText("Copy 1 invite link").performClick()
        waitForText("Copied invite link for 1 selected contact.")
        // The copied link carries the signup flag and the signed-in handle as its ref.
        assertEquals("https://invite.example/?signup=1&ref=ff_ann", clipboard())
    }
}
