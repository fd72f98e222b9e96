/*
 * Wi-Fi device details for Ayla setup: a token, a registration type and a LAN IP, with a null dsn
 * passed on as an empty string.
 */
package com.garbelia.connect.service

import com.garbelia.aylasdk.AylaDevice

class AylaWifiDeviceInfo(
  dsn: String?,
  val token: String?,
  val registrationType: AylaDevice.RegistrationType,
  val lanIp: String? = ""
) : WifiDeviceInfo(dsn ?: "")
