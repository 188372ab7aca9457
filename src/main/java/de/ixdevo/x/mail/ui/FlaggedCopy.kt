package de.ixdevo.x.mail.ui

import de.ixdevo.x.mail.model.MailMessageSummary

/** Copy message with new flagged state. */
internal class FlaggedCopy(
    private val newFlagged: Boolean,
) : (MailMessageSummary) -> MailMessageSummary {
    /**
     * Only flagged changes; every other field keeps the original's value.
     */
    override fun invoke(message: MailMessageSummary) = message.copy(isFlagged = newFlagged)
}
