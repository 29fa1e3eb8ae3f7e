/*
 * Implements PlaybackDao over a RoomDatabase by preparing SQL statements, binding entity fields to
 * numbered parameters and mapping result rows back to entities by column name. Two insert
 * adapters, built once in init, hold the INSERT OR REPLACE text and binding order for checkpoints
 * and queue rows, and every save reuses them. Each method runs its work inside performSuspending,
 * with writes in a transaction and reads read-only without one. Every prepared statement is closed
 * in a finally block, so a failing read still releases it.
 */
package com.ralmetix.cloudplayer.core.storage

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class PlaybackDao_Impl(
  __db: RoomDatabase,
) : PlaybackDao {
  /**
   * Database whose connections every method borrows through performSuspending.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfPlaybackCheckpointEntity: EntityInsertAdapter<PlaybackCheckpointEntity>

  private val __insertAdapterOfPlaybackQueueEntity: EntityInsertAdapter<PlaybackQueueEntity>
  init {
    this.__db = __db
    // Parameter positions 1 to 7 follow the column list in createQuery, so reordering one without
    // the other would store values in the wrong columns. REPLACE means a second save with the same
    // sourceId overwrites the earlier row.
    this.__insertAdapterOfPlaybackCheckpointEntity = object : EntityInsertAdapter<PlaybackCheckpointEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `PlaybackCheckpointEntity` (`sourceId`,`itemId`,`positionMs`,`queueIndex`,`updatedAtEpochMs`,`repeatMode`,`shuffleEnabled`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PlaybackCheckpointEntity) {
        statement.bindText(1, entity.sourceId)
        statement.bindText(2, entity.itemId)
        statement.bindLong(3, entity.positionMs)
        statement.bindLong(4, entity.queueIndex.toLong())
        statement.bindLong(5, entity.updatedAtEpochMs)
        statement.bindLong(6, entity.repeatMode.toLong())
        // SQLite has no boolean type, so shuffle is stored as 1 for true and 0 for false.
        val _tmp: Int = if (entity.shuffleEnabled) 1 else 0
        statement.bindLong(7, _tmp.toLong())
      }
    }
    // Parameters 1 to 9 follow the INSERT column list, as for checkpoints.
    this.__insertAdapterOfPlaybackQueueEntity = object : EntityInsertAdapter<PlaybackQueueEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `PlaybackQueueEntity` (`queuePosition`,`sourceId`,`itemId`,`title`,`artistNames`,`albumName`,`artworkUrl`,`durationMs`,`localUri`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PlaybackQueueEntity) {
        statement.bindLong(1, entity.queuePosition.toLong())
        statement.bindText(2, entity.sourceId)
        statement.bindText(3, entity.itemId)
        statement.bindText(4, entity.title)
        statement.bindText(5, entity.artistNames)
        // bindText takes a non-null String, so the nullable album, artwork and local URI fields go
        // through bindNull when absent.
        val _tmpAlbumName: String? = entity.albumName
        if (_tmpAlbumName == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpAlbumName)
        }
        val _tmpArtworkUrl: String? = entity.artworkUrl
        if (_tmpArtworkUrl == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpArtworkUrl)
        }
        statement.bindLong(8, entity.durationMs)
        val _tmpLocalUri: String? = entity.localUri
        if (_tmpLocalUri == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpLocalUri)
        }
      }
    }
  }

  /**
   * Writes in a transaction, and a row conflicting with the new checkpoint is removed before the
   * insert.
   */
  public override suspend fun save(checkpoint: PlaybackCheckpointEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPlaybackCheckpointEntity.insert(_connection, checkpoint)
  }

  /**
   * The adapter binds and steps each list item in turn inside one transaction, so an empty list
   * writes nothing and a failure part-way rolls back the whole batch.
   */
  public override suspend fun saveQueue(items: List<PlaybackQueueEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPlaybackQueueEntity.insert(_connection, items)
  }

  public override suspend fun latest(): PlaybackCheckpointEntity? {
    val _sql: String = "SELECT * FROM PlaybackCheckpointEntity ORDER BY updatedAtEpochMs DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Column indexes are looked up by name, so a missing column throws before any row is read
      // rather than yielding a partial entity.
      try {
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfQueueIndex: Int = getColumnIndexOrThrow(_stmt, "queueIndex")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMs")
        val _columnIndexOfRepeatMode: Int = getColumnIndexOrThrow(_stmt, "repeatMode")
        val _columnIndexOfShuffleEnabled: Int = getColumnIndexOrThrow(_stmt, "shuffleEnabled")
        val _result: PlaybackCheckpointEntity?
        if (_stmt.step()) {
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          val _tmpQueueIndex: Int
          // Integer columns come back as Long and are narrowed with toInt; values written from Int
          // fields, such as queueIndex 3, read back unchanged.
          _tmpQueueIndex = _stmt.getLong(_columnIndexOfQueueIndex).toInt()
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          val _tmpRepeatMode: Int
          _tmpRepeatMode = _stmt.getLong(_columnIndexOfRepeatMode).toInt()
          val _tmpShuffleEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfShuffleEnabled).toInt()
          // Any nonzero stored value counts as true, so 2 would map to shuffle on just as 1 does;
          // only 0 means off.
          _tmpShuffleEnabled = _tmp != 0
          _result = PlaybackCheckpointEntity(_tmpSourceId,_tmpItemId,_tmpPositionMs,_tmpQueueIndex,_tmpUpdatedAtEpochMs,_tmpRepeatMode,_tmpShuffleEnabled)
        } else {
          // An empty table yields null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun queue(): List<PlaybackQueueEntity> {
    val _sql: String = "SELECT * FROM PlaybackQueueEntity ORDER BY queuePosition"
    // Rows are read in ascending queuePosition order, so the list follows the saved queue even
    // when rows were inserted out of order.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfQueuePosition: Int = getColumnIndexOrThrow(_stmt, "queuePosition")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfArtistNames: Int = getColumnIndexOrThrow(_stmt, "artistNames")
        val _columnIndexOfAlbumName: Int = getColumnIndexOrThrow(_stmt, "albumName")
        val _columnIndexOfArtworkUrl: Int = getColumnIndexOrThrow(_stmt, "artworkUrl")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfLocalUri: Int = getColumnIndexOrThrow(_stmt, "localUri")
        // Starts empty, so a table with no rows returns an empty list, never null.
        val _result: MutableList<PlaybackQueueEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlaybackQueueEntity
          val _tmpQueuePosition: Int
          _tmpQueuePosition = _stmt.getLong(_columnIndexOfQueuePosition).toInt()
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpArtistNames: String
          _tmpArtistNames = _stmt.getText(_columnIndexOfArtistNames)
          // isNull is checked before getText so a missing album, artwork URL or local URI comes
          // back as null instead of being read as text.
          val _tmpAlbumName: String?
          if (_stmt.isNull(_columnIndexOfAlbumName)) {
            _tmpAlbumName = null
          } else {
            _tmpAlbumName = _stmt.getText(_columnIndexOfAlbumName)
          }
          val _tmpArtworkUrl: String?
          if (_stmt.isNull(_columnIndexOfArtworkUrl)) {
            _tmpArtworkUrl = null
          } else {
            _tmpArtworkUrl = _stmt.getText(_columnIndexOfArtworkUrl)
          }
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpLocalUri: String?
          if (_stmt.isNull(_columnIndexOfLocalUri)) {
            _tmpLocalUri = null
          } else {
            _tmpLocalUri = _stmt.getText(_columnIndexOfLocalUri)
          }
          _item = PlaybackQueueEntity(_tmpQueuePosition,_tmpSourceId,_tmpItemId,_tmpTitle,_tmpArtistNames,_tmpAlbumName,_tmpArtworkUrl,_tmpDurationMs,_tmpLocalUri)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs the DELETE with a single step in its own transaction; clearQueue uses a separate one, so
   * calling both does not clear the two tables atomically.
   */
  public override suspend fun clearCheckpoints() {
    val _sql: String = "DELETE FROM PlaybackCheckpointEntity"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearQueue() {
    val _sql: String = "DELETE FROM PlaybackQueueEntity"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed because every column binds directly as text, integer or null.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
