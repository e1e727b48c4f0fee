/*
 * Base class for the service tests. startService saves the server URL and a cookie into
 * SharedPreferences and creates PlaybackService. await, settle and advanceClock then drive the
 * main looper so the work the service posts there runs, and tests read results from
 * PlaybackBridge.snapshot. call and login reach the server directly through OkHttp, as a second
 * client would.
 */
package com.prisarex.blastoise

import android.content.Context
import android.os.Looper
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubserver.MusicRoomServer

/**
 * Runs PlaybackService as the app joins it, against the stand-in server: in-process on a free port,
 * or the one that -Dblastoise.server names.
 */
@RunWith(RobolectricTestRunner::class)
abstract class ServiceTest {
    protected val http = OkHttpClient()
    /**
     * Null when an outside server is used, so stopAll shuts down only a server it started.
     */
    private var server: MusicRoomServer? = null
    /**
     * Kept so stopAll can destroy the service after each test, which runs its onDestroy.
     */
    private var controller: ServiceController<PlaybackService>? = null
    protected lateinit var serverUrl: String
    protected val snapshot: PlaybackSnapshot
        get() = PlaybackBridge.snapshot

    @Before
    fun startServer() {
        serverUrl = System.getProperty("blastoise.server") ?: MusicRoomServer().also { it.start(); server = it }.url
    }

    @After
    fun stopAll() {
        controller?.destroy()
        server?.shutdown()
    }

    protected fun startService(cookie: String = ""): PlaybackService {
        // Written with commit before create, so the service finds the URL and cookie when it
        // starts; an empty cookie means no saved session.
        RuntimeEnvironment.getApplication().getSharedPreferences("blastoise", Context.MODE_PRIVATE).edit()
            .putString("serverBaseUrl", serverUrl)
            .putString("cookieHeader", cookie)
            .commit()
        return Robolectric.buildService(PlaybackService::class.java).also { controller = it }.create().get()
    }

    protected fun signedIntoRoom(username: String = "admin", password: String = "$username-pass"): PlaybackService {
        val service = startService()
        service.signIn(serverUrl, username, password)
        await("$username in the default room") {
            it.currentChannelId == "main" && it.playbackState == "ready" && it.libraryLoaded && it.selectedPlaylist != null
        }
        settle()
        return service
    }

    /** Runs the main looper's due messages one at a time until a published snapshot matches. */
    protected fun await(what: String, condition: (PlaybackSnapshot) -> Boolean): PlaybackSnapshot {
        val looper = shadowOf(Looper.getMainLooper())
        // The 10 s deadline is wall-clock time, not the looper's clock.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            if (condition(snapshot)) return snapshot
            // While the looper is idle, the short sleep lets OkHttp and player loader threads post
            // their results.
            if (looper.isIdle) Thread.sleep(2) else looper.runOneTask()
        }
        throw AssertionError("Timed out waiting for $what; last snapshot: $snapshot")
    }

    /** Runs due messages until none has come for 300 ms, so late answers of the sign-in are in. */
    protected fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() - quietSince < 300) {
            // Each task run resets quietSince, so settle ends only after 300 ms in which no task
            // ran.
            if (looper.isIdle) Thread.sleep(2) else looper.runOneTask().also { quietSince = System.currentTimeMillis() }
        }
    }

    /**
     * Moves the main looper's clock forward and runs what falls due, firing backoff timers and
     * track ends without real waiting.
     */
    protected fun advanceClock(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS)

    /** Calls the server directly, as another client would; returns the status code. */
    protected fun call(method: String, path: String, cookie: String): Int {
        val request = Request.Builder().url(serverUrl + path).header("Cookie", cookie)
            .method(method, if (method == "GET") null else "{}".toRequestBody("application/json".toMediaType()))
            .build()
        return http.newCall(request).execute().use { it.code }
    }

    protected fun login(username: String): String {
        val request = Request.Builder().url("$serverUrl/api/auth/login")
            .post(JSONObject().put("username", username).put("password", "$username-pass").toString().toRequestBody("application/json".toMediaType()))
            .build()
        // Keeps only the name=value part of Set-Cookie, ready for a Cookie header; a response
        // without that header throws.
        return http.newCall(request).execute().use { it.header("Set-Cookie")!!.substringBefore(';') }
    }
}
