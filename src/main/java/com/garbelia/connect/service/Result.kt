package com.garbelia.connect.service

/**
 * wraps Ayla and Google responses
 */
data class Result<ResponseType> constructor(
    /**
     * the HTTP status code of the response
     */
    val httpStatusCode: Int?,

    /**
     * the parsed Type returned from the Network: either a Success type, or an Error Type
     */
    val response: ResponseType?
) {
    /**
     * True only for a 401 whose body parsed as BaseError with message INVALID_CREDENTIALS. Any
     * other 401 returns false.
     */
    val isInvalidCredentials: Boolean
        get() {
            if (httpStatusCode == 401) {
                if (response is BaseError) {
                    if (response.error.message == InvalidCredentialsMessage) {
                        return true
                    }
                }
            }

            return false
        }

    companion object {
        const val InvalidCredentialsMessage = "INVALID_CREDENTIALS"
        /**
         * A shared instance with neither a status code nor a response.
         */
        val EmptyResult = Result<BaseError>(null, null)
    }
}
