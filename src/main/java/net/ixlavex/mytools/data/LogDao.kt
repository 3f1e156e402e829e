package net.ixlavex.mytools.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/** Access to the notification, call, SMS and intercom message log. */
@Dao
interface LogDao {
    /**
     * The Flow re-emits the whole list whenever the notifications table changes.
     */
    @Query("SELECT * FROM notifications ORDER BY ts DESC")
    fun notifications(): Flow<List<NotificationEntry>>

    /** Distinct apps in the log, with their recorded names. */
    @Query("SELECT pkg, appName FROM notifications GROUP BY pkg")
    fun loggedApps(): List<LoggedApp>

    /** One-shot read of every notification, newest first. */
    @Query("SELECT * FROM notifications ORDER BY ts DESC")
    fun allNotifications(): List<NotificationEntry>

    /**
     * Returns the new row id.
     */
    @Insert
    fun insertNotification(e: NotificationEntry): Long

    @Query("SELECT * FROM notifications WHERE id = :id")
    fun notification(id: Long): NotificationEntry?

    /** Newest row with the same fingerprint posted since [since]. */
    @Query("SELECT * FROM notifications WHERE fp = :fp AND ts >= :since ORDER BY ts DESC LIMIT 1")
    fun findMatching(fp: String, since: Long): NotificationEntry?

    @Query("SELECT * FROM notifications WHERE ts >= :since ORDER BY ts DESC")
    fun recentNotifications(since: Long): List<NotificationEntry>

    /**
     * Writes all three columns, so callers must pass current values for any they are not changing.
     */
    @Query("UPDATE notifications SET openedAt = :openedAt, dismissedAt = :dismissedAt, dismissedBy = :by WHERE id = :id")
    fun setState(id: Long, openedAt: Long, dismissedAt: Long, by: String)

    /**
     * A dismissedAt of 0 marks a notification as still showing.
     */
    @Query("SELECT * FROM notifications WHERE dismissedAt = 0 ORDER BY ts DESC")
    fun visibleNotifications(): List<NotificationEntry>

    // Notification sources.
    @Upsert
    fun upsertSource(s: NotificationSource)

    /** Sources of one notification. */
    @Query("SELECT * FROM notification_sources WHERE entryId = :id ORDER BY updatedAt")
    fun sourcesOf(id: Long): List<NotificationSource>

    /**
     * Ordering keeps each notification's sources together and in update order.
     */
    @Query("SELECT * FROM notification_sources ORDER BY entryId, updatedAt")
    fun allSources(): List<NotificationSource>

    @Query("SELECT * FROM notification_sources ORDER BY entryId, updatedAt")
    fun sources(): Flow<List<NotificationSource>>

    /**
     * Returns the new row ids in the order of the list.
     */
    @Insert
    fun insertNotifications(list: List<NotificationEntry>): List<Long>

    @Insert
    fun insertCalls(list: List<CallEntry>)

    @Insert
    fun insertSmsList(list: List<SmsEntry>)

    /** Removes the row only; its sources are left for [purgeOrphanSources]. */
    @Query("DELETE FROM notifications WHERE id = :id")
    fun deleteNotification(id: Long)

    /**
     * Also needed after deleteApp and the title deletes, which leave sources behind too.
     */
    @Query("DELETE FROM notification_sources WHERE entryId NOT IN (SELECT id FROM notifications)")
    fun purgeOrphanSources()

    @Query("DELETE FROM notifications WHERE pkg = :pkg")
    fun deleteApp(pkg: String)

    /** Deletes every row of [pkg] with this title. */
    @Query("DELETE FROM notifications WHERE pkg = :pkg AND title = :title")
    fun deleteSameTitle(pkg: String, title: String)

    /** Same as [deleteSameTitle], also matching the text. */
    @Query("DELETE FROM notifications WHERE pkg = :pkg AND title = :title AND text = :text")
    fun deleteSameTitleAndText(pkg: String, title: String, text: String)

    /** Messages beyond the newest [keep], for pruning. */
    @Query("SELECT * FROM messages ORDER BY ts DESC LIMIT -1 OFFSET :keep")
    fun overflowMessages(keep: Int): List<IntercomMessage>

    /**
     * Deletes the row only. Any file at audioPath is left in place.
     */
    @Query("DELETE FROM messages WHERE id = :id")
    fun deleteMessage(id: Long)

    // Call log.
    @Query("SELECT * FROM calls ORDER BY ts DESC")
    fun allCalls(): List<CallEntry>

    @Insert
    fun insertCall(e: CallEntry): Long

    @Query("DELETE FROM calls WHERE id = :id")
    fun deleteCall(id: Long)

    @Query("SELECT * FROM calls ORDER BY ts DESC")
    fun calls(): Flow<List<CallEntry>>

    // SMS.
    @Query("SELECT * FROM sms ORDER BY ts DESC")
    fun allSms(): List<SmsEntry>

    @Insert
    fun insertSms(e: SmsEntry): Long

    @Query("SELECT * FROM sms ORDER BY ts DESC")
    fun sms(): Flow<List<SmsEntry>>

    /**
     * Renames every stored message with this peer, in both directions.
     */
    @Query("UPDATE messages SET peerName = :name WHERE peerKey = :id")
    fun renameDevice(id: String, name: String)

    // Intercom messages.
    @Insert
    fun insertMessage(m: IntercomMessage): Long

    /**
     * Unordered. Sort the results if order matters.
     */
    @Query("SELECT * FROM messages WHERE direction = :direction AND peerKey = :key")
    fun messagesWith(direction: String, key: String): List<IntercomMessage>

    @Query("SELECT * FROM messages ORDER BY ts DESC")
    fun messages(): Flow<List<IntercomMessage>>

}
