/*
 * Describes one Retrofit service: the protocol and group it is served from and the service
 * interface ApiServiceFactory creates.
 */
package core.api.definition

import core.api.ApiGroupType
import core.api.ApiProtocol

interface ApiDefinition<T> {
    fun getProtocol(): ApiProtocol

    fun getGroup(): ApiGroupType

    fun getServiceClass(): Class<T>
}
