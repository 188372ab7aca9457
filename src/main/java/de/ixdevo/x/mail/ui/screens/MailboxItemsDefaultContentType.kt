package de.ixdevo.x.mail.ui.screens

// Default content type for list items: every item has none.
internal object MailboxItemsDefaultContentType : (Any?) -> Any? {
    /**
     * Null gives every item the same content type, so any row composition may be reused for any
     * item.
     */
    override fun invoke(item: Any?): Any? = null
}
