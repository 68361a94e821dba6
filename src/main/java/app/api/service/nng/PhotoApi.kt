/*
 * An ApiDefinition for photo upload over HTTPS in the NNG_API group, sending a multipart request.
 * The response is a list whose entries may each be null.
 */
package app.api.service.nng

import app.api.ApiCall
import app.api.ApiGroup
import com.navercorp.nng.android.sdk.api.entity.photo.PhotoUploadResponse
import core.api.ApiGroupType
import core.api.ApiProtocol
import core.api.definition.ApiDefinition
import okhttp3.MultipartBody
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

object PhotoApi : ApiDefinition<PhotoApi.PhotoService> {

	override fun getProtocol(): ApiProtocol {
		return ApiProtocol.HTTPS
	}

	override fun getGroup(): ApiGroupType {
		return ApiGroup.NNG_API
	}

	override fun getServiceClass(): Class<PhotoService> {
		return PhotoService::class.java
	}

	interface PhotoService {
		@Multipart
		@POST("/nng_main_sdk/nng_naver_sdk/nng_main/v1/remote/photo/upload")
		fun uploadPhotos(@Part photo: MultipartBody.Part?): ApiCall<List<PhotoUploadResponse?>?>
	}
}
