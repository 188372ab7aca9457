package de.ixdevo.x.mail.model

/** Modus des Verfassens. */
enum class ComposeMode { NEW, REPLY, REPLY_ALL, FORWARD }
