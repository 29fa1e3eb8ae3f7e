/*
 * Builds the Room database file cloudplayer.db and the credential store. The three migrations
 * chain schema versions 1 to 4; Room runs each step in order when an older file is opened, then
 * checks the resulting tables against the entity definitions.
 */
package com.ralmetix.cloudplayer.core.storage

import android.content.Context
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object StorageModule {
    private val migration1To2 = object : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                """
                CREATE TABLE IF NOT EXISTS PlaybackQueueEntity (
                    queuePosition INTEGER NOT NULL,
                    sourceId TEXT NOT NULL,
                    itemId TEXT NOT NULL,
                    title TEXT NOT NULL,
                    artistNames TEXT NOT NULL,
                    albumName TEXT,
                    artworkUrl TEXT,
                    durationMs INTEGER NOT NULL,
                    localUri TEXT,
                    PRIMARY KEY(queuePosition)
                )
                """.trimIndent(),
            )
        }
    }

    private val migration2To3 = object : Migration(2, 3) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("ALTER TABLE TrackEntity ADD COLUMN folderPath TEXT")
            // SQLite needs a default when adding a NOT NULL column, so existing rows get 0.
            database.execSQL("ALTER TABLE PlaybackCheckpointEntity ADD COLUMN repeatMode INTEGER NOT NULL DEFAULT 0")
            database.execSQL("ALTER TABLE PlaybackCheckpointEntity ADD COLUMN shuffleEnabled INTEGER NOT NULL DEFAULT 0")
        }
    }

    private val migration3To4 = object : Migration(3, 4) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("ALTER TABLE PlaylistEntity ADD COLUMN position INTEGER NOT NULL DEFAULT 0")
        }
    }

    /**
     * The application context keeps the database from holding an Activity, and each call builds a
     * new instance.
     */
    fun database(context: Context): CloudDatabase =
        Room.databaseBuilder(context.applicationContext, CloudDatabase::class.java, "cloudplayer.db")
            .addMigrations(migration1To2, migration2To3, migration3To4)
            .build()

    fun credentialStore(context: Context): CredentialStore = KeystoreCredentialStore(context)
}
