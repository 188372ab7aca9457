/*
 * Wraps IMAP mailbox work in javax.mail: every public operation runs inside
 * ImapConnectionManager.withStore, looks folders up by full name, opens them, acts and closes them
 * again. Folder listing walks the hierarchy recursively, gives known base names German labels and
 * sorts special folders first. Message reads build summaries and details by walking MIME parts
 * recursively for plain text, HTML and attachments, addressing messages by IMAP UID through
 * UIDFolder. Deleting moves a message to the trash folder unless it is already there, in which
 * case it is flagged DELETED and expunged when the folder closes.
 */
package de.ixdevo.x.mail.mail

import de.ixdevo.x.mail.model.MailAccount
import de.ixdevo.x.mail.model.MailAttachment
import de.ixdevo.x.mail.model.MailFolder
import de.ixdevo.x.mail.model.MailMessageDetail
import de.ixdevo.x.mail.model.MailMessageSummary
import de.ixdevo.x.mail.model.ServerConfig
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.mail.Address
import javax.mail.Flags
import javax.mail.Folder
import javax.mail.Message
import javax.mail.Store
import javax.mail.UIDFolder
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMultipart
import javax.mail.internet.MimeUtility

/**
 * IMAP-Client mit einer deutschsprachigen Standard-Ordneranzeige.
 */
class ImapClient {
    /**
     * Keys are lowercase base names, and the lookup lowercases too, so "INBOX" and "Sent Items"
     * both match; unlisted names keep their own base name as label.
     */
    private val folderLabels = mapOf(
        "inbox" to "Posteingang",
        "sent" to "Gesendet",
        "sent messages" to "Gesendet",
        "sent items" to "Gesendet",
        "drafts" to "Entwürfe",
        "draft" to "Entwürfe",
        "trash" to "Papierkorb",
        "deleted messages" to "Papierkorb",
        "junk" to "Spam",
        "spam" to "Spam",
        "archive" to "Archiv",
    )

    /**
     * Every store access in this class goes through here: the block gets a connected Store and its
     * result is returned, while opening and closing folders stays the block's job.
     */
    fun <T> withStore(
        account: MailAccount,
        config: ServerConfig,
        block: (Store) -> T,
    ): T {
        return ImapConnectionManager.withStore(account, config, block)
    }

    /**
     * Sorted by folderSortKey rank, then displayName; because nested names carry leading spaces, a
     * nested folder sorts before top-level folders of the same rank.
     */
    fun listFolders(account: MailAccount, config: ServerConfig): List<MailFolder> = withStore(account, config) { store ->
        collectFolders(store.defaultFolder, 0)
            .sortedWith(compareBy({ folderSortKey(it.fullName) }, { it.displayName }))
    }

    /**
     * Depth-first: each message-holding child is added before its descendants, and depth is 0 for
     * children of the default folder.
     */
    private fun collectFolders(folder: Folder, depth: Int): List<MailFolder> {
        val result = mutableListOf<MailFolder>()
        // A folder that cannot be listed yields no children instead of aborting the whole listing.
        // "%" lists direct children only; deeper levels come from the recursion below.
        val children = runCatching { folder.list("%") }.getOrDefault(emptyArray())
        for (child in children) {
            // The two type bits are tested independently, so a folder that holds both messages and
            // folders is listed and also recursed into.
            if ((child.type and Folder.HOLDS_MESSAGES) != 0) {
                val fullName = child.fullName
                // Base name after the last separator, e.g. "INBOX/Work" with '/' gives "Work";
                // without a separator the whole name is kept.
                val base = fullName.substringAfterLast(child.separator)
                val label = folderLabels[base.lowercase()] ?: base
                var total = 0
                var unread = 0
                // If the folder cannot be opened or counted, both counts stay 0 rather than
                // failing the listing.
                runCatching {
                    child.open(Folder.READ_ONLY)
                    total = child.messageCount
                    unread = child.unreadMessageCount
                }
                // Close is attempted even when open failed and its errors are ignored; false means
                // nothing is expunged.
                runCatching { child.close(false) }
                result += MailFolder(
                    name = base,
                    fullName = fullName,
                    displayName = if (depth > 0) "  ".repeat(depth) + label else label,
                    unreadCount = unread,
                    totalCount = total,
                    parentFullName = folder.fullName.ifBlank { null },
                    depth = depth,
                )
            }
            if ((child.type and Folder.HOLDS_FOLDERS) != 0) {
                result += collectFolders(child, depth + 1)
            }
        }
        return result
    }

    /**
     * getFolder returns a handle whether or not the folder exists, hence the explicit check; the
     * name is taken as a full name, so a subfolder needs the separator in it.
     */
    fun createFolder(account: MailAccount, config: ServerConfig, name: String) = withStore(account, config) { store ->
        val folder = store.getFolder(name)
        if (folder.exists()) throw IllegalStateException("Ordner existiert bereits")
        folder.create(Folder.HOLDS_MESSAGES)
    }

    fun deleteFolder(account: MailAccount, config: ServerConfig, fullName: String) = withStore(account, config) { store ->
        val folder = store.getFolder(fullName)
        if (!folder.exists()) throw IllegalStateException("Ordner nicht gefunden")
        // true makes the delete recursive, removing subfolders with it.
        folder.delete(true)
    }

    fun renameFolder(account: MailAccount, config: ServerConfig, fullName: String, newName: String) = withStore(account, config) { store ->
        val source = store.getFolder(fullName)
        if (!source.exists()) throw IllegalStateException("Ordner nicht gefunden")
        // Renaming stays under the same parent: "INBOX.Old" with '.' renamed to "New" gives
        // "INBOX.New", a top-level "Old" simply becomes "New".
        val parent = fullName.substringBeforeLast(source.separator, "")
        val targetName = if (parent.isBlank()) newName else parent + source.separator + newName
        source.renameTo(store.getFolder(targetName))
    }

    fun listMessages(
        account: MailAccount,
        config: ServerConfig,
        folderFullName: String,
        limit: Int = 80,
        query: String = "",
    ): List<MailMessageSummary> = withStore(account, config) { store ->
        val folder = store.getFolder(folderFullName)
        folder.open(Folder.READ_ONLY)
        try {
            val total = folder.messageCount
            // return@withStore only leaves the lambda, so the finally block still closes the
            // folder.
            if (total == 0) return@withStore emptyList()
            // Message numbers are 1-based and this takes the highest `limit` of them: total 200
            // with limit 80 gives 121..200, total 30 gives 1..30.
            val start = maxOf(1, total - limit + 1)
            val messages = folder.getMessages(start, total)
            // Reordered by received date, then sent date; messages with neither get 0 and end up
            // last.
            val summaries = messages
                .sortedByDescending { it.receivedDate?.time ?: it.sentDate?.time ?: 0L }
                .map { message -> toSummary(message, folderFullName) }
            // The search runs only over the fetched window, not the whole folder, matching
            // subject, sender or preview case-insensitively.
            if (query.isBlank()) {
                summaries
            } else {
                val queryLower = query.lowercase()
                summaries.filter { summary ->
                    summary.subject.lowercase().contains(queryLower) ||
                        summary.from.lowercase().contains(queryLower) ||
                        summary.preview.lowercase().contains(queryLower)
                }
            }
        } finally {
            folder.close(false)
        }
    }

    fun fetchMessage(account: MailAccount, config: ServerConfig, folderFullName: String, uid: Long): MailMessageDetail = withStore(account, config) { store ->
        val folder = store.getFolder(folderFullName)
        // Read-write because opening a message marks it as seen.
        folder.open(Folder.READ_WRITE)
        try {
            // The cast throws ClassCastException for a folder without UID support.
            val uidFolder = folder as UIDFolder
            val message = uidFolder.getMessageByUID(uid) ?: throw IllegalStateException("Nachricht nicht gefunden")
            if (!message.isSet(Flags.Flag.SEEN)) {
                message.setFlag(Flags.Flag.SEEN, true)
            }
            val summary = toSummary(message, folderFullName)
            val plainText = extractPlainBody(message)
            val htmlBody = extractHtmlBody(message)
            // Reply address prefers the first Reply-To, falls back to the first From, and is null
            // when neither is an InternetAddress.
            val replyTo = (message.replyTo?.firstOrNull() as? InternetAddress)?.address
                ?: (message.from?.firstOrNull() as? InternetAddress)?.address
            MailMessageDetail(
                summary = summary,
                plainBody = plainText,
                htmlBody = htmlBody,
                replyTo = replyTo,
                messageId = message.getHeader("Message-ID")?.firstOrNull(),
                cc = formatAddresses(message.getRecipients(Message.RecipientType.CC)),
                attachments = extractAttachments(message),
            )
        } finally {
            // false skips expunge; the SEEN flag change is not undone by closing.
            folder.close(false)
        }
    }

    fun setSeen(account: MailAccount, config: ServerConfig, folderFullName: String, uid: Long, seen: Boolean) = withStore(account, config) { store ->
        val folder = store.getFolder(folderFullName)
        folder.open(Folder.READ_WRITE)
        try {
            // An unknown UID is ignored silently here, whereas fetchMessage throws.
            val message = (folder as UIDFolder).getMessageByUID(uid) ?: return@withStore
            message.setFlag(Flags.Flag.SEEN, seen)
        } finally {
            folder.close(false)
        }
    }

    fun setFlagged(account: MailAccount, config: ServerConfig, folderFullName: String, uid: Long, flagged: Boolean) = withStore(account, config) { store ->
        val folder = store.getFolder(folderFullName)
        folder.open(Folder.READ_WRITE)
        try {
            val message = (folder as UIDFolder).getMessageByUID(uid) ?: return@withStore
            message.setFlag(Flags.Flag.FLAGGED, flagged)
        } finally {
            folder.close(false)
        }
    }

    fun moveMessage(
        account: MailAccount,
        config: ServerConfig,
        fromFolder: String,
        uid: Long,
        toFolder: String,
    ) = withStore(account, config) { store ->
        val source = store.getFolder(fromFolder)
        val target = store.getFolder(toFolder)
        // Close happens inside try on success so it can expunge; the catch closes without
        // expunging and rethrows. If the copy fails, the original is never flagged.
        source.open(Folder.READ_WRITE)
        try {
            val message = (source as UIDFolder).getMessageByUID(uid)
                ?: throw IllegalStateException("Nachricht nicht gefunden")
            source.copyMessages(arrayOf(message), target)
            message.setFlag(Flags.Flag.DELETED, true)
            // close(true) expunges every DELETED-flagged message in the source folder, not only
            // this one.
            source.close(true)
        } catch (e: Exception) {
            runCatching { source.close(false) }
            throw e
        }
    }

    fun deleteMessage(
        account: MailAccount,
        config: ServerConfig,
        folderFullName: String,
        uid: Long,
        trashFolder: String,
    ) {
        // Full names are compared case-insensitively to decide between expunging and moving to
        // trash.
        if (folderFullName.equals(trashFolder, ignoreCase = true)) {
            permanentlyDelete(account, config, folderFullName, uid)
        } else {
            moveMessage(account, config, folderFullName, uid, trashFolder)
        }
    }

    private fun permanentlyDelete(
        account: MailAccount,
        config: ServerConfig,
        folderFullName: String,
        uid: Long,
    ) = withStore(account, config) { store ->
        val folder = store.getFolder(folderFullName)
        folder.open(Folder.READ_WRITE)
        try {
            val message = (folder as UIDFolder).getMessageByUID(uid) ?: return@withStore
            message.setFlag(Flags.Flag.DELETED, true)
            folder.close(true)
        } catch (e: Exception) {
            runCatching { folder.close(false) }
            throw e
        }
    }

    /**
     * Returns the first match in list order, so with listFolders output the ranked order decides;
     * "trash" matches names containing "trash" or "deleted", and any other type than the three
     * gives null.
     */
    fun findSpecialFolder(folders: List<MailFolder>, type: String): String? {
        val needle = type.lowercase()
        return folders.firstOrNull { folder ->
            val name = folder.fullName.lowercase()
            when (needle) {
                "archive" -> name.contains("archive")
                "sent" -> name.contains("sent")
                "trash" -> name.contains("trash") || name.contains("deleted")
                else -> false
            }
        }?.fullName
    }

    private fun toSummary(message: Message, folderFullName: String): MailMessageSummary {
        val uidFolder = message.folder as? UIDFolder
        // Without UID support the sequence number is used, which shifts after an expunge.
        val uid = uidFolder?.getUID(message) ?: message.messageNumber.toLong()
        return MailMessageSummary(
            uid = uid,
            folderFullName = folderFullName,
            subject = decodeText(message.subject) ?: "(Kein Betreff)",
            from = formatAddresses(message.from),
            to = formatAddresses(message.getRecipients(Message.RecipientType.TO)),
            date = message.receivedDate?.time ?: message.sentDate?.time ?: 0L,
            preview = extractPreview(message),
            isSeen = message.isSet(Flags.Flag.SEEN),
            hasAttachments = hasAttachments(message),
            isFlagged = message.isSet(Flags.Flag.FLAGGED),
        )
    }

    /**
     * Builds the preview from the full plain body: newlines become spaces, the result is trimmed
     * and cut to 120 characters; any failure yields "".
     */
    private fun extractPreview(message: Message): String = runCatching {
        extractPlainBody(message)
            .replace("\n", " ")
            .trim()
            .take(120)
    }.getOrDefault("")

    /**
     * Within a multipart, the first text/plain wins over the first stripped text/html, but a
     * nested multipart with non-blank text returns at once: multipart/mixed [multipart/alternative
     * [text/plain, text/html], file] yields the nested plain text.
     */
    private fun extractPlainBody(part: javax.mail.Part): String {
        return when {
            part.isMimeType("text/plain") -> part.content?.toString() ?: ""
            part.isMimeType("text/html") -> stripHtml(part.content?.toString() ?: "")
            part.isMimeType("multipart/*") -> {
                // The cast expects the provider to have parsed multipart content as MimeMultipart.
                val multipart = part.content as MimeMultipart
                var plain = ""
                var html = ""
                for (index in 0 until multipart.count) {
                    val bodyPart = multipart.getBodyPart(index)
                    when {
                        bodyPart.isMimeType("text/plain") && plain.isEmpty() -> {
                            plain = bodyPart.content?.toString() ?: ""
                        }
                        bodyPart.isMimeType("text/html") && html.isEmpty() -> {
                            html = stripHtml(bodyPart.content?.toString() ?: "")
                        }
                        bodyPart.isMimeType("multipart/*") -> {
                            val nested = extractPlainBody(bodyPart)
                            if (nested.isNotBlank()) return nested
                        }
                    }
                }
                // ifBlank means a whitespace-only plain part also falls back to the HTML text.
                plain.ifBlank { html }
            }
            else -> ""
        }
    }

    /**
     * Depth-first search for the first non-blank text/html part, whatever its disposition;
     * non-text leaves give null.
     */
    private fun extractHtmlBody(part: javax.mail.Part): String? {
        return when {
            part.isMimeType("text/html") -> part.content?.toString()
            part.isMimeType("multipart/*") -> {
                val multipart = part.content as MimeMultipart
                for (index in 0 until multipart.count) {
                    val bodyPart = multipart.getBodyPart(index)
                    val html = extractHtmlBody(bodyPart)
                    if (!html.isNullOrBlank()) return html
                }
                null
            }
            else -> null
        }
    }

    private fun extractAttachments(part: javax.mail.Part): List<MailAttachment> {
        val attachments = mutableListOf<MailAttachment>()
        collectAttachments(part, attachments)
        return attachments
    }

    private fun collectAttachments(part: javax.mail.Part, out: MutableList<MailAttachment>) {
        when {
            part.isMimeType("multipart/*") -> {
                val multipart = part.content as MimeMultipart
                for (index in 0 until multipart.count) {
                    collectAttachments(multipart.getBodyPart(index), out)
                }
            }
            else -> {
                val disposition = part.disposition
                if ("attachment".equals(disposition, ignoreCase = true) ||
                    (!part.fileName.isNullOrBlank() && !part.isMimeType("text/*"))
                ) {
                    // The whole part is read into memory; if reading fails, only this part is
                    // skipped and the recursion carries on with its siblings.
                    val bytes = runCatching {
                        val output = ByteArrayOutputStream()
                        part.inputStream.copyTo(output)
                        output.toByteArray()
                    }.getOrNull() ?: return
                    out += MailAttachment(
                        fileName = decodeText(part.fileName) ?: "anhang",
                        mimeType = part.contentType?.substringBefore(";")?.trim() ?: "application/octet-stream",
                        size = bytes.size.toLong(),
                        data = bytes,
                    )
                }
            }
        }
    }

    /**
     * Only an explicit "attachment" disposition on some nested part counts here, without the
     * file-name rule collectAttachments uses; a non-multipart message always gives false.
     */
    private fun hasAttachments(part: javax.mail.Part): Boolean {
        if (part.isMimeType("multipart/*")) {
            val multipart = part.content as MimeMultipart
            for (index in 0 until multipart.count) {
                val bodyPart = multipart.getBodyPart(index)
                if ("attachment".equals(bodyPart.disposition, ignoreCase = true)) return true
                if (hasAttachments(bodyPart)) return true
            }
        }
        return false
    }

    /**
     * Each InternetAddress becomes "personal <address>", or the bare address when there is no
     * personal name; entries are joined with ", ".
     */
    private fun formatAddresses(addresses: Array<Address>?): String {
        if (addresses.isNullOrEmpty()) return ""
        return addresses.joinToString(", ") { address ->
            when (address) {
                is InternetAddress -> {
                    val personal = address.personal
                    if (personal == null) address.address else "$personal <${address.address}>"
                }
                else -> address.toString()
            }
        }
    }

    private fun decodeText(value: String?): String? {
        // Null and blank values pass through unchanged, so callers' fallbacks apply only to null
        // and a blank subject stays blank; a decoding failure returns the raw value.
        if (value == null || value.isBlank()) return value
        return runCatching { MimeUtility.decodeText(value) }.getOrDefault(value)
    }

    /**
     * Tags become spaces and whitespace runs collapse to one space; entities are left as they are.
     */
    private fun stripHtml(html: String): String {
        return html
            .replace(Regex("<[^>]+>"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /**
     * Checks run in order and the first match wins, on the full name: "INBOX" gives 0,
     * "INBOX/Sent" contains "sent" and gives 1, "Work" gives 6.
     */
    private fun folderSortKey(fullName: String): Int {
        val name = fullName.lowercase()
        return when {
            name == "inbox" -> 0
            name.contains("sent") -> 1
            name.contains("draft") -> 2
            name.contains("archive") -> 3
            name.contains("trash") || name.contains("deleted") -> 4
            name.contains("junk") || name.contains("spam") -> 5
            else -> 6
        }
    }

    /**
     * Non-positive values give "", matching the 0 date fallback; a new formatter is made per call
     * because SimpleDateFormat keeps mutable state, and it uses the JVM's default time zone.
     */
    fun formatDate(epochMs: Long): String {
        if (epochMs <= 0) return ""
        val formatter = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY)
        return formatter.format(Date(epochMs))
    }

    private companion object {
        private const val TAG = "MailApp"
    }
}
