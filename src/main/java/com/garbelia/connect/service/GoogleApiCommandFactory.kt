package com.garbelia.connect.service

const val garbeliaGoogleAppId = ""
