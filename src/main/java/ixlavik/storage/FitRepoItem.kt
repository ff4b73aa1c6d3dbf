/*
 * What the fit repository's file holds: fits and skill sets as one kind of item, the item format
 * versions of each repository format version, and the errors of a file that can't be read.
 */
package ixlavik.storage

sealed interface FitRepoItem {
    data class Fit(val storedFit: StoredFit) : FitRepoItem
    data class SkillSet(val storedSkillSet: StoredSkillSet) : FitRepoItem
}

/**
 * The format versions of fits and skill sets in one repository format version; [skillSets] is
 * null for versions that held only fits.
 */
data class StoredItemFormatVersions(val fits: Int, val skillSets: Int?)

/**
 * Thrown when the fit repository's file can't be read.
 */
class CorruptFitRepository(message: String) : Exception(message)

/**
 * Thrown when the fit repository's file was written in a newer format, likely by a newer version
 * of the program than the one running.
 */
class PossibleAppDowngradeException : Exception("The fits were saved by a newer version of the program")
