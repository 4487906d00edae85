/*
 * Checks the Relay client against a JDK HttpServer on a free local port, whose /r handler records
 * each raw query and answers with the current status and body. It covers how history requests are
 * shaped and how failures become screen text. With Relay.appContext set, so the local cache takes
 * part, it also covers paging a mailbox and merging the session list. tearDown stops the server
 * and clears appContext, which lives on the type.
 */
package com.brarerio.claudereader

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class RelayTest {
    private val queries = mutableListOf<String>()
    private var status = 200
    private var body = """{"messages":[],"replies":[]}"""
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/r") { x ->
            queries += x.requestURI.rawQuery ?: ""
            val b = body.toByteArray()
            x.sendResponseHeaders(status, b.size.toLong())
            x.responseBody.use { it.write(b) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/r"

    @After fun tearDown() { server.stop(0); Relay.appContext = null }

    /**
     * Without before, the query carries the after ids; with before it carries before and from
     * instead; an empty session is left out, and limit and before_id are added.
     */
    @Test fun historyAsksInOneOfThreeShapes() {
        val r = Relay(url, "k")
        r.history("s", 5, 7)
        r.history("s", 5, 7, before = 900, from = 0)
        r.history("", 5, 7, before = 900, limit = 50, beforeId = 12)
        assertEquals(listOf(
            "action=history&session=s&after_msg=5&after_reply=7",
            "action=history&session=s&before=900&from=0",
            "action=history&limit=50&before=900&before_id=12"), queries)
    }

    @Test fun failuresReadAsWordsForTheScreen() {
        status = 404
        val wrong = runCatching { Relay(url, "k").sessions() }.exceptionOrNull() as Exception
        // 404 reads as a wrong key or server address, through problem().
        assertEquals("Wrong key or server address", problem(wrong))
        status = 500
        assertEquals("Server error 500", runCatching { Relay(url, "k").state() }.exceptionOrNull()?.message)
        server.stop(0)
        // With the server stopped the connection fails, and problem() gives the offline text.
        assertEquals("no internet", problem(runCatching { Relay(url, "k").summary(0, "") }.exceptionOrNull() as Exception))
    }

    private fun msg(id: Long, created: Long) =
        """{"id":$id,"session":"s","created":$created,"title":"T","text":"m$id"}"""

    @Test fun aMailboxPageIsKeptAndReadBackFromTheCacheByItsCursor() {
        Relay.appContext = RuntimeEnvironment.getApplication()
        // Two messages share a second; the cursor (created, id) keeps them apart.
        body = """{"mailbox":1,"messages":[${msg(1, 100)},${msg(2, 200)},${msg(3, 200)}],"replies":[]}"""
        val first = Relay(url, "k").history("s", 0, 0, limit = 2)
        // The newest two of three, with hasOlder since message 1 remains.
        assertEquals(listOf(2L, 3L), first.messages.map { it.id })
        assertTrue(first.hasOlder)
        body = """{"mailbox":1,"messages":[],"replies":[]}"""
        // The server now sends nothing, so message 1 comes from the kept page: (100, 1) is before
        // the cursor (200, 2).
        val older = Relay(url, "k").history("s", 0, 0, limit = 2, before = 200, beforeId = 2)
        assertEquals(listOf(1L), older.messages.map { it.id })
    }

    @Test fun theSessionListTakesTheNewerOfServerAndLocalCopy() {
        Relay.appContext = RuntimeEnvironment.getApplication()
        Cache.shared(RuntimeEnvironment.getApplication(), url).put(History(emptyList(), emptyList(),
            rawMessages = listOf(JSONObject(msg(8, 300)), JSONObject(msg(9, 400)))))
        // The server knows message 8 as last; the cache also holds 9.
        body = """{"mailbox":1,"have_counted":1,"sessions":[{"session":"s","title":"T","count":1,"last":300,"last_id":8,"unread":1,"busy":1}]}"""
        val s = Relay(url, "k").sessions(seen = mapOf("s" to 7L)).single()
        // lastId 9 comes from the cache and busy from the server, and the request told the server
        // the local newest as have=s:9.
        assertEquals(9L, s.lastId)
        assertTrue(s.busy)
        assertEquals(3, s.unread)
        assertTrue(queries.last().contains("have=s%3A9"))
    }
}
