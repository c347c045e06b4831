// Stand-in for a start-up hook that MyApp.onCreate calls; its library is not rebuilt, so it does nothing.
package g.b

object a {
    fun f() = Unit
}
