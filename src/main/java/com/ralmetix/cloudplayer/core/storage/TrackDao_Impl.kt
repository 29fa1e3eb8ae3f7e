package com.ralmetix.cloudplayer.core.storage

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * TrackDao on the TrackEntity table that CloudDatabase_Impl creates; the track's item column is
 * `itemId` there, so lookups by item use that column.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class TrackDao_Impl(
  __db: RoomDatabase,
) : TrackDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfTrackEntity: EntityInsertAdapter<TrackEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfTrackEntity = object : EntityInsertAdapter<TrackEntity>() {
      // REPLACE: a rescan or a fresh snapshot overwrites the row with the same sourceId and itemId.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `TrackEntity` (`sourceId`,`itemId`,`title`,`artistNames`,`albumName`,`artworkUrl`,`durationMs`,`localUri`,`folderPath`,`updatedAtEpochMs`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TrackEntity) {
        statement.bindText(1, entity.sourceId)
        statement.bindText(2, entity.itemId)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.artistNames)
        bindNullableText(statement, 5, entity.albumName)
        bindNullableText(statement, 6, entity.artworkUrl)
        statement.bindLong(7, entity.durationMs)
        bindNullableText(statement, 8, entity.localUri)
        bindNullableText(statement, 9, entity.folderPath)
        statement.bindLong(10, entity.updatedAtEpochMs)
      }
    }
  }

  /**
   * The whole list goes in under one write transaction; an empty list writes nothing.
   */
  public override suspend fun upsertAll(tracks: List<TrackEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTrackEntity.insert(_connection, tracks)
  }

  public override suspend fun get(sourceId: String, itemId: String): TrackEntity? {
    val _sql: String = "SELECT * FROM TrackEntity WHERE sourceId = ? AND itemId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, sourceId)
        _stmt.bindText(2, itemId)
        if (_stmt.step()) readTrack(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteSource(sourceId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM TrackEntity WHERE sourceId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.bindText(1, sourceId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun search(query: String): List<TrackEntity> {
    // The query is bound twice, once for each LIKE.
    val _sql: String = "SELECT * FROM TrackEntity WHERE title LIKE '%' || ? || '%' OR artistNames LIKE '%' || ? || '%' ORDER BY title COLLATE NOCASE"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, query)
        _stmt.bindText(2, query)
        readTracks(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reruns the query and emits a fresh list whenever TrackEntity is written.
   */
  public override fun observeAll(): Flow<List<TrackEntity>> {
    val _sql: String = "SELECT * FROM TrackEntity ORDER BY sourceId, folderPath, title COLLATE NOCASE"
    return createFlow(__db, false, arrayOf("TrackEntity")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readTracks(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  private fun readTracks(_stmt: SQLiteStatement): List<TrackEntity> {
    val _result: MutableList<TrackEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(readTrack(_stmt))
    }
    return _result
  }

  /**
   * Reads the row the statement stands on; columns are looked up by name, so a missing column
   * throws.
   */
  private fun readTrack(_stmt: SQLiteStatement): TrackEntity {
    fun text(name: String): String = _stmt.getText(getColumnIndexOrThrow(_stmt, name))
    fun nullableText(name: String): String? =
        getColumnIndexOrThrow(_stmt, name).let { if (_stmt.isNull(it)) null else _stmt.getText(it) }
    return TrackEntity(
        sourceId = text("sourceId"),
        itemId = text("itemId"),
        title = text("title"),
        artistNames = text("artistNames"),
        albumName = nullableText("albumName"),
        artworkUrl = nullableText("artworkUrl"),
        durationMs = _stmt.getLong(getColumnIndexOrThrow(_stmt, "durationMs")),
        localUri = nullableText("localUri"),
        folderPath = nullableText("folderPath"),
        updatedAtEpochMs = _stmt.getLong(getColumnIndexOrThrow(_stmt, "updatedAtEpochMs")),
    )
  }

  private fun bindNullableText(statement: SQLiteStatement, index: Int, value: String?) {
    // Null is bound as SQL NULL rather than as a string.
    if (value == null) statement.bindNull(index) else statement.bindText(index, value)
  }

  public companion object {
    /**
     * Every column is a String or Long, so no type converters are required.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
