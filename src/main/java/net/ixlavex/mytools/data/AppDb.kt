/*
 * Declares the Room database over five entity tables at schema version 4. create opens
 * "mytools.db" on the application context with three hand-written migrations. An older file is
 * upgraded one step at a time: a version 2 database runs 2→3 and then 3→4. No destructive fallback
 * is set, so a version without a migration path makes Room throw when it opens. After migrating,
 * Room checks each table against its entity, so each migration's SQL must match the entity
 * classes.
 */
package net.ixlavex.mytools.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * No schema file is exported. Any change to an entity needs a higher version and a migration added
 * to create.
 */
@Database(
    entities = [SmsEntry::class, CallEntry::class, IntercomMessage::class, NotificationEntry::class, NotificationSource::class],
    version = 4,
    exportSchema = false
)
abstract class AppDb : RoomDatabase() {
    abstract fun dao(): LogDao

    companion object {
        /** Adds the call history table. */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The columns mirror CallEntry. audioPath is the only nullable column, and
                // AUTOINCREMENT matches autoGenerate on id.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `calls` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`name` TEXT NOT NULL, `number` TEXT NOT NULL, " +
                        "`direction` TEXT NOT NULL, `ts` INTEGER NOT NULL, " +
                        "`durationSec` INTEGER NOT NULL, `audioPath` TEXT)"
                )
            }
        }

        /** Adds the voice message table. */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `messages` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`peerKey` TEXT NOT NULL, `peerName` TEXT NOT NULL, " +
                        "`direction` TEXT NOT NULL, `ts` INTEGER NOT NULL, " +
                        "`durationMs` INTEGER NOT NULL, `audioPath` TEXT NOT NULL)"
                )
            }
        }

        /**
         * Adds a fingerprint, an opened stamp and dismissal columns to
         * notifications, plus the per-device source table. Existing rows
         * count as dismissed, stamped at the earliest time.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite needs a default to add a NOT NULL column. Existing rows take that
                // default.
                db.execSQL("ALTER TABLE `notifications` ADD COLUMN `fp` TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE `notifications` ADD COLUMN `openedAt` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `notifications` ADD COLUMN `dismissedAt` INTEGER NOT NULL DEFAULT 1")
                db.execSQL("ALTER TABLE `notifications` ADD COLUMN `dismissedBy` TEXT NOT NULL DEFAULT ''")
                // The composite key allows one row per entry and device pair. No foreign key ties
                // entryId to notifications.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `notification_sources` (" +
                        "`entryId` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, " +
                        "`deviceName` TEXT NOT NULL, `present` INTEGER NOT NULL, " +
                        "`updatedAt` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`entryId`, `deviceId`))"
                )
            }
        }

        /**
         * The application context keeps the database from holding on to an activity.
         */
        fun create(ctx: Context) =
            Room.databaseBuilder(ctx.applicationContext, AppDb::class.java, "mytools.db")
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
                .build()
    }
}
