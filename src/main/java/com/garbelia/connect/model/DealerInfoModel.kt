package com.garbelia.connect.model

import android.os.Handler
import android.os.Looper
import java.net.URL
import java.util.Collections
import org.json.JSONException
import org.json.JSONObject

/**
 * Cache keyed by dealer id. A stored null marks a dealer whose response could not be parsed, so it
 * is not requested again.
 */
private val knownInfo: MutableMap<String?, DealerInfo?> = Collections.synchronizedMap(mutableMapOf())

fun fetchDealerInfo(dealerId: String?, callback: (info: DealerInfo?) -> Unit) {
    if (knownInfo.containsKey(dealerId))
        // A cache hit, including a cached null, answers at once on the calling thread.
        callback(knownInfo[dealerId])
    else if (dealerId == null) {
        callback(null)
    } else {
        Thread {
            try {
                val id = dealerId

                val urlString = "https://dealerdetails.example/DealerDetailInfo.svc/getdealerinfo.json/$id"
                // A server that never answers ends the lookup after 10 seconds, as any other failure.
                val doc = URL(urlString).openConnection()
                    .apply { connectTimeout = 10000; readTimeout = 10000 }
                    .inputStream.use { it.readBytes() }
                    .toString(Charsets.UTF_8)
                // Only the first entry of the result array is used.
                val json = JSONObject(doc).getJSONArray("getDealerInfoJSONResult").getJSONObject(0)
                // A null e-mail or phone is treated as a missing one.
                if (json.isNull("Email") || json.isNull("Phone")) throw JSONException("Email or Phone is null")

                knownInfo[id] = DealerInfo(
                    json.getString("Email"),
                    json.getString("Phone"),
                    json.getString("Title")
                )
            } catch (e: JSONException) {
                knownInfo[dealerId] = null
            } catch (e: Exception) {
                // other failures are not cached, so the lookup is retried next time
            }
            finally {
                // Every network lookup ends here on the main thread. After a non-JSON failure
                // nothing was cached, so the callback gets null.
                Handler(Looper.getMainLooper()).post {
                    callback(knownInfo[dealerId])
                }
            }
        }.start()
    }
}
