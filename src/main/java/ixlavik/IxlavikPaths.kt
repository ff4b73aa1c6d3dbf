/*
 * Where the program keeps the user's files: one folder (by default ".ixlavik" in the home folder,
 * or the one the "ixlavik.home" system property names) holding the settings file, the fit
 * repository and the logs folder.
 */
package ixlavik

import java.io.File

object IxlavikPaths {

    /** The folder of all the user's files. */
    val USER_DIR: File = File(System.getProperty("ixlavik.home") ?: File(System.getProperty("user.home"), ".ixlavik").path)

    /** The folder of the user's data (fits, skill sets, compositions). */
    val DATA_DIR = File(USER_DIR, "data")

    val LOGS_DIR = File(USER_DIR, "logs")

    val SETTINGS_FILE = File(USER_DIR, "settings.json")

    /** The file of the fit repository: fits and skill sets. */
    val FITS_FILE = File(DATA_DIR, "fits.dat")

    /** The file of the tournaments' compositions. */
    val COMPOSITIONS_FILE = File(DATA_DIR, "compositions.json")

    /**
     * Creates the user's folders that don't exist yet.
     */
    fun createUserDirs() {
        listOf(USER_DIR, DATA_DIR, LOGS_DIR).forEach { it.mkdirs() }
    }
}
