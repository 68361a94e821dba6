/*
 * The user's country code: load reads it from the SIM, then the network, then the device locale,
 * and keeps it upper-case; getCountryCode gives what load found, or null before any load.
 */
package lounge.sdk.internal.core.feature.util

import android.content.Context
import android.telephony.TelephonyManager
import java.util.Locale

object CountryCodeHelper {
    private var countryCode: String? = null

    fun load(context: Context) {
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val candidates = listOf(
            telephony?.simCountryIso,
            telephony?.networkCountryIso,
            Locale.getDefault().country
        )
        countryCode = candidates.firstOrNull { !it.isNullOrEmpty() }?.uppercase(Locale.ROOT)
    }

    fun getCountryCode(context: Context): String? {
        return countryCode
    }
}
