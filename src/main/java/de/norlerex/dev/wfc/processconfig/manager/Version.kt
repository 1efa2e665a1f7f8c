package de.norlerex.dev.wfc.processconfig.manager

/**
 * Reads a string and can split it into major and minor version
 */
class Version(appVersionRaw: String) {
    val version: Int
    val versionHotfix: Int

    init {
        // "3.2" gives version 3, hotfix 2; "3" gives hotfix 0. A third part such as "3.2.1" is
        // ignored, and a non-numeric part throws NumberFormatException.
        val split = appVersionRaw.split(".")

        val firstValue = split[0]
        val secondValue = if (1 < split.size) split[1] else "0"
        version = firstValue.toInt()
        versionHotfix = secondValue.toInt()
    }

    /**
     * Checks if this version has a higher major version or a higher hotfix than otherVersion
     */
    fun isNewVersionOrNewHotfix(otherVersion: Version): Boolean {
        // A hotfix counts only within the same major version, so 2.5 is not newer than 3.1.
        return isNewerVersionThen(otherVersion) || (version == otherVersion.version && isNewerHotfixThen(otherVersion))
    }

    /**
     * Checks if version is a major increase compared to otherVersion
     */
    fun isNewerVersionThen(otherVersion: Version): Boolean {
        return version > otherVersion.version
    }

    /**
     * Checks if version is a hotfix compared to otherVersion
     */
    fun isNewerHotfixThen(otherVersion: Version): Boolean {
        return versionHotfix > otherVersion.versionHotfix
    }

    /**
     * Checks if this version is equal to or older than otherVersion
     */
    fun isEqualOrOlderVersionThen(otherVersion: Version): Boolean {
        // True when the major is lower, or the major is not higher and the hotfix is not higher.
        return version < otherVersion.version || (version <= otherVersion.version && versionHotfix <= otherVersion.versionHotfix)
    }

    override fun toString(): String {
        return "$version.$versionHotfix"
    }
}
