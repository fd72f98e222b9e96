/*
 * Shows a 24-hour water usage bar chart for the current softener device. onCreate picks the device
 * and builds the view model. onCreateView inflates the layout and sizes the bars, side buffers and
 * labels as fractions of the screen size. onSelect registers this fragment as a data model
 * listener and calls updateUI, which refreshes the view model and then places the Y-axis labels,
 * the average line and the bar heights. Device callbacks redraw the chart or return to the home
 * screen. The pause and stop flags live in the companion object, so every instance of this
 * fragment shares them.
 */
package com.garbelia.connect.fragments

import android.graphics.Typeface
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.View.MeasureSpec.UNSPECIFIED
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.view.children

import com.garbelia.connect.R
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.device.GarbeliaSoftenerDeviceBase
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.model.FirebaseFunctions
import com.garbelia.connect.model.Flow24HourViewModel
import com.garbelia.connect.presentation.GarbeliaToast
import com.garbelia.connect.util.UnitOfMeasure
import com.garbelia.connect.util.getCurrentHour
import com.garbelia.connect.util.screenDpToPx
import com.garbelia.connect.util.screenHeight
import com.garbelia.connect.util.screenWidth

import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlin.math.roundToInt

class GarbeliaFlow24HourPageFrag : FlowTabFragment(), GarbeliaDataModel.GarbeliaDeviceListener {
    private val dataModel = GarbeliaDataModel.instance
    /**
     * Assigned only in onCreate, and only when a softener device is found there.
     */
    private lateinit var viewModel: Flow24HourViewModel

    private var garbeliaDevice: GarbeliaSoftenerDeviceBase? = null
    private lateinit var mView: View
    private lateinit var average: LinearLayout
    private lateinit var fifthHourLabel: TextView
    private lateinit var fourthHourLabel: TextView
    private lateinit var thirdHourLabel: TextView
    private lateinit var secondHourLabel: TextView
    private lateinit var firstHourLabel: TextView
    /**
     * Set through setTabSelected; onResume re-registers the listener only while this is true.
     */
    private var tabSelected = false
    private lateinit var hourLabels: LinearLayout
    private lateinit var chartBars: LinearLayout
    private lateinit var usagePerHourLabels: RelativeLayout
    /**
     * Filled in by setBottomLegend and added to every Y-axis label's bottom margin, so the labels
     * are measured from the top of the hour legend. It stays 0 if the hour labels' params are not
     * LinearLayout params.
     */
    private var bottomLegendHeight = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val firebaseFunc = FirebaseFunctions.instance
        firebaseFunc.logScreenEvent("SoftenerTabs-24HourFlow")

        mView = inflater.inflate(R.layout.garbelia_flow_24hour, container, false)
        usagePerHourLabels = mView.findViewById(R.id.rlGalHourLabels)
        average = mView.findViewById(R.id.llAverage)
        average.bringToFront()

        // Legend label shows the working unit of measure
        val tvGalHourLegendLabel = mView.findViewById<TextView>(R.id.tvGalHourLegendLabel)
        val measureUnit = if (dataModel.workingWaterUnitOfMeasure == UnitOfMeasure.Gallons) {
            R.string.water_usage_gallons
        } else {
            R.string.water_usage_liters
        }
        tvGalHourLegendLabel.setText(measureUnit)
        val lp = tvGalHourLegendLabel.layoutParams as RelativeLayout.LayoutParams
        // For example, a 2000 px tall screen gives 2000 * 0.0462 = 92.4, rounded to a 92 px top
        // margin.
        lp.topMargin = (screenHeight() * GAL_HOURS_LEGEND_SPACE_HEIGHT_SCALE).roundToInt()
        tvGalHourLegendLabel.layoutParams = lp

        chartBars = mView.findViewById(R.id.llChartBars)
        for (child in chartBars.children) {
            if (child is ViewGroup) {
                // Chart bars
                for (chartBar in child.children) {
                    // Only views tagged as chart bars are sized
                    if (chartBar.tag != "chart_bar")
                        continue
                    val barLp = chartBar.layoutParams as? LinearLayout.LayoutParams
                    barLp?.let {
                        // For example, a 1080 px wide screen gives 1080 * 0.0217 = 23.4, so each
                        // bar is 23 px wide.
                        it.width = (screenWidth() * CHART_BAR_WIDTH_SCALE).roundToInt()
                    }
                    chartBar.layoutParams = barLp
                }
            }
            else if (child.id == R.id.spBarsLeftBuffer) {
                val bufferLp = child.layoutParams as? LinearLayout.LayoutParams
                bufferLp?.let {
                    it.width = (screenWidth() * CHART_LEFT_SPACE_WIDTH_SCALE).roundToInt()
                }
                child.layoutParams = bufferLp
            }
            else if (child.id == R.id.spBarsRightBuffer) {
                val bufferLp = child.layoutParams as? LinearLayout.LayoutParams
                bufferLp?.let {
                    it.width = (screenWidth() * CHART_RIGHT_SPACE_WIDTH_SCALE).roundToInt()
                }
                child.layoutParams = bufferLp
            }
        }

        // Loaded once and applied to all five hour labels below.
        val tf =
            Typeface.createFromAsset(requireContext().assets, String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"))
        fifthHourLabel = mView.findViewById(R.id.tvFifthHourLabel)
        fifthHourLabel.typeface = tf
        fourthHourLabel = mView.findViewById(R.id.tvFourthHourLabel)
        fourthHourLabel.typeface = tf
        thirdHourLabel = mView.findViewById(R.id.tvThirdHourLabel)
        thirdHourLabel.typeface = tf
        secondHourLabel = mView.findViewById(R.id.tvSecondHourLabel)
        secondHourLabel.typeface = tf
        firstHourLabel = mView.findViewById(R.id.tvFirstHourLabel)
        firstHourLabel.typeface = tf

        // Relies on onCreate having found a softener device. If garbeliaDevice is still null here,
        // the legend is left unset while onCreate navigates home.
        garbeliaDevice?.let { setBottomLegend(getCurrentHour(it)) }

        return mView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        garbeliaDevice = dataModel.currentSoftenerDevice
        // With no device the fragment goes home and viewModel stays unassigned.
        if (garbeliaDevice == null)
            gotoGarbeliaHomeScreen()
        else
            viewModel = Flow24HourViewModel(garbeliaDevice!!)
    }


    override fun onResume() {
        super.onResume()
        // onPause removed the listener, so a selected tab must re-register through onSelect after
        // a pause or stop. Because appStopped starts true, the first resume of a selected tab also triggers
        // this.
        if ((appStopped || appPaused) && tabSelected) {
            // Only the stop flag is cleared here; onSelect clears the pause flag.
            appStopped = false
            onSelect()
        }
    }

    override fun onPause() {
        super.onPause()
        // Raised before the listener is removed, so any callback still arriving is ignored by the
        // appPaused checks.
        appPaused = true
        stopListening()
    }

    override fun onStop() {
        // Makes the next onResume re-run onSelect if the tab is selected.
        appStopped = true
        super.onStop()
    }

    override fun setTabSelected(selected: Boolean) {
        tabSelected = selected
    }

    /**
     * Order matters: the pause flag is cleared, the listener is registered, and the device is read
     * again, since it may have changed while the tab was hidden. Passing true forces the hour
     * legend to be rebuilt.
     */
    override fun onSelect() {
        appPaused = false
        startListening()
        garbeliaDevice = dataModel.currentSoftenerDevice
        if (garbeliaDevice != null)
            updateUI(true)
        else {
            GarbeliaToast.show(context, getString(R.string.garbelia_system_not_available))
            gotoGarbeliaHomeScreen()
        }
    }

    private fun startListening() {
        dataModel.addGarbeliaListener(this)
    }

    private fun stopListening() {
        dataModel.removeGarbeliaListener(this)
    }

    private fun updateUI(firstCall: Boolean) {
        // Callers reach this only with a device: onSelect checks for null, and onDeviceChanged
        // requires the non-null device argument to equal garbeliaDevice.
        val currentHour = getCurrentHour(garbeliaDevice!!)
        val timePattern = DateTimeFormatter.ofPattern("ha", Locale.getDefault())
        val currentHourFormatted = LocalTime.of(currentHour, 0).format(timePattern)
        // When not forced, the legend is rebuilt only if the first label's text differs from the
        // current hour in the "ha" form.
        if (firstCall || (firstHourLabel.text.toString() != currentHourFormatted)) {
            setBottomLegend(currentHour)
        }
        // Must run first, because maxYValue, the average and the hourly values read below come
        // from this refresh.
        viewModel.refresh()
        val screenHeight = screenHeight()
        // For example, 2000 px * 0.4633 = 926.6, so bars are at most 927 px tall.
        val maxBarSize = (MAX_CHART_BAR_SIZE_SCALE * screenHeight).roundToInt()
        setYAxisLabels(maxBarSize)
        setAverageLine(screenHeight)
        setBarValues(currentHour, maxBarSize)
    }

    private fun setBottomLegend(currentHour: Int) {
        val formatStr = if (DateFormat.is24HourFormat(context)) {
            "HH"
        }
        else {
            "ha"
        }
        val timePattern = DateTimeFormatter.ofPattern(formatStr, Locale.getDefault())

        // Set bottom hour legend
        var hour = if (currentHour >= 6) (currentHour - 6) else (currentHour + 24 - 6)
        fourthHourLabel.text = LocalTime.of(hour, 0).format(timePattern)
        hour = if (hour >= 6) (hour - 6) else (hour + 24 - 6)
        thirdHourLabel.text = LocalTime.of(hour, 0).format(timePattern)
        hour = if (hour >= 6) (hour - 6) else (hour + 24 - 6)
        secondHourLabel.text = LocalTime.of(hour, 0).format(timePattern)
        // Yes really -5 not -6 for first hour...
        hour = if (hour >= 5) (hour - 5) else (hour + 24 - 5)
        firstHourLabel.text = LocalTime.of(hour, 0).format(timePattern)
        // Measured with no constraints to get its natural text width. On phones that width trims
        // the left margin.
        firstHourLabel.measure(UNSPECIFIED, UNSPECIFIED)
        val firstHourWidth = firstHourLabel.measuredWidth

        val screenHeight = screenHeight()
        val screenWidth = screenWidth()

        hourLabels = mView.findViewById(R.id.llHourLabels)
        // On phones the edge margins are reduced by a sixth of the end labels' widths
        val lp = hourLabels.layoutParams as? LinearLayout.LayoutParams
        lp?.let {
            it.height = (screenHeight * HOUR_LABELS_HEIGHT_SCALE).roundToInt()
        }
        // For example, 2000 px * 0.0408 = 81.6, so the legend is 82 px tall, and the Y-axis labels
        // are raised by that amount.
        bottomLegendHeight = lp?.height ?: 0

        if (isTablet) {
            lp?.let {
                it.leftMargin = ((screenWidth * CHART_LEFT_SPACE_WIDTH_SCALE)).roundToInt()
            }
            lp?.let {
                it.rightMargin = ((screenWidth * CHART_RIGHT_SPACE_WIDTH_SCALE)).roundToInt()
            }
        } else {
            fifthHourLabel.measure(UNSPECIFIED, UNSPECIFIED)
            val fifthHourWidth = fifthHourLabel.measuredWidth
            lp?.let {
                // For example, 1080 px * 0.0821 = 88.7, rounded to 89. A 60 px first label takes
                // off 10, leaving a 79 px left margin.
                it.leftMargin = (screenWidth * CHART_LEFT_SPACE_WIDTH_SCALE).roundToInt() - (firstHourWidth / 6.0).roundToInt()
            }
            lp?.let {
                it.rightMargin = (screenWidth * CHART_RIGHT_SPACE_WIDTH_SCALE).roundToInt() - (fifthHourWidth / 6.0).roundToInt()
            }
        }
        hourLabels.layoutParams = lp
    }

    private fun setAverageLine(screenHeight: Int) {
        val lp = average.layoutParams as RelativeLayout.LayoutParams
        // Height is the average's share of maxYValue times the full bar height. The division by
        // maxYValue / 1.0 is done in floating point. For example, an average of 5 against a
        // maximum of 20 on a 2000 px screen gives 0.25 * 926.6 = 231.65, so the line is 232 px
        // high.
        lp.height = ((viewModel.getAverageHourlyUsage() / (viewModel.maxYValue / 1.0)) * MAX_CHART_BAR_SIZE_SCALE * screenHeight).roundToInt()
        average.layoutParams = lp
    }

    private fun setYAxisLabels(maxBarSize: Int) {
        // Set Y-axis labels (fixed additive distance from bottom of graph above date labels)
        val labelCount = usagePerHourLabels.childCount.toDouble()
        var remaining = labelCount.toInt()
        var first = true
        var maxLabelWidth = 0
        for (label in usagePerHourLabels.children) {
            if (label is TextView) {
                // The first TextView gets maxYValue and each later one a labelCount-th less. For
                // example, with a maximum of 20 and four labels the values are 20, 15, 10 and 5.
                val value = (viewModel.maxYValue * (remaining / labelCount)).roundToInt()
                label.text = String.format(Locale.getDefault(), "%d", value)
                // The first flag is cleared after the first child whatever its type. If that child
                // is not a TextView, no width is measured and maxLabelWidth stays 0.
                if (first) {
                    // The top label's width is used to center the Y-axis column
                    // within the right buffer space
                    label.measure(UNSPECIFIED, UNSPECIFIED)
                    maxLabelWidth = label.measuredWidth
                }

                val lp = label.layoutParams as RelativeLayout.LayoutParams
                // The label rises to its value's height on the bar scale plus the legend height.
                // It is then lowered by a third of its text size, or by a fifth for a zero label.
                // For example, a value of 10 against 20 with 927 px bars, 36 px text and an 82 px
                // legend gives 464 - 12 + 82 = 534.
                lp.bottomMargin = if (value > 0) {
                    ((value / (viewModel.maxYValue / 1.0)) * maxBarSize).roundToInt() -
                            (label.textSize / 3.0).roundToInt() +
                            bottomLegendHeight
                } else {
                    ((value / (viewModel.maxYValue / 1.0)) * maxBarSize).roundToInt() +
                            bottomLegendHeight - (label.textSize / 5.0).roundToInt()
                }
                label.layoutParams = lp
                remaining--
            }
            first = false
        }
        val params = usagePerHourLabels.layoutParams as RelativeLayout.LayoutParams
        // Centers the label column in the right buffer. For example, 1080 * 0.0845 = 91.3; with a
        // 40 px label this gives (91.3 - 40) / 2 = 25.6, rounded to 26.
        params.rightMargin = ((screenWidth() * CHART_RIGHT_SPACE_WIDTH_SCALE - maxLabelWidth) / 2.0).roundToInt()
        usagePerHourLabels.layoutParams = params
        // Keeps the labels drawn over the bars.
        usagePerHourLabels.bringToFront()
    }

    private fun setBarValues(currentHour: Int, maxBarSize: Int) {
        // The leftmost bar starts one hour after the current hour and the index wraps from 23 to
        // 0. For example, at hour 22 the bars show 23, 0, 1 and so on, so with 24 bars the last
        // one is the current hour.
        var idx = currentHour + 1
        for (barGroup in chartBars.children) {
            if (barGroup !is ViewGroup)
                continue
            for (chartBar in barGroup.children) {
                if (chartBar.tag != "chart_bar")
                    continue
                val lp = chartBar.layoutParams as LinearLayout.LayoutParams
                if (idx > 23)
                    idx = 0
                // Converted to Number so that any numeric type works, then truncated to an Int.
                val usage = (viewModel.hourlyUsageValues[idx].value as Number).toInt()
                lp.height = ((usage / (viewModel.maxYValue / 1.0)) * maxBarSize).roundToInt()
                if (lp.height == 0) {
                    // A bar whose height rounds to zero still gets a 2.25 dp stub.
                    lp.height = screenDpToPx(2.25f)
                }
                chartBar.layoutParams = lp
                idx++
            }
        }
    }

    override fun onDeviceChanged(device: GarbeliaDevice) {
        // Redraws only while attached and not paused, and only for the device this tab is
        // tracking, without forcing the legend.
        if (!isDetached && !appPaused) {
            activity?.let {
                if (!it.isDestroyed && device == garbeliaDevice) {
                    updateUI(false)
                }
            }
        }
    }

    override fun onDeviceListChanged() {
        if (!isDetached && !appPaused) {
            // If the current softener device is gone, the user is told and sent back to the home
            // screen.
            if (dataModel.currentSoftenerDevice == null) {
                GarbeliaToast.show(context, getString(R.string.garbelia_system_not_available))
                gotoGarbeliaHomeScreen()
            }
        }
    }

    companion object {
        // Chart bar width as a fraction of screen width
        private const val CHART_BAR_WIDTH_SCALE = 0.02170
        // Space left of the bars as a fraction of screen width
        private const val CHART_LEFT_SPACE_WIDTH_SCALE = 0.08210
        // Space right of the bars as a fraction of screen width
        private const val CHART_RIGHT_SPACE_WIDTH_SCALE = 0.08449999999999999
        // Height of the hour labels below the chart as a fraction of screen height
        private const val HOUR_LABELS_HEIGHT_SCALE = 0.04080
        // Top margin of the usage legend label as a fraction of screen height
        private const val GAL_HOURS_LEGEND_SPACE_HEIGHT_SCALE = 0.04620
        // Maximum chart bar height as a fraction of screen height
        private const val MAX_CHART_BAR_SIZE_SCALE = 0.46330

        private var appPaused = false
        /**
         * Starts true, so the first resume of a selected tab runs onSelect.
         */
        private var appStopped = true
    }
}
