package de.ixdevo.x.mail.ui

import de.ixdevo.x.mail.mail.ImapClient

/** Adapts ImapClient.formatDate to a (Long) -> String function. */
internal class ImapDateFormatter(
    private val client: ImapClient,
) : (Long) -> String {
    /**
     * Input is milliseconds; the output format comes entirely from the client.
     */
    override fun invoke(millis: Long): String = client.formatDate(millis)
}
