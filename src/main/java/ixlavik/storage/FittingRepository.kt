/*
 * Plugs fits and skill sets into StoredCollection as a single item type. Each repository format
 * version maps to a pair of per-type format versions, which readItem uses to choose how to parse
 * an item. Older repositories hold only untagged fits, while newer ones put a type tag before each
 * item. Writing always uses the newest layout: tag, then the item, through the matching
 * stored-item serializer. FittingRepository keeps the items in one StoredCollection file and
 * gives each new fit and skill set the next free id.
 */
package ixlavik.storage

import kotlinx.io.Sink
import kotlinx.io.Source
import java.io.File
import kotlinx.io.files.Path
import ixlavik.utils.StoredCollection

private typealias Version = Int

private fun StoredFit.asRepoItem() = FitRepoItem.Fit(this)
private fun StoredSkillSet.asRepoItem() = FitRepoItem.SkillSet(this)

private val Serializer = object : StoredCollection.Serializer<FitRepoItem> {
    private val FIT_TYPE_ID = 1
    private val SKILL_SET_TYPE_ID = 2

    // A null skillSets value (repository versions 1–4) means items were stored as bare fits with
    // no type tag. A new format needs the next key here, and itemFormatVersion follows it
    // automatically.
    private val itemFormatVersionsByRepoFormatVersion: Map<Version, StoredItemFormatVersions> =
        mapOf(
            1 to StoredItemFormatVersions(fits = 1, skillSets = null),
            2 to StoredItemFormatVersions(fits = 2, skillSets = null),
            3 to StoredItemFormatVersions(fits = 3, skillSets = null),
            4 to StoredItemFormatVersions(fits = 4, skillSets = null),
            5 to StoredItemFormatVersions(fits = 5, skillSets = 1),
            6 to StoredItemFormatVersions(fits = 6, skillSets = 1),
            7 to StoredItemFormatVersions(fits = 7, skillSets = 1),
            8 to StoredItemFormatVersions(fits = 7, skillSets = 2),
            9 to StoredItemFormatVersions(fits = 8, skillSets = 2),
            10 to StoredItemFormatVersions(fits = 9, skillSets = 2),
            11 to StoredItemFormatVersions(fits = 10, skillSets = 2),
            12 to StoredItemFormatVersions(fits = 11, skillSets = 2),
            13 to StoredItemFormatVersions(fits = 12, skillSets = 2),
            14 to StoredItemFormatVersions(fits = 13, skillSets = 2),
            15 to StoredItemFormatVersions(fits = 14, skillSets = 2),
            16 to StoredItemFormatVersions(fits = 15, skillSets = 2),
            17 to StoredItemFormatVersions(fits = 16, skillSets = 2),
        )

    // The highest key, currently 17. Items written now are read back under this version.
    override val itemFormatVersion: Version = itemFormatVersionsByRepoFormatVersion.keys.max()

    override fun readItem(input: Source, formatVersion: Version): FitRepoItem {
        // With the current version at 17, versions 18 through 1017 are treated as written by a
        // newer app. Zero, negative values and anything beyond that range fail the lookup below
        // instead.
        if (formatVersion in itemFormatVersion + 1 .. itemFormatVersion + 1000) {
            // looks like app was downgraded from a newer version
            throw PossibleAppDowngradeException()
        }
        val storedItemVersions = itemFormatVersionsByRepoFormatVersion[formatVersion]
            ?: throw CorruptFitRepository("Bad format version: $formatVersion")
        val skillSetItemFormatVersion = storedItemVersions.skillSets
        // For example, repository version 3 reads a fit in format 3 straight away, with no tag
        // consumed.
        if (skillSetItemFormatVersion == null) {
            return FitRepoItem.Fit(
                StoredFitSerializer.readItem(input, storedItemVersions.fits)
            )
        }
        // For example, repository version 8 with tag 2 reads a skill set in format 2.
        val itemTypeId = input.readInt()
        return when (itemTypeId) {
            FIT_TYPE_ID ->
                StoredFitSerializer.readItem(input, storedItemVersions.fits).asRepoItem()
            SKILL_SET_TYPE_ID ->
                StoredSkillSetSerializer.readItem(input, skillSetItemFormatVersion).asRepoItem()
            else -> throw CorruptFitRepository("Bad item type id: $itemTypeId")
        }
    }

    // The tag is always written because writes use the newest version, whose layout is tagged.
    override fun writeItem(output: Sink, item: FitRepoItem) {
        when (item) {
            is FitRepoItem.Fit -> {
                output.writeInt(FIT_TYPE_ID)
                StoredFitSerializer.writeItem(output, item.storedFit)
            }
            is FitRepoItem.SkillSet -> {
                output.writeInt(SKILL_SET_TYPE_ID)
                StoredSkillSetSerializer.writeItem(output, item.storedSkillSet)
            }
        }
    }
}

/**
 * The user's fits and skill sets, kept in [file]; each change is saved at once.
 */
class FittingRepository(file: File) {

    private val collection = StoredCollection(Path(file.path), Serializer)

    val fits: List<StoredFit> get() = collection.items.mapNotNull { (it as? FitRepoItem.Fit)?.storedFit }

    val skillSets: List<StoredSkillSet> get() = collection.items.mapNotNull { (it as? FitRepoItem.SkillSet)?.storedSkillSet }

    /**
     * Saves [fit] in place of the fit with its id; one without an id is added with the next free
     * id. Returns the fit as saved.
     */
    fun saveFit(fit: StoredFit): StoredFit {
        val saved = fit.takeIf { it.id != null } ?: fit.copy(id = (fits.maxOfOrNull { it.id!! } ?: 0) + 1)
        save(saved.asRepoItem()) { it is FitRepoItem.Fit && it.storedFit.id == saved.id }
        return saved
    }

    fun removeFit(fitId: Int) {
        collection.items = collection.items.filterNot { it is FitRepoItem.Fit && it.storedFit.id == fitId }
    }

    /**
     * Saves [skillSet] in place of the skill set with its id; one without an id is added with the
     * next free id. Returns the skill set as saved.
     */
    fun saveSkillSet(skillSet: StoredSkillSet): StoredSkillSet {
        val saved = skillSet.takeIf { it.id != null } ?: skillSet.copy(id = (skillSets.maxOfOrNull { it.id!! } ?: 0) + 1)
        save(saved.asRepoItem()) { it is FitRepoItem.SkillSet && it.storedSkillSet.id == saved.id }
        return saved
    }

    fun removeSkillSet(skillSetId: Int) {
        collection.items = collection.items.filterNot { it is FitRepoItem.SkillSet && it.storedSkillSet.id == skillSetId }
    }

    private fun save(item: FitRepoItem, isSame: (FitRepoItem) -> Boolean) {
        val items = collection.items
        val index = items.indexOfFirst(isSame)
        collection.items = if (index < 0) items + item else items.toMutableList().apply { set(index, item) }
    }
}
