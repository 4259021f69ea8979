/*
 * Checks NetworkUtil.hasInternet against a local listener by pointing its mutable probe address at
 * a free port. The original probe is put back after each test, because that address is shared
 * state.
 */
package com.renlelin.livestb.launcher.util

import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NetworkUtilTest {

    private val given = NetworkUtil.internetProbe

    @After
    fun tearDown() {
        NetworkUtil.internetProbe = given
    }

    @Test
    fun probeAnswersWhetherItsListenerIsUp() {
        val listener = ServerSocket(0)
        val port = listener.localPort
        NetworkUtil.internetProbe = Pair("127.0.0.1", port)
        assertTrue(NetworkUtil.hasInternet())
        listener.close()
        assertFalse(NetworkUtil.hasInternet())
    }
}
