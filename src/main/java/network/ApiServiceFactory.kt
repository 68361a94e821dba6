/*
 * Creates API services from their ApiDefinition: one Retrofit per call to create, over one OkHttp
 * client per ApiModule. The base address of a group comes from the API environment's settings,
 * the system property "lounge.api.<phase>.<group>" (e.g. lounge.api.real.NNG_API); an address
 * without a scheme gets the definition's protocol. Every request carries the module's headers,
 * asked for again each time.
 */
package network

import core.api.ApiGroupType
import core.api.ApiOptions
import core.api.ApiProtocol
import core.api.definition.ApiDefinition
import core.api.module.ApiModule
import java.util.concurrent.ConcurrentHashMap
import lounge.sdk.internal.core.common.env.ApiEnvironment
import okhttp3.OkHttpClient
import retrofit2.Retrofit

class ApiServiceFactory private constructor() {
    private val clients = ConcurrentHashMap<ApiModule, OkHttpClient>()

    fun <S> create(definition: ApiDefinition<S>): S {
        val group = definition.getGroup()
        val module = group.getModule()
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl(group, definition.getProtocol()))
            .client(clientFor(module))
            .addCallAdapterFactory(module.createCallAdapterFactory(ApiOptions()))
            .addConverterFactory(module.createConverterFactory())
            .build()
        return retrofit.create(definition.getServiceClass())
    }

    private fun clientFor(module: ApiModule): OkHttpClient {
        return clients.getOrPut(module) {
            val builder = OkHttpClient.Builder().addInterceptor { chain ->
                val request = chain.request().newBuilder()
                module.createHeaders().forEach { (name, value) -> request.header(name, value) }
                chain.proceed(request.build())
            }
            module.createInterceptors().forEach { builder.addInterceptor(it) }
            builder.build()
        }
    }

    private fun baseUrl(group: ApiGroupType, protocol: ApiProtocol): String {
        val address = System.getProperty("lounge.api.${ApiEnvironment.phase}.$group")
            ?: throw IllegalStateException("No address set for $group")
        return if (address.contains("://")) address else "${protocol.scheme}://$address"
    }

    companion object {
        private val instance = ApiServiceFactory()

        @JvmStatic
        fun getInstance(): ApiServiceFactory = instance
    }
}
