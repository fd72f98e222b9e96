/*
 * Shows one article picked by the activity-scoped DailyArticleViewModel. onCreateView hides every
 * article view and tag, and renderArticle fills them in once the onboarding survey's taken state
 * is known. renderArticle runs from onResume and on each device-list or survey change, but it only
 * rewrites the views when the article differs from currentArticle, so repeated triggers change
 * nothing. Each interest and system-type tag is shown only when both the view model and the
 * article list it, and tapping the root view opens the article's link.
 */
package com.garbelia.connect.fragments.dashboard

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.garbelia.connect.R
import com.garbelia.connect.model.Article
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.model.DailyArticleViewModel
import com.garbelia.connect.model.SystemTypes
import com.garbelia.connect.model.onboarding_survey.Interests
import com.garbelia.connect.model.onboarding_survey.OnboardingSurveyModel

/**
 * A fragment that displays some article for today
 */
class DailyArticleFragment : Fragment() {

    companion object {
        /**
         * Both the initial hiding in onCreateView and the per-article loop in renderArticle
         * iterate this map, so an Interests value without an entry here never gets a tag.
         */
        private val interestIdMap = mapOf(
            Interests.Health to R.id.interests_health,
            Interests.Safety to R.id.interests_safety,
            Interests.Environment to R.id.interests_environment,
            Interests.Economics to R.id.interests_economics,
            Interests.Convenience to R.id.interests_convenience,
            Interests.Comfort to R.id.interests_comfort,
            Interests.Technology to R.id.interests_technology,
            Interests.Aesthetics to R.id.interests_aesthetics
        )

        private val systemTypeIdMap = mapOf(
            SystemTypes.WorkingWater to R.id.interests_working_water,
            SystemTypes.DrinkingWater to R.id.interests_drinking_water
        )
    }

    /**
     * Last article rendered, compared with != (equals); it stays null until the first render, so
     * the first available article always passes the check.
     */
    private var currentArticle: Article? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_dashboard_daily_article, container, false).apply {
            // Everything starts hidden so no empty header, text or tags appear before an article
            // is rendered; the progress spinner is left as the layout defines it.
            findViewById<View>(R.id.header).visibility = View.GONE
            findViewById<View>(R.id.title).visibility = View.GONE
            findViewById<View>(R.id.body).visibility = View.GONE
            findViewById<View>(R.id.read_more).visibility = View.GONE

            systemTypeIdMap.values.forEach {
                findViewById<View>(it).visibility = View.GONE
            }
            interestIdMap.values.forEach {
                findViewById<View>(it).visibility = View.GONE
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both observers only re-run renderArticle, and tags are recomputed only when
        // todaysArticle returns a different article.
        GarbeliaDataModel.instance.addDeviceListObserver(viewLifecycleOwner) {
            renderArticle()
        }

        OnboardingSurveyModel.instance.data.observe(viewLifecycleOwner) {
            renderArticle()
        }
    }

    override fun onResume() {
        super.onResume()
        renderArticle()
    }

    private fun renderArticle() {
        // The view is null before onCreateView or after onDestroyView, so late calls from
        // observers or onResume are ignored.
        val view = view ?: return

        // wait until it is known whether the onboarding survey was taken
        if (!OnboardingSurveyModel.instance.isSurveyTakenKnown()) return

        // The activityViewModels delegate resolves the view model from the activity, so this
        // fragment shares it with the activity's other fragments.
        val dailyArticleView: DailyArticleViewModel by activityViewModels()

        val article = dailyArticleView.todaysArticle(context)
        // Same article as last time means no view is touched, including the tags and the click
        // listener.
        if (article != currentArticle) {
            view.findViewById<ImageView>(R.id.header).apply {
                setImageBitmap(dailyArticleView.getTodaysImage(context))
                visibility = View.VISIBLE
            }

            view.findViewById<TextView>(R.id.title).apply {
                text = article.title
                visibility = View.VISIBLE
            }

            view.findViewById<TextView>(R.id.body).apply {
                text = article.body
                visibility = View.VISIBLE
            }

            view.findViewById<TextView>(R.id.read_more).apply {
                // The link label depends only on whether today's article is a video.
                text = getString(if (dailyArticleView.todaysArticleIsVideo(context)) {
                    R.string.daily_article_link_to_video
                } else {
                    R.string.daily_article_link_to_blog
                })

                visibility = View.VISIBLE
            }


            val applicableInterests = dailyArticleView.applicableInterests()
            val applicableSystemTypes = dailyArticleView.applicableSystemTypes()

            interestIdMap.forEach { (interest, id) ->
                view.findViewById<View>(id).apply {
                    // A tag needs both sets: if the article lists Health and Safety but
                    // applicableInterests holds only Health, only the health tag is visible.
                    visibility = if (applicableInterests.contains(interest) && article.interests
                            .contains(interest)) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                }
            }

            systemTypeIdMap.forEach { (type, id) ->
                view.findViewById<View>(id).apply {
                    visibility = if (applicableSystemTypes.contains(type) &&
                        article.system_types
                            .contains(type)) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                }
            }

            // The listener is on the whole root view, so a tap anywhere opens article.link through
            // an ACTION_VIEW intent.
            view.setOnClickListener {
                startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse(article.link))
                )
            }

            // The spinner is hidden only after a first full render, so it stays up while the
            // survey state is unknown.
            view.findViewById<View>(R.id.progress_spinner).visibility = View.GONE

            // Set only after all views are filled in, so the early returns above leave the next
            // call free to render.
            currentArticle = article
        }
    }
}
