/*
 * The customer-service page the launching setup names: its kind (a ContactUrlType name), its
 * address and the two ids a service page needs.
 */
package com.pridalio.android.gamebase.contact

class ContactInfo(
    val type: String? = null,
    val url: String? = null,
    val serviceId: String? = null,
    val reserved: String? = null
)
