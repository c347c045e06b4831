/*
 * Singleton that fills in the OkHttp client and Retrofit builder hooks of BaseNetworkApi and
 * exposes an ApiService for ServerConfig.apiBaseUrl. Callers read service, which builds the
 * Retrofit proxy through getApi on first access and reuses it afterwards. createRequestBody wraps
 * an already serialized JSON string as a request body.
 */
package com.privolor.lilyclub.http

import api.ApiService
import api.ServerConfig
import com.core.lib_base.base.BaseApp
import com.google.gson.GsonBuilder
import interceptor.AuthErrorInterceptor
import interceptor.HeaderInterceptor
import network.BaseNetworkApi
import okhttp3.Cache
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * @desc：网络请求类
 */
object NetworkApi : BaseNetworkApi() {

    /**
     * Built once, on the first read of service, so later reads share the same instance.
     */
    private val serviceLazy = lazy {
        getApi(ServerConfig.apiBaseUrl, ApiService::class.java)
    }

    override fun setHttpClientBuilder(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        val cacheDirectory = File(BaseApp.getContext().cacheDir, "cache")
        // Disk cache capped at 20 MiB (1024 * 1024 * 20 = 20,971,520 bytes) in the "cache" folder
        // under the app cache dir.
        val cache = Cache(cacheDirectory, (1024 * 1024 * 20).toLong())
        builder.addInterceptor(HeaderInterceptor())
        builder.addInterceptor(AuthErrorInterceptor())
        builder.cache(cache)
        builder.connectTimeout(50, TimeUnit.SECONDS)
        builder.readTimeout(90, TimeUnit.SECONDS)
        builder.writeTimeout(90, TimeUnit.SECONDS)
        builder.retryOnConnectionFailure(true)
        return builder
    }

    override fun setRetrofitBuilder(builder: Retrofit.Builder): Retrofit.Builder {
        builder.baseUrl(ServerConfig.apiBaseUrl);
        builder.addConverterFactory(GsonConverterFactory.create(GsonBuilder().create()));
        return builder
    }

    /**
     * The body is sent with a JSON utf-8 content type, so params must already hold serialized
     * JSON.
     */
    fun createRequestBody(params: String): RequestBody = params.toRequestBody(
        "application/json;charset=utf-8".toMediaType()
    )

    val service: ApiService get() = serviceLazy.value
}
