/*
 * Internal outcomes of parsing a request, one for each handling case.
 */
package money.link.linkaccount

internal enum class ParseRequestType {
    LINKING_COMPLETE,
    SHOW_BACK_BUTTON,
    HIDE_BACK_BUTTON,
    PASS_THRU,
}
