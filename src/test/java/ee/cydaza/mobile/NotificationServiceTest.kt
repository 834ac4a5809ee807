/*
 * Checks that NotificationService routes a push by its sender: a push marked synevik is posted by
 * SyneVik on its own channel, and any other push gets the Expo service's default handling. receive
 * builds the service under Robolectric, delivers one push and returns every notification that the
 * shadow NotificationManager holds.
 */
package ee.cydaza.mobile

import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import expo.modules.notifications.service.ExpoFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationServiceTest {

    private fun receive(vararg data: Pair<String, String>): List<Notification> {
        val service = Robolectric.buildService(NotificationService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("app@fcm.googleapis.com").setData(mapOf(*data)).build())
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        return shadowOf(manager).allNotifications
    }

    /**
     * Notification.Builder stores the title and text in extras, so they are read back from there.
     */
    private val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun syneVikPushIsShownBySyneVikOnly() {
        val posted = receive("sender" to "synevik", "title" to "Anna", "body" to "Hello there")

        // Exactly one notification, on synevik_messages, shows that SyneVik handled the push and
        // Expo did not post a second one.
        assertEquals(listOf("synevik_messages"), posted.map { it.channelId })
        assertEquals("Anna", posted[0].title)
        assertEquals("Hello there", posted[0].text)
    }

    @Test
    fun otherPushKeepsExpoHandling() {
        val posted = receive("sender" to "shop", "title" to "Sale", "body" to "Half price")

        // A push from another sender must land only on the Expo default channel, with its title
        // and body unchanged.
        assertEquals(listOf(ExpoFirebaseMessagingService.CHANNEL_ID), posted.map { it.channelId })
        assertEquals("Sale", posted[0].title)
        assertEquals("Half price", posted[0].text)
    }
}
