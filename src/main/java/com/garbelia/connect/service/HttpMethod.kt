package com.garbelia.connect.service

/**
 * value is the method name OkHttp expects, e.g. "PATCH".
 */
enum class HttpMethod(val value: String) {
    GET("GET"),
    POST("POST"),
    PUT("PUT"),
    PATCH("PATCH"),
    DELETE("DELETE")
}
