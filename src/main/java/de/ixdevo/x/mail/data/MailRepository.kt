/*
 * Acts as the app's single facade over the IMAP and SMTP clients, the webmail API, server config
 * discovery and the local Room database. Mailbox reads and flag or folder changes pass straight
 * through to the clients, while contacts, the message list cache, importance levels, scheduled
 * mails and snoozes are kept in Room. The only in-memory state is one resolved server config,
 * shared by every caller until clearConfigCache drops it together with the webmail session.
 * Scheduled sending runs in two steps: scheduleMail copies attachments into app storage and saves
 * a row, and a later sendDueScheduled rebuilds each request from that row and sends it through
 * sendMail.
 */
package de.ixdevo.x.mail.data

import android.content.Context
import android.net.Uri
import de.ixdevo.x.mail.data.local.AppDatabase
import de.ixdevo.x.mail.data.local.MessageMetaEntity
import de.ixdevo.x.mail.data.local.ScheduledMailEntity
import de.ixdevo.x.mail.data.local.SnoozedMessageEntity
import de.ixdevo.x.mail.data.local.openAppDatabase
import de.ixdevo.x.mail.data.local.toCacheEntity
import de.ixdevo.x.mail.data.local.toEntity
import de.ixdevo.x.mail.data.local.toModel
import de.ixdevo.x.mail.mail.ImapClient
import de.ixdevo.x.mail.mail.SmtpClient
import de.ixdevo.x.mail.model.ComposeAttachment
import de.ixdevo.x.mail.model.ComposeMode
import de.ixdevo.x.mail.model.ComposeRequest
import de.ixdevo.x.mail.model.Contact
import de.ixdevo.x.mail.model.ImportanceLevel
import de.ixdevo.x.mail.model.MailAccount
import de.ixdevo.x.mail.model.MailFolder
import de.ixdevo.x.mail.model.MailMessageDetail
import de.ixdevo.x.mail.model.MailMessageSummary
import de.ixdevo.x.mail.model.ServerConfig
import de.ixdevo.x.mail.model.UserProfile
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Single entry point for remote mail access and local storage. Coordinates server config
 * discovery, IMAP/SMTP access, the webmail API and Room caching.
 */
class MailRepository(
    context: Context,
    private val autoconfigService: AutoconfigService = AutoconfigService(),
    private val imapClient: ImapClient = ImapClient(),
    private val smtpClient: SmtpClient = SmtpClient(),
    private val webmailApi: WebmailApiClient = WebmailApiClient(),
) {
    /**
     * The application context is kept rather than the caller's, because it is used later for the
     * content resolver, filesDir and SMTP sending, possibly after the calling screen is gone.
     */
    private val appContext = context.applicationContext
    private val db: AppDatabase = openAppDatabase(appContext)

    /**
     * A single slot that is not keyed by email: once set, resolveConfig returns it for any address
     * until clearConfigCache runs.
     */
    private var cachedConfig: ServerConfig? = null

    /** Resolves (and caches) the server config for an account. */
    suspend fun resolveConfig(email: String): ServerConfig =
        cachedConfig ?: autoconfigService.discover(email).also { cachedConfig = it }

    /**
     * Clearing both together makes the next resolveConfig run discovery again and drops the
     * webmail login.
     */
    fun clearConfigCache() {
        cachedConfig = null
        webmailApi.clearSession()
    }

    /** Logs into the webmail API with the account's mail password. */
    fun loginWebmail(email: String, password: String) = webmailApi.login(email, password)

    fun aiAssist(action: String, text: String): String = webmailApi.aiAssist(action, text)

    fun fetchProfile(): UserProfile = webmailApi.fetchProfile()

    // --- contacts: server address book mirrored to Room ---

    /** Loads contacts from the webmail API, mirrors them to Room and returns the local list. */
    suspend fun loadContacts(accountEmail: String): List<Contact> {
        // Any exception from the API becomes an empty list, so an offline call still returns the
        // locally stored contacts.
        val remote = runCatching { webmailApi.fetchContacts() }.getOrDefault(emptyList())
        // Only upserts happen here, so a contact removed on the server stays in Room.
        if (remote.isNotEmpty()) db.contactDao().upsertAll(remote.map { it.toEntity(accountEmail) })
        return db.contactDao().list(accountEmail).map { it.toModel() }
    }

    suspend fun searchContacts(accountEmail: String, query: String): List<Contact> =
        db.contactDao().search(accountEmail, query).map { it.toModel() }

    suspend fun addContact(accountEmail: String, name: String, email: String): Contact {
        // If the API call fails, a local-only contact is built with the email address as its first
        // field and is still stored below.
        val contact = runCatching { webmailApi.addContact(name, email) }
            .getOrElse { Contact(email, name, email) }
        db.contactDao().upsert(contact.toEntity(accountEmail))
        return contact
    }

    /** Silently adds a recipient to the address book if not already known. */
    suspend fun autoAddContact(accountEmail: String, email: String, name: String = "") {
        if (email.isBlank()) return
        val existing = db.contactDao().search(accountEmail, email)
        // The DAO search can match on part of a field, so an exact case-insensitive address
        // comparison decides whether the contact already exists.
        if (existing.any { it.email.equals(email, ignoreCase = true) }) return
        // With a blank name, the text before the "@" is used as the display name.
        addContact(accountEmail, name.ifBlank { email.substringBefore("@") }, email)
    }

    fun listFolders(account: MailAccount, config: ServerConfig): List<MailFolder> =
        imapClient.listFolders(account, config)

    fun listMessages(
        account: MailAccount,
        config: ServerConfig,
        folderFullName: String,
        query: String = "",
    ): List<MailMessageSummary> =
        imapClient.listMessages(account, config, folderFullName, query = query)

    suspend fun listCachedMessages(
        accountEmail: String,
        folderFullName: String,
        query: String = "",
    ): List<MailMessageSummary> {
        // Filtering happens in memory after loading the whole folder from the cache.
        val cached = db.messageCacheDao().list(accountEmail, folderFullName).map { it.toModel() }
        if (query.isBlank()) return cached
        val q = query.lowercase()
        return cached.filter {
            // The match is a case-insensitive substring test on subject, sender and preview, so
            // the query "rech" matches the subject "Rechnung".
            it.subject.lowercase().contains(q) ||
                it.from.lowercase().contains(q) ||
                it.preview.lowercase().contains(q)
        }
    }

    suspend fun cacheMessages(accountEmail: String, messages: List<MailMessageSummary>) {
        // An empty list returns early without touching the database.
        if (messages.isEmpty()) return
        db.messageCacheDao().upsertAll(messages.map { it.toCacheEntity(accountEmail) })
    }

    /** Largest UID currently cached for a folder (0 when the folder is empty). */
    suspend fun newestCachedUid(accountEmail: String, folderFullName: String): Long =
        db.messageCacheDao().newestUid(accountEmail, folderFullName) ?: 0L

    fun fetchMessage(
        account: MailAccount,
        config: ServerConfig,
        folderFullName: String,
        uid: Long,
    ): MailMessageDetail = imapClient.fetchMessage(account, config, folderFullName, uid)

    fun setSeen(
        account: MailAccount,
        config: ServerConfig,
        folderFullName: String,
        uid: Long,
        seen: Boolean,
    ) = imapClient.setSeen(account, config, folderFullName, uid, seen)

    fun setFlagged(
        account: MailAccount,
        config: ServerConfig,
        folderFullName: String,
        uid: Long,
        flagged: Boolean,
    ) = imapClient.setFlagged(account, config, folderFullName, uid, flagged)

    /** Locally persisted importance highlight. */
    suspend fun setImportance(accountEmail: String, folder: String, uid: Long, level: ImportanceLevel) {
        // The key "account|folder|uid" is the same scheme used for snoozes, so setting a new level
        // for a message overwrites the previous one.
        db.messageMetaDao().upsert(
            MessageMetaEntity("$accountEmail|$folder|$uid", accountEmail, folder, uid, level.name),
        )
    }

    /** Attaches locally stored importance highlights to a list of message summaries. */
    suspend fun enrichWithMeta(accountEmail: String, messages: List<MailMessageSummary>): List<MailMessageSummary> =
        messages.map { m ->
            val level = db.messageMetaDao().get(accountEmail, m.folderFullName, m.uid)
                ?.importance?.let { runCatching { ImportanceLevel.valueOf(it) }.getOrNull() }
                ?: ImportanceLevel.NONE
            // Each message costs one DAO lookup. A missing row, or a stored name that is no longer
            // an ImportanceLevel constant, yields NONE instead of throwing.
            m.copy(importance = level)
        }

    // --- folder management (server side) ---

    fun createFolder(account: MailAccount, config: ServerConfig, name: String): Boolean =
        imapClient.createFolder(account, config, name)

    fun deleteFolder(account: MailAccount, config: ServerConfig, fullName: String): Boolean =
        imapClient.deleteFolder(account, config, fullName)

    fun renameFolder(account: MailAccount, config: ServerConfig, fullName: String, newName: String): Boolean =
        imapClient.renameFolder(account, config, fullName, newName)

    // --- message moves (Archive / Ordner zuweisen) ---

    fun moveMessage(account: MailAccount, config: ServerConfig, fromFolder: String, uid: Long, toFolder: String) =
        imapClient.moveMessage(account, config, fromFolder, uid, toFolder)

    fun archiveMessage(account: MailAccount, config: ServerConfig, folders: List<MailFolder>, fromFolder: String, uid: Long) {
        // findSpecialFolder returns a folder's full name or null, and null aborts the move with an
        // IllegalStateException.
        val archive = imapClient.findSpecialFolder(folders, "archive")
            ?: throw IllegalStateException("Archiv-Ordner nicht gefunden")
        moveMessage(account, config, fromFolder, uid, archive)
    }

    /** Deletes a message using the account's trash folder. */
    fun deleteMessage(account: MailAccount, config: ServerConfig, folders: List<MailFolder>, folderFullName: String, uid: Long) {
        // The trash name is passed to the client, which is responsible for how the deletion uses
        // it.
        val trash = imapClient.findSpecialFolder(folders, "trash")
            ?: throw IllegalStateException("Papierkorb nicht gefunden")
        imapClient.deleteMessage(account, config, folderFullName, uid, trash)
    }

    fun sendMail(account: MailAccount, config: ServerConfig, compose: ComposeRequest) {
        // Only the To field is checked, and cc may be empty. Scheduled sends go through this check
        // too, so a blank To makes them fail and get marked ERROR.
        require(compose.to.isNotBlank()) { "Empfänger fehlt" }
        smtpClient.send(
            context = appContext,
            account = account,
            config = config,
            to = compose.to,
            cc = compose.cc,
            subject = compose.subject,
            body = compose.body,
            inReplyTo = compose.inReplyTo,
            references = compose.references,
            attachments = compose.attachments,
        )
    }

    // --- scheduled send ---

    suspend fun scheduleMail(accountEmail: String, compose: ComposeRequest, sendAt: Long): ScheduledMailEntity {
        // The same UUID serves as the row id and as the attachment directory name, which lets
        // sendDueScheduled find the copies again.
        val id = UUID.randomUUID().toString()
        // Attachments are copied into app storage, as the picker's read grant may be gone when
        // the mail is due. Each copy is named by its index.
        val dir = scheduledAttachmentDir(id)
        // The directory is created only when there is at least one attachment, because mkdirs runs
        // inside the mapping lambda.
        val attachments = JSONArray(compose.attachments.mapIndexed { i, att ->
            val copy = File(dir.apply { mkdirs() }, i.toString())
            // If a stream cannot be opened, the exception ends the call before the row is written,
            // and any copies already made stay on disk.
            appContext.contentResolver.openInputStream(att.uri)?.use { input -> copy.outputStream().use { input.copyTo(it) } }
                ?: throw IllegalStateException("Anhang konnte nicht gelesen werden")
            // The stored URI points to the private copy, and the size recorded is the length of
            // that copy.
            JSONObject().put("uri", Uri.fromFile(copy).toString()).put("fileName", att.fileName)
                .put("mimeType", att.mimeType).put("size", copy.length())
        })
        val item = ScheduledMailEntity(
            id = id,
            accountEmail = accountEmail,
            to = compose.to,
            cc = compose.cc,
            subject = compose.subject,
            body = compose.body,
            inReplyTo = compose.inReplyTo,
            references = compose.references,
            sendAt = sendAt,
            attachments = attachments.toString(),
        )
        // The row is written only after every attachment has been copied.
        db.scheduledMailDao().upsert(item)
        return item
    }

    /**
     * pending() covers all accounts, and the account is matched here ignoring case.
     */
    suspend fun pendingScheduledMails(accountEmail: String): List<ScheduledMailEntity> =
        db.scheduledMailDao().pending().filter { it.accountEmail.equals(accountEmail, ignoreCase = true) }

    /** Sends every due scheduled message for the account. Returns how many were sent. */
    suspend fun sendDueScheduled(account: MailAccount, config: ServerConfig): Int {
        // Counts only successful sends.
        var sent = 0
        val dao = db.scheduledMailDao()
        // Rows due at or before now come from the DAO, and each one is handled independently, so
        // one failure does not stop the rest.
        dao.due(System.currentTimeMillis())
            .filter { it.accountEmail.equals(account.email, ignoreCase = true) }
            .forEach { item ->
                runCatching {
                    sendMail(
                        account,
                        config,
                        ComposeRequest(item.to, item.cc, item.subject, item.body, item.inReplyTo, item.references, attachments = storedAttachments(item)),
                    )
                }.onSuccess {
                    // A failure's message is cut to 300 characters before being stored with the
                    // ERROR status.
                    sent++
                    dao.mark(item.id, "SENT", null)
                }.onFailure { e ->
                    dao.mark(item.id, "ERROR", e.message?.take(300))
                }
                // The copies are not needed once the item is SENT or ERROR.
                scheduledAttachmentDir(item.id).deleteRecursively()
            }
        return sent
    }

    /**
     * Resolves to files/scheduled/<id> inside app-private storage.
     */
    private fun scheduledAttachmentDir(id: String) = File(appContext.filesDir, "scheduled/$id")

    private fun storedAttachments(item: ScheduledMailEntity): List<ComposeAttachment> {
        // A blank column is read as an empty array, giving no attachments.
        val list = JSONArray(item.attachments.ifBlank { "[]" })
        return (0 until list.length()).map { i ->
            val o = list.getJSONObject(i)
            // Missing keys make the getters throw. Because this runs inside sendDueScheduled's
            // runCatching, that item is marked ERROR.
            ComposeAttachment(Uri.parse(o.getString("uri")), o.getString("fileName"), o.getString("mimeType"), o.getLong("size"))
        }
    }

    // --- snooze (wiedervorlage) ---

    suspend fun snoozeMessage(accountEmail: String, summary: MailMessageSummary, remindAt: Long) {
        // Uses the same key as the importance meta, so snoozing a message again replaces its
        // remindAt.
        db.snoozedMessageDao().upsert(
            SnoozedMessageEntity(
                key = "$accountEmail|${summary.folderFullName}|${summary.uid}",
                accountEmail = accountEmail,
                folderFullName = summary.folderFullName,
                uid = summary.uid,
                subject = summary.subject,
                sender = summary.from,
                remindAt = remindAt,
            ),
        )
    }

    /** Builds a pre-filled reply/forward draft from a loaded message. */
    fun buildReply(detail: MailMessageDetail, formatDate: (Long) -> String, mode: ComposeMode): ComposeRequest {
        val original = detail.summary.subject
        // Prefix checks ignore case. Replying to "Re: Angebot" keeps the subject, while forwarding
        // "Angebot" gives "WG: Angebot". A reply to a "Fwd:" subject still gets "AW: " added.
        val subject = when (mode) {
            ComposeMode.FORWARD ->
                if (original.startsWith("Fwd:", true) || original.startsWith("WG:", true)) original else "WG: $original"
            else ->
                if (original.startsWith("Re:", true) || original.startsWith("AW:", true)) original else "AW: $original"
        }
        // The leading blank lines leave room above the quote for the user's own text.
        val quote = buildString {
            append("\n\n---\n")
            if (mode == ComposeMode.FORWARD) {
                append("Weitergeleitete Nachricht:\n")
                append("Von: ${detail.summary.from}\n")
                append("An: ${detail.summary.to}\n")
                if (detail.cc.isNotBlank()) append("CC: ${detail.cc}\n")
                append("Datum: ${formatDate(detail.summary.date)}\n")
                append("Betreff: ${detail.summary.subject}\n\n")
                append(detail.plainBody)
            } else {
                append("Am ${formatDate(detail.summary.date)} schrieb ${detail.summary.from}:\n")
                append(detail.plainBody)
            }
        }
        // The address fields are chosen by mode: a forward starts with no recipients, reply-all
        // joins the reply-to (or sender) with the original To list, and any other mode answers
        // only the reply-to or sender.
        return ComposeRequest(
            to = when (mode) {
                ComposeMode.FORWARD -> ""
                ComposeMode.REPLY_ALL -> buildString {
                    // The original recipients are appended unchanged, so the account's own address
                    // can appear in the result.
                    append(detail.replyTo ?: detail.summary.from)
                    if (detail.summary.to.isNotBlank()) append(", ${detail.summary.to}")
                }
                else -> detail.replyTo ?: detail.summary.from
            },
            cc = if (mode == ComposeMode.REPLY_ALL) detail.cc else "",
            subject = subject,
            body = quote,
            inReplyTo = if (mode == ComposeMode.FORWARD) null else detail.messageId,
            references = if (mode == ComposeMode.FORWARD) null else detail.messageId,
            mode = mode,
        )
    }

    /**
     * Returns null when no trash folder is found among the given folders.
     */
    fun trashFolderName(folders: List<MailFolder>): String? =
        imapClient.findSpecialFolder(folders, "trash")

    fun archiveFolderName(folders: List<MailFolder>): String? =
        imapClient.findSpecialFolder(folders, "archive")
}
