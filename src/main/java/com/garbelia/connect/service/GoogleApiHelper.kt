package com.garbelia.connect.service

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.garbelia.connect.util.SharedPreferencesUtil
import com.garbelia.connect.util.TimeSpan
import java.io.IOException
import java.util.concurrent.Executors
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Sends GoogleApiCommands over OkHttp on a background thread and answers on the main looper. A
 * 2xx reply that parses as BaseSuccess goes to success; anything else goes to failure, with a null
 * status code when no reply arrived. An expired access token is refreshed before a command that
 * needs auth.
 */
class GoogleApiHelper private constructor() {

    companion object {
        // Kotlin callers use both forms; the getter's JVM name keeps it apart from getInstance().
        @get:JvmName("instanceValue")
        val instance = GoogleApiHelper()

        fun getInstance() = instance
    }

    private val client = OkHttpClient()
    private val executor = Executors.newCachedThreadPool()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Where refreshed credentials are cached; null until setContext is called.
     */
    var applicationContext: Context? = null
        private set

    fun setContext(context: Context) {
        applicationContext = context.applicationContext
    }

    fun execute(
        command: GoogleApiCommand,
        success: (Result<BaseSuccess>) -> Unit,
        failure: (Result<BaseError>) -> Unit
    ) = send(command, success, failure, 0, client)

    /**
     * Tries up to retries more times while no reply arrives; timeout bounds each try.
     */
    fun execute(
        command: GoogleApiCommand,
        success: (Result<BaseSuccess>) -> Unit,
        failure: (Result<BaseError>) -> Unit,
        retries: Int,
        timeout: TimeSpan
    ) = send(command, success, failure, retries, client.newBuilder().callTimeout(timeout.offsetValue, timeout.timeUnit).build())

    private fun send(
        command: GoogleApiCommand,
        success: (Result<BaseSuccess>) -> Unit,
        failure: (Result<BaseError>) -> Unit,
        retries: Int,
        client: OkHttpClient
    ) {
        executor.execute {
            val answer: () -> Unit = try {
                if (command.requiresAuthHeader) refreshCredentialsIfExpired()
                // build() adds the auth header, so it runs once for all tries.
                val (code, body) = call(client, command.build(), retries)
                val reply = if (code in 200..299) decode<BaseSuccess>(body) else null
                if (reply != null) {
                    { success(Result(code, reply)) }
                } else {
                    { failure(Result(code, decode<BaseError>(body))) }
                }
            } catch (e: Exception) {
                // No reply: a network failure, or a URL that does not parse.
                { failure(Result.EmptyResult) }
            }
            mainHandler.post(answer)
        }
    }

    private fun call(client: OkHttpClient, request: Request, retries: Int): Pair<Int, String> {
        var triesLeft = retries
        while (true) {
            try {
                return client.newCall(request).execute().use { it.code to (it.body?.string() ?: "") }
            } catch (e: IOException) {
                if (triesLeft-- <= 0) throw e
            }
        }
    }

    private inline fun <reified T> decode(body: String): T? =
        try {
            json.decodeFromString<T>(body)
        } catch (e: Exception) {
            null
        }

    /**
     * A refused refresh keeps the old token, so the command itself reports the failure.
     */
    @Synchronized
    private fun refreshCredentialsIfExpired() {
        val credentials = GoogleCredentials.currentCredentials ?: return
        if (!credentials.hasAccessTokenExpired()) return

        val (code, body) = call(client, GoogleApiCommandFactory().refreshCredentials(credentials.refreshToken).build(), 0)
        val reply = decode<BaseSuccess>(body)?.takeIf { code in 200..299 } ?: return
        val auth = runCatching { json.decodeFromJsonElement<AuthSuccessResponse>(reply.data) }.getOrNull() ?: return
        val refreshed = GoogleCredentials(auth)
        GoogleCredentials.currentCredentials = refreshed
        applicationContext?.let { SharedPreferencesUtil(it).googleCachedCredentials = refreshed }
    }
}
