package com.garbelia.connect.model.water_insights
