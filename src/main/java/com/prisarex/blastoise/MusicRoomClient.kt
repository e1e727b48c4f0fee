/*
 * Talks to a music-room server over HTTP and one WebSocket, turns its JSON replies into model
 * objects, and hands them to a Listener. Each REST method builds its request through request(),
 * which adds the User-Agent and the session cookie held in SessionStore, then enqueues it on one
 * shared OkHttp client. Replies arrive on OkHttp's background threads, pass through captureCookie
 * in the methods that call it, and end in Listener callbacks. Every call shares that one cookie,
 * so a sign-in has to set it before later calls can carry it. connectChannel opens the socket for
 * one channel, fetches that channel's state once the socket opens, and routes later pushes through
 * handleSocketMessage; the send methods reach the server only while that socket is set.
 */
package com.prisarex.blastoise

import android.content.Context
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

class MusicRoomClient(
    private val context: Context,
    private val listener: Listener,
) {
    /**
     * Every callback is invoked from OkHttp's dispatcher or WebSocket threads, not the main
     * thread, so implementations must move UI work to the main thread themselves.
     */
    interface Listener {
        fun onStatus(message: String)
        fun onError(message: String)
        fun onDebug(message: String)
        /**
         * Receives null whenever the session is dropped: on logout, or when the auth check fails
         * or returns no user.
         */
        fun onAuth(user: UserSession?)
        fun onChannels(channels: List<ChannelInfo>)
        fun onLibrary(tracks: List<Track>)
        fun onPlaylists(playlists: PlaylistBundle)
        fun onPlaylistDetail(playlist: Playlist)
        fun onChannelState(state: ChannelState)
        fun onSwitched(channelId: String)
    }

    /**
     * One client serves both REST calls and the WebSocket. A read timeout of 0 disables the read
     * deadline, so an idle but open socket is never dropped for silence.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()

    /**
     * Volatile because the caller's thread writes it while OkHttp's socket threads read it to tell
     * the current socket from a replaced one.
     */
    @Volatile private var socket: WebSocket? = null

    /**
     * Sends a normal closure (1000) and clears the field, so later sendAction, sendSeek and
     * sendJump calls do nothing until connectChannel runs again.
     */
    fun close() {
        socket?.close(1000, "closing")
        socket = null
    }

    fun login(username: String, password: String) {
        listener.onDebug("POST /api/auth/login")
        client.newCall(request("/api/auth/login")
            .post(JSONObject().put("username", username).put("password", password).toString().toRequestBody("application/json".toMediaType()))
            .build()
        ).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                listener.onDebug("login failure: ${e.message ?: "network error"}")
                listener.onError("Login failed: ${e.message ?: "network error"}")
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response body on every path, including the early return on a
                // failed status.
                response.use {
                    // The cookie is captured before the status check, so a Set-Cookie on an error
                    // reply still updates the stored session.
                    captureCookie(it)
                    listener.onDebug("login HTTP ${it.code}; cookie=${SessionStore.cookieHeader.isNotBlank()}")
                    if (!it.isSuccessful) {
                        listener.onError("Login failed: HTTP ${it.code}")
                        return
                    }
                    // On success the body is parsed to a UserSession and the cookie is saved.
                    // loadMe then asks the server again, which confirms the new cookie works.
                    val json = JSONObject(it.body!!.string())
                    listener.onAuth(json.toUserSession())
                    SessionStore.save(context)
                    listener.onStatus("Signed in")
                    loadMe()
                }
            }
        })
    }

    fun signup(username: String, password: String) {
        listener.onDebug("POST /api/auth/signup")
        client.newCall(request("/api/auth/signup")
            .post(JSONObject().put("username", username).put("password", password).toString().toRequestBody("application/json".toMediaType()))
            .build()
        ).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                listener.onDebug("signup failure: ${e.message ?: "network error"}")
                listener.onError("Signup failed: ${e.message ?: "network error"}")
            }

            override fun onResponse(call: Call, response: Response) {
                // Follows the same path as login: capture the cookie, parse the user, save, then
                // confirm with loadMe.
                response.use {
                    captureCookie(it)
                    listener.onDebug("signup HTTP ${it.code}; cookie=${SessionStore.cookieHeader.isNotBlank()}")
                    if (!it.isSuccessful) {
                        listener.onError("Signup failed: HTTP ${it.code}")
                        return
                    }
                    val json = JSONObject(it.body!!.string())
                    listener.onAuth(json.toUserSession())
                    SessionStore.save(context)
                    listener.onStatus("Signed up")
                    loadMe()
                }
            }
        })
    }

    fun logout() {
        listener.onDebug("POST /api/auth/logout")
        // The body is an empty JSON object, because the request needs a body for POST.
        client.newCall(request("/api/auth/logout").post("{}".toRequestBody("application/json".toMediaType())).build()).enqueue(object : Callback {
            // A network failure still signs the user out locally: the cookie is cleared and saved,
            // so the app never stays signed in just because the server could not be reached.
            override fun onFailure(call: Call, e: IOException) {
                listener.onDebug("logout failure: ${e.message ?: "network error"}")
                SessionStore.cookieHeader = ""
                SessionStore.save(context)
                listener.onAuth(null)
                listener.onStatus("Signed out")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // Any cookie the server sends is captured first, but the next line overwrites
                    // it with an empty value, so the local sign-out wins either way.
                    captureCookie(it)
                    SessionStore.cookieHeader = ""
                    SessionStore.save(context)
                    listener.onDebug("logout HTTP ${it.code}")
                    listener.onAuth(null)
                    listener.onStatus("Signed out")
                }
            }
        })
    }

    /**
     * Checks whether the stored cookie still maps to a user. Both a non-2xx reply and a 2xx body
     * with no "user" object clear the cookie and report the session as signed out.
     */
    fun loadMe() {
        listener.onDebug("GET /api/auth/me")
        client.newCall(request("/api/auth/me").build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                listener.onDebug("me failure: ${e.message ?: "network error"}")
                listener.onError("Auth check failed: ${e.message ?: "network error"}")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    captureCookie(it)
                    listener.onDebug("me HTTP ${it.code}; cookie=${SessionStore.cookieHeader.isNotBlank()}")
                    if (!it.isSuccessful) {
                        SessionStore.cookieHeader = ""
                        SessionStore.save(context)
                        listener.onAuth(null)
                        listener.onStatus("Sign in required")
                        return
                    }
                    val json = JSONObject(it.body!!.string())
                    // optJSONObject returns null when the key is missing or is not an object, so a
                    // body such as {"user": null} counts as signed out.
                    if (json.optJSONObject("user") == null) {
                        SessionStore.cookieHeader = ""
                        listener.onAuth(null)
                        listener.onStatus("Sign in required")
                    } else {
                        listener.onAuth(json.toUserSession())
                    }
                    // Runs in both branches, so a cleared cookie and any cookie refreshed by
                    // captureCookie are saved alike.
                    SessionStore.save(context)
                }
            }
        })
    }

    /**
     * The base URL is logged so the debug output shows which server the list came from.
     */
    fun loadChannels() {
        listener.onDebug("GET /api/channels ${SessionStore.serverBaseUrl}")
        client.newCall(request("/api/channels").build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                listener.onDebug("channels failure: ${e.message ?: "network error"}")
                listener.onError("Could not load channels: ${e.message ?: "network error"}")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    captureCookie(it)
                    // Saves before the status check, so a cookie the server rotates on an error
                    // reply is kept too.
                    SessionStore.save(context)
                    listener.onDebug("channels HTTP ${it.code}; cookie=${SessionStore.cookieHeader.isNotBlank()}")
                    if (!it.isSuccessful) {
                        listener.onError("Could not load channels: HTTP ${it.code}")
                        return
                    }
                    // The top-level body must be a JSON array; a JSON object here makes the
                    // JSONArray constructor throw.
                    val channels = JSONArray(it.body!!.string()).toChannels()
                    listener.onDebug("channels parsed: ${channels.size}")
                    listener.onChannels(channels)
                    listener.onStatus("Loaded ${channels.size} channel(s)")
                }
            }
        })
    }

    fun loadLibrary() {
        listener.onDebug("GET /api/library")
        client.newCall(request("/api/library").build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                listener.onDebug("library failure: ${e.message ?: "network error"}")
                listener.onError("Could not load library: ${e.message ?: "network error"}")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    captureCookie(it)
                    SessionStore.save(context)
                    listener.onDebug("library HTTP ${it.code}; cookie=${SessionStore.cookieHeader.isNotBlank()}")
                    if (!it.isSuccessful) {
                        listener.onError("Could not load library: HTTP ${it.code}")
                        return
                    }
                    val tracks = JSONArray(it.body!!.string()).toTracks()
                    listener.onDebug("library parsed: ${tracks.size}")
                    listener.onLibrary(tracks)
                }
            }
        })
    }

    fun loadPlaylists() {
        listener.onDebug("GET /api/playlists")
        client.newCall(request("/api/playlists").build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                listener.onDebug("playlists failure: ${e.message ?: "network error"}")
                listener.onError("Could not load playlists: ${e.message ?: "network error"}")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    captureCookie(it)
                    SessionStore.save(context)
                    listener.onDebug("playlists HTTP ${it.code}; cookie=${SessionStore.cookieHeader.isNotBlank()}")
                    if (!it.isSuccessful) {
                        listener.onError("Could not load playlists: HTTP ${it.code}")
                        return
                    }
                    val json = JSONObject(it.body!!.string())
                    // optJSONArray gives null for a missing "mine" or "shared" key, and that null
                    // is passed straight to toPlaylists.
                    val playlists = PlaylistBundle(
                        mine = json.optJSONArray("mine").toPlaylists(),
                        shared = json.optJSONArray("shared").toPlaylists()
                    )
                    listener.onDebug("playlists parsed: mine=${playlists.mine.size} shared=${playlists.shared.size}")
                    listener.onPlaylists(playlists)
                }
            }
        })
    }

    /**
     * playlistId is put into the path as given, without encoding.
     */
    fun loadPlaylist(playlistId: String) {
        listener.onDebug("GET /api/playlists/$playlistId")
        client.newCall(request("/api/playlists/$playlistId").build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                listener.onDebug("playlist detail failure: ${e.message ?: "network error"}")
                listener.onError("Could not load playlist: ${e.message ?: "network error"}")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    captureCookie(it)
                    SessionStore.save(context)
                    listener.onDebug("playlist detail HTTP ${it.code}")
                    if (!it.isSuccessful) {
                        listener.onError("Could not load playlist: HTTP ${it.code}")
                        return
                    }
                    listener.onPlaylistDetail(JSONObject(it.body!!.string()).toPlaylist())
                }
            }
        })
    }

    /**
     * The Cookie header is added only when a cookie is stored, so a signed-out client connects
     * without one.
     */
    fun connectChannel(channelId: String) {
        // The previous socket is closed with normal closure 1000 before the field is replaced. Its
        // listener ignores the events it fires once another socket has taken the field.
        socket?.close(1000, "switching")
        listener.onDebug("WS connecting channel=$channelId")
        val requestBuilder = Request.Builder()
            .url(SessionStore.wsUrl(channelId))
            .header("User-Agent", SessionStore.userAgent)
        if (SessionStore.cookieHeader.isNotBlank()) {
            requestBuilder.header("Cookie", SessionStore.cookieHeader)
        }
        socket = client.newWebSocket(requestBuilder.build(), object : WebSocketListener() {
            // Unlike the other socket callbacks, onOpen does not check whether this socket is
            // still the current one, so it loads state for whichever channel it was opened for.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                listener.onDebug("WS open HTTP ${response.code}")
                listener.onStatus("Connected")
                loadChannelState(channelId)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Events are dropped only when the field holds a different socket. After close()
                // sets it to null, events still arriving from the old socket are handled.
                if (socket != null && webSocket !== socket) return
                handleSocketMessage(text)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (socket != null && webSocket !== socket) return
                listener.onDebug("WS failure ${response?.code ?: "-"}: ${t.message ?: "websocket error"}")
                listener.onError("Disconnected: ${t.message ?: "websocket error"}")
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (socket != null && webSocket !== socket) return
                listener.onDebug("WS closed $code $reason")
                listener.onStatus("Disconnected")
            }
        })
    }

    /**
     * The action string goes out unchecked as {"action": action}; when no socket is set the send
     * is skipped, though the debug line is still logged.
     */
    fun sendAction(action: String) {
        listener.onDebug("WS send action=$action")
        socket?.send(JSONObject().put("action", action).toString())
    }

    fun sendSeek(timestamp: Double) {
        // The timestamp is logged with one decimal, for example 12.34 as 12.3, but it is sent at
        // full precision.
        listener.onDebug("WS send seek=${String.format("%.1f", timestamp)}")
        socket?.send(JSONObject().put("action", "seek").put("timestamp", timestamp).toString())
    }

    fun sendJump(index: Int) {
        listener.onDebug("WS send jump=$index")
        socket?.send(JSONObject().put("action", "jump").put("index", index).toString())
    }

    /**
     * No cookie is captured here, and a success does not reload channel state. A 403 is reported
     * apart from other failures, as "Mode denied".
     */
    fun setPlaybackMode(channelId: String, mode: String) {
        listener.onDebug("POST /api/channels/$channelId/mode $mode")
        client.newCall(request("/api/channels/$channelId/mode")
            .post(JSONObject().put("mode", mode).toString().toRequestBody("application/json".toMediaType()))
            .build()
        ).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                listener.onDebug("mode failure: ${e.message ?: "network error"}")
                listener.onError("Mode failed: ${e.message ?: "network error"}")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    listener.onDebug("mode HTTP ${it.code}")
                    if (it.code == 403) listener.onError("Mode denied") else if (!it.isSuccessful) listener.onError("Mode failed: HTTP ${it.code}") else listener.onStatus("Mode set")
                }
            }
        })
    }

    /**
     * Does nothing for an empty list. With insertAt the tracks go in at that position, otherwise
     * the server decides where they go.
     */
    fun addTracksToQueue(channelId: String, trackIds: List<String>, insertAt: Int? = null) {
        if (trackIds.isEmpty()) return
        listener.onDebug("PATCH /api/channels/$channelId/queue add=${trackIds.size}${insertAt?.let { " insertAt=$it" } ?: ""}")
        // For example, ids ["a","b"] with insertAt 0 give {"add":["a","b"],"insertAt":0}, and
        // success reports "Play next queued"; without insertAt the body has no insertAt key and
        // success reports "Queued 2".
        val body = JSONObject().put("add", JSONArray(trackIds))
        insertAt?.let { body.put("insertAt", it) }
        client.newCall(request("/api/channels/$channelId/queue")
            .patch(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        ).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                listener.onDebug("queue add failure: ${e.message ?: "network error"}")
                listener.onError("Queue failed: ${e.message ?: "network error"}")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    listener.onDebug("queue add HTTP ${it.code}")
                    if (it.code == 403) {
                        listener.onError("Queue denied")
                    } else if (!it.isSuccessful) {
                        listener.onError("Queue failed: HTTP ${it.code}")
                    } else {
                        listener.onStatus(if (insertAt == null) "Queued ${trackIds.size}" else "Play next queued")
                        // After a successful change, both the channel state and the channel list
                        // are fetched again so the UI sees the new queue and any changed channel
                        // summary.
                        reloadAfterQueueChange(channelId)
                    }
                }
            }
        })
    }

    /**
     * indices are positions in the channel queue and are sent in the order given, as
     * {"remove":[...]}; an empty list returns before any request.
     */
    fun removeTracksFromQueue(channelId: String, indices: List<Int>) {
        if (indices.isEmpty()) return
        listener.onDebug("PATCH /api/channels/$channelId/queue remove=${indices.size}")
        client.newCall(request("/api/channels/$channelId/queue")
            .patch(JSONObject().put("remove", JSONArray(indices)).toString().toRequestBody("application/json".toMediaType()))
            .build()
        ).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                listener.onDebug("queue remove failure: ${e.message ?: "network error"}")
                listener.onError("Queue remove failed: ${e.message ?: "network error"}")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    listener.onDebug("queue remove HTTP ${it.code}")
                    if (it.code == 403) {
                        listener.onError("Queue denied")
                    } else if (!it.isSuccessful) {
                        listener.onError("Queue remove failed: HTTP ${it.code}")
                    } else {
                        listener.onStatus("Removed from queue")
                        reloadAfterQueueChange(channelId)
                    }
                }
            }
        })
    }

    /**
     * Failures here go only to onDebug and never to onError, because this fetch runs in the
     * background after a socket opens or a queue changes.
     */
    private fun loadChannelState(channelId: String) {
        listener.onDebug("GET /api/channels/$channelId")
        client.newCall(request("/api/channels/$channelId").build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                listener.onDebug("channel state failure: ${e.message ?: "network error"}")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) {
                        listener.onDebug("channel state HTTP ${it.code}")
                        return
                    }
                    val json = JSONObject(it.body!!.string())
                    // The logged queue size is 0 when the "queue" key is missing.
                    listener.onDebug("channel state HTTP ${it.code}; queue=${json.optJSONArray("queue")?.length() ?: 0}")
                    listener.onChannelState(json.toChannelState())
                }
            }
        })
    }

    /**
     * Two independent requests are enqueued, so their replies can arrive in either order.
     */
    private fun reloadAfterQueueChange(channelId: String) {
        loadChannelState(channelId)
        loadChannels()
    }

    /**
     * A message with an empty or missing "type" is a full channel-state push. Messages with a type
     * are control events, and types not listed are only logged.
     */
    private fun handleSocketMessage(text: String) {
        val json = JSONObject(text)
        val type = json.optString("type", "")
        // For example, {"track":{"title":"X"}} logs "state track=X", a message with neither type
        // nor track logs "state", and {"type":"kick"} logs "type=kick".
        val summary = when {
            type.isNotBlank() -> "type=$type"
            json.has("track") -> "state track=${json.optJSONObject("track")?.optString("title", "unknown") ?: "none"}"
            else -> "state"
        }
        listener.onDebug("WS message $summary")
        // A blank but non-empty type such as " " is not summarised as a type above, and it falls
        // to the else branch here, so it is ignored rather than read as state.
        when (type) {
            "kick" -> listener.onError("Disconnected: ${json.optString("reason", "kicked")}")
            "switched" -> listener.onSwitched(json.optString("channelId"))
            "channel_list" -> {
                // A missing "channels" array becomes an empty list, so listeners get an empty
                // channel list instead of null.
                val channels = json.optJSONArray("channels")?.toChannels().orEmpty()
                listener.onChannels(channels)
            }
            "error" -> listener.onError(json.optString("message", "Server error"))
            "" -> listener.onChannelState(json.toChannelState())
            else -> listener.onDebug("ignored server event type=$type")
        }
    }

    /**
     * Returns a builder rather than a request, so each caller can add POST or PATCH before
     * build(); a builder left without a method sends GET.
     */
    private fun request(path: String): Request.Builder {
        return Request.Builder()
            .url(SessionStore.httpUrl(path))
            .header("User-Agent", SessionStore.userAgent)
            .apply {
                // The cookie is read when the request is built, so a request built right after
                // login carries the newly captured session.
                if (SessionStore.cookieHeader.isNotBlank()) header("Cookie", SessionStore.cookieHeader)
            }
    }

    // Keeps the session cookie from Set-Cookie; an empty session value clears it.
    private fun captureCookie(response: Response) {
        // Only the name=value part before the first semicolon is kept. For example,
        // "blastoise_session=abc; Path=/; HttpOnly" becomes "blastoise_session=abc".
        val cookies = response.headers("Set-Cookie")
            .map { it.substringBefore(";") }
        val session = cookies.firstOrNull { it.startsWith("blastoise_session=") }
        // When no Set-Cookie names this cookie, the stored value stays unchanged.
        // "blastoise_session=; Max-Age=0" reduces to the bare name and clears it.
        if (session != null) SessionStore.cookieHeader = if (session == "blastoise_session=") "" else session
    }
}
