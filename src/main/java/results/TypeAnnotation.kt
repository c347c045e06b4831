/*
 * Class-level marker annotation, retained at runtime so reflection can detect it.
 */
package results

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class TypeAnnotation
