/*
 * Pager positions of the drinking water and working water pages.
 */
@file:JvmName("WaterInsightsContainerFragmentKt")

package com.garbelia.connect.fragments.water_insights

const val DRINKING_WATER_TAB = 0
const val WORKING_WATER_TAB = 1
