/*
 * Strings in the binary files, in the layout of java.io.DataOutput.writeUTF: an unsigned short
 * byte count, then the characters in modified UTF-8.
 */
package ixlavik.raf

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.readByteArray
import kotlinx.io.readUShort

/** Writes [value] as java.io.DataOutput.writeUTF does. */
fun Sink.writeUTF(value: String) {
    write(ByteArrayOutputStream().also { DataOutputStream(it).writeUTF(value) }.toByteArray())
}

/** Reads a string written by [writeUTF]. */
fun Source.readUTF(): String {
    val length = readUShort()
    val bytes = byteArrayOf((length.toInt() shr 8).toByte(), length.toByte()) + readByteArray(length.toInt())
    return DataInputStream(ByteArrayInputStream(bytes)).readUTF()
}
