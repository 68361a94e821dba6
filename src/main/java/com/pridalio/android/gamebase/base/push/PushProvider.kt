/*
 * Builds push adapters by class name: the adapter of a type is
 * com.pridalio.android.gamebase.push.<type>.Push<Type>, present only when its module is packaged.
 */
package com.pridalio.android.gamebase.base.push

import com.pridalio.android.gamebase.base.exception.PushProviderException
import com.pridalio.android.gamebase.base.util.MessageTypes
import java.util.Locale

object PushProvider {
    /** The push types an adapter may exist for. */
    object Type {
        const val FCM = "FCM"
        const val ADM = "ADM"
    }

    @JvmStatic
    fun newToastPushable(type: String): GamebaseToastPushable? {
        val pushType = type.lowercase(Locale.ROOT)
        return try {
            Class.forName("com.pridalio.android.gamebase.push.$pushType.Push${MessageTypes.formatType(pushType)}")
                .getDeclaredConstructor().newInstance() as GamebaseToastPushable
        } catch (e: ReflectiveOperationException) {
            throw PushProviderException("No push adapter for '$type'.", e)
        }
    }
}
