/*
 * Lists the three transport security modes that a server connection can use.
 */
package de.ixdevo.x.mail.model

enum class MailSecurity {
    SSL, STARTTLS, PLAIN
}
