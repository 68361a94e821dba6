/*
 * A group of API hosts: each group has its own address in the API environment's settings and the
 * ApiModule that configures its client.
 */
package core.api

import core.api.module.ApiModule

interface ApiGroupType {
    fun getModule(): ApiModule
}
