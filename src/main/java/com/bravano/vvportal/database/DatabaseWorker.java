/*
 * Static access to one private SQLite file with three tables keyed per member: messages stored as
 * JSON with a read flag, purchased items, and shelf entries. init must run before any other call;
 * MyApplication.onCreate does this. Every method uses the shared db on the caller's thread.
 */
package com.bravano.vvportal.database;

import android.content.Context;
import android.database.*;
import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.entity.Message;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.google.gson.*;

import java.util.ArrayList;

public class DatabaseWorker {
    private static SQLiteDatabase db;

    public static void init(Context context) {
        db = context.openOrCreateDatabase("vvportal.db", Context.MODE_PRIVATE, null);
        // The key (id, memberId) lets the same message id exist for different members and lets
        // INSERT OR REPLACE overwrite that member's copy.
        db.execSQL("CREATE TABLE IF NOT EXISTS message (id INTEGER, memberId INTEGER, readStatus INTEGER, json TEXT, PRIMARY KEY (id, memberId))");
        // This table has no key, so saveBuyList deletes a member's rows before inserting, to avoid
        // doubling the list.
        db.execSQL("CREATE TABLE IF NOT EXISTS buy (memberId INTEGER, itemId INTEGER, name TEXT)");
        // The key makes addShelf idempotent per member and item.
        db.execSQL("CREATE TABLE IF NOT EXISTS shelf (memberId INTEGER, itemId INTEGER, PRIMARY KEY (memberId, itemId))");
    }

    public static void saveMessages(int memberId, ArrayList<Message> messages) {
        for (Message msg : messages) {
            // Each message is written on its own, with no transaction, so a failure midway keeps
            // the rows written before it.
            db.execSQL("INSERT OR REPLACE INTO message VALUES (?, ?, ?, ?)",
                    new Object[]{msg.id, memberId, msg.readStatus, RequestWorker.gson.toJson(msg)});
        }
    }

    public static ArrayList<Message> getMessages(int memberId) {
        ArrayList<Message> messages = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT json, readStatus FROM message WHERE memberId = ? ORDER BY id", new String[]{String.valueOf(memberId)})) {
            while (c.moveToNext()) {
                // fromJson restores goods as a Book or a Series according to accessoryType.
                Message msg = Message.fromJson(JsonParser.parseString(c.getString(0)));
                // The column value overrides the readStatus inside the JSON, so setMessageReadById
                // takes effect without rewriting the JSON.
                msg.readStatus = c.getInt(1);
                messages.add(msg);
            }
        }
        return messages;
    }

    public static void setMessageReadById(int msgId, int memberId) {
        db.execSQL("UPDATE message SET readStatus = 0 WHERE id = ? AND memberId = ?", new Object[]{msgId, memberId});
    }

    public static int getUnreadCount(int memberId) {
        // Counts rows with readStatus 1, which means unread.
        return (int) DatabaseUtils.queryNumEntries(db, "message", "memberId = ? AND readStatus = 1", new String[]{String.valueOf(memberId)});
    }

    public static void saveBuyList(int memberId, JsonArray items) {
        // The delete and the inserts share no transaction; every item needs "id" and "name",
        // because a missing one makes get() return null and the getAs call then throws.
        db.execSQL("DELETE FROM buy WHERE memberId = ?", new Object[]{memberId});
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject();
            db.execSQL("INSERT INTO buy VALUES (?, ?, ?)", new Object[]{memberId, item.get("id").getAsInt(), item.get("name").getAsString()});
        }
    }

    public static boolean isBought(int memberId, int itemId) {
        return DatabaseUtils.queryNumEntries(db, "buy", "memberId = ? AND itemId = ?", new String[]{String.valueOf(memberId), String.valueOf(itemId)}) > 0;
    }

    public static String getBuyNames(int memberId) {
        // Names are joined with newlines; with no rows, group_concat yields NULL.
        return DatabaseUtils.stringForQuery(db, "SELECT group_concat(name, '\n') FROM buy WHERE memberId = ?", new String[]{String.valueOf(memberId)});
    }

    public static void addShelf(int memberId, int itemId) {
        // A duplicate (memberId, itemId) pair is silently ignored.
        db.execSQL("INSERT OR IGNORE INTO shelf VALUES (?, ?)", new Object[]{memberId, itemId});
    }
}
