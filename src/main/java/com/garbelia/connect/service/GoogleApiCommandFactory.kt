/*
 * Builds one GoogleApiCommand per backend operation, fixing its endpoint, HTTP method, whether a
 * bearer token is attached, and any JSON body. Each body is a nested @Serializable class encoded
 * with the default Json instance, so property names become JSON keys and nulls are written out
 * explicitly. Calls that don't set urlType use UrlType.BaseUrl. The device state, config, data and
 * command calls switch to UrlType.BaseEvolifeDeviceUrl and pass the serial number as a query
 * parameter on GET or a body field on POST. The factory holds no state; credentials are only read
 * later, when a command's build() runs.
 */
package com.garbelia.connect.service

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * App id copied into the authenticate, refresh, reset-password and create-account bodies.
 */
const val garbeliaGoogleAppId = ""

class GoogleApiCommandFactory {

    /**
     * Login: POST to AUTHENTICATE without a bearer header, with username sent under the email key.
     */
    fun authenticateCommand(
        username: String,
        password: String
    ): GoogleApiCommand {
        val authenticatePostBody = AuthenticatePostBody(
            email = username,
            password = password,
            appId = garbeliaGoogleAppId
        )

        return GoogleApiCommand(
            endpoint = GoogleApiEndpoint.AUTHENTICATE,
            httpMethod = HttpMethod.POST,
            requiresAuthHeader = false,
            payloadMediaType = PayloadMediaType.JSON,
            payload = Json.encodeToString(authenticatePostBody)
        )
    }

    /**
     * POST to USER_ACCOUNT without a bearer header; the body comes from CreateAccountPostBody's
     * secondary constructor.
     */
    fun createAccountCommand(
        garbeliaGoogleUser: GarbeliaGoogleUserModel
    ): GoogleApiCommand {
        val createAccountPostBody = CreateAccountPostBody(garbeliaGoogleUser)

        return GoogleApiCommand(
            endpoint = GoogleApiEndpoint.USER_ACCOUNT,
            httpMethod = HttpMethod.POST,
            requiresAuthHeader = false,
            payloadMediaType = PayloadMediaType.JSON,
            payload = Json.encodeToString(createAccountPostBody)
        )
    }

    /**
     * USER_ACCOUNT serves create (POST), update and password change (PATCH) and delete (DELETE);
     * this one is an authenticated DELETE with no body.
     */
    fun deleteAccountCommand(): GoogleApiCommand {
        return GoogleApiCommand(
            endpoint = GoogleApiEndpoint.USER_ACCOUNT,
            httpMethod = HttpMethod.DELETE,
            requiresAuthHeader = true,
            payloadMediaType = PayloadMediaType.NONE
        )
    }

    /**
     * Authenticated GET of FETCH_PROFILE with no body or query parameters.
     */
    fun fetchUserProfileCommand(): GoogleApiCommand {
        return GoogleApiCommand(
            endpoint = GoogleApiEndpoint.FETCH_PROFILE,
            httpMethod = HttpMethod.GET,
            requiresAuthHeader = true,
            payloadMediaType = PayloadMediaType.NONE
        )
    }

    /**
     * Omits payloadMediaType, so the NONE default applies; saveUserMetadata POSTs to the same
     * path.
     */
    fun fetchUserMetadata(): GoogleApiCommand {
        return GoogleApiCommand(
            endpoint = GoogleApiEndpoint.USER_METADATA,
            httpMethod = HttpMethod.GET,
            requiresAuthHeader = true
        )
    }

    /**
     * Example: serialNumber "AB12" yields the device base URL plus
     * /v1DeviceState?serialNumber=AB12.
     */
    fun fetchDeviceState(serialNumber: String): GoogleApiCommand {
        return GoogleApiCommand(
            endpoint = GoogleApiEndpoint.DEVICE_STATE,
            httpMethod = HttpMethod.GET,
            requiresAuthHeader = true,
            payloadMediaType = PayloadMediaType.NONE,
            payload = null,
            urlType = UrlType.BaseEvolifeDeviceUrl,
            queryParams = mapOf(
                "serialNumber" to serialNumber
            )
        )
    }

    /**
     * Same AUTHENTICATE path as login but with PUT; no bearer header is sent, and the refresh
     * token travels in the body with the app id.
     */
    fun refreshCredentials(refreshToken: String): GoogleApiCommand {
        val refreshTokenPutBody = RefreshTokenPutBody(refreshToken, garbeliaGoogleAppId)

        return GoogleApiCommand(
            endpoint = GoogleApiEndpoint.AUTHENTICATE,
            httpMethod = HttpMethod.PUT,
            requiresAuthHeader = false,
            payloadMediaType = PayloadMediaType.JSON,
            payload = Json.encodeToString(refreshTokenPutBody)
        )
    }

    fun saveUserMetadata(
        key: String,
        value: String
    ): GoogleApiCommand {
        // Wraps a single pair, e.g. ("theme", "dark") encodes as
        // {"items":[{"key":"theme","value":"dark"}]}.
        val items = UserMetadataItems(listOf(UserMetadataKeyValue(key, value)))
        return GoogleApiCommand(
            endpoint = GoogleApiEndpoint.USER_METADATA,
            httpMethod = HttpMethod.POST,
            requiresAuthHeader = true,
            payloadMediaType = PayloadMediaType.JSON,
            payload = Json.encodeToString(items)
        )
    }

    /**
     * Encodes the caller's object as given, so GarbeliaGoogleUserInfoToBeUpdated needs a kotlinx
     * serializer; its property names become the PATCH keys.
     */
    fun updateUserAccount(
        infoToBeUpdated: GarbeliaGoogleUserInfoToBeUpdated
    ): GoogleApiCommand {
        return GoogleApiCommand(
            endpoint = GoogleApiEndpoint.USER_ACCOUNT,
            httpMethod = HttpMethod.PATCH,
            requiresAuthHeader = true,
            payloadMediaType = PayloadMediaType.JSON,
            payload = Json.encodeToString(infoToBeUpdated)
        )
    }

    /**
     * Shares the USER_ACCOUNT PATCH with updateUserAccount; here the body carries only the
     * password key.
     */
    fun updatePassword(
        password: String
    ): GoogleApiCommand {
        val updatePasswordPatchBody = UpdatePasswordPatchBody(password)

        return GoogleApiCommand(
            endpoint = GoogleApiEndpoint.USER_ACCOUNT,
            httpMethod = HttpMethod.PATCH,
            requiresAuthHeader = true,
            payloadMediaType = PayloadMediaType.JSON,
            payload = Json.encodeToString(updatePasswordPatchBody)
        )
    }

    /**
     * Authenticated GET of DEVICE_REGISTRY; register, rename and unregister use the same path with
     * POST, PATCH and DELETE.
     */
    fun getDevicesCommand(): GoogleApiCommand {
        return GoogleApiCommand(
            endpoint = GoogleApiEndpoint.DEVICE_REGISTRY,
            httpMethod = HttpMethod.GET,
            requiresAuthHeader = true,
            payloadMediaType = PayloadMediaType.NONE
        )
    }

    fun registerDeviceCommand(
        deviceIdentifier: String,
        deviceName: String,
        deviceModel: String
    ): GoogleApiCommand {
        // deviceIdentifier is sent under serialNumber, the same key the device-URL calls use.
        val registerDevicePostBody = RegisterDevicePostBody(
            serialNumber = deviceIdentifier,
            name = deviceName,
            model = deviceModel
        )

        return GoogleApiCommand(
            endpoint = GoogleApiEndpoint.DEVICE_REGISTRY,
            httpMethod = HttpMethod.POST,
            requiresAuthHeader = true,
            payloadMediaType = PayloadMediaType.JSON,
            payload = Json.encodeToString(registerDevicePostBody)
        )
    }

    fun unregisterDevice(
        deviceIdentifier: String
    ): GoogleApiCommand {
        // Unlike deleteAccountCommand, this DELETE has a JSON body: the registry path names no
        // device, so the serial number goes in the body.
        val unregisterDevicePostBody = UnregisterDevicePostBody(serialNumber = deviceIdentifier)
        return GoogleApiCommand(
            endpoint = GoogleApiEndpoint.DEVICE_REGISTRY,
            httpMethod = HttpMethod.DELETE,
            requiresAuthHeader = true,
            payloadMediaType = PayloadMediaType.JSON,
            payload = Json.encodeToString(unregisterDevicePostBody)
        )
    }

    fun updateDeviceNameCommand(
        dsn: String,
        newName: String?
    ): GoogleApiCommand {
        // A null newName is still sent, as "name":null, because the default Json writes explicit
        // nulls.
        val updateDeviceNamePatchBody = UpdateDeviceNamePatchBody(
            serialNumber = dsn,
            name = newName
        )

        return GoogleApiCommand(
            endpoint = GoogleApiEndpoint.DEVICE_REGISTRY,
            httpMethod = HttpMethod.PATCH,
            requiresAuthHeader = true,
            payloadMediaType = PayloadMediaType.JSON,
            payload = Json.encodeToString(updateDeviceNamePatchBody)
        )
    }

    fun resetPasswordCommand(
        email: String
    ): GoogleApiCommand {
        // No bearer header; the encoded keys follow the class declaration, giving
        // {"appId":...,"email":...}.
        val resetPasswordPostBody = ResetPasswordPostBody(
            email = email,
            appId = garbeliaGoogleAppId
        )

        return GoogleApiCommand(
            endpoint = GoogleApiEndpoint.USER_ACCOUNT_RESET_PASSWORD,
            httpMethod = HttpMethod.POST,
            requiresAuthHeader = false,
            payloadMediaType = PayloadMediaType.JSON,
            payload = Json.encodeToString(resetPasswordPostBody)
        )
    }

    fun getDeviceConfig(
        dsn: String,
        appliedOnly: Boolean
    ): GoogleApiCommand {
        // appliedOnly becomes a string query value, e.g. dsn "X1" with true gives
        // ?serialNumber=X1&appliedOnly=true, in mapOf insertion order.
        return GoogleApiCommand(
            endpoint = GoogleApiEndpoint.DEVICE_CONFIG,
            httpMethod = HttpMethod.GET,
            requiresAuthHeader = true,
            payloadMediaType = PayloadMediaType.NONE,
            payload = null,
            urlType = UrlType.BaseEvolifeDeviceUrl,
            queryParams = mapOf(
                "serialNumber" to dsn,
                "appliedOnly" to appliedOnly.toString()
            )
        )
    }

    fun getDeviceData(
        dsn: String
    ): GoogleApiCommand {
        // Same shape as fetchDeviceState, but on DEVICE_DATA.
        return GoogleApiCommand(
            endpoint = GoogleApiEndpoint.DEVICE_DATA,
            httpMethod = HttpMethod.GET,
            requiresAuthHeader = true,
            payloadMediaType = PayloadMediaType.NONE,
            payload = null,
            urlType = UrlType.BaseEvolifeDeviceUrl,
            queryParams = mapOf(
                "serialNumber" to dsn
            )
        )
    }

    fun postDeviceCommand(
        dsn: String,
        command: String,
        params: Map<String, JsonElement> = emptyMap()
    ): GoogleApiCommand {
        // protocolVersion is fixed at 1 and params is always encoded, e.g. command "feed" with no
        // params gives {"serialNumber":...,"protocolVersion":1,"command":"feed","params":{}}.
        val deviceCommandPostBody = DeviceCommandPostBody(
            serialNumber = dsn,
            protocolVersion = 1,
            command = command,
            params = params
        )

        return GoogleApiCommand(
            endpoint = GoogleApiEndpoint.DEVICE_COMMAND,
            httpMethod = HttpMethod.POST,
            requiresAuthHeader = true,
            payloadMediaType = PayloadMediaType.JSON,
            payload = Json.encodeToString(deviceCommandPostBody),
            urlType = UrlType.BaseEvolifeDeviceUrl
        )
    }

    /* The config comes in as a Map<String, Any>, which Kotlinx Json can't encode,
       so it is converted to a JsonObject before creating the command.  */
    fun setDeviceConfig(
        dsn: String,
        schemaVersion: Int,
        config: Map<String, Any>
    ): GoogleApiCommand {
        // Example: mapOf("mode" to 2, "on" to true, "ratio" to 1.5, "count" to 5L) yields config
        // {"mode":2,"on":true}; the Double and the Long are discarded without error.
        val setDeviceConfigPostBody = SetDeviceConfigPostBody(
            serialNumber = dsn,
            schemaVersion = schemaVersion,
            config = convertMapToJSONObject(config)
        )

        // Posts to DEVICE_CONFIG on the device base URL, the same path getDeviceConfig reads with
        // GET.
        return GoogleApiCommand(
            endpoint = GoogleApiEndpoint.DEVICE_CONFIG,
            httpMethod = HttpMethod.POST,
            requiresAuthHeader = true,
            payloadMediaType = PayloadMediaType.JSON,
            payload = Json.encodeToString(setDeviceConfigPostBody),
            urlType = UrlType.BaseEvolifeDeviceUrl
        )
    }

    // Only Boolean, Int and String values are kept; anything else is dropped.
    private fun convertMapToJSONObject(map: Map<String, Any>): JsonObject {
        // A HashMap, so key order in the encoded config follows hash iteration, not the caller's
        // map order.
        val jsonElementMap = hashMapOf<String, JsonElement>()

        for (key in map.keys) {
            // With no else branch, an unmatched value leaves its key out entirely rather than
            // writing null; is Int also excludes boxed Long, Short and Byte.
            when (val value = map[key]) {
                is Boolean -> jsonElementMap[key] = JsonPrimitive(value)
                is Int -> jsonElementMap[key] = JsonPrimitive(value)
                is String -> jsonElementMap[key] = JsonPrimitive(value)
            }
        }

        return JsonObject(jsonElementMap)
    }

    /**
     * JSON keys come from these property names, so renaming a property here changes the wire
     * format.
     */
    @Serializable
    data class AuthenticatePostBody(
        val email: String,
        val password: String,
        val appId: String
    )

    /**
     * Every user field is nullable and is written as null when the model lacks it; only appId is
     * required.
     */
    @Serializable
    data class CreateAccountPostBody(
        val email: String?,
        val password: String?,
        val firstName: String?,
        val lastName: String?,
        val country: String?,
        val mobilePhoneNumber: String?,
        val address: String?,
        val city: String?,
        val zip: String?,
        val state: String?,
        val appId: String
    ) {
        /**
         * Copies each model field one to one and adds garbeliaGoogleAppId, so callers cannot
         * supply another app id through this constructor.
         */
        constructor(garbeliaGoogleUser: GarbeliaGoogleUserModel) : this(
            email = garbeliaGoogleUser.email,
            password = garbeliaGoogleUser.password,
            firstName = garbeliaGoogleUser.firstName,
            lastName = garbeliaGoogleUser.lastName,
            country = garbeliaGoogleUser.country,
            mobilePhoneNumber = garbeliaGoogleUser.mobilePhoneNumber,
            address = garbeliaGoogleUser.address,
            city = garbeliaGoogleUser.city,
            zip = garbeliaGoogleUser.zip,
            state = garbeliaGoogleUser.state,
            appId = garbeliaGoogleAppId
        )
    }

    /**
     * params holds prebuilt JsonElements, so the callers of postDeviceCommand choose each value's
     * JSON type.
     */
    @Serializable
    data class DeviceCommandPostBody(
        val serialNumber: String,
        val protocolVersion: Int,
        val command: String,
        val params: Map<String, JsonElement>
    )

    /**
     * password is nullable here, although updatePassword only passes a non-null String.
     */
    @Serializable
    data class UpdatePasswordPatchBody(
        val password: String?
    )

    @Serializable
    data class UserMetadataKeyValue(
        val key: String,
        val value: String
    )

    /**
     * A list, even though saveUserMetadata always sends exactly one entry.
     */
    @Serializable
    data class UserMetadataItems(
        val items: List<UserMetadataKeyValue>
    )

    @Serializable
    data class RefreshTokenPutBody(
        val refreshToken: String,
        val appId: String
    )

    @Serializable
    data class RegisterDevicePostBody(
        val serialNumber: String,
        val name: String,
        val model: String
    )

    @Serializable
    data class UnregisterDevicePostBody(
        val serialNumber: String
    )

    /**
     * Both fields are nullable, and nulls are encoded explicitly rather than omitted.
     */
    @Serializable
    data class UpdateDeviceNamePatchBody(
        val serialNumber: String?,
        val name: String?
    )

    @Serializable
    data class ResetPasswordPostBody(
        val appId: String,
        val email: String
    )

    /**
     * config is a JsonObject, encoded as a nested object; setDeviceConfig builds it from the
     * untyped map.
     */
    @Serializable
    data class SetDeviceConfigPostBody(
        val serialNumber: String,
        val schemaVersion: Int,
        val config: JsonObject
    )
}
