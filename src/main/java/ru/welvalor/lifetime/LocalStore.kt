/*
 * Keeps an app's records in an SQLite table as cipher-encrypted JSON, each row tagged with the
 * owner of the active profile, and serves bundled JSON model assets. The owner getter reads the
 * single active_profile row once and caches it, so every read, write and delete is limited to that
 * owner. saveForecast links a forecast to its input snapshot, and the migration from version 1
 * assigns existing rows to the last signed-in account.
 */
package ru.welvalor.lifetime

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.BufferedReader
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class LocalStore(
    context: Context,
    private val cipher: PayloadCipher = DeviceCipher(),
    profileOwner: String? = null,
) : SQLiteOpenHelper(context, "lifetime.db", null, 2) {
    private val appContext = context.applicationContext.also(DeviceCipher::install)
    private var selectedOwner: String? = profileOwner
    /**
     * Falls back to an empty string when active_profile has no row, and caches whatever it read so
     * later calls skip the query; activateAccount and logout keep this cache in step with the
     * table.
     */
    private val owner: String
        get() = selectedOwner ?: readableDatabase.rawQuery(
            "SELECT owner FROM active_profile LIMIT 1",
            null,
        ).use { if (it.moveToFirst()) it.getString(0) else "" }.also { selectedOwner = it }

    fun accountId() = owner

    /**
     * active_profile holds one row, so the UPDATE replaces the owner rather than adding a second
     * one.
     */
    fun activateAccount(accountId: String) {
        require(accountId.isNotBlank()) { "Не удалось определить профиль" }
        writableDatabase.execSQL("UPDATE active_profile SET owner=?", arrayOf(accountId))
        selectedOwner = accountId
    }

    /**
     * The owner is read for the delete before active_profile is cleared; in the other order only
     * rows of the empty owner would be deleted.
     */
    fun logout() {
        writableDatabase.delete(
            "entry",
            "owner=? AND kind IN ('auth','installation')",
            arrayOf(owner),
        )
        writableDatabase.execSQL("UPDATE active_profile SET owner='' ")
        selectedOwner = ""
    }

    fun lifeTables(): JSONObject = PopulationCatalog.load(appContext)

    fun jointRiskModel(): JSONObject = JSONObject(
        appContext.assets.open("joint_risk.json").bufferedReader().use(BufferedReader::readText)
    )

    fun personalRiskModel(): JSONObject = JSONObject(
        appContext.assets.open("personal_risk.json").bufferedReader().use(BufferedReader::readText)
    )

    override fun onConfigure(db: SQLiteDatabase) = db.setForeignKeyConstraintsEnabled(true)

    /**
     * active_profile is seeded with one empty-owner row so that later UPDATE statements always
     * have a row to change.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE entry (id TEXT PRIMARY KEY, kind TEXT NOT NULL,
            created_at TEXT NOT NULL, payload TEXT NOT NULL, unique_key TEXT UNIQUE,
            owner TEXT NOT NULL DEFAULT '')"""
        )
        db.execSQL("CREATE TABLE active_profile (owner TEXT NOT NULL)")
        db.execSQL("INSERT INTO active_profile VALUES ('')")
        db.execSQL("CREATE INDEX entry_kind_date ON entry(kind, created_at)")
        // Deleting either the forecast entry or its snapshot entry removes the link row; the
        // cascade relies on the foreign keys that onConfigure enables.
        db.execSQL(
            """CREATE TABLE forecast_link (forecast_id TEXT PRIMARY KEY REFERENCES entry(id) ON DELETE CASCADE,
            snapshot_id TEXT NOT NULL REFERENCES entry(id) ON DELETE CASCADE)"""
        )
    }

    /**
     * Only the step from version 1 to 2 is handled; any other pair of versions throws instead of
     * dropping data.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        check(oldVersion == 1 && newVersion == 2) {
            "Explicit non-destructive migration required from $oldVersion to $newVersion"
        }
        // Takes account_id from the newest auth entry, with rowid breaking ties on equal
        // timestamps, or an empty string when there is no such entry or field.
        val previous = db.rawQuery(
            "SELECT payload FROM entry WHERE kind='auth' ORDER BY created_at DESC,rowid DESC LIMIT 1",
            null,
        ).use {
            if (!it.moveToFirst()) ""
            else JSONObject(cipher.decrypt(it.getString(0))).optString("account_id")
        }
        db.execSQL("ALTER TABLE entry ADD COLUMN owner TEXT NOT NULL DEFAULT ''")
        // Prefixes existing unique keys with the owner to match the format append writes, so a key
        // "k" under account "a1" becomes "a1:k", and NULL keys stay NULL.
        db.execSQL(
            "UPDATE entry SET owner=?,unique_key=CASE WHEN unique_key IS NULL THEN NULL ELSE ? || ':' || unique_key END",
            arrayOf(previous, previous),
        )
        db.execSQL("CREATE TABLE active_profile (owner TEXT NOT NULL)")
        db.execSQL("INSERT INTO active_profile VALUES (?)", arrayOf(previous))
    }

    /**
     * Because the unique key is stored as "owner:key", the same key may exist once per owner; a
     * second insert for the same owner makes insertOrThrow throw.
     */
    fun append(kind: String, payload: JSONObject, uniqueKey: String? = null): String {
        val id = UUID.randomUUID().toString()
        writableDatabase.insertOrThrow("entry", null, ContentValues().apply {
            put("id", id); put("kind", kind); put("created_at", Instant.now().toString())
            put("payload", cipher.encrypt(payload.toString())); put("owner", owner)
            uniqueKey?.let { put("unique_key", "$owner:$it") }
        })
        return id
    }

    /**
     * Newest entries come first, and rowid orders entries that were created within the same
     * timestamp string.
     */
    fun all(kind: String? = null): List<StoredEntry> = buildList {
        readableDatabase.query(
            "entry",
            arrayOf("id", "kind", "created_at", "payload"),
            if (kind == null) "owner=?" else "owner=? AND kind=?",
            if (kind == null) arrayOf(owner) else arrayOf(owner, kind),
            null,
            null,
            "created_at DESC, rowid DESC",
        ).use {
            while (it.moveToNext()) add(
                StoredEntry(
                    it.getString(0),
                    it.getString(1),
                    it.getString(2),
                    JSONObject(cipher.decrypt(it.getString(3))),
                )
            )
        }
    }

    fun latest(kind: String): StoredEntry? = readableDatabase.query(
        "entry",
        arrayOf("id", "kind", "created_at", "payload"),
        "owner=? AND kind=?",
        arrayOf(owner, kind),
        null,
        null,
        "created_at DESC, rowid DESC",
        "1",
    ).use {
        if (!it.moveToFirst()) null else StoredEntry(
            it.getString(0),
            it.getString(1),
            it.getString(2),
            JSONObject(cipher.decrypt(it.getString(3))),
        )
    }

    /**
     * Matching on owner and kind as well as id means an id belonging to another profile or kind
     * yields null.
     */
    fun entry(id: String, kind: String): StoredEntry? = readableDatabase.query(
        "entry",
        arrayOf("id", "kind", "created_at", "payload"),
        "owner=? AND id=? AND kind=?",
        arrayOf(owner, id, kind),
        null,
        null,
        null,
        "1",
    ).use {
        if (!it.moveToFirst()) null else StoredEntry(
            it.getString(0),
            it.getString(1),
            it.getString(2),
            JSONObject(cipher.decrypt(it.getString(3))),
        )
    }

    fun removePhoto() {
        writableDatabase.delete(
            "entry",
            "owner=? AND kind='profile_photo'",
            arrayOf(owner),
        )
    }

    /**
     * Both appends use the same writableDatabase, so they run inside this transaction, and if the
     * link insert fails neither entry is kept. The caller's forecast object is changed, because it
     * gains input_snapshot_id.
     */
    fun saveForecast(snapshot: JSONObject, forecast: JSONObject): String {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val snapshotId = append("input_snapshot", snapshot)
            forecast.put("input_snapshot_id", snapshotId)
            val forecastId = append("forecast", forecast)
            db.execSQL("INSERT INTO forecast_link VALUES (?,?)", arrayOf(forecastId, snapshotId))
            db.setTransactionSuccessful()
            return forecastId
        } finally { db.endTransaction() }
    }

    /**
     * Credential-like kinds are left out, and the order is reversed from the newest-first result
     * of all(), so entries are listed oldest first.
     */
    fun exportJson(): String {
        val result = JSONObject().put("format", "lifetime-local-export-v1").put("exported_at", Instant.now().toString())
        val rows = JSONArray()
        all()
            .filterNot { it.kind == "auth" || it.kind == "installation" }
            .reversed()
            .forEach { rows.put(JSONObject().put("id", it.id).put("kind", it.kind).put("created_at", it.createdAt).put("payload", it.payload)) }
        return result.put("entries", rows).toString(2)
    }

    fun eraseAll() {
        // secure_delete is switched on before the delete so that SQLite overwrites the freed
        // content, and VACUUM then rewrites the file without the freed pages.
        writableDatabase.rawQuery("PRAGMA secure_delete=ON", null).use { it.moveToFirst() }
        writableDatabase.delete("entry", "owner=?", arrayOf(owner))
        // Rebuild the database file after deleting the rows.
        writableDatabase.execSQL("VACUUM")
    }
}
