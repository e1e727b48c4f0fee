// Stand-in for the music-room server that the app signs in to (outside code that no registry
// serves): the protocol in PROJECT.md on OkHttp's MockWebServer, HTTP and WebSocket on one port of
// 127.0.0.1, every answer computed from the state held here. Start it alone with
// `mvn test-compile exec:java -Dexec.args=PORT`; tests start it in-process on a free port.
package stubserver

import java.net.InetAddress
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds a whole music-room service in memory and serves it through one MockWebServer: HTTP routes
 * and room WebSockets read and change the same accounts, sessions, rooms and queues. A background
 * tick moves rooms to their next track, and every change to a room is pushed to the sockets open
 * on it.
 */
class MusicRoomServer {
    private class Account(
        val id: Int,
        val username: String,
        val password: String,
        val isAdmin: Boolean = false,
        val isGuest: Boolean = false,
        val permissionRoomIds: List<String?> = emptyList(),
    )

    private class LibraryTrack(val id: String, val title: String, val seconds: Int)

    private class PlaylistRecord(val id: String, val name: String, val owner: Account, val isPublic: Boolean, val trackIds: List<String>)

    /**
     * A room plays its queue of library track ids on a clock of its own. The position is never
     * stored while playing; it is worked out from the last fixed point, basePosition at baseNanos.
     */
    private class Room(val id: String, val name: String, val isDefault: Boolean, val queue: MutableList<String>) {
        var currentIndex = 0
        var paused = true
        var mode = "repeat-all"
        var basePosition = 0.0
        var baseNanos = System.nanoTime()
        /**
         * Maps each open socket in this room to the account that opened it; listener lists,
         * counts, kicks and broadcasts all read it.
         */
        val sockets = mutableMapOf<WebSocket, Account>()

        /**
         * While playing, elapsed wall time is added to the base, so basePosition 1.0 after 2.5 s
         * of play gives 3.5; while paused the base alone is the position.
         */
        fun position(): Double = if (paused) basePosition else basePosition + (System.nanoTime() - baseNanos) / 1e9

        fun moveTo(index: Int, position: Double) {
            currentIndex = index
            basePosition = position
            baseNanos = System.nanoTime()
        }

        /**
         * The position is frozen into a new base before the flag flips. Pausing after 2 s from
         * base 1.0 stores 3.0, and resuming restarts the clock from now, so paused time is never
         * counted.
         */
        fun pauseOrResume(paused: Boolean) {
            moveTo(currentIndex, position())
            this.paused = paused
        }
    }

    /**
     * Guards all mutable state. The dispatcher, the clock tick and each socket callback run on
     * their own threads, and each takes this lock before it touches rooms, sessions or accounts.
     */
    private val lock = Any()
    private val web = MockWebServer()
    /**
     * A daemon thread, so a pending tick alone never keeps the JVM running.
     */
    private val clock = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }
    private val random = SecureRandom()
    private val modes = listOf("once", "repeat-all", "repeat-one", "shuffle")
    private val admin = Account(1, "admin", "admin-pass", isAdmin = true)
    /**
     * May control only the lounge room; in mayControl a null entry would mean any room.
     */
    private val listener = Account(2, "listener", "listener-pass", permissionRoomIds = listOf("lounge"))
    private val accounts = mutableListOf(admin, listener, Account(3, "guest", "guest-pass", isGuest = true))
    private val sessions = mutableMapOf<String, Account>()
    private val library = listOf(
        LibraryTrack("dawn", "Dawn Tone", 3),
        LibraryTrack("tide", "Tide Tone", 4),
        LibraryTrack("ember", "Ember Tone", 5),
    )
    private val rooms = listOf(
        Room("main", "Main Room", true, mutableListOf("dawn", "tide", "ember")),
        Room("lounge", "Lounge", false, mutableListOf("tide")),
    )
    private val playlists = listOf(
        PlaylistRecord("listener-mix", "Listener Mix", listener, false, listOf("dawn", "ember")),
        PlaylistRecord("admin-picks", "Admin Picks", admin, true, listOf("tide", "ember")),
    )

    /**
     * Port 0 given to start binds a free port, so this is the way to learn where the server ended
     * up.
     */
    val url: String
        get() = "http://127.0.0.1:${web.port}"

    /**
     * Gives entries as username/password joined by ", ", for the startup banner.
     */
    val seededAccounts: String
        get() = accounts.joinToString { "${it.username}/${it.password}" }

    fun start(port: Int = 0) {
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(lock) { route(request) }
        }
        web.start(InetAddress.getByName("127.0.0.1"), port)
        // Every 100 ms each room is checked for a finished track, so a track change can come up to
        // about 100 ms after the track's length.
        clock.scheduleAtFixedRate({ synchronized(lock) { rooms.forEach(::advanceIfEnded) } }, 100, 100, TimeUnit.MILLISECONDS)
    }

    fun shutdown() {
        clock.shutdownNow()
        web.shutdown()
    }

    /**
     * Login and signup are the only routes open without a session. Every other route needs a
     * cookie token found in sessions, or it gets 401.
     */
    private fun route(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty().substringBefore('?')
        val method = request.method
        // The body is read once as UTF-8 for every request; a GET body is just empty.
        val body = request.body.readUtf8()
        if (method == "POST" && path == "/api/auth/login") return login(body)
        if (method == "POST" && path == "/api/auth/signup") return signup(body)
        val token = request.getHeader("Cookie").orEmpty().split(';').map { it.trim() }
            .firstOrNull { it.startsWith("blastoise_session=") }?.substringAfter('=')
        val account = sessions[token] ?: return error(401, "Sign in required")
        // "/api/channels/main/mode" splits to channels, main, mode; the later branches match on
        // the size of this list and its entries.
        val parts = path.removePrefix("/api/").split('/')
        return when {
            // An account was found only if the token matched a session, so the token is non-null
            // here.
            method == "POST" && path == "/api/auth/logout" -> logout(token!!, account)
            method == "GET" && path == "/api/auth/me" -> json(userBody(account))
            method == "GET" && path == "/api/channels" -> json(channelList())
            method == "GET" && path == "/api/library" -> json(JSONArray(library.map(::trackJson)))
            // Public playlists the caller owns appear only under mine, never under shared.
            method == "GET" && path == "/api/playlists" -> json(
                JSONObject()
                    .put("mine", JSONArray(playlists.filter { it.owner == account }.map(::playlistJson)))
                    .put("shared", JSONArray(playlists.filter { it.isPublic && it.owner != account }.map(::playlistJson)))
            )
            // Another account's private playlist answers 404 exactly as a missing one does.
            method == "GET" && parts.size == 2 && parts[0] == "playlists" ->
                playlists.firstOrNull { it.id == parts[1] && (it.isPublic || it.owner == account) }
                    ?.let { json(playlistJson(it)) } ?: error(404, "No such playlist")
            method == "GET" && parts.size == 2 && parts[0] == "tracks" ->
                library.firstOrNull { it.id == parts[1] }?.let {
                    MockResponse().setHeader("Content-Type", "audio/wav").setBody(wav(it.seconds))
                } ?: error(404, "No such track")
            parts.size in 2..3 && parts[0] == "channels" -> {
                val room = rooms.firstOrNull { it.id == parts[1] } ?: return error(404, "No such channel")
                val action = parts.getOrNull(2)
                when {
                    // The Upgrade check must come before the plain GET, or socket requests would
                    // get the state JSON instead; a missing header compares as false.
                    method == "GET" && action == null && request.getHeader("Upgrade").equals("websocket", ignoreCase = true) ->
                        MockResponse().withWebSocketUpgrade(RoomSocket(room, account))
                    method == "GET" && action == null -> json(state(room))
                    method == "POST" && action == "mode" -> setMode(room, account, JSONObject(body))
                    method == "PATCH" && action == "queue" -> editQueue(room, account, JSONObject(body))
                    else -> error(404, "Not found")
                }
            }
            else -> error(404, "Not found")
        }
    }

    private fun login(body: String): MockResponse {
        val credentials = JSONObject(body)
        val username = credentials.optString("username")
        // Login matches the username exactly and untrimmed, while signup trims it and checks
        // uniqueness ignoring case.
        if (username.isBlank()) return error(400, "Username required")
        val account = accounts.firstOrNull { it.username == username }
        if (account == null || account.password != credentials.optString("password")) return error(401, "Wrong username or password")
        return openSession(account)
    }

    private fun signup(body: String): MockResponse {
        val credentials = JSONObject(body)
        val username = credentials.optString("username").trim()
        if (username.isEmpty()) return error(400, "Username required")
        if (accounts.any { it.username.equals(username, ignoreCase = true) }) return error(409, "Username taken")
        // The new id is one above the highest, so the first signup over the three seeded accounts
        // gets 4; it has no room permissions and is not a guest.
        val account = Account(accounts.maxOf { it.id } + 1, username, credentials.optString("password"))
        accounts += account
        return openSession(account)
    }

    private fun openSession(account: Account): MockResponse {
        // Sixteen random bytes become a 32-character lowercase hex token; %02x on a Byte prints
        // negative values as their unsigned two digits.
        val token = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        sessions[token] = account
        // HttpOnly keeps the token from page scripts; the client sends it back in the Cookie
        // header that route parses.
        return json(userBody(account)).addHeader("Set-Cookie", "blastoise_session=$token; Path=/; HttpOnly")
    }

    /**
     * Only this one token is ended, but every socket opened by the same account in any room is
     * kicked, even one opened under another session.
     */
    private fun logout(token: String, account: Account): MockResponse {
        sessions.remove(token)
        var kicked = false
        rooms.forEach { room ->
            room.sockets.filterValues { it == account }.keys.forEach { socket ->
                socket.send(JSONObject().put("type", "kick").put("reason", "Signed out elsewhere").toString())
                // 4001 lies in the close-code range that RFC 6455 leaves to applications.
                socket.close(4001, "kicked")
                room.sockets.remove(socket)
                kicked = true
            }
        }
        // Listener counts changed only if a socket was actually removed, so the channel list is
        // re-sent only then.
        if (kicked) broadcastChannelList()
        // Max-Age=0 tells the client to drop the cookie.
        return json(JSONObject()).addHeader("Set-Cookie", "blastoise_session=; Path=/; Max-Age=0")
    }

    private fun setMode(room: Room, account: Account, body: JSONObject): MockResponse {
        if (!mayControl(account, room)) return error(403, "Not allowed")
        val mode = body.optString("mode")
        if (mode !in modes) return error(400, "Unknown mode")
        room.mode = mode
        broadcastState(room)
        return json(state(room))
    }

    private fun editQueue(room: Room, account: Account, body: JSONObject): MockResponse {
        if (!mayControl(account, room)) return error(403, "Not allowed")
        val add = body.optJSONArray("add")
        val remove = body.optJSONArray("remove")
        if (add != null) {
            val ids = (0 until add.length()).map { add.optString(it) }
            if (ids.isEmpty() || ids.any { id -> library.none { it.id == id } }) return error(400, "Unknown track")
            // With insertAt missing the tracks are appended; a value that is not an int falls back
            // to -1 and is refused.
            val at = if (body.has("insertAt")) body.optInt("insertAt", -1) else room.queue.size
            if (at !in 0..room.queue.size) return error(400, "Index out of range")
            val wasEmpty = room.queue.isEmpty()
            room.queue.addAll(at, ids)
            // Inserting at or before the current index shifts it so the same track keeps playing:
            // current 1, insertAt 1 with two ids gives current 3. A queue that was empty starts at
            // its first track from 0.
            if (wasEmpty) room.moveTo(0, 0.0) else if (at <= room.currentIndex) room.currentIndex += ids.size
        } else if (remove != null) {
            // Duplicate indices collapse, and entries that are not ints become -1 and fail the
            // range check.
            val indices = (0 until remove.length()).map { remove.optInt(it, -1) }.toSet()
            if (indices.isEmpty() || indices.any { it !in room.queue.indices }) return error(400, "Index out of range")
            val current = room.currentIndex
            // The current index drops by one for each removed index below it: current 2 with
            // remove {0} gives 1.
            val newIndex = current - indices.count { it < current }
            val kept = room.queue.filterIndexed { index, _ -> index !in indices }
            room.queue.clear()
            room.queue.addAll(kept)
            // Only removing the playing track restarts play, at the same slot clamped to the new
            // end. Queue of three, current 2, remove {0, 2} leaves one track and moves to 0;
            // emptying the queue moves to 0 with no track. Otherwise the index changes but the
            // position runs on.
            if (current in indices) room.moveTo(newIndex.coerceAtMost(room.queue.size - 1).coerceAtLeast(0), 0.0) else room.currentIndex = newIndex
        } else {
            return error(400, "Nothing to change")
        }
        broadcastState(room)
        return json(state(room))
    }

    /**
     * A null room id in the permission list grants control of every room.
     */
    private fun mayControl(account: Account, room: Room): Boolean =
        account.isAdmin || account.permissionRoomIds.any { it == null || it == room.id }

    /**
     * An empty queue or a bad index has no current track, so nothing advances.
     */
    private fun advanceIfEnded(room: Room) {
        val track = currentTrack(room) ?: return
        if (room.paused || room.position() < track.seconds) return
        val last = room.queue.size - 1
        when (room.mode) {
            "repeat-one" -> room.moveTo(room.currentIndex, 0.0)
            "shuffle" -> room.moveTo(if (last > 0) (room.queue.indices - room.currentIndex).random(Random) else 0, 0.0)
            "once" -> if (room.currentIndex < last) room.moveTo(room.currentIndex + 1, 0.0) else {
                room.moveTo(room.currentIndex, 0.0)
                room.paused = true
            }
            else -> room.moveTo((room.currentIndex + 1) % room.queue.size, 0.0)
        }
        broadcastState(room)
    }

    private fun handleAction(room: Room, socket: WebSocket, text: String) {
        // Text that is not JSON gives null, which falls through to the Unknown action reply.
        val message = runCatching { JSONObject(text) }.getOrNull()
        val track = currentTrack(room)
        when (message?.optString("action")) {
            "pause" -> room.pauseOrResume(true)
            "unpause" -> room.pauseOrResume(false)
            "seek" -> {
                val timestamp = message.optDouble("timestamp", -1.0)
                // The comparison is written so NaN fails too, and a missing timestamp falls back
                // to -1.0 and is refused. Seeking to exactly the track length is allowed; the next
                // tick then advances.
                if (track == null || !(timestamp >= 0.0 && timestamp <= track.seconds)) return sendError(socket, "Seek out of range")
                room.moveTo(room.currentIndex, timestamp)
            }
            "jump" -> {
                val index = message.optInt("index", -1)
                if (index !in room.queue.indices) return sendError(socket, "Index out of range")
                room.moveTo(index, 0.0)
            }
            else -> return sendError(socket, "Unknown action")
        }
        broadcastState(room)
    }

    /**
     * One listener per upgraded request, bound to the room and account from the request path and
     * cookie.
     */
    private inner class RoomSocket(private val room: Room, private val account: Account) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(lock) {
            room.sockets[webSocket] = account
            // The switched notice and the first state go to the new socket before the channel
            // list, whose counts now include it.
            webSocket.send(JSONObject().put("type", "switched").put("channelId", room.id).toString())
            webSocket.send(state(room).toString())
            broadcastChannelList()
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) { handleAction(room, webSocket, text) }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the peer's close to finish the close handshake, then unregisters the socket.
            webSocket.close(1000, null)
            drop(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)

        /**
         * A socket already removed by logout, or closed and then failed, is not in the map, so no
         * second channel list goes out.
         */
        private fun drop(webSocket: WebSocket) = synchronized(lock) {
            if (room.sockets.remove(webSocket) != null) broadcastChannelList()
        }
    }

    private fun sendError(socket: WebSocket, message: String) {
        socket.send(JSONObject().put("type", "error").put("message", message).toString())
    }

    private fun broadcastState(room: Room) {
        val text = state(room).toString()
        room.sockets.keys.forEach { it.send(text) }
    }

    /**
     * Goes to sockets in every room, not just one, since each list entry carries every room's
     * counts.
     */
    private fun broadcastChannelList() {
        val text = JSONObject().put("type", "channel_list").put("channels", channelList()).toString()
        rooms.flatMap { it.sockets.keys }.forEach { it.send(text) }
    }

    /**
     * Queues hold only seeded ids or ids checked against the library in editQueue, so first finds
     * a match.
     */
    private fun currentTrack(room: Room): LibraryTrack? =
        room.queue.getOrNull(room.currentIndex)?.let { id -> library.first { it.id == id } }

    /**
     * Distinct by username, so one account with two sockets counts as one listener.
     */
    private fun listenerNames(room: Room): List<String> = room.sockets.values.map { it.username }.distinct()

    private fun channelList(): JSONArray = JSONArray(rooms.map { room ->
        JSONObject()
            .put("id", room.id)
            .put("name", room.name)
            .put("description", "${room.name} on the stand-in server")
            .put("listenerCount", listenerNames(room).size)
            .put("isDefault", room.isDefault)
            .put("trackCount", room.queue.size)
            .put("listeners", JSONArray(listenerNames(room)))
    })

    private fun state(room: Room): JSONObject = JSONObject()
        .put("track", currentTrack(room)?.let(::trackJson) ?: JSONObject.NULL)
        .put("currentTimestamp", room.position())
        .put("channelName", room.name)
        .put("channelId", room.id)
        .put("paused", room.paused)
        .put("queue", JSONArray(room.queue.map { id -> trackJson(library.first { it.id == id }) }))
        .put("currentIndex", room.currentIndex)
        .put("playbackMode", room.mode)
        .put("listenerCount", listenerNames(room).size)
        .put("listeners", JSONArray(listenerNames(room)))

    private fun trackJson(track: LibraryTrack): JSONObject = JSONObject()
        .put("id", track.id)
        .put("filename", "${track.id}.wav")
        .put("title", track.title)
        .put("duration", track.seconds)

    private fun playlistJson(playlist: PlaylistRecord): JSONObject = JSONObject()
        .put("id", playlist.id)
        .put("name", playlist.name)
        .put("description", "")
        .put("ownerId", playlist.owner.id)
        .put("ownerName", playlist.owner.username)
        .put("isPublic", playlist.isPublic)
        .put("shareToken", if (playlist.isPublic) "share-${playlist.id}" else JSONObject.NULL)
        .put("trackIds", JSONArray(playlist.trackIds))

    private fun userBody(account: Account): JSONObject = JSONObject()
        .put("user", JSONObject()
            .put("id", account.id)
            .put("username", account.username)
            .put("isAdmin", account.isAdmin)
            .put("isGuest", account.isGuest))
        .put("permissions", JSONArray(account.permissionRoomIds.map {
            // A null permission entry becomes a JSON null resource_id, meaning any channel.
            JSONObject().put("resource_type", "channel").put("resource_id", it ?: JSONObject.NULL).put("permission", "control")
        }))

    /** A mono 8 kHz 8-bit PCM WAV tone lasting [seconds]. */
    private fun wav(seconds: Int): Buffer {
        val rate = 8000
        val samples = rate * seconds
        // The RIFF size is 36 header bytes after the size field plus the data; the fmt fields are
        // PCM, one channel, the sample rate, a byte rate equal to it, one-byte blocks and 8 bits.
        // Three seconds give 24000 data bytes.
        val wav = Buffer().writeUtf8("RIFF").writeIntLe(36 + samples).writeUtf8("WAVEfmt ")
            .writeIntLe(16).writeShortLe(1).writeShortLe(1).writeIntLe(rate).writeIntLe(rate)
            .writeShortLe(1).writeShortLe(8).writeUtf8("data").writeIntLe(samples)
        // 8-bit WAV samples are unsigned around 128, so the 440 Hz sine of amplitude 40 stays
        // between 88 and 168.
        for (i in 0 until samples) wav.writeByte(128 + (40 * sin(2 * PI * 440 * i / rate)).toInt())
        return wav
    }

    private fun json(body: Any): MockResponse =
        MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    /**
     * Every error is a JSON object with one error string and the given status.
     */
    private fun error(code: Int, message: String): MockResponse =
        json(JSONObject().put("error", message)).setResponseCode(code)
}

fun main(args: Array<String>) {
    val server = MusicRoomServer()
    // No argument means port 8080; an argument that is not a number throws.
    server.start(args.firstOrNull()?.toInt() ?: 8080)
    println("Music-room stand-in server at ${server.url}")
    println("Seeded accounts (username/password): ${server.seededAccounts}")
    // The main thread waits here forever, keeping the process alive with the server running.
    Thread.currentThread().join()
}
