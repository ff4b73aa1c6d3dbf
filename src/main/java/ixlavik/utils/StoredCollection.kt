/*
 * A list of items kept in one file: a format version, then each item as its serializer writes
 * it. The file is read once, with the version it was written in, so a serializer can still read
 * the layouts of older versions; every change rewrites the whole file in the newest version.
 * Also the binary helpers the serializers share: booleans and sizes in a byte or a short.
 */
package ixlavik.utils

import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.readUByte
import kotlinx.io.writeUByte

class StoredCollection<T>(private val file: Path, private val serializer: Serializer<T>) {

    /**
     * Reads and writes the items of one kind.
     */
    interface Serializer<T> {

        /** The format version items are written in now. */
        val itemFormatVersion: Int

        /** Reads an item written in [formatVersion]. */
        fun readItem(input: Source, formatVersion: Int): T

        /** Writes [item] in the current format version. */
        fun writeItem(output: Sink, item: T)
    }

    /**
     * The items; setting them saves the file.
     */
    var items: List<T> = read()
        set(value) {
            field = value
            write(value)
        }

    private fun read(): List<T> {
        if (!SystemFileSystem.exists(file)) return emptyList()
        return SystemFileSystem.source(file).buffered().use { input ->
            val formatVersion = input.readInt()
            buildList {
                while (!input.exhausted())
                    add(serializer.readItem(input, formatVersion))
            }
        }
    }

    private fun write(items: List<T>) {
        // Written beside the file and then moved over it, so a failed write leaves the old file
        file.parent?.let { SystemFileSystem.createDirectories(it) }
        val tempFile = Path("$file.tmp")
        SystemFileSystem.sink(tempFile).buffered().use { output ->
            output.writeInt(serializer.itemFormatVersion)
            items.forEach { serializer.writeItem(output, it) }
        }
        SystemFileSystem.atomicMove(tempFile, file)
    }
}

fun Source.readBoolean(): Boolean = readByte().toInt() != 0

fun Sink.writeBoolean(value: Boolean) = writeByte(if (value) 1 else 0)

/** Reads a size written by [writeSizeAsByte]. */
fun Source.readSizeAsByte(): Int = readUByte().toInt()

/** Writes a size of up to 255 in one byte. */
fun Sink.writeSizeAsByte(size: Int) {
    require(size in 0..255) { "Size $size doesn't fit in a byte" }
    writeUByte(size.toUByte())
}

/** Reads a size written by [writeSizeAsShort]. */
fun Source.readSizeAsShort(): Int = readShort().toInt()

/** Writes a size of up to [Short.MAX_VALUE] in two bytes. */
fun Sink.writeSizeAsShort(size: Int) {
    require(size in 0..Short.MAX_VALUE) { "Size $size doesn't fit in a short" }
    writeShort(size.toShort())
}
