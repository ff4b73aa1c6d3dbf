/*
 * How the stored fits and skill sets write the ids of item types and the pilot's security status:
 * an id is an int; an optional value is a presence flag, then the value when present.
 */
package ixlavik.storage

import ixlavik.utils.readBoolean
import ixlavik.utils.writeBoolean
import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.readDouble
import kotlinx.io.writeDouble

internal fun Source.readEveId(): Int = readInt()

internal fun Sink.writeEveId(id: Int) = writeInt(id)

internal fun Source.readOptionalEveId(): Int? = if (readBoolean()) readEveId() else null

internal fun Sink.writeOptionalEveId(id: Int?) {
    writeBoolean(id != null)
    if (id != null) writeEveId(id)
}

internal fun Source.readOptionalSecurityStatus(): Double? = if (readBoolean()) readDouble() else null

internal fun Sink.writeOptionalSecurityStatus(securityStatus: Double?) {
    writeBoolean(securityStatus != null)
    if (securityStatus != null) writeDouble(securityStatus)
}
