/*
 * Picks one article a day from a JSON list in the app's assets and loads its image. allArticles
 * parses the asset. applicableArticles narrows it by applicableInterests and
 * applicableSystemTypes, and todaysArticle takes one entry by day of year. The image and video
 * helpers work from that choice, and each call reads and parses the asset again.
 */
package com.garbelia.connect.model

import android.app.Application
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.garbelia.connect.R
import com.garbelia.connect.device.GarbeliaPurifierDeviceBase
import com.garbelia.connect.device.GarbeliaSoftenerDeviceBase
import com.garbelia.connect.model.onboarding_survey.Interests
import com.garbelia.connect.model.onboarding_survey.OnboardingSurveyModel
import java.time.LocalDate
import kotlinx.serialization.json.Json

/**
 * Manages the state for the daily articles, which are read from the app's assets.
 */
class DailyArticleViewModel(application: Application) : AndroidViewModel(application) {

    val resources: Resources = application.resources;

    fun todaysArticle(context: Context?) : Article {
        val applicableArticles = applicableArticles(context)
        // Cycles through the list by day of year: on day 45 with 7 articles the index is 45 % 7 =
        // 3, and it stays the same all day.
        val index = LocalDate.now().dayOfYear % applicableArticles.size
        return applicableArticles[index]
    }

    /**
     * An article counts as a video when its link contains youtube in any letter case.
     */
    fun todaysArticleIsVideo(context: Context?) = todaysArticle(context).link.contains("youtube", ignoreCase = true)

    fun getTodaysImage(context:Context?) : Bitmap? {
        try {
            val assets = context?.assets
            val inputStream = if (context != null && assets != null) {
                // The asset path is a string resource format filled with the article's image_id.
                assets.open(resources.getString(R.string.daily_articles_image_file_prefix, todaysArticle(context).image_id))
            }
            else {
                null
            }
            return inputStream?.use { BitmapFactory.decodeStream(it) }
        }
        catch(e: Exception) {
            Log.e(javaClass.simpleName, e.message!!)
        }
        return null
    }

    fun applicableArticles(context: Context?): List<Article> {
        val interests = applicableInterests()
        val systemTypes = applicableSystemTypes()


        val applicableItems = allArticles(context).filter { article ->
            article.interests.any { it in interests } &&
            article.system_types.any {it in systemTypes}
        }
        // If no article matches both filters, all articles are offered instead.
        return applicableItems.ifEmpty { allArticles(context) }
    }

    fun applicableSystemTypes(): List<SystemTypes> {
        val garbeliaDevices = GarbeliaDataModel.instance.garbeliaDevices
        // With no known devices both types apply; otherwise a softener adds WorkingWater and a
        // purifier adds DrinkingWater, so a lone purifier gives only DrinkingWater.
        return listOfNotNull(
            if (garbeliaDevices.isEmpty() || garbeliaDevices.any{it is GarbeliaSoftenerDeviceBase}) SystemTypes.WorkingWater else null,
            if (garbeliaDevices.isEmpty() || garbeliaDevices.any{it is GarbeliaPurifierDeviceBase}) SystemTypes.DrinkingWater else null
        )
    }


    fun applicableInterests() : Array<Interests> {
        val model = OnboardingSurveyModel.instance
        val interests = (model.data.value)?.interests?.toTypedArray()
        // A user with no survey interests is treated as interested in all of them.
        return if (interests.isNullOrEmpty()) Interests.values() else (interests)
    }


    fun allArticles(context: Context?) : List<Article>{
        return if (context == null) listOf<Article>() else {
            val json = context.assets.open(resources.getString(R.string.daily_articles_file_name))
                .bufferedReader().readLines().joinToString("")
            Json.decodeFromString<List<Article>>(json)
        }
    }

}
