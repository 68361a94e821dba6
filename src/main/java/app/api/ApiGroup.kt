/*
 * The lounge's API groups and the module each one's client is built with: the lounge API and its
 * web pages go through NaverApiModule (client headers, bearer token, signed URLs), the log
 * collectors through BasicApiModule.
 */
package app.api

import app.api.client.BasicApiModule
import app.api.client.NaverApiModule
import core.api.ApiGroupType
import core.api.module.ApiModule

enum class ApiGroup(private val module: ApiModule) : ApiGroupType {
    JACKPOT(BasicApiModule),
    NNG_API(NaverApiModule),
    NNG_ANALYTICS_API(BasicApiModule),
    NNG_WEB(NaverApiModule);

    override fun getModule(): ApiModule {
        return module
    }
}
