/*
 * Keeps a local SQLite queue of location fixes. `insertLocation` appends rows,
 * `getPendingLocations` reads the oldest batch as JSON paired with row ids, and `deleteLocations`
 * removes rows by those ids. A caller reads a batch, handles it, then deletes exactly the returned
 * ids, so unhandled rows stay queued. `getCount` reports how many rows remain.
 */
package com.dortevo.funtastic

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import org.json.JSONObject

class OfflineLocationDbHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        const val DATABASE_NAME = "funtastic_offline.db"
        const val DATABASE_VERSION = 1
        const val TABLE_NAME = "offline_locations"
        
        /**
         * AUTOINCREMENT ids only grow, so ordering by id gives insertion order.
         */
        const val COL_ID = "id"
        const val COL_LAT = "latitude"
        const val COL_LNG = "longitude"
        const val COL_SPEED = "speed"
        const val COL_BEARING = "bearing"
        const val COL_BATTERY = "battery"
        const val COL_IS_MOCK = "is_mock"
        const val COL_RECORDED_AT = "recorded_at"
    }

    override fun onCreate(db: SQLiteDatabase) {
        val createTable = """
            CREATE TABLE $TABLE_NAME (
                $COL_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_LAT REAL,
                $COL_LNG REAL,
                $COL_SPEED REAL,
                $COL_BEARING REAL,
                $COL_BATTERY INTEGER,
                $COL_IS_MOCK INTEGER,
                $COL_RECORDED_AT TEXT
            )
        """.trimIndent()
        db.execSQL(createTable)
    }

    /**
     * Any version change drops the table, losing every queued location rather than migrating it.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db)
    }

    /**
     * Returns the new row id, or -1 when the insert fails or throws, so callers can tell the fix
     * was not stored.
     */
    fun insertLocation(lat: Double, lng: Double, speed: Float, bearing: Float, battery: Int, isMock: Boolean, recordedAt: String): Long {
        return try {
            val db = writableDatabase
            val values = ContentValues().apply {
                put(COL_LAT, lat)
                put(COL_LNG, lng)
                put(COL_SPEED, speed)
                put(COL_BEARING, bearing)
                put(COL_BATTERY, battery)
                // SQLite has no boolean type, so the flag is stored as 1 or 0 and read back as an
                // int.
                put(COL_IS_MOCK, if (isMock) 1 else 0)
                put(COL_RECORDED_AT, recordedAt)
            }
            db.insert(TABLE_NAME, null, values)
        } catch (e: Exception) {
            e.printStackTrace()
            -1L
        }
    }

    data class OfflineItem(val id: Long, val json: JSONObject)

    fun getPendingLocations(limit: Int = 100): List<OfflineItem> {
        val list = mutableListOf<OfflineItem>()
        val db = readableDatabase
        /**
         * Rows come oldest first, capped by `limit`. With 250 queued rows and the default, this
         * returns the 100 smallest ids.
         */
        val cursor = db.rawQuery("SELECT * FROM $TABLE_NAME ORDER BY $COL_ID ASC LIMIT $limit", null)
        
        try {
            if (cursor.moveToFirst()) {
                do {
                    val id = cursor.getLong(cursor.getColumnIndexOrThrow(COL_ID))
                    val lat = cursor.getDouble(cursor.getColumnIndexOrThrow(COL_LAT))
                    val lng = cursor.getDouble(cursor.getColumnIndexOrThrow(COL_LNG))
                    val speed = cursor.getFloat(cursor.getColumnIndexOrThrow(COL_SPEED))
                    val bearing = cursor.getFloat(cursor.getColumnIndexOrThrow(COL_BEARING))
                    val battery = cursor.getInt(cursor.getColumnIndexOrThrow(COL_BATTERY))
                    val isMock = cursor.getInt(cursor.getColumnIndexOrThrow(COL_IS_MOCK))
                    val recordedAt = cursor.getString(cursor.getColumnIndexOrThrow(COL_RECORDED_AT))

                    // The JSON keys differ from the column names for speed, bearing and battery,
                    // and `is_mock` stays the int 0 or 1.
                    val itemJson = JSONObject().apply {
                        put("latitude", lat)
                        put("longitude", lng)
                        put("kecepatan", speed)
                        put("arah_derajat", bearing)
                        put("level_baterai", battery)
                        put("is_mock", isMock)
                        put("recorded_at", recordedAt)
                    }
                    list.add(OfflineItem(id, itemJson))
                } while (cursor.moveToNext())
            }
        } catch (e: Exception) {
            // An error partway through still returns the rows read before it.
            e.printStackTrace()
        } finally {
            cursor.close()
        }
        return list
    }

    fun deleteLocations(ids: List<Long>) {
        // Guards the query, since an empty list would build the invalid `IN ()`.
        if (ids.isEmpty()) return
        try {
            val db = writableDatabase
            // Longs join as plain numbers, e.g. [3, 7, 9] gives `IN (3,7,9)`. Ids with no matching
            // row are simply skipped.
            val idsStr = ids.joinToString(",")
            db.execSQL("DELETE FROM $TABLE_NAME WHERE $COL_ID IN ($idsStr)")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getCount(): Int {
        val db = readableDatabase
        // COUNT(*) always yields one row, so an empty table returns 0.
        val cursor = db.rawQuery("SELECT COUNT(*) FROM $TABLE_NAME", null)
        var count = 0
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0)
        }
        cursor.close()
        return count
    }
}
