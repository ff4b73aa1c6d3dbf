/*
 * Formats the game's quantities for display: hitpoints and repair rates, damage, speeds and
 * times, distances, volumes, capacitor energy, resistances, percentages and plain decimals. Each
 * formatter takes the value in the game's own unit (metres, seconds or milliseconds as noted) and
 * may add the unit, a sign, or a shorter form of the unit.
 */
package eve.data

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

private val Symbols = DecimalFormatSymbols(Locale.US)

/**
 * The number with thousands separators and at most [maxDecimals] decimals, trailing zeros dropped.
 */
fun Double.toDecimalWithPrecisionAtMost(maxDecimals: Int): String {
    val decimals = maxDecimals.coerceIn(0, 12)
    val formatted = DecimalFormat("#,##0" + (if (decimals > 0) "." + "#".repeat(decimals) else ""), Symbols)
        .apply { roundingMode = RoundingMode.HALF_UP }
        .format(this)
    return if (formatted == "-0") "0" else formatted
}

/**
 * The number rounded to at most [digits] significant digits, without thousands separators; whole
 * parts are never cut, so 12345.6 with 2 digits gives "12346".
 */
fun Double.toDecimalWithSignificantDigitsAtMost(digits: Int): String {
    if (!isFinite()) return toString()
    val exact = BigDecimal(this)
    val whole = exact.setScale(0, RoundingMode.HALF_UP)
    val rounded = if (whole.abs().toPlainString().length >= digits) whole else exact.round(MathContext(digits, RoundingMode.HALF_UP))
    return if (rounded.signum() == 0) "0" else rounded.stripTrailingZeros().toPlainString()
}

/**
 * Puts "+" before [text] when [addPlus] and the text has no minus sign.
 */
fun addSign(text: String, addPlus: Boolean = true): String =
    if (addPlus && !text.startsWith("-") && !text.startsWith("−")) "+$text" else text

private fun Double.withUnit(
    maxDecimals: Int,
    unit: String,
    withUnits: Boolean = true,
    withSign: Boolean = false,
    spaceBeforeUnit: Boolean = true,
): String {
    val number = toDecimalWithPrecisionAtMost(maxDecimals)
    val text = if (!withUnits) number else if (spaceBeforeUnit) "$number $unit" else "$number$unit"
    return if (withSign) addSign(text) else text
}

fun Double.asHitPoints(ehp: Boolean = false, withUnits: Boolean = true, withSign: Boolean = false): String =
    withUnit(0, if (ehp) "EHP" else "HP", withUnits, withSign)

fun Double.asHitpointsPerSecond(
    ehp: Boolean = false,
    withUnits: Boolean = true,
    withSign: Boolean = false,
    shortForm: Boolean = false,
    spaceBeforeUnit: Boolean = !shortForm,
): String = withUnit(1, (if (ehp) "EHP" else "HP") + (if (shortForm) "/s" else "/sec"), withUnits, withSign, spaceBeforeUnit)

fun Double.asDps(withUnits: Boolean = true): String = withUnit(1, "dps", withUnits)

fun Double.asSpeed(shortForm: Boolean = false, spaceBeforeUnit: Boolean = !shortForm, maxDecimals: Int = 1): String =
    withUnit(maxDecimals, "m/s", spaceBeforeUnit = spaceBeforeUnit)

/**
 * The align time, given in seconds.
 */
fun Double.asAlignTime(shortForm: Boolean = false, spaceBeforeUnit: Boolean = !shortForm, unit: String = "sec"): String =
    withUnit(2, unit, spaceBeforeUnit = spaceBeforeUnit)

/**
 * The warp speed, given in AU per second.
 */
fun Double.asWarpSpeed(shortForm: Boolean = false, spaceBeforeUnit: Boolean = !shortForm): String =
    withUnit(2, if (shortForm) "AU/s" else "AU/sec", spaceBeforeUnit = spaceBeforeUnit)

fun Double.asShipMass(shortForm: Boolean = false): String =
    if (shortForm && abs(this) >= 1000) (this / 1000).withUnit(1, "t") else withUnit(0, "kg")

fun Double.asInertiaModifier(shortForm: Boolean = false): String = withUnit(if (shortForm) 3 else 4, "x", spaceBeforeUnit = false)

/**
 * The distance, given in metres; 10 km and more are shown in kilometres.
 */
fun Double.asDistance(withUnits: Boolean = true): String =
    if (abs(this) >= 10_000) (this / 1000).withUnit(1, "km", withUnits) else withUnit(0, "m", withUnits)

fun Double.asSignatureRadius(): String = withUnit(1, "m")

fun Double.asScanResolution(): String = withUnit(0, "mm")

fun Double.asSensorStrength(): String = withUnit(1, "points")

fun Double.asTrackingSpeed(): String = withUnit(4, "rad/sec")

/**
 * The lock time, given in seconds.
 */
fun Double.asLockTime(): String = withUnit(2, "sec")

fun Double.asVolume(withUnits: Boolean = true): String = withUnit(2, "m³", withUnits)

fun Double.asVolumePerHour(): String = withUnit(1, "m³/hour")

fun Int.asCalibration(withUnits: Boolean = true): String = toDouble().withUnit(0, "calibration", withUnits)

fun Double.asCapacitorEnergy(showDecimalIfUnderOne: Boolean = false): String =
    withUnit(if (showDecimalIfUnderOne && abs(this) < 1) 1 else 0, "GJ")

fun Double.asCapacitorEnergyPerSecond(showDecimalIfUnderOne: Boolean = false): String =
    withUnit(if (showDecimalIfUnderOne && abs(this) < 1) 2 else 1, "GJ/s")

fun Double.asMultiplicationFactor(): String = "×" + toDecimalWithPrecisionAtMost(2)

/**
 * A resist factor (how many times less damage is taken) such as "×2.35".
 */
fun Double.asResistFactor(): String = asMultiplicationFactor()

/**
 * An optimal range with an optional falloff, such as "4,000 m + 2,000 m".
 */
fun asRange(optimal: Double, falloff: Double?): String =
    if (falloff == null || falloff == 0.0) optimal.asDistance() else "${optimal.asDistance()} + ${falloff.asDistance()}"

/**
 * The fraction (0.25) as a percentage ("25%") with [precision] decimals.
 */
fun Double.fractionAsPercentage(precision: Int = 0, showSignIfPositive: Boolean = false): String =
    (this * 100).toDecimalWithPrecisionAtMost(precision).let { if (showSignIfPositive && this > 0) "+$it%" else "$it%" }

/**
 * Like [fractionAsPercentage], with one decimal for fractions below 10%, whose whole percentage
 * would hide most of the change.
 */
fun Double.fractionAsPercentageWithTenthsIfBelow(showSignIfPositive: Boolean = false, threshold: Double = 0.1): String =
    fractionAsPercentage(if (abs(this) < threshold) 1 else 0, showSignIfPositive)

/**
 * The resistance ("55.5%") of a resonance (0.445), with at most [maxPrecision] decimals.
 */
fun resonanceAsResistancePercentageWithPrecisionAtMost(resonance: Double, maxPrecision: Int): String =
    ((1 - resonance) * 100).toDecimalWithPrecisionAtMost(maxPrecision) + "%"

/**
 * The time, given in milliseconds, as hours, minutes and seconds ("1h 02m 05s", "4m 30s", "12s"),
 * with tenths of a second when [showTenth].
 */
fun Double.millisAsTime(showTenth: Boolean = false): String {
    val tenths = (this / 100).roundToLong()
    val totalSeconds = if (showTenth) tenths / 10 else (this / 1000).roundToLong()
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    val secondsText = if (showTenth && tenths % 10 != 0L) "$seconds.${tenths % 10}s" else "${seconds}s"
    return when {
        hours > 0 -> "${hours}h %02dm %s".format(minutes, secondsText.padStart(3, '0'))
        minutes > 0 -> "${minutes}m ${secondsText.padStart(3, '0')}"
        else -> secondsText
    }
}
