/*
 * Reads the system clipboard's text on the desktop, where the clipboard can be read at once.
 */
package compose.utils

import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.awtClipboard
import java.awt.datatransfer.DataFlavor

/**
 * The clipboard's contents as text, or null when it holds none.
 */
val Clipboard.text: String?
    get() = runCatching {
        awtClipboard?.getData(DataFlavor.stringFlavor) as? String
    }.getOrNull()
