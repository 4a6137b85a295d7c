// Stand-in of the app's backend: the in-memory store, seeded from stubs/server/seed.json.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class Store {
    public final JsonObject db;

    Store(JsonObject db) {
        this.db = db;
    }

    public JsonArray table(String name) {
        if (!db.has(name)) db.add(name, new JsonArray());
        return db.getAsJsonArray(name);
    }

    /** The rows of a table that hold the given value under the key, compared as text. */
    public List<JsonObject> where(String table, String key, String value) {
        return where(table, row -> row.has(key) && !row.get(key).isJsonNull() && row.get(key).getAsString().equals(value));
    }

    public List<JsonObject> where(String table, Predicate<JsonObject> test) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement row : table(table)) if (test.test(row.getAsJsonObject())) rows.add(row.getAsJsonObject());
        return rows;
    }

    public JsonObject find(String table, String key, String value) {
        List<JsonObject> rows = where(table, key, value);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** One more than the largest number under the key in the table. */
    public int nextId(String table, String key) {
        int max = 0;
        for (JsonElement row : table(table)) max = Math.max(max, row.getAsJsonObject().get(key).getAsInt());
        return max + 1;
    }
}
