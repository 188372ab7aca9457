/*
 * Turns a per-message contentType function into an index-based one by reading items[index]; an
 * out-of-range index throws.
 */
package de.ixdevo.x.mail.ui.screens

import de.ixdevo.x.mail.model.MailMessageSummary

internal class MailboxItemsContentTypeAdapter(
    private val contentType: (MailMessageSummary) -> Any?,
    private val items: List<MailMessageSummary>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
