/*
 * Runs the notification listener service under Robolectric, feeds it notifications through its
 * shadow, and checks the log rows it writes. post adds a notification to the shadow's active list,
 * fetches the matching StatusBarNotification by key and hands it to onNotificationPosted, so the
 * service sees the same object the active list holds. setUp connects the listener before any post.
 */
package net.ixlavex.mytools.notifications

import android.app.Application
import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.service.notification.NotificationListenerService
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import net.ixlavex.mytools.service.NotificationLogService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ServiceTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val service = Robolectric.buildService(NotificationLogService::class.java).create().get()
    /**
     * The reply intent is mutable so that RemoteInput can fill the typed text into it. The tap
     * intent needs no such change and stays immutable.
     */
    private val tap = PendingIntent.getActivity(ctx, 0, Intent("tap"), PendingIntent.FLAG_IMMUTABLE)
    private val send = PendingIntent.getBroadcast(ctx, 1, Intent("send"), PendingIntent.FLAG_MUTABLE)

    @Before
    fun setUp() {
        addSharedStorage()
        service.onListenerConnected()
    }

    /**
     * All posts share package com.chat and id 1, and each test posts only one notification.
     */
    private fun post(n: Notification) = shadowOf(service).addActiveNotification("com.chat", 1, n)
        .let { key -> service.activeNotifications.first { it.key == key } }
        .also { service.onNotificationPosted(it) }

    @Test
    fun postedNotificationIsLoggedOnceAndStampedWhenTapped() {
        val sbn = post(Notification.Builder(ctx, "c").setContentTitle("Ann").setContentText("hi")
            .setCategory(Notification.CATEGORY_MESSAGE).setContentIntent(tap).build())
        // An update of a notification that still shows is not logged again.
        service.onNotificationPosted(sbn)
        val e = db { allNotifications() }.single()
        // The message category is logged as the type Message, and a live entry has a dismissedAt
        // of 0.
        assertEquals(listOf("Message", "Ann", "hi", 0L), listOf(e.type, e.title, e.text, e.dismissedAt))
        // open finds the entry by its fp; it must return true and stamp openedAt.
        assertTrue(NotificationLogService.open(ctx, e.fp))
        assertTrue(db { notification(e.id) }!!.openedAt > 0)

        // A removal by tap marks the entry dismissed and its only source as no longer present.
        service.onNotificationRemoved(sbn, service.currentRanking, NotificationListenerService.REASON_CLICK)
        val gone = db { allNotifications() }.single()
        assertTrue(gone.dismissedAt > 0)
        assertEquals(false, db { sourcesOf(gone.id) }.single().present)
    }

    @Test
    fun tappedInTheShadeIsStampedOpened() {
        // No content intent is set here, yet a removal by click must still stamp openedAt.
        val sbn = post(Notification.Builder(ctx, "c").setContentTitle("Cy").build())
        service.onNotificationRemoved(sbn, service.currentRanking, NotificationListenerService.REASON_CLICK)
        assertTrue(db { allNotifications() }.single().openedAt > 0)
    }

    @Test
    fun entriesGoneFromTheShadeWhileDisconnectedAreDismissedOnConnect() {
        post(Notification.Builder(ctx, "c").setContentTitle("Dee").build())
        service.onListenerDisconnected()
        // It comes back to a shade that no longer holds the notification.
        Robolectric.buildService(NotificationLogService::class.java).create().get().onListenerConnected()
        assertTrue(db { allNotifications() }.single().dismissedAt > 0)
    }

    @Test
    fun replyFillsTheActionsTextField() {
        val reply = Notification.Action.Builder(null, "Reply", send)
            .addRemoteInput(RemoteInput.Builder("answer").build()).build()
        post(Notification.Builder(ctx, "c").setContentTitle("Bob").setContentText("?").addAction(reply).build())
        val fp = db { allNotifications() }.single().fp
        // liveOf suspends, so runBlocking waits for the entry's live actions. The !! fails if none
        // are returned.
        val action = runBlocking { NotificationLogService.liveOf(fp) }!!.single()
        assertEquals(listOf("Reply", true), listOf(action.label, action.reply))

        assertTrue(NotificationLogService.reply(ctx, fp, action.index, "on my way"))
        // The reply goes out as a broadcast of the send intent, and the text is read back under
        // the RemoteInput key answer.
        val sent = shadowOf(ctx).broadcastIntents.last()
        assertEquals("on my way", RemoteInput.getResultsFromIntent(sent)?.getCharSequence("answer"))
    }
}
