// Stand-in for the update library's reply parser interface, which the app implements.
package e2

interface UpdateParser {
    /** Reads the server's version reply: the server's version when it is newer than the installed one, else null. */
    fun parse(json: String): String?
}
