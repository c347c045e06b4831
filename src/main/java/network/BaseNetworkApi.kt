/*
 * Creates a Retrofit service with a new OkHttpClient on every call. Subclasses add interceptors
 * and converters and return the builders they are given.
 */
package network

import okhttp3.OkHttpClient
import retrofit2.Retrofit

/**
 * Builds Retrofit services; a subclass sets up the HTTP client and the Retrofit builder.
 */
abstract class BaseNetworkApi {

    fun <T> getApi(baseUrl: String, service: Class<T>): T {
        val client = setHttpClientBuilder(OkHttpClient.Builder()).build()
        // Retrofit rejects a baseUrl that does not end in /.
        return setRetrofitBuilder(Retrofit.Builder().baseUrl(baseUrl).client(client))
            .build()
            .create(service)
    }

    abstract fun setHttpClientBuilder(builder: OkHttpClient.Builder): OkHttpClient.Builder

    abstract fun setRetrofitBuilder(builder: Retrofit.Builder): Retrofit.Builder
}
