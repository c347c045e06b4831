/*
 * Uses reflection on generic superclasses to find the concrete classes that a subclass passes as
 * type arguments, and creates a view binding from one of them. The activity and dialog bases rely
 * on this, so a subclass only names its types.
 */
package com.core.lib_base.base

import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding
import java.lang.reflect.ParameterizedType

/** The first type argument, up the generic superclasses of this object, that is a subtype of [base]. */
@Suppress("UNCHECKED_CAST")
internal fun <T> Any.typeArgument(base: Class<T>): Class<T> {
    var cls: Class<*>? = javaClass
    while (cls != null) {
        val type = cls.genericSuperclass
        if (type is ParameterizedType) {
            // Only concrete Class arguments count: type variables are skipped and the search moves
            // up a superclass. For X : BaseVmVbActivity<MyVm, MyBinding>, asking for ViewBinding
            // yields MyBinding.
            type.actualTypeArguments.firstOrNull { it is Class<*> && base.isAssignableFrom(it) }
                ?.let { return it as Class<T> }
        }
        cls = cls.superclass
    }
    throw IllegalStateException("${javaClass.name} gives no type argument of ${base.name}")
}

/** Inflates the binding class named by this object's type argument through its static inflate(LayoutInflater). */
@Suppress("UNCHECKED_CAST")
internal fun <VB : ViewBinding> Any.inflateBinding(inflater: LayoutInflater): VB =
    typeArgument(ViewBinding::class.java)
        .getMethod("inflate", LayoutInflater::class.java)
        .invoke(null, inflater) as VB
