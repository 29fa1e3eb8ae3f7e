package com.ralmetix.cloudplayer.core.storage

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class DownloadBindingDao_Impl(
  __db: RoomDatabase,
) : DownloadBindingDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfDownloadBindingEntity: EntityInsertAdapter<DownloadBindingEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfDownloadBindingEntity = object : EntityInsertAdapter<DownloadBindingEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `DownloadBindingEntity` (`sourceId`,`itemId`,`quality`,`downloadId`,`cacheKey`,`updatedAtEpochMs`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DownloadBindingEntity) {
        statement.bindText(1, entity.sourceId)
        statement.bindText(2, entity.itemId)
        statement.bindText(3, entity.quality)
        statement.bindText(4, entity.downloadId)
        statement.bindText(5, entity.cacheKey)
        statement.bindLong(6, entity.updatedAtEpochMs)
      }
    }
  }

  public override suspend fun upsert(binding: DownloadBindingEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDownloadBindingEntity.insert(_connection, binding)
  }

  public override suspend fun all(): List<DownloadBindingEntity> {
    val _sql: String = "SELECT * FROM DownloadBindingEntity"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfDownloadId: Int = getColumnIndexOrThrow(_stmt, "downloadId")
        val _columnIndexOfCacheKey: Int = getColumnIndexOrThrow(_stmt, "cacheKey")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMs")
        val _result: MutableList<DownloadBindingEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DownloadBindingEntity
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpDownloadId: String
          _tmpDownloadId = _stmt.getText(_columnIndexOfDownloadId)
          val _tmpCacheKey: String
          _tmpCacheKey = _stmt.getText(_columnIndexOfCacheKey)
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          _item = DownloadBindingEntity(_tmpSourceId,_tmpItemId,_tmpQuality,_tmpDownloadId,_tmpCacheKey,_tmpUpdatedAtEpochMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(
    sourceId: String,
    itemId: String,
    quality: String,
  ) {
    val _sql: String =
        "DELETE FROM DownloadBindingEntity WHERE sourceId = ? AND itemId = ? AND quality = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sourceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, itemId)
        _argIndex = 3
        _stmt.bindText(_argIndex, quality)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
