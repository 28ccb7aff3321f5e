/*
 * Defines the Room database that stores User and Reader rows in one file named by DATABASE_NAME,
 * hands out a single lazily built instance through getInstance, and registers the schema upgrades
 * from version 1 to 8. The upgrades 1→2 and 3→8 first probe the live table with
 * doesColumnExistInTable and return early if their column is already present, so they add nothing
 * to a file that already has it. The 2→3 upgrade instead rebuilds the user table. Room chains the
 * registered migrations by their from and to numbers, not by list order, so a file at version 1
 * runs all seven in sequence.
 */
package com.garreno.readability.infra.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.garreno.readability.core.data.ObjectsConverter
import com.garreno.readability.core.data.models.datamodels.Reader
import com.garreno.readability.core.data.models.datamodels.User
import com.garreno.readability.infra.db.dao.ReaderDao
import com.garreno.readability.infra.db.dao.UserDao

/**
 * The version must equal the end of the last migration; raising it without a matching Migration
 * makes opening an older file fail, since no destructive fallback is configured.
 */
@Database(
    entities = [User::class, Reader::class],
    version = 8,
    exportSchema = false
)
@TypeConverters(
    value = [
        ObjectsConverter::class
    ]
)
abstract class ReadabilityDatabase : RoomDatabase() {
    abstract val readerDao: ReaderDao
    abstract val userDao: UserDao

    companion object {
        private const val DATABASE_NAME = "readability"
        /**
         * Cached instance shared by every getInstance call for the life of the process; null until
         * the first call.
         */
        private var databaseInstance: ReadabilityDatabase? = null

        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {

                val columnExists = doesColumnExistInTable(
                    database,
                    "user",
                    "add_reader_before_paywall"
                )
                // Only add_reader_before_paywall is checked: if it exists, phone_number is assumed
                // to exist too and neither column is added.
                if (columnExists) return

                // NOT NULL columns added by ALTER need a DEFAULT, so existing rows get 0 here and
                // an empty string for phone_number.
                database.execSQL("ALTER TABLE user ADD COLUMN add_reader_before_paywall INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE user ADD COLUMN phone_number TEXT NOT NULL DEFAULT ''")
            }
        }

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {

                val columnExists = doesColumnExistInTable(
                    database,
                    "user",
                    "child_login"
                )
                if (columnExists) return

                database.execSQL("ALTER TABLE user ADD COLUMN child_login TEXT")
            }
        }

        /**
         * Rebuilds user through a temporary table because SQLite's ALTER TABLE cannot change keys
         * or constraints in place; the steps are create, index, copy, drop the old table, then
         * rename.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS user_account_temporary" +
                            " (" +
                            "id INTEGER  NOT NULL , " +

                            "email TEXT NOT NULL, " +
                            "parent_id INTEGER NOT NULL, " +
                            "first_name TEXT, " +
                            "last_name TEXT, " +
                            "legal_parent TEXT, " +
                            "token TEXT NOT NULL, " +

                            "add_reader_before_paywall INTEGER NOT NULL DEFAULT 0, " +
                            "phone_number TEXT NOT NULL DEFAULT '', " +

                            "PRIMARY KEY('id')" +
                            ")"
                )

                // The unique index already applies during the copy, so two old rows sharing the
                // same parent_id, email and token make the INSERT below throw and the migration
                // fail; the index stays attached to the table through the rename.
                database.execSQL(
                    "CREATE UNIQUE INDEX index_user_parent_id_email_token_new" +
                            " ON user_account_temporary (parent_id, email, token)"
                )

                database.execSQL(
                    "INSERT INTO user_account_temporary(id, " +
                            "email, parent_id, first_name, last_name, legal_parent, " +
                            "token, add_reader_before_paywall, phone_number)" +
                            " SELECT id, " +
                            "email, parent_id, first_name, last_name, legal_parent, " +
                            "token, add_reader_before_paywall, phone_number" +
                            " FROM user"
                )

                // Dropping first frees the name user; renaming before this drop would fail because
                // the name is still taken.
                database.execSQL("DROP TABLE user")

                database.execSQL("ALTER TABLE user_account_temporary RENAME TO user")
            }
        }

        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                val columnExists = doesColumnExistInTable(
                    database,
                    "reader",
                    "imageurlv2"
                )
                if (columnExists) return

                // Added as a nullable column with no default, so existing reader rows get NULL.
                database.execSQL("ALTER TABLE reader ADD COLUMN imageurlv2 TEXT")
            }
        }

        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                val columnExists = doesColumnExistInTable(
                    database,
                    "reader",
                    "aiStrictness"
                )
                if (columnExists) return

                database.execSQL("ALTER TABLE reader ADD COLUMN aiStrictness TEXT")
            }
        }

        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(database: SupportSQLiteDatabase) {
                val columnExists = doesColumnExistInTable(
                    database,
                    "reader",
                    "mpdaInSeconds"
                )
                if (columnExists) return

                database.execSQL("ALTER TABLE reader ADD COLUMN mpdaInSeconds INTEGER")
            }
        }

        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(database: SupportSQLiteDatabase) {
                val columnExists = doesColumnExistInTable(
                    database,
                    "reader",
                    "totalNumberOfStar"
                )
                if (columnExists) return

                database.execSQL("ALTER TABLE reader ADD COLUMN totalNumberOfStar INTEGER")
            }
        }

        /**
         * Builds the database on the first call only; later calls return the cached instance and
         * ignore their context argument.
         */
        fun getInstance(context: Context): ReadabilityDatabase {
            if (databaseInstance == null) {
                databaseInstance =
                    Room.databaseBuilder(
                        context,
                        ReadabilityDatabase::class.java,
                        DATABASE_NAME
                    ).addMigrations(
                        MIGRATION_1_2,
                        MIGRATION_2_3,
                        MIGRATION_3_4,
                        MIGRATION_4_5,
                        MIGRATION_5_6,
                        MIGRATION_6_7,
                        MIGRATION_7_8
                    )
                        .build()
            }
            // Non-null here because the branch above assigns it whenever it was null.
            return databaseInstance!!
        }

        private fun doesColumnExistInTable(
            db: SupportSQLiteDatabase,
            tableName: String,
            columnToCheck: String
        ): Boolean {
            return try {
                // LIMIT 0 returns no rows but the cursor still lists every column name, and
                // getColumnIndex gives -1 for a name that is absent; use closes the cursor
                // afterwards.
                db.query("SELECT * FROM $tableName LIMIT 0").use { cursor ->
                    cursor.getColumnIndex(columnToCheck) != -1
                }
            } catch (exception: Exception) {
                // Any failure, such as a missing table, is reported as the column being absent, so
                // the caller goes on to run its ALTER.
                false
            }
        }
    }
}
