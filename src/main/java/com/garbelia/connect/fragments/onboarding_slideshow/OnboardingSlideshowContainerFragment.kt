/*
 * Hosts a paged onboarding slideshow. newInstance stores a list of page data in the arguments.
 * onCreateView reads that list back and builds a ViewPager2 whose StateAdapter makes one page
 * fragment per entry. The Next and Skip buttons move the pager or leave the slideshow.
 * onPageChanged relabels both buttons, highlights the matching dot and resizes the pager to fit
 * the selected page. Each handler looks its views up again from the fragment's view and updates
 * nothing when there is no view.
 */
package com.garbelia.connect.fragments.onboarding_slideshow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.os.bundleOf
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.garbelia.connect.R
import com.garbelia.connect.fragments.MainActivityDelegateFragment
import com.garbelia.connect.model.FirebaseFunctions
import com.garbelia.connect.model.onboarding_survey.OnboardingSurveyViewModel

class OnboardingSlideshowContainerFragment : MainActivityDelegateFragment() {
    private lateinit var slideshow: List<OnboardingSlideshowPageData>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        showContentInFullScreen()

        @Suppress("UNCHECKED_CAST")
        slideshow = requireArguments().get(slideshowKey) as List<OnboardingSlideshowPageData>

        val view = inflater.inflate(R.layout.fragment_slideshow_container, container, false)

        // A single-page slideshow hides both the dots and the Skip button.
        val showDots = slideshow.count() > 1

        view.findViewById<ViewPager2>(R.id.onboarding_slideshow_pager).apply {
            registerOnPageChangeCallback(onPageChanged)

            // With the limit equal to the page count, every page stays within range of the current
            // one, so its fragment view is kept for adjustViewPagerHeightToContents to measure.
            offscreenPageLimit = this@OnboardingSlideshowContainerFragment.slideshow.count()
            adapter = StateAdapter(this@OnboardingSlideshowContainerFragment)
        }

        val dots = DotIds.map { view.findViewById<View>(it) }
        // Only the first slideshow.count() of the six dots are shown. A six-page list uses all of
        // them, and any page past the sixth has no dot.
        dots.forEachIndexed { i, v -> v.visibility = if (i < slideshow.count() && showDots) View.VISIBLE else View.GONE }

        view.findViewById<Button>(R.id.skip_button).run {
            visibility = if (showDots) View.VISIBLE else View.GONE
            setOnClickListener { onSkipClicked() }
        }

        view.findViewById<Button>(R.id.buttonNext).run {
            setOnClickListener { onNextClicked() }
        }

        return view
    }

    private fun onNextClicked() {
        val pager = view?.findViewById<ViewPager2>(R.id.onboarding_slideshow_pager) ?: return
        // On the last page, a multi-page slideshow hands over to the survey, while a single-page
        // one only goes home. On any other page, Next advances one page with animation.
        if (pager.atLastPage()) {
            if (slideshow.count() > 1) {
                startSurvey()
            } else {
                gotoGarbeliaHomeScreen()
            }
        } else {
            pager.setCurrentItem(pager.currentItem + 1, true)
        }
    }

    private fun onSkipClicked() {
        val pager = view?.findViewById<ViewPager2>(R.id.onboarding_slideshow_pager) ?: return
        // On the last page this button is labelled remind-me-later and goes home. On earlier pages
        // it jumps to the last page instead of leaving.
        if (pager.atLastPage()) {
            gotoGarbeliaHomeScreen()
            FirebaseFunctions.getInstance().logEvent("FirstTimeSlideShow_RemindMeLater")
        } else {
            pager.setCurrentItem(pager.adapter!!.itemCount - 1, true)
            FirebaseFunctions.getInstance().logEvent("FirstTimeSlideshow_Skip")
        }
    }

    private val onPageChanged = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            view?.findViewById<Button>(R.id.buttonNext)?.text = getString(slideshow[position].nextButton)
            view?.findViewById<Button>(R.id.skip_button)?.text =
                getString(if (position == slideshow.count() - 1) R.string.remind_me_later_button else R.string.button_skip)

            val dots = DotIds.mapNotNull { view?.findViewById<View>(it) }
            dots.forEachIndexed { i, v ->
                v.isSelected = i == position
            }

            adjustViewPagerHeightToContents(position)
        }
    }

    private fun adjustViewPagerHeightToContents(position: Int) {
        val pager = view?.findViewById<ViewPager2>(R.id.onboarding_slideshow_pager) ?: return
        val stateAdapter = pager.adapter as StateAdapter
        // FragmentStateAdapter tags each page fragment with "f" plus its item id, which defaults
        // to the position. If no fragment has that tag, the adapter's own list supplies the
        // instance.
        val fragment = childFragmentManager.findFragmentByTag("f$position") ?: stateAdapter.getFragmentAt(position)
        val view = fragment.view ?: return

        // The page is measured at its current width with unbounded height, so measuredHeight is
        // the height its content needs. The pager is then set to exactly that height.
        view.measure(
            View.MeasureSpec.makeMeasureSpec(view.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )

        pager.layoutParams.height = view.measuredHeight
        pager.requestLayout()
    }

    private fun ViewPager2.atLastPage(): Boolean {
        // currentItem is zero-based, so with 4 pages item 3 gives 4 == 4. A pager with no adapter
        // counts as not at the last page.
        val currentPage = currentItem + 1
        val itemCount = adapter?.itemCount ?: return false
        return currentPage == itemCount
    }

    private class StateAdapter(fragment: OnboardingSlideshowContainerFragment) : FragmentStateAdapter(fragment) {
        /**
         * Every page fragment is created once, from slideshow, when the adapter is constructed.
         */
        private val fragments =
            fragment.slideshow.map { OnboardingSlideshowPageFragment(it) }

        override fun getItemCount(): Int = fragments.size
        override fun createFragment(position: Int): OnboardingSlideshowPageFragment = fragments[position]

        fun getFragmentAt(position: Int) = fragments[position]
    }

    companion object {
        private const val slideshowKey = "Slideshow_Key"
        private val DotIds = arrayOf(R.id.dot1, R.id.dot2, R.id.dot3, R.id.dot4, R.id.dot5, R.id.dot6)

        fun newInstance(slideshow: List<OnboardingSlideshowPageData>): OnboardingSlideshowContainerFragment {
            return OnboardingSlideshowContainerFragment().apply {
                arguments = bundleOf(
                    slideshowKey to slideshow
                )
            }
        }
    }

    private fun startSurvey() {
        gotoGarbeliaHomeScreen()
        startOnboardingSurvey(OnboardingSurveyViewModel.StartPoint.AtFirstInput)
        FirebaseFunctions.getInstance().logEvent("FirstTimeSlideshow_TakeSurvey")
    }
}
