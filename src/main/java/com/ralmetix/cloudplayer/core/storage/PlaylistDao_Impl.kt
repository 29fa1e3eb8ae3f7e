/*
 * Implements PlaylistDao on a Room database. Two insert adapters turn PlaylistEntity and
 * PlaylistItemEntity objects into INSERT OR REPLACE statements. Each suspend method runs one SQL
 * statement through performSuspending, either read-only or inside a write transaction.
 * observeLocal and observeRemote wrap their queries in a Flow that re-runs whenever the
 * PlaylistEntity table changes. Each delete statement names a single table, so a caller removing a
 * playlist together with its entries calls both delete and deleteItems.
 */
package com.ralmetix.cloudplayer.core.storage

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_ELSE_IN_WHEN")
public class PlaylistDao_Impl(
  __db: RoomDatabase,
) : PlaylistDao {
  /**
   * The database passed to every performSuspending and createFlow call; it is assigned once in
   * init, before either adapter is built.
   */
  private val __db: RoomDatabase

  /**
   * Because the statement is INSERT OR REPLACE, a row that collides with an existing key is
   * deleted and re-inserted instead of failing. Upserting the same sourceId and itemId twice
   * leaves one row holding the second call's values.
   */
  private val __insertAdapterOfPlaylistEntity: EntityInsertAdapter<PlaylistEntity>

  private val __insertAdapterOfPlaylistItemEntity: EntityInsertAdapter<PlaylistItemEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfPlaylistEntity = object : EntityInsertAdapter<PlaylistEntity>() {
      // The column list fixes the parameter order, so bind must use indexes 1 to 9 in exactly this
      // sequence; reordering one side alone would store values in the wrong columns.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `PlaylistEntity` (`sourceId`,`itemId`,`name`,`ownerName`,`artworkUrl`,`trackCount`,`isLocal`,`position`,`updatedAtEpochMs`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PlaylistEntity) {
        statement.bindText(1, entity.sourceId)
        statement.bindText(2, entity.itemId)
        statement.bindText(3, entity.name)
        // ownerName and artworkUrl are nullable, so a null is bound as SQL NULL rather than as
        // text; the read paths check isNull to map it back to null.
        val _tmpOwnerName: String? = entity.ownerName
        if (_tmpOwnerName == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpOwnerName)
        }
        val _tmpArtworkUrl: String? = entity.artworkUrl
        if (_tmpArtworkUrl == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpArtworkUrl)
        }
        statement.bindLong(6, entity.trackCount.toLong())
        // The Boolean is stored as the integer 1 or 0, which is what the isLocal = 1 and isLocal =
        // 0 filters in the queries below depend on.
        val _tmp: Int = if (entity.isLocal) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindLong(8, entity.position.toLong())
        statement.bindLong(9, entity.updatedAtEpochMs)
      }
    }
    // Playlist entries are written with the same replace-on-conflict rule, so re-upserting an
    // entry with an existing key overwrites it, for example with a new position.
    this.__insertAdapterOfPlaylistItemEntity = object : EntityInsertAdapter<PlaylistItemEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `PlaylistItemEntity` (`playlistSourceId`,`playlistItemId`,`trackSourceId`,`trackItemId`,`position`) VALUES (?,?,?,?,?)"

      // Only text and integer columns are bound here; none of the five parameters can be null.
      protected override fun bind(statement: SQLiteStatement, entity: PlaylistItemEntity) {
        statement.bindText(1, entity.playlistSourceId)
        statement.bindText(2, entity.playlistItemId)
        statement.bindText(3, entity.trackSourceId)
        statement.bindText(4, entity.trackItemId)
        statement.bindLong(5, entity.position.toLong())
      }
    }
  }

  /**
   * The false and true arguments ask for a writable connection inside a transaction.
   */
  public override suspend fun upsert(playlist: PlaylistEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPlaylistEntity.insert(_connection, playlist)
  }

  /**
   * The whole list is inserted inside one transaction, so an exception partway through rolls back
   * the rows already written; an empty list writes nothing.
   */
  public override suspend fun upsertAll(playlists: List<PlaylistEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPlaylistEntity.insert(_connection, playlists)
  }

  /**
   * Entries are written only to PlaylistItemEntity; the owning playlist row is not created or
   * checked here.
   */
  public override suspend fun upsertItems(items: List<PlaylistItemEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPlaylistItemEntity.insert(_connection, items)
  }

  /**
   * Only rows flagged isLocal = 1 are read, sorted by name without regard to case, so "abc" comes
   * before "Abd". Any write to PlaylistEntity, even to a remote row, triggers a fresh query and a
   * new emission.
   */
  public override fun observeLocal(): Flow<List<PlaylistEntity>> {
    val _sql: String = "SELECT * FROM PlaylistEntity WHERE isLocal = 1 ORDER BY name COLLATE NOCASE"
    return createFlow(__db, false, arrayOf("PlaylistEntity")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up once per query, not per row. The lookup throws if a
        // column is absent from the result set.
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfOwnerName: Int = getColumnIndexOrThrow(_stmt, "ownerName")
        val _columnIndexOfArtworkUrl: Int = getColumnIndexOrThrow(_stmt, "artworkUrl")
        val _columnIndexOfTrackCount: Int = getColumnIndexOrThrow(_stmt, "trackCount")
        val _columnIndexOfIsLocal: Int = getColumnIndexOrThrow(_stmt, "isLocal")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMs")
        val _result: MutableList<PlaylistEntity> = mutableListOf()
        // Each call to step moves to the next row and returns false after the last one, so no rows
        // yields an empty list rather than null.
        while (_stmt.step()) {
          val _item: PlaylistEntity
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpOwnerName: String?
          if (_stmt.isNull(_columnIndexOfOwnerName)) {
            _tmpOwnerName = null
          } else {
            _tmpOwnerName = _stmt.getText(_columnIndexOfOwnerName)
          }
          val _tmpArtworkUrl: String?
          if (_stmt.isNull(_columnIndexOfArtworkUrl)) {
            _tmpArtworkUrl = null
          } else {
            _tmpArtworkUrl = _stmt.getText(_columnIndexOfArtworkUrl)
          }
          val _tmpTrackCount: Int
          // Integer columns are read as Long and narrowed with toInt, which keeps only the low 32
          // bits; a stored 4294967297 would come back as 1.
          _tmpTrackCount = _stmt.getLong(_columnIndexOfTrackCount).toInt()
          val _tmpIsLocal: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsLocal).toInt()
          // Any nonzero stored value reads as true, so a stored 2 also maps to isLocal = true.
          _tmpIsLocal = _tmp != 0
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          _item = PlaylistEntity(_tmpSourceId,_tmpItemId,_tmpName,_tmpOwnerName,_tmpArtworkUrl,_tmpTrackCount,_tmpIsLocal,_tmpPosition,_tmpUpdatedAtEpochMs)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed in finally, so it is released even when a column lookup or a
        // read throws.
        _stmt.close()
      }
    }
  }

  /**
   * This is a one-shot read of the local rows, run read-only and outside a transaction. With no
   * ORDER BY, the row order is whatever SQLite returns and can differ from observeLocal.
   */
  public override suspend fun localPlaylists(): List<PlaylistEntity> {
    val _sql: String = "SELECT * FROM PlaylistEntity WHERE isLocal = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfOwnerName: Int = getColumnIndexOrThrow(_stmt, "ownerName")
        val _columnIndexOfArtworkUrl: Int = getColumnIndexOrThrow(_stmt, "artworkUrl")
        val _columnIndexOfTrackCount: Int = getColumnIndexOrThrow(_stmt, "trackCount")
        val _columnIndexOfIsLocal: Int = getColumnIndexOrThrow(_stmt, "isLocal")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMs")
        val _result: MutableList<PlaylistEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlaylistEntity
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpOwnerName: String?
          if (_stmt.isNull(_columnIndexOfOwnerName)) {
            _tmpOwnerName = null
          } else {
            _tmpOwnerName = _stmt.getText(_columnIndexOfOwnerName)
          }
          val _tmpArtworkUrl: String?
          if (_stmt.isNull(_columnIndexOfArtworkUrl)) {
            _tmpArtworkUrl = null
          } else {
            _tmpArtworkUrl = _stmt.getText(_columnIndexOfArtworkUrl)
          }
          val _tmpTrackCount: Int
          _tmpTrackCount = _stmt.getLong(_columnIndexOfTrackCount).toInt()
          val _tmpIsLocal: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsLocal).toInt()
          _tmpIsLocal = _tmp != 0
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          _item = PlaylistEntity(_tmpSourceId,_tmpItemId,_tmpName,_tmpOwnerName,_tmpArtworkUrl,_tmpTrackCount,_tmpIsLocal,_tmpPosition,_tmpUpdatedAtEpochMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Remote rows are ordered by position, with itemId breaking ties. Two rows at position 0 with
   * itemIds "b" and "a" are emitted as "a" and then "b".
   */
  public override fun observeRemote(): Flow<List<PlaylistEntity>> {
    val _sql: String = "SELECT * FROM PlaylistEntity WHERE isLocal = 0 ORDER BY position ASC, itemId ASC"
    return createFlow(__db, false, arrayOf("PlaylistEntity")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfOwnerName: Int = getColumnIndexOrThrow(_stmt, "ownerName")
        val _columnIndexOfArtworkUrl: Int = getColumnIndexOrThrow(_stmt, "artworkUrl")
        val _columnIndexOfTrackCount: Int = getColumnIndexOrThrow(_stmt, "trackCount")
        val _columnIndexOfIsLocal: Int = getColumnIndexOrThrow(_stmt, "isLocal")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMs")
        val _result: MutableList<PlaylistEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlaylistEntity
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpOwnerName: String?
          if (_stmt.isNull(_columnIndexOfOwnerName)) {
            _tmpOwnerName = null
          } else {
            _tmpOwnerName = _stmt.getText(_columnIndexOfOwnerName)
          }
          val _tmpArtworkUrl: String?
          if (_stmt.isNull(_columnIndexOfArtworkUrl)) {
            _tmpArtworkUrl = null
          } else {
            _tmpArtworkUrl = _stmt.getText(_columnIndexOfArtworkUrl)
          }
          val _tmpTrackCount: Int
          _tmpTrackCount = _stmt.getLong(_columnIndexOfTrackCount).toInt()
          val _tmpIsLocal: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsLocal).toInt()
          _tmpIsLocal = _tmp != 0
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          _item = PlaylistEntity(_tmpSourceId,_tmpItemId,_tmpName,_tmpOwnerName,_tmpArtworkUrl,_tmpTrackCount,_tmpIsLocal,_tmpPosition,_tmpUpdatedAtEpochMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This read-only query returns the entries of one playlist, matched on both source id and item
   * id and sorted by position; an unknown playlist gives an empty list.
   */
  public override suspend fun getItems(sourceId: String, itemId: String): List<PlaylistItemEntity> {
    val _sql: String = "SELECT * FROM PlaylistItemEntity WHERE playlistSourceId = ? AND playlistItemId = ? ORDER BY position"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The parameters are bound in the order the placeholders appear, with sourceId first and
        // itemId second.
        _stmt.bindText(_argIndex, sourceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, itemId)
        val _columnIndexOfPlaylistSourceId: Int = getColumnIndexOrThrow(_stmt, "playlistSourceId")
        val _columnIndexOfPlaylistItemId: Int = getColumnIndexOrThrow(_stmt, "playlistItemId")
        val _columnIndexOfTrackSourceId: Int = getColumnIndexOrThrow(_stmt, "trackSourceId")
        val _columnIndexOfTrackItemId: Int = getColumnIndexOrThrow(_stmt, "trackItemId")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _result: MutableList<PlaylistItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlaylistItemEntity
          val _tmpPlaylistSourceId: String
          _tmpPlaylistSourceId = _stmt.getText(_columnIndexOfPlaylistSourceId)
          val _tmpPlaylistItemId: String
          _tmpPlaylistItemId = _stmt.getText(_columnIndexOfPlaylistItemId)
          val _tmpTrackSourceId: String
          _tmpTrackSourceId = _stmt.getText(_columnIndexOfTrackSourceId)
          val _tmpTrackItemId: String
          _tmpTrackItemId = _stmt.getText(_columnIndexOfTrackItemId)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          _item = PlaylistItemEntity(_tmpPlaylistSourceId,_tmpPlaylistItemId,_tmpTrackSourceId,_tmpTrackItemId,_tmpPosition)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(*) always produces exactly one row, so the else branch below is only a fallback; a
   * playlist with no entries returns 0.
   */
  public override suspend fun countItems(sourceId: String, itemId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM PlaylistItemEntity WHERE playlistSourceId = ? AND playlistItemId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, sourceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, itemId)
        val _result: Int
        if (_stmt.step()) {
          // The count is the only column, so it is read at index 0 without a name lookup.
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This rewrites trackCount and the timestamp of a single playlist row. If no row matches the
   * source id and item id, the statement changes nothing and raises no error.
   */
  public override suspend fun updateTrackCount(
    sourceId: String,
    itemId: String,
    count: Int,
    updatedAtEpochMs: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE PlaylistEntity SET trackCount = ?, updatedAtEpochMs = ? WHERE sourceId = ? AND itemId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindLong(_argIndex, count.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, updatedAtEpochMs)
      _argIndex = 3
      _stmt.bindText(_argIndex, sourceId)
      _argIndex = 4
      _stmt.bindText(_argIndex, itemId)
      // An UPDATE returns no rows, so one step call executes it completely.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Every playlist with isLocal = 0 is removed, whatever its source; entries in PlaylistItemEntity
   * are not touched by this statement.
   */
  public override suspend fun deleteRemote(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM PlaylistEntity WHERE isLocal = 0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Only itemId is compared, not sourceId. With keepItemId "p1", remote rows whose itemId is "p1"
   * survive under every source, and all other remote rows are deleted.
   */
  public override suspend fun deleteRemoteExcept(keepItemId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM PlaylistEntity WHERE isLocal = 0 AND itemId != ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, keepItemId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * This removes every entry whose playlistSourceId matches, whether the owning playlist is local
   * or remote.
   */
  public override suspend fun deleteItemsForSource(sourceId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM PlaylistItemEntity WHERE playlistSourceId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, sourceId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * This removes the source's entries except those of the playlist whose item id equals
   * keepItemId.
   */
  public override suspend fun deleteItemsForSourceExcept(sourceId: String, keepItemId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM PlaylistItemEntity WHERE playlistSourceId = ? AND playlistItemId != ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, sourceId)
      _argIndex = 2
      _stmt.bindText(_argIndex, keepItemId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The correlated subquery keeps an entry only while TrackEntity has a row with the same source
   * id and item id. For example, an entry that points at a track deleted from TrackEntity is
   * removed, while an entry whose trackSourceId is a different source is left alone.
   */
  public override suspend fun deleteItemsForMissingTracks(sourceId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM PlaylistItemEntity WHERE trackSourceId = ? AND NOT EXISTS (SELECT 1 FROM TrackEntity WHERE TrackEntity.sourceId = PlaylistItemEntity.trackSourceId AND TrackEntity.itemId = PlaylistItemEntity.trackItemId)"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, sourceId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Only the playlist row is deleted; its entries remain until deleteItems is called with the same
   * ids.
   */
  public override suspend fun delete(sourceId: String, itemId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM PlaylistEntity WHERE sourceId = ? AND itemId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, sourceId)
      _argIndex = 2
      _stmt.bindText(_argIndex, itemId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * This removes all entries of one playlist and leaves the playlist row and the track rows in
   * place.
   */
  public override suspend fun deleteItems(sourceId: String, itemId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM PlaylistItemEntity WHERE playlistSourceId = ? AND playlistItemId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, sourceId)
      _argIndex = 2
      _stmt.bindText(_argIndex, itemId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * No type converters are declared, so the list returned here is empty.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
