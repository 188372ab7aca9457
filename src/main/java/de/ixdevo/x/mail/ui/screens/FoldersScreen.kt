package de.ixdevo.x.mail.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.ixdevo.x.mail.model.MailFolder
import de.ixdevo.x.mail.ui.theme.LeviBackground
import de.ixdevo.x.mail.ui.theme.LeviDanger
import de.ixdevo.x.mail.ui.theme.LeviGreen
import de.ixdevo.x.mail.ui.theme.LeviMuted
import de.ixdevo.x.mail.ui.theme.LeviText

/** Ordnerliste mit Anlegen, Umbenennen und Löschen; ein Tipp öffnet den Ordner. */
@Composable
fun FoldersScreen(
    folders: List<MailFolder>,
    onFolderSelected: (MailFolder) -> Unit,
    onCreateFolder: (String) -> Unit,
    onDeleteFolder: (String) -> Unit,
    onRenameFolder: (String, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val showCreate = remember { mutableStateOf(false) }
    val newFolderName = remember { mutableStateOf("") }
    val renameTarget = remember { mutableStateOf<MailFolder?>(null) }
    val renameName = remember { mutableStateOf("") }
    Column(modifier.fillMaxSize().background(LeviBackground)) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Ordner", color = LeviText, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            IconButton(onClick = { showCreate.value = true }) {
                Icon(Icons.Default.CreateNewFolder, "Neuer Ordner", tint = LeviGreen)
            }
        }
        // Inline forms rather than dialogs: the name field stays in the screen's own window.
        if (showCreate.value) {
            NameForm("Name", newFolderName.value, NewFolderNameChange(newFolderName), "Anlegen", CreateFolderConfirm(onCreateFolder, newFolderName, showCreate), CreateFolderDismiss(showCreate))
        }
        renameTarget.value?.let { folder ->
            NameForm("Neuer Name", renameName.value, RenameNameChange(renameName), "Umbenennen", RenameFolderConfirm(onRenameFolder, folder, renameName, renameTarget), RenameFolderDismiss(renameTarget))
        }
        LazyColumn {
            items(folders, key = { it.fullName }) { folder ->
                Row(
                    Modifier.fillMaxWidth().clickable { onFolderSelected(folder) }.padding(start = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(folder.displayName, color = LeviText)
                        Text("${folder.unreadCount} ungelesen · ${folder.totalCount} gesamt", color = LeviMuted, style = MaterialTheme.typography.bodySmall)
                    }
                    IconButton(onClick = { renameName.value = folder.name; renameTarget.value = folder }) {
                        Icon(Icons.Default.Edit, "Umbenennen ${folder.name}", tint = LeviMuted)
                    }
                    IconButton(onClick = { onDeleteFolder(folder.fullName) }) {
                        Icon(Icons.Default.Delete, "Löschen ${folder.name}", tint = LeviDanger)
                    }
                }
            }
        }
    }
}

@Composable
private fun NameForm(label: String, value: String, onValueChange: (String) -> Unit, confirm: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    Column(Modifier.padding(horizontal = 16.dp)) {
        OutlinedTextField(value = value, onValueChange = onValueChange, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Row {
            TextButton(onClick = onConfirm) { Text(confirm) }
            TextButton(onClick = onDismiss) { Text("Abbrechen") }
        }
    }
}
