/*
 * Exercises the preferences and secure storage plugins on a freshly started app. The tests check
 * that values are set, read back and removed, that a missing key or value gives an error message,
 * and that preference groups keep values apart. They also check that a secure value lands
 * encrypted in shared preferences and is decrypted again on read.
 */
package com.caltanex

import android.content.Context
import com.caltanex.stubs.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoragePluginsTest : AppProcess() {
    private val preferences = "SeekNowPreferencesPlugin"
    private val secure = "SeekNowSecureStoragePlugin"

    @Before
    fun start() {
        Device.start()
    }

    @Test
    fun preferencesAreSetReadAndRemovedInAGroup() {
        assertTrue(call(preferences, "configure", "group" to "inspections").getBoolean("success"))
        call(preferences, "set", "key" to "lastJob", "value" to "7")
        assertEquals("7", call(preferences, "get", "key" to "lastJob").data.getString("value"))
        call(preferences, "remove", "key" to "lastJob")
        // After remove, get answers with a null value, not an error.
        assertTrue(call(preferences, "get", "key" to "lastJob").data.isNull("value"))
    }

    @Test
    fun preferencesReadBlankAsNullAndKeepGroupsApart() {
        // A value made only of spaces reads back as null, the same as a missing one.
        call(preferences, "set", "key" to "blank", "value" to "  ")
        assertTrue(call(preferences, "get", "key" to "blank").data.isNull("value"))
        assertEquals("Must provide a key", call(preferences, "get").error)
        assertEquals("Must provide a key", call(preferences, "set", "value" to "v").error)
        assertEquals("Must provide a key", call(preferences, "remove").error)

        call(preferences, "set", "key" to "k", "value" to "default group")
        // configure with a group moves get and set to that group; configure with no group returns
        // to the default one, where "k" was set.
        call(preferences, "configure", "group" to "other")
        assertTrue(call(preferences, "get", "key" to "k").data.isNull("value"))
        call(preferences, "configure")
        assertEquals("default group", call(preferences, "get", "key" to "k").data.getString("value"))
    }

    @Test
    fun secureValuesAreStoredEncryptedReadAndRemoved() {
        assertTrue(call(secure, "setValue", "key" to "session_token", "value" to "token-123").getBoolean("success"))
        // The secure plugin keeps its values in the "com.caltanex.mobile" shared preferences under
        // the caller's key.
        val stored = Device.app.getSharedPreferences("com.caltanex.mobile", Context.MODE_PRIVATE).getString("session_token", null)!!
        // The stored string has two newline-separated parts, and neither holds the plain value.
        assertEquals(2, stored.split("\n").size)
        assertFalse(stored.contains("token-123"))
        assertEquals("token-123", call(secure, "getValue", "key" to "session_token").data.getString("value"))

        call(secure, "remove", "key" to "session_token")
        // Unlike preferences, a removed secure key makes getValue fail with the exception's text
        // instead of answering null.
        assertEquals("java.security.InvalidKeyException: No value for key", call(secure, "getValue", "key" to "session_token").error)
    }

    @Test
    fun secureStorageRejectsMissingParametersAndKeepsTheLatestValue() {
        assertEquals("Parameter key is missing", call(secure, "setValue", "value" to "v").error)
        assertEquals("Parameter value is missing", call(secure, "setValue", "key" to "k").error)
        assertEquals("Parameter key is missing", call(secure, "getValue").error)
        assertEquals("Parameter key is missing", call(secure, "remove").error)
        assertEquals("java.security.InvalidKeyException: No value for key", call(secure, "getValue", "key" to "never").error)

        call(secure, "setValue", "key" to "k", "value" to "first")
        // A second setValue on the same key replaces the first value.
        call(secure, "setValue", "key" to "k", "value" to "second")
        assertEquals("second", call(secure, "getValue", "key" to "k").data.getString("value"))
    }
}
