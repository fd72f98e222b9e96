/*
 * Defines one shared string constant, GOALS_DATUM_KEY, for goals data.
 */
package com.garbelia.connect.model.goals

const val GOALS_DATUM_KEY = "CWS-goals"
