/*
 * Pairs each AI rewrite action with the name sent to the API and its German button label.
 */
package de.ixdevo.x.mail.model

/** KI-Aktionen mit API-Name und Anzeigetext. */
enum class AiAction(val apiName: String, val label: String) {
    CORRECT("correct", "Rechtschreibung"),
    FRIENDLY("friendly", "Höflicher"),
    SHORTEN("shorten", "Kürzer"),
    EXPAND("expand", "Ausführlicher")
}
