/*
 * Holds the service base URLs, which start at the production hosts and change only when init
 * rewrites them from JVM system properties. The setters are private, so callers must run init
 * before reading the URLs to get the chosen environment.
 */
package api

object ServerConfig {

    var apiBaseUrl: String = "https://app.service.example/"
        private set

    var cmsBaseUrl: String = "https://cms.service.example/"
        private set

    private var omsBaseUrl: String = "https://oms.service.example/"

    var gameBaseUrl: String = "https://game.service.example/"
        private set

    var logUrl: String = "https://log.service.example/collect"
        private set

    var uploadUrl: String = "https://app.service.example/api/imgup/img/upload/neverexpire"
        private set

    private val envPrefixMap = mapOf(
        "t1" to "t1-", "t2" to "t2-", "t3" to "t3-",
        "d1" to "d1-", "d2" to "d2-", "d3" to "d3-",
        "prod" to ""
    )

    /**
     * The environment setting "lilyclub.env" (a key of envPrefixMap, prod when unset) prefixes each
     * host; the setting "lilyclub.server" (e.g. "http://host:port/") points every URL at that server.
     */
    fun init() {
        // An unset or unknown env falls back to an empty prefix, which gives the production hosts;
        // "t2" gives "t2-".
        val prefix = envPrefixMap[System.getProperty("lilyclub.env") ?: "prod"] ?: ""
        val server = System.getProperty("lilyclub.server")?.trimEnd('/')
        fun point(url: String) = url.replace(Regex("^https?://(?:[td]\\d-)?([^/]+)"), server ?: "https://$prefix\$1")
        apiBaseUrl = point(apiBaseUrl)
        cmsBaseUrl = point(cmsBaseUrl)
        omsBaseUrl = point(omsBaseUrl)
        gameBaseUrl = point(gameBaseUrl)
        logUrl = point(logUrl)
        uploadUrl = point(uploadUrl)
    }
}
