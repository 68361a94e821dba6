/*
 * Where an uploaded photo can be read from.
 */
package com.navercorp.nng.android.sdk.api.entity.photo

data class PhotoUploadResponse(val imageUrl: String)
