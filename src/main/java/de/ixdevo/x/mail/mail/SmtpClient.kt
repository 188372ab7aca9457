/*
 * Sends one message over SMTP for an account. It builds a MimeMessage from the arguments, connects
 * a transport with the account's address and password, sends, and closes. A regex test decides
 * whether the body is HTML or plain text. With attachments, the body becomes the first part of a
 * multipart, and each file, read whole from its content URI, follows as a further part. Failures
 * during connect or send are rethrown as IllegalStateException carrying the German text from
 * MailConnectionHelper. Errors while building the message, such as a bad address or an unreadable
 * attachment, propagate unchanged.
 */
package de.ixdevo.x.mail.mail

import android.content.Context
import android.net.Uri
import android.util.Log
import de.ixdevo.x.mail.model.ComposeAttachment
import de.ixdevo.x.mail.model.MailAccount
import de.ixdevo.x.mail.model.ServerConfig
import java.util.Date
import javax.activation.DataHandler
import javax.mail.Message
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import javax.mail.util.ByteArrayDataSource

class SmtpClient {

    private companion object {
        private const val TAG = "AcmeMail"
    }

    fun send(
        context:     Context,
        account:     MailAccount,
        config:      ServerConfig,
        to:          String,
        cc:          String = "",
        subject:     String,
        body:        String,
        inReplyTo:   String?  = null,
        references:  String?  = null,
        attachments: List<ComposeAttachment> = emptyList()
    ) {
        val session = MailConnectionHelper.createSmtpSession(config)

        val message = MimeMessage(session).apply {
            setFrom(InternetAddress(account.email))
            // parse accepts a comma-separated list. A malformed address throws before any
            // connection is opened.
            setRecipients(Message.RecipientType.TO, InternetAddress.parse(to))
            // A blank cc, the default, adds no CC header at all.
            if (cc.isNotBlank()) setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc))
            setSubject(subject, "UTF-8")
            sentDate = Date()

            // Threading headers are written only when given; null leaves them out entirely.
            if (inReplyTo != null) setHeader("In-Reply-To", inReplyTo)
            if (references != null) setHeader("References",  references)

            val isHtml = looksLikeHtml(body)

            if (attachments.isEmpty()) {
                if (isHtml) setContent(body, "text/html; charset=UTF-8")
                else setText(body, "UTF-8")
            } else {
                // JavaMail's MimeMultipart defaults to the mixed subtype, so the body part comes
                // first and the files follow as separate parts.
                val multipart = MimeMultipart()
                val textPart  = MimeBodyPart().apply {
                    if (isHtml) setContent(body, "text/html; charset=UTF-8")
                    else setText(body, "UTF-8")
                }
                multipart.addBodyPart(textPart)
                for (att in attachments) {
                    multipart.addBodyPart(
                        MimeBodyPart().apply {
                            // Each attachment is held fully in memory. An unreadable URI throws
                            // here and aborts the send before any connection.
                            val bytes = context.readUriBytes(att.uri)
                            dataHandler = DataHandler(
                                ByteArrayDataSource(bytes, att.mimeType)
                            )
                            fileName    = att.fileName
                            disposition = javax.mail.Part.ATTACHMENT
                        }
                    )
                }
                setContent(multipart)
            }
        }

        // The transport is obtained outside the try, so a failure here is not mapped to German and
        // there is nothing to close.
        val transport = session.getTransport("smtp")
        try {
            try {
                Log.i(TAG, "SMTP-Verbindung zu ${config.smtpHost}:${config.smtpPort}")
                transport.connect(config.smtpHost, config.smtpPort, account.email, account.password)
                // allRecipients joins TO and CC, so both get the same single send.
                transport.sendMessage(message, message.allRecipients)
            } catch (e: Exception) {
                throw IllegalStateException(MailConnectionHelper.toGermanError(e, config.smtpHost, config.smtpPort), e)
            }
        } finally {
            // runCatching keeps an error from close from replacing the exception thrown by connect
            // or send.
            runCatching { transport.close() }
        }
    }

    /**
     * use closes the stream even when readBytes throws. A null stream from the resolver becomes
     * the German error.
     */
    private fun Context.readUriBytes(uri: Uri): ByteArray =
        contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IllegalStateException("Anhang konnte nicht gelesen werden")

    // Einfache Heuristik: enthält der Text typische HTML-Tags? Ein Tag endet mit > und enthält kein
    // @, so bleibt eine Adresse wie <ben@example.org> Klartext.
    private fun looksLikeHtml(body: String): Boolean =
        htmlTag.containsMatchIn(body)

    /**
     * The tag name only has to start the match: "<p>" and "<b>" match, and so do "<pre>" and
     * "<body>".
     */
    private val htmlTag = Regex("<(br|p|b|i|strong)[^>@]*>", RegexOption.IGNORE_CASE)
}
