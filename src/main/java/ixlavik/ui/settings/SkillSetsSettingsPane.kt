/*
 * The skill sets pane of the settings: the built-in and the user's skill sets, adding a
 * character's skill set through the game's sign-in, updating a character's skills, and removing
 * a user skill set.
 */
package ixlavik.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ixlavik.IxlavikContext
import ixlavik.UserSkillSetHandle
import ixlavik.engineSkillSet
import ixlavik.isCharacterSkillSet
import ixlavik.esi.CharacterSignIn
import ixlavik.esi.addCharacterSkillSet
import ixlavik.esi.updateCharacterSkillSet
import ixlavik.lastUpdateTimeUtcMillis
import ixlavik.ui.FlatButtonWithText
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.RaisedButtonWithText
import ixlavik.ui.edgeMargins
import ixlavik.ui.widgets.InnerDialog
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.ui.widgets.TextField
import java.awt.Desktop
import java.net.URI
import java.util.Date
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Built-in skill sets are listed as plain text, and user skill sets as rows of actions. Adding a
 * character creates a CharacterSignIn, opens its address in the browser and waits in a coroutine
 * while a dialog offers pasting the code. Adding, updating and removing run in coroutines; adding
 * and updating report their outcome through status.
 */
@Composable
fun SkillSetsSettingsPane() {
    val skillSets = IxlavikContext.skillSets
    val dialogs = LocalStandardDialogs.current
    val coroutineScope = rememberCoroutineScope()
    // Holds the message from the last add or update, null until one finishes; it stays until the
    // next one replaces it.
    var status by remember { mutableStateOf<String?>(null) }
    // While non-null, the code dialog below is shown for this sign-in.
    var signIn by remember { mutableStateOf<CharacterSignIn?>(null) }
    // Kept so that dismissing the dialog can cancel the wait for the sign-in.
    var signInJob by remember { mutableStateOf<Job?>(null) }
    // At most one user skill set has its skills expanded at a time; showing another hides the
    // first.
    var shownSkills by remember { mutableStateOf<UserSkillSetHandle?>(null) }

    Column(
        Modifier.fillMaxWidth().padding(IxlavikTheme.spacing.edgeMargins),
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small),
    ) {
        Text("Skill Sets", style = IxlavikTheme.textStyles.mediumHeading)
        skillSets.builtInHandles.forEach { Text("${it.name} (built in)") }
        skillSets.userHandles.forEach { handle ->
            val isCharacter = handle.isCharacterSkillSet()
            Row(horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.width(260.dp)) {
                    Text(handle.name)
                    // Date's text uses the JVM's default format and time zone.
                    if (isCharacter) Text("Skills of ${Date(handle.lastUpdateTimeUtcMillis)}", style = IxlavikTheme.textStyles.caption)
                }
                IxlavikTheme.FlatButtonWithText(if (shownSkills == handle) "Hide skills" else "Show skills", onClick = {
                    shownSkills = handle.takeIf { shownSkills != handle }
                })
                if (isCharacter)
                    IxlavikTheme.FlatButtonWithText("Update", onClick = {
                        coroutineScope.launch {
                            // On failure, the text from failure() becomes the status, so the error
                            // is shown in place of the success message.
                            val result = updateCharacterSkillSet(handle)
                            status = if (result.isSuccess) "Updated the skills of ${handle.name}" else result.failure()
                        }
                    })
                IxlavikTheme.FlatButtonWithText("Remove", onClick = {
                    dialogs.showConfirmDialog("Remove the skill set \"${handle.name}\"?", "Remove") {
                        // The removal runs only after the user confirms.
                        coroutineScope.launch { skillSets.remove(handle) }
                    }
                })
            }
            if (shownSkills == handle) {
                // Keeps only skills above level 0, sorted by name; for example levels {Beta 0,
                // Alpha 3} show "Alpha 3", and a set with none trained shows "No skills trained".
                val trained = handle.engineSkillSet.levels.filterValues { it > 0 }.toList().sortedBy { it.first.name }
                Text(trained.joinToString(", ") { (skill, level) -> "${skill.name} $level" }.ifEmpty { "No skills trained" },
                    style = IxlavikTheme.textStyles.caption)
            }
        }
        IxlavikTheme.RaisedButtonWithText("Add Character", onClick = {
            val started = CharacterSignIn()
            signIn = started
            signInJob = coroutineScope.launch {
                // A failure to open the browser is ignored, because the dialog also shows the
                // address to open by hand.
                runCatching { Desktop.getDesktop().browse(URI(started.authorizeUrl)) }
                // The finally block closes the sign-in whether adding succeeds, fails or the job
                // is cancelled.
                val result = try { addCharacterSkillSet(started) } finally { started.close() }
                status = if (result.isSuccess) "Added the skill set of ${result.value()}" else result.failure()
                // Closes the dialog once adding ends; if the job was cancelled, this line is not
                // reached, but onDismiss has already cleared signIn.
                signIn = null
            }
        })
        status?.let { Text(it) }
    }

    // The code field is remembered inside this block, so it starts empty each time the dialog
    // appears.
    signIn?.let { current ->
        val codeState = rememberTextFieldState()
        // InnerDialog runs onDismiss after onConfirm, so "Use Code" also closes the dialog. The
        // job is cancelled on closing only while no code has been entered, so once a code is in,
        // the coroutine keeps going to finish the sign-in.
        InnerDialog(
            "Add Character", "Use Code", "Cancel",
            onConfirm = { current.enterCode(codeState.text.toString()) },
            onDismiss = { if (!current.hasCode) signInJob?.cancel(); signIn = null },
        ) {
            Column(Modifier.width(520.dp).padding(IxlavikTheme.spacing.medium), verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)) {
                Text("Sign in with the character in your browser. If no browser opened, open this address:")
                // The address can be selected and copied.
                SelectionContainer { Text(current.authorizeUrl, style = IxlavikTheme.textStyles.caption) }
                Text("The sign-in completes by itself; or paste the code (or the address it sent you to) here:")
                TextField(codeState, Modifier.fillMaxWidth(), label = { Text("Code") })
            }
        }
    }
}
