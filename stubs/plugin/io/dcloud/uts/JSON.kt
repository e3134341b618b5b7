/* Stand-in for the uni-app runtime (io.dcloud.uts): its JSON object, objects built from pairs, and a JSON value's toString(radix). */
package io.dcloud.uts

import org.json.JSONArray
import org.json.JSONObject

object JSON {
  fun stringify(value: Any?): String? = JSONArray().put(value).toString().let { it.substring(1, it.length - 1) }
}

fun _uO(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().apply { pairs.forEach { put(it.first, it.second) } }

/** A string stays itself; a whole number is written in the given radix. */
fun Any?.toString(radix: Number): String = when (this) {
  is Int, is Long, is Short, is Byte -> (this as Number).toLong().toString(radix.toInt())
  else -> toString()
}
