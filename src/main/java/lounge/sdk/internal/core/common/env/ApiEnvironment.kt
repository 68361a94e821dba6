/*
 * The server phase the SDK works against ("real" unless NNGConfigWrapper chose another) and the
 * API mode derived from it, which names the log collector's path: empty for real, "-<phase>"
 * otherwise.
 */
package lounge.sdk.internal.core.common.env

object ApiEnvironment {
    var phase = "real"

    val apiMode: String
        get() = if (phase == "real") "" else "-$phase"
}
