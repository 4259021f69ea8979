/*
 * Checks ChannelParser.parse on each input shape it accepts. These are a version 1 object with a
 * servers map and a data array, a version 2 object with document-level defaults and a channels
 * array, and a bare array. An unknown version is also tested and must give an empty list.
 */
package com.renlelin.livestb.launcher.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ChannelParserTest {

    @Test
    fun version1PrefixesRelativeUrisWithTheServers() {
        val streams = ChannelParser.parse(
            """{"v":1,"servers":{"img":"http://img/","stream":"http://live/"},
               "data":[{"_id":"a","image":"a.png","title":"A","urlAndroid":"a.m3u8"},
                       {"_id":"b","image":"http://cdn/b.png","title":"B","urlAndroid":"http://cdn/b.m3u8"}]}"""
        )
        assertEquals(listOf("http://live/a.m3u8", "http://cdn/b.m3u8"), streams.map { it.uri })
        assertEquals(listOf("http://img/a.png", "http://cdn/b.png"), streams.map { it.posterUri })
    }

    @Test
    fun version2BuildsStreamsWithDocumentAndChannelDefaults() {
        val streams = ChannelParser.parse(
            """{"version":2,"logoURI":"http://img/","srtURI":"http://live/","drm":"none",
               "channels":[{"name":"News","logo":"n.png","str":"n","ch":5},
                           {"name":"Film","logo":"f.png","str":"f","ch":6,"srtURI":"http://other/","drm":"wv","size":2}]}"""
        )
        val news = streams[0]
        // The id joins name and ch: "News" and 5 give "News-5".
        assertEquals("News-5", news.id)
        assertEquals("http://live/n", news.uri)
        assertEquals("http://img/n.png", news.posterUri)
        assertEquals("none", news.drm)
        // A channel with no size gets 1.
        assertEquals(1, news.size)
        val film = streams[1]
        assertEquals("http://other/f", film.uri)
        assertEquals("wv", film.drm)
        assertEquals(2, film.size)
    }

    @Test
    fun bareArrayIsTakenAsItStandsAndUnknownVersionGivesNothing() {
        val streams = ChannelParser.parse("""[{"_id":"a","image":"a.png","title":"A","urlAndroid":"a.m3u8"}]""")
        // With no servers map, the uri stays relative.
        assertEquals("a.m3u8", streams.single().uri)
        assertTrue(ChannelParser.parse("""{"version":3}""").isEmpty())
    }
}
