/*
 * A message the server pushed: its type, command, code and message, what it asks of the client
 * (show a popup, stop the heartbeat, log out, disconnect), the popup's content and its data.
 */
package com.pridalio.android.gamebase.serverpush

/**
 * An immutable snapshot of one server push, made only through its Builder. build copies each
 * builder field at that moment, so setting a builder field afterwards leaves the built value
 * unchanged. type is never null; the other values may be absent.
 */
class ServerPushData private constructor(builder: Builder) {
    val type: String = builder.type
    val code: String? = builder.code
    val command: String? = builder.command
    val message: String? = builder.message
    val isPopup: Boolean = builder.popup
    val isStopHeartbeat: Boolean = builder.stopHeartbeat
    val isLogout: Boolean = builder.logout
    val isDisconnect: Boolean = builder.disconnect
    val popupMap: Map<String, Any>? = builder.popupMap
    val data: String? = builder.data

    /**
     * type, code, command and message are fixed when the builder is made. The flags default to
     * false, and popupMap and data default to null until they are set.
     */
    class Builder(
        internal val type: String,
        internal val code: String?,
        internal val command: String?,
        internal val message: String?
    ) {
        internal var popup = false
        internal var stopHeartbeat = false
        internal var logout = false
        internal var disconnect = false
        internal var popupMap: Map<String, Any>? = null
        internal var data: String? = null

        fun popup(popup: Boolean) = apply { this.popup = popup }
        fun stopHeartbeat(stopHeartbeat: Boolean) = apply { this.stopHeartbeat = stopHeartbeat }
        fun logout(logout: Boolean) = apply { this.logout = logout }
        fun disconnect(disconnect: Boolean) = apply { this.disconnect = disconnect }
        fun popupMap(popupMap: Map<String, Any>?) = apply { this.popupMap = popupMap }
        fun data(data: String?) = apply { this.data = data }
        fun build(): ServerPushData = ServerPushData(this)

        /**
         * from leaves the source builder untouched and shares its popup map rather than copying
         * it. For example, from(b, "notice") matches b in every field but type.
         */
        companion object {
            /** A copy of builder under another type. */
            @JvmStatic
            fun from(builder: Builder, type: String): Builder =
                Builder(type, builder.code, builder.command, builder.message)
                    .popup(builder.popup)
                    .stopHeartbeat(builder.stopHeartbeat)
                    .logout(builder.logout)
                    .disconnect(builder.disconnect)
                    .popupMap(builder.popupMap)
                    .data(builder.data)
        }
    }
}
