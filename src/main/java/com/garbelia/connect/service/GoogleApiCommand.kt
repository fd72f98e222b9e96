/*
 * Describes one backend HTTP request and turns it into an OkHttp Request when build() runs. The
 * URL is the UrlType base string plus the endpoint path, with each query parameter added,
 * percent-encoded, in map order. The Authorization header is read from the shared
 * GoogleCredentials at build time, not when the command is constructed.
 */
package com.garbelia.connect.service

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class GoogleApiCommand(
    val endpoint: GoogleApiEndpoint,
    val httpMethod: HttpMethod,
    val requiresAuthHeader: Boolean,
    val payloadMediaType: PayloadMediaType = PayloadMediaType.NONE,
    val payload: String? = null,
    val urlType: UrlType = UrlType.BaseUrl,
    val queryParams: Map<String, String> = emptyMap()
) : Request.Builder() {
    private fun buildUrl(baseUrl: String): String {
        return baseUrl + endpoint.value
    }

    override fun build(): Request {
        val urlStringWithEndpoint = buildUrl(urlType.value)
        val httpUrlBuilder = urlStringWithEndpoint.toHttpUrl().newBuilder()
        for (entry in queryParams) {
            httpUrlBuilder.addQueryParameter(entry.key, entry.value)
        }
        url(httpUrlBuilder.build())
        // A null payload gives a null body; OkHttp's method() rejects a body on GET and requires
        // one on POST, PUT and PATCH.
        val body = payload?.toRequestBody(payloadMediaType.value.toMediaTypeOrNull())
        method(httpMethod.value, body)

        // addHeader appends, so calling build() twice on one command sends two Authorization
        // headers.
        if (requiresAuthHeader && GoogleCredentials.currentCredentials != null) {
            addHeader("Authorization", "Bearer ${GoogleCredentials.currentCredentials?.accessToken}")
        }

        return super.build()
    }
}
