/*
 * An exception for a failed link, carrying an optional status code that also appears in its
 * message.
 */
package money.link.linkaccount

public class LinkError(public val statusCode: Int?) : Exception("Linking failed with status $statusCode")
