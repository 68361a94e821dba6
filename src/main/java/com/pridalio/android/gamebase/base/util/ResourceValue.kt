/*
 * A named string or boolean lookup, used as both request and result; EmptyValue marks failure.
 */
package com.pridalio.android.gamebase.base.util

/**
 * type is the resource type name passed to identifier lookup.
 */
sealed class ResourceValue(val name: String, val type: String) {
    object EmptyValue: ResourceValue("", "")
    class BooleanValue constructor(name: String, val value: Boolean = false): ResourceValue(name, "bool")
    class StringValue constructor(name: String, val value: String = ""): ResourceValue(name, "string")
}
