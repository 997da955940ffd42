/*
 * Names the deployment environments, each paired with a host name.
 */
package money.link.linkaccount

public enum class LinkEnvironment(public val host: String) {
    PRODUCTION("link.money"),
    SANDBOX("sandbox.link.money"),
    DEVELOPMENT("dev.link.money"),
    TESTING("test.link.money"),
}
