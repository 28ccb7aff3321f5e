/*
 * Room DAO for the user table: setUser replaces a conflicting row and returns its row id, getUser
 * returns null when no id matches, and clearTableData deletes all users.
 */
package com.garreno.readability.infra.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.garreno.readability.core.data.models.datamodels.User

@Dao
interface UserDao {

    /**
     * @return id of a row inserted
     * */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun setUser(user: User): Long

    @Query("Select * from user Where id = :id")
    fun getUser(id: Long): User?

    @Query("DELETE FROM user")
    fun clearTableData()
}
