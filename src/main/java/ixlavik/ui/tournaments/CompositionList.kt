/*
 * Private composable wrappers for the composition list's actions. Each one returns a single entry
 * of the shared Icons set, so the list's controls refer to icons through these local names.
 */
package ixlavik.ui.tournaments

import androidx.compose.runtime.Composable
import ixlavik.ui.Icons

@Composable private fun ImportFromFileIcon() = Icons.ImportFromFile()
@Composable private fun PasteIcon() = Icons.Paste()
@Composable private fun CopyIcon() = Icons.Copy()
/**
 * This shares its name with a wrapper in the composition editor. Private top-level declarations
 * are file-scoped, so the two do not clash.
 */
@Composable private fun CopyWithOptionsIcon() = Icons.CopyWithOptions()
@Composable private fun ShareIcon() = Icons.Share()
@Composable private fun MoveUpIcon() = Icons.MoveUp()
@Composable private fun MoveDownIcon() = Icons.MoveDown()
@Composable private fun EditIcon() = Icons.Edit()
@Composable private fun DuplicateIcon() = Icons.Duplicate()
@Composable private fun DeleteIcon() = Icons.Delete()
