/*
 * The replacement's seed data (stubs/seed.json): site settings, genres, works with their chapter
 * prices, banners, notices, pay packages, lucky pools and one demo account.
 */
package one.yymh.app.stubs

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class Seed(val json: JSONObject) {
    companion object {
        fun load(): Seed = Seed(JSONObject(File(System.getProperty("stub.seed", "stubs/seed.json")).readText()))
    }
}

internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
