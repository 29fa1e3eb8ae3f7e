/*
 * Supplies the Room database for the storage layer: it creates, drops and validates six tables,
 * tracks changes to them, and hands out one DAO for each kind of data. Room calls
 * createOpenDelegate when it opens the file. The delegate creates the tables on a fresh file, and
 * onValidateSchema compares each table read back from SQLite against the column sets built here.
 * Each DAO is built on first request and receives this database instance. The same six table names
 * are repeated in createAllTables, validation, the invalidation tracker and clearAllTables, and
 * those lists must stay in step.
 */
package com.ralmetix.cloudplayer.core.storage

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

/**
 * Subclass of CloudDatabase whose overrides Room calls during open, clear and migration; the four
 * DAO accessors at the bottom implement the superclass's abstract accessors.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
internal class CloudDatabase_Impl : CloudDatabase() {
  /**
   * The DAO is wrapped in Kotlin lazy with the default synchronized mode, so concurrent first
   * calls to trackDao still produce a single TrackDao_Impl, created only when first asked for.
   */
  private val trackDaoLazy: Lazy<TrackDao> = lazy {
    TrackDao_Impl(this)
  }

  /**
   * The playlist DAO follows the same rule: one instance, created on first use and bound to this
   * database.
   */
  private val playlistDaoLazy: Lazy<PlaylistDao> = lazy {
    PlaylistDao_Impl(this)
  }

  /**
   * Only one download-binding DAO is ever built here; it is created by the first call to
   * downloadBindingDao.
   */
  private val downloadBindingDaoLazy: Lazy<DownloadBindingDao> = lazy {
    DownloadBindingDao_Impl(this)
  }

  /**
   * The playback DAO is likewise created once, on demand.
   */
  private val playbackDaoLazy: Lazy<PlaybackDao> = lazy {
    PlaybackDao_Impl(this)
  }

  /**
   * Builds the delegate Room uses to open the file; 4 is the schema version, and the first hash
   * also appears in the INSERT into room_master_table below, so the file records which schema
   * created it.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4,
        "49a74d19141ac78a6cc8a1828729963c", "fbbb8856077565eaa80d09612ada5bba") {
      // Runs on a file that has no schema yet; IF NOT EXISTS turns each statement into a no-op for
      // a table that is already present. The composite primary keys enforce the uniqueness rules
      // noted on each statement.
      public override fun createAllTables(connection: SQLiteConnection) {
        // One row per track, keyed by sourceId plus itemId, so the same itemId coming from two
        // sources stays two rows; albumName, artworkUrl, localUri and folderPath may be NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `TrackEntity` (`sourceId` TEXT NOT NULL, `itemId` TEXT NOT NULL, `title` TEXT NOT NULL, `artistNames` TEXT NOT NULL, `albumName` TEXT, `artworkUrl` TEXT, `durationMs` INTEGER NOT NULL, `localUri` TEXT, `folderPath` TEXT, `updatedAtEpochMs` INTEGER NOT NULL, PRIMARY KEY(`sourceId`, `itemId`))")
        // position is an ordinary column outside the key, so the schema itself does not stop two
        // playlists from holding the same position value.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `PlaylistEntity` (`sourceId` TEXT NOT NULL, `itemId` TEXT NOT NULL, `name` TEXT NOT NULL, `ownerName` TEXT, `artworkUrl` TEXT, `trackCount` INTEGER NOT NULL, `isLocal` INTEGER NOT NULL, `position` INTEGER NOT NULL, `updatedAtEpochMs` INTEGER NOT NULL, PRIMARY KEY(`sourceId`, `itemId`))")
        // The key spans both the playlist and the track identifiers, so a given track can appear
        // in a given playlist only once; position is outside the key, so duplicate positions are
        // not rejected.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `PlaylistItemEntity` (`playlistSourceId` TEXT NOT NULL, `playlistItemId` TEXT NOT NULL, `trackSourceId` TEXT NOT NULL, `trackItemId` TEXT NOT NULL, `position` INTEGER NOT NULL, PRIMARY KEY(`playlistSourceId`, `playlistItemId`, `trackSourceId`, `trackItemId`))")
        // Quality is part of the key, so one track may have several rows, one for each distinct
        // quality string, for example the same sourceId and itemId under two different qualities.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `DownloadBindingEntity` (`sourceId` TEXT NOT NULL, `itemId` TEXT NOT NULL, `quality` TEXT NOT NULL, `downloadId` TEXT NOT NULL, `cacheKey` TEXT NOT NULL, `updatedAtEpochMs` INTEGER NOT NULL, PRIMARY KEY(`sourceId`, `itemId`, `quality`))")
        // One checkpoint per track key, with repeatMode and shuffleEnabled stored in each row
        // beside positionMs and queueIndex.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `PlaybackCheckpointEntity` (`sourceId` TEXT NOT NULL, `itemId` TEXT NOT NULL, `positionMs` INTEGER NOT NULL, `queueIndex` INTEGER NOT NULL, `updatedAtEpochMs` INTEGER NOT NULL, `repeatMode` INTEGER NOT NULL, `shuffleEnabled` INTEGER NOT NULL, PRIMARY KEY(`sourceId`, `itemId`))")
        // Keyed only by queuePosition, so each slot holds exactly one entry while the same
        // sourceId and itemId may fill several slots; the track fields are stored in the row
        // itself, with no foreign key to TrackEntity.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `PlaybackQueueEntity` (`queuePosition` INTEGER NOT NULL, `sourceId` TEXT NOT NULL, `itemId` TEXT NOT NULL, `title` TEXT NOT NULL, `artistNames` TEXT NOT NULL, `albumName` TEXT, `artworkUrl` TEXT, `durationMs` INTEGER NOT NULL, `localUri` TEXT, PRIMARY KEY(`queuePosition`))")
        // room_master_table holds the identity hash that is read back on later opens.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single row under the fixed id and overwrites any earlier hash
        // instead of failing on the duplicate key.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '49a74d19141ac78a6cc8a1828729963c')")
      }

      // Drops the six entity tables but leaves room_master_table in place; IF EXISTS keeps a
      // partly created schema from making a DROP fail.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `TrackEntity`")
        connection.execSQL("DROP TABLE IF EXISTS `PlaylistEntity`")
        connection.execSQL("DROP TABLE IF EXISTS `PlaylistItemEntity`")
        connection.execSQL("DROP TABLE IF EXISTS `DownloadBindingEntity`")
        connection.execSQL("DROP TABLE IF EXISTS `PlaybackCheckpointEntity`")
        connection.execSQL("DROP TABLE IF EXISTS `PlaybackQueueEntity`")
      }

      // No extra statements run after the tables are created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Starts change tracking for the tables registered in createInvalidationTracker on this
      // newly opened connection.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes FTS sync triggers before migrating; the shadow-table map in
      // createInvalidationTracker is empty, so this schema registers no FTS tables.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the tables in a fixed order and returns at the first mismatch, so a failure report
      // names only one table even when several differ; a table passes only if its expected
      // TableInfo equals the one read from the file.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsTrackEntity: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // Column arguments are name, SQL type, not-null flag, primary-key position, default value
        // and origin. Here sourceId is key column 1 and itemId key column 2, matching PRIMARY
        // KEY(`sourceId`, `itemId`), while 0 marks a column outside the key.
        _columnsTrackEntity.put("sourceId", TableInfo.Column("sourceId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackEntity.put("itemId", TableInfo.Column("itemId", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackEntity.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackEntity.put("artistNames", TableInfo.Column("artistNames", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // albumName is nullable in the CREATE statement, so notNull is false here; if the file
        // held albumName as NOT NULL, the tables would differ and validation would fail.
        _columnsTrackEntity.put("albumName", TableInfo.Column("albumName", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackEntity.put("artworkUrl", TableInfo.Column("artworkUrl", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackEntity.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackEntity.put("localUri", TableInfo.Column("localUri", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackEntity.put("folderPath", TableInfo.Column("folderPath", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackEntity.put("updatedAtEpochMs", TableInfo.Column("updatedAtEpochMs", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Both sets are empty because the entity declares no foreign keys or indices, so the
        // expected table has neither.
        val _foreignKeysTrackEntity: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTrackEntity: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTrackEntity: TableInfo = TableInfo("TrackEntity", _columnsTrackEntity,
            _foreignKeysTrackEntity, _indicesTrackEntity)
        // read loads the columns, keys and indices the table actually has on the open connection.
        val _existingTrackEntity: TableInfo = read(connection, "TrackEntity")
        // Any difference, such as a changed type, nullability or key position, returns an invalid
        // result whose message shows the Expected table beside the Found one.
        if (!_infoTrackEntity.equals(_existingTrackEntity)) {
          return ValidationResult(false,
              "TrackEntity(com.ralmetix.cloudplayer.core.storage.TrackEntity).\n Expected:\n" +
              _infoTrackEntity + "\n Found:\n" + _existingTrackEntity)
        }
        // PlaylistEntity is checked only after TrackEntity has passed.
        val _columnsPlaylistEntity: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsPlaylistEntity.put("sourceId", TableInfo.Column("sourceId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylistEntity.put("itemId", TableInfo.Column("itemId", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylistEntity.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylistEntity.put("ownerName", TableInfo.Column("ownerName", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylistEntity.put("artworkUrl", TableInfo.Column("artworkUrl", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylistEntity.put("trackCount", TableInfo.Column("trackCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylistEntity.put("isLocal", TableInfo.Column("isLocal", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylistEntity.put("position", TableInfo.Column("position", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylistEntity.put("updatedAtEpochMs", TableInfo.Column("updatedAtEpochMs",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlaylistEntity: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPlaylistEntity: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPlaylistEntity: TableInfo = TableInfo("PlaylistEntity", _columnsPlaylistEntity,
            _foreignKeysPlaylistEntity, _indicesPlaylistEntity)
        val _existingPlaylistEntity: TableInfo = read(connection, "PlaylistEntity")
        if (!_infoPlaylistEntity.equals(_existingPlaylistEntity)) {
          return ValidationResult(false,
              "PlaylistEntity(com.ralmetix.cloudplayer.core.storage.PlaylistEntity).\n Expected:\n" +
              _infoPlaylistEntity + "\n Found:\n" + _existingPlaylistEntity)
        }
        val _columnsPlaylistItemEntity: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // The four identifier columns take key positions 1 to 4 in the same order as the PRIMARY
        // KEY clause, and position takes 0.
        _columnsPlaylistItemEntity.put("playlistSourceId", TableInfo.Column("playlistSourceId",
            "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylistItemEntity.put("playlistItemId", TableInfo.Column("playlistItemId", "TEXT",
            true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylistItemEntity.put("trackSourceId", TableInfo.Column("trackSourceId", "TEXT",
            true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylistItemEntity.put("trackItemId", TableInfo.Column("trackItemId", "TEXT", true,
            4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylistItemEntity.put("position", TableInfo.Column("position", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlaylistItemEntity: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPlaylistItemEntity: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPlaylistItemEntity: TableInfo = TableInfo("PlaylistItemEntity",
            _columnsPlaylistItemEntity, _foreignKeysPlaylistItemEntity,
            _indicesPlaylistItemEntity)
        val _existingPlaylistItemEntity: TableInfo = read(connection, "PlaylistItemEntity")
        if (!_infoPlaylistItemEntity.equals(_existingPlaylistItemEntity)) {
          return ValidationResult(false,
              "PlaylistItemEntity(com.ralmetix.cloudplayer.core.storage.PlaylistItemEntity).\n Expected:\n" +
              _infoPlaylistItemEntity + "\n Found:\n" + _existingPlaylistItemEntity)
        }
        val _columnsDownloadBindingEntity: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsDownloadBindingEntity.put("sourceId", TableInfo.Column("sourceId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadBindingEntity.put("itemId", TableInfo.Column("itemId", "TEXT", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        // quality is key position 3, so an insert with the same sourceId, itemId and quality hits
        // the same key, while a different quality adds a new row.
        _columnsDownloadBindingEntity.put("quality", TableInfo.Column("quality", "TEXT", true, 3,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadBindingEntity.put("downloadId", TableInfo.Column("downloadId", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadBindingEntity.put("cacheKey", TableInfo.Column("cacheKey", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadBindingEntity.put("updatedAtEpochMs", TableInfo.Column("updatedAtEpochMs",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDownloadBindingEntity: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDownloadBindingEntity: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDownloadBindingEntity: TableInfo = TableInfo("DownloadBindingEntity",
            _columnsDownloadBindingEntity, _foreignKeysDownloadBindingEntity,
            _indicesDownloadBindingEntity)
        val _existingDownloadBindingEntity: TableInfo = read(connection, "DownloadBindingEntity")
        if (!_infoDownloadBindingEntity.equals(_existingDownloadBindingEntity)) {
          return ValidationResult(false,
              "DownloadBindingEntity(com.ralmetix.cloudplayer.core.storage.DownloadBindingEntity).\n Expected:\n" +
              _infoDownloadBindingEntity + "\n Found:\n" + _existingDownloadBindingEntity)
        }
        val _columnsPlaybackCheckpointEntity: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsPlaybackCheckpointEntity.put("sourceId", TableInfo.Column("sourceId", "TEXT", true,
            1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackCheckpointEntity.put("itemId", TableInfo.Column("itemId", "TEXT", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackCheckpointEntity.put("positionMs", TableInfo.Column("positionMs", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackCheckpointEntity.put("queueIndex", TableInfo.Column("queueIndex", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackCheckpointEntity.put("updatedAtEpochMs",
            TableInfo.Column("updatedAtEpochMs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackCheckpointEntity.put("repeatMode", TableInfo.Column("repeatMode", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackCheckpointEntity.put("shuffleEnabled",
            TableInfo.Column("shuffleEnabled", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlaybackCheckpointEntity: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPlaybackCheckpointEntity: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPlaybackCheckpointEntity: TableInfo = TableInfo("PlaybackCheckpointEntity",
            _columnsPlaybackCheckpointEntity, _foreignKeysPlaybackCheckpointEntity,
            _indicesPlaybackCheckpointEntity)
        val _existingPlaybackCheckpointEntity: TableInfo = read(connection,
            "PlaybackCheckpointEntity")
        if (!_infoPlaybackCheckpointEntity.equals(_existingPlaybackCheckpointEntity)) {
          return ValidationResult(false,
              "PlaybackCheckpointEntity(com.ralmetix.cloudplayer.core.storage.PlaybackCheckpointEntity).\n Expected:\n" +
              _infoPlaybackCheckpointEntity + "\n Found:\n" + _existingPlaybackCheckpointEntity)
        }
        val _columnsPlaybackQueueEntity: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // queuePosition is the only key column (position 1); sourceId and itemId take 0 here,
        // unlike the other tables that have a sourceId column, because they are not part of this
        // key.
        _columnsPlaybackQueueEntity.put("queuePosition", TableInfo.Column("queuePosition",
            "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackQueueEntity.put("sourceId", TableInfo.Column("sourceId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackQueueEntity.put("itemId", TableInfo.Column("itemId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackQueueEntity.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackQueueEntity.put("artistNames", TableInfo.Column("artistNames", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackQueueEntity.put("albumName", TableInfo.Column("albumName", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackQueueEntity.put("artworkUrl", TableInfo.Column("artworkUrl", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackQueueEntity.put("durationMs", TableInfo.Column("durationMs", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackQueueEntity.put("localUri", TableInfo.Column("localUri", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlaybackQueueEntity: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPlaybackQueueEntity: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPlaybackQueueEntity: TableInfo = TableInfo("PlaybackQueueEntity",
            _columnsPlaybackQueueEntity, _foreignKeysPlaybackQueueEntity,
            _indicesPlaybackQueueEntity)
        val _existingPlaybackQueueEntity: TableInfo = read(connection, "PlaybackQueueEntity")
        if (!_infoPlaybackQueueEntity.equals(_existingPlaybackQueueEntity)) {
          return ValidationResult(false,
              "PlaybackQueueEntity(com.ralmetix.cloudplayer.core.storage.PlaybackQueueEntity).\n Expected:\n" +
              _infoPlaybackQueueEntity + "\n Found:\n" + _existingPlaybackQueueEntity)
        }
        // Reached only after all six tables have matched.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Registers the six tables for change tracking; the shadow-table and view maps are left empty,
   * so no FTS shadow tables or views are tracked.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "TrackEntity", "PlaylistEntity",
        "PlaylistItemEntity", "DownloadBindingEntity", "PlaybackCheckpointEntity",
        "PlaybackQueueEntity")
  }

  /**
   * Deletes every row from the six tables and keeps the tables themselves; false is passed as the
   * foreign-key flag, matching the empty foreign-key sets used in validation.
   */
  public override fun clearAllTables() {
    super.performClear(false, "TrackEntity", "PlaylistEntity", "PlaylistItemEntity",
        "DownloadBindingEntity", "PlaybackCheckpointEntity", "PlaybackQueueEntity")
  }

  /**
   * Maps each DAO interface, not its implementation class, to the list of converter classes that
   * its implementation reports it needs.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(TrackDao::class, TrackDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PlaylistDao::class, PlaylistDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DownloadBindingDao::class, DownloadBindingDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PlaybackDao::class, PlaybackDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so no auto-migration spec class is required.
   */
  public override
      fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so no auto-migration is contributed; the specs map passed in is not
   * read.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the single instance held by the matching lazy field above.
   */
  public override fun trackDao(): TrackDao = trackDaoLazy.value

  public override fun playlistDao(): PlaylistDao = playlistDaoLazy.value

  public override fun downloadBindingDao(): DownloadBindingDao = downloadBindingDaoLazy.value

  public override fun playbackDao(): PlaybackDao = playbackDaoLazy.value
}
