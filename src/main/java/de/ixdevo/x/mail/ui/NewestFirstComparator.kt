package de.ixdevo.x.mail.ui

import de.ixdevo.x.mail.model.MailMessageSummary

// Orders messages newest first.
internal class NewestFirstComparator : Comparator<MailMessageSummary> {
    /**
     * Passing b before a to compareValues reverses ascending date order, so if a is dated later
     * than b the result is negative and a sorts first.
     */
    override fun compare(a: MailMessageSummary, b: MailMessageSummary): Int =
        compareValues(b.date, a.date)
}
