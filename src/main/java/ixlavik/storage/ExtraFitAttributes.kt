/*
 * Stores a module's extra attributes (spoolup cycles and adaptation cycles) in a binary stream and
 * reads them back. Writing puts an int type tag first and then that attribute's value, and reading
 * follows the same order. The tag picks a private serializer, which also gets the stream's format
 * version so it can map older layouts to the current attribute values. Both serializers store
 * "maximum" as a -1 sentinel instead of a count.
 */
package ixlavik.storage

import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.readDouble
import kotlinx.io.writeDouble
import ixlavik.fitting.AdaptationCycles
import ixlavik.fitting.SpoolupCycles
import ixlavik.fitting.items.Module

internal object ExtraFitAttributes {
    private const val SPOOLUP_CYCLES = 1
    private const val ADAPTATION_CYCLES = 2

    /**
     * The tag must be written before the value, because readModuleAttribute reads the tag first to
     * choose the serializer.
     */
    fun writeModuleAttribute(output: Sink, attr: ExtraAttribute<Module>) {
        when (attr) {
            is SpoolupCyclesExtraAttribute -> {
                output.writeInt(SPOOLUP_CYCLES)
                SpoolupCyclesSerializer.write(output, attr)
            }
            is AdaptationCyclesExtraAttribute -> {
                output.writeInt(ADAPTATION_CYCLES)
                AdaptationCyclesSerializer.write(output, attr)
            }
        }
    }

    /**
     * An unknown tag throws CorruptStoredFit before any value bytes are read.
     */
    fun readModuleAttribute(input: Source, formatVersion: Int): ExtraAttribute<Module> {
        val typeId = input.readInt()
        return when (typeId) {
            SPOOLUP_CYCLES -> SpoolupCyclesSerializer.read(input, formatVersion)
            ADAPTATION_CYCLES -> AdaptationCyclesSerializer.read(input, formatVersion)
            else -> throw CorruptStoredFit("Unknown extra module attribute type id: $typeId")
        }
    }

    private object SpoolupCyclesSerializer {
        /**
         * Any stored -1.0 is read back as Maximum, so a Number whose value is exactly -1.0 does
         * not survive a round trip.
         */
        private const val MAX_COUNT = -1.0

        fun write(output: Sink, attr: SpoolupCyclesExtraAttribute) {
            output.writeDouble(
                when (val cycles = attr.cycles) {
                    is SpoolupCycles.Maximum -> MAX_COUNT
                    is SpoolupCycles.Number -> cycles.value
                }
            )
        }

        fun read(input: Source, formatVersion: Int): SpoolupCyclesExtraAttribute {
            // Older formats stored an int that is ignored; those are read as the maximum
            val value = if (formatVersion < 7) {
                input.readInt()
                MAX_COUNT
            } else {
                input.readDouble()
            }
            return SpoolupCyclesExtraAttribute(
                if (value == MAX_COUNT) {
                    SpoolupCycles.Maximum
                } else {
                    SpoolupCycles.Number(value)
                }
            )
        }
    }

    private object AdaptationCyclesSerializer {
        /**
         * This sentinel marks Maximum only from format 16 on. Older formats used Short.MAX_VALUE
         * instead.
         */
        private const val MAX_COUNT = -1

        fun write(output: Sink, attr: AdaptationCyclesExtraAttribute) {
            output.writeInt(
                when (val cycles = attr.cycles) {
                    is AdaptationCycles.Maximum -> MAX_COUNT
                    is AdaptationCycles.Number -> cycles.cycleCount
                }
            )
        }

        /**
         * Worked cases: format 15 with 32767 gives Maximum, format 16 with 32767 gives
         * Number(32767), format 16 with -1 gives Maximum, and format 15 with -1 gives Number(-1).
         */
        fun read(input: Source, formatVersion: Int): AdaptationCyclesExtraAttribute {
            val cycleCount = input.readInt()
            return AdaptationCyclesExtraAttribute(
                if (formatVersion < 16) {
                    // Older formats marked the maximum with Short.MAX_VALUE
                    if (cycleCount == Short.MAX_VALUE.toInt()) {
                        AdaptationCycles.Maximum
                    } else {
                        AdaptationCycles.Number(cycleCount)
                    }
                } else {
                    if (cycleCount == MAX_COUNT) {
                        AdaptationCycles.Maximum
                    } else {
                        AdaptationCycles.Number(cycleCount)
                    }
                }
            )
        }
    }
}
