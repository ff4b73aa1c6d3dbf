/*
 * Extension helpers on SkillSetHandle that tell built-in, user and character skill sets apart and
 * read user-side values through requireStoredSkillSet. The SSO token and update-time getters fail
 * on other handles, so read them only once isCharacterSkillSet returns true.
 */
package ixlavik

import ixlavik.esi.EveSsoTokens
import ixlavik.fitting.SkillSet

fun SkillSetHandle.isBuiltInSkillSet(): Boolean {
    return this is BuiltInSkillSetHandle
}

fun SkillSetHandle.isCharacterSkillSet(): Boolean {
    // Non-user handles return false here rather than failing the cast.
    val handle = this as? UserSkillSetHandle ?: return false
    val storedSkillSet = handle.requireStoredSkillSet()

    return storedSkillSet.ssoTokens != null
}

val SkillSetHandle.ssoTokens: EveSsoTokens
    get() {
        val handle = this as UserSkillSetHandle
        val storedSkillSet = handle.requireStoredSkillSet()

        // Both the cast and !! throw unless this is a user handle with stored tokens.
        return storedSkillSet.ssoTokens!!
    }

val SkillSetHandle.lastUpdateTimeUtcMillis: Long
    get() {
        val handle = this as UserSkillSetHandle
        val storedSkillSet = handle.requireStoredSkillSet()

        return storedSkillSet.lastUpdateTimeUtcMillis!!
    }

/**
 * In each branch the smart-cast name resolves to that subtype's own member property, which takes
 * precedence over this extension, so neither get nor set calls itself.
 */
var SkillSetHandle.engineSkillSet: SkillSet
    get() = when (this) {
        is UserSkillSetHandle -> engineSkillSet
        is BuiltInSkillSetHandle -> engineSkillSet
    }
    set(value) {
        when (this) {
            is UserSkillSetHandle -> engineSkillSet = value
            is BuiltInSkillSetHandle -> engineSkillSet = value
        }
    }

private const val UNKNOWN_SKILL_LEVEL: Int = 0
