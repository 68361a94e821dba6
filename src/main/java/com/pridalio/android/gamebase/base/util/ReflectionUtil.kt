/*
 * Reads constants of a class by reflection.
 */
package com.pridalio.android.gamebase.base.util

import java.lang.reflect.Modifier

object ReflectionUtil {
    /**
     * The values of the String constants (static final fields) the class declares; with
     * [publicOnly], only its public ones. An unknown class gives an empty list.
     */
    @JvmStatic
    fun getStringsInClass(className: String, publicOnly: Boolean): List<String> {
        val cls = try {
            Class.forName(className)
        } catch (e: ClassNotFoundException) {
            return emptyList()
        }
        return cls.declaredFields.filter {
            val modifiers = it.modifiers
            it.type == String::class.java && Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers) &&
                (!publicOnly || Modifier.isPublic(modifiers))
        }.mapNotNull {
            it.isAccessible = true
            it.get(null) as String?
        }
    }
}
