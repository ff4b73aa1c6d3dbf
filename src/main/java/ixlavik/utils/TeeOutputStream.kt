/*
 * An output stream that writes everything to two streams.
 */
package ixlavik.utils

import java.io.OutputStream

/**
 * Every call goes to first and then to second, so if first throws, second gets no call. The
 * single-array write inherited from OutputStream passes through the three-argument override here.
 */
class TeeOutputStream(private val first: OutputStream, private val second: OutputStream) : OutputStream() {
    override fun write(b: Int) {
        first.write(b)
        second.write(b)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        first.write(b, off, len)
        second.write(b, off, len)
    }

    override fun flush() {
        first.flush()
        second.flush()
    }

    override fun close() {
        first.close()
        second.close()
    }
}
