/*
 * Keeps one running instance of the program per user: the first instance holds a lock on a file
 * in the user's folder and listens on a loopback port it writes into that file; a later instance,
 * failing to take the lock, connects to that port to ask the first to come to the front, and
 * then exits.
 */
package ixlavik

import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileLock
import kotlin.concurrent.thread

object SingleAppInstanceManager {

    private var lock: FileLock? = null
    private var bringToFrontCallback: (() -> Unit)? = null

    /**
     * Returns whether this is the first running instance of the app named [appName]; when it is
     * not, the first instance is asked to come to the front.
     */
    fun ensureFirstAppInstance(appName: String): Boolean {
        IxlavikPaths.USER_DIR.mkdirs()
        val lockFile = File(IxlavikPaths.USER_DIR, "$appName.lock")
        val portFile = File(IxlavikPaths.USER_DIR, "$appName.port")
        val channel = RandomAccessFile(lockFile, "rw").channel
        lock = channel.tryLock()
        if (lock == null) {
            runCatching {
                Socket(InetAddress.getLoopbackAddress(), portFile.readText().trim().toInt()).use {
                    it.getOutputStream().write(1)
                }
            }
            return false
        }
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        portFile.writeText(server.localPort.toString())
        thread(isDaemon = true, name = "Single instance listener") {
            while (true) {
                runCatching { server.accept().use { bringToFrontCallback?.invoke() } }
            }
        }
        return true
    }

    /**
     * Sets what to do when another instance asks this one to come to the front.
     */
    fun setBringToFrontCallback(callback: () -> Unit) {
        bringToFrontCallback = callback
    }
}
