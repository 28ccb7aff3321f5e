/*
 * Room DAO for reader rows: inserts replace any row with a clashing key, lookups filter by chid
 * for one reader or by pid for all matching readers, and clearTableData empties the table.
 */
package com.garreno.readability.infra.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.garreno.readability.core.data.models.datamodels.Reader

@Dao
interface ReaderDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun setReader(user: Reader): Unit

    @Query("Select * from reader Where chid = :id")
    fun getReader(id: Long): Reader?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun setReaders(user: ArrayList<Reader>): Unit

    @Query("Select * from reader Where pid = :pid")
    fun getReaders(pid: Long): Array<Reader>

    @Query("DELETE FROM reader")
    fun clearTableData()
}
