/*
 * Bundles the host, port and security mode for both the IMAP and the SMTP server.
 */
package de.ixdevo.x.mail.model

data class ServerConfig(
    val imapHost: String,
    val imapPort: Int,
    val imapSecurity: MailSecurity,
    val smtpHost: String,
    val smtpPort: Int,
    val smtpSecurity: MailSecurity
)
