/*
 * Builds a function that copies a summary with its importance set to the given level.
 */
package de.ixdevo.x.mail.ui

import de.ixdevo.x.mail.model.ImportanceLevel
import de.ixdevo.x.mail.model.MailMessageSummary

internal fun importanceCopy(next: ImportanceLevel): (MailMessageSummary) -> MailMessageSummary =
    { it.copy(importance = next) }
