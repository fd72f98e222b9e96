/*
 * Lets the user pick a country from a spinner during account creation and stores the chosen
 * country value in the shared view model before moving on. The list comes from a region-dependent
 * map of country values to string resources. The entries are translated and sorted by displayed
 * name, with a placeholder at position 0, so each spinner position is the sorted key index plus
 * one. initialize restores an earlier choice or opens the dropdown, and checkRequirements enables
 * Next only once a real country is selected. The selection listener restyles the shown item so the
 * placeholder looks lighter than real entries.
 */
package com.garbelia.connect.fragments.account_creation

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import com.garbelia.connect.R
import com.garbelia.connect.model.AccountCreationViewModel.Companion.CountryValuesForAyla
import com.garbelia.connect.model.FirebaseFunctions
import com.garbelia.connect.util.builtForEuropeanUnion
import com.garbelia.connect.util.closeSoftKeyboard
import com.garbelia.connect.util.includeAddressInUserProfile
import com.garbelia.connect.util.navigateSafely

@Suppress("RedundantVisibilityModifier")
public class AccountCreationCountryFragment : AccountCreationEditFragment(),
    AdapterView.OnItemSelectedListener {

    public override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // The super result is discarded; this method returns its own inflated layout.
        super.onCreateView(inflater, container, savedInstanceState)
        FirebaseFunctions.getInstance().logScreenEvent("AccountCreation-Country")
        val view = inflater.inflate(R.layout.fragment_account_creation_country, container, false)
        val spinner = view.findViewById<AppCompatSpinner>(R.id.country)

        spinner.onItemSelectedListener = this
        spinner.adapter = CountryAdapter(
            requireContext(), sortedTranslatedCountryValuesWithPlaceholder()
        )

        view.findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            closeSoftKeyboard()
            navigateSafely(R.id.action_account_creation_country_back)
        }
        view.findViewById<Button>(R.id.buttonNext).setOnClickListener {
            // Subtract one because position 0 is the placeholder, so position 1 maps to the first
            // sorted key. Next is enabled only above position 0 (see checkRequirements), and the
            // keys are sorted the same way as the adapter's labels.
            val selectedCountry = sortedTranslatedCountryKeys()[spinner.selectedItemPosition - 1]
            viewModel().data.country = selectedCountry.value

            closeSoftKeyboard()
            navigateSafely(
                when (includeAddressInUserProfile()) {
                    true -> R.id.action_account_creation_country_next
                    false -> R.id.action_account_creation_country_next_noaddress
                }
            )
        }
        return view
    }

    /**
     * Resolves each country's string resource, then sorts by the resolved name with String's
     * natural ordering, so the order follows the current translations.
     */
    private fun sortedTranslatedCountryEntries() =
        translatedCountryResources().mapValues { getString(it.value) }.entries.sortedBy { it.value }

    private fun sortedTranslatedCountryKeys() = sortedTranslatedCountryEntries().map { it.key }

    /**
     * Prepending the placeholder shifts every label one index above its key in
     * sortedTranslatedCountryKeys.
     */
    private fun sortedTranslatedCountryValuesWithPlaceholder() =
        listOf(getString(R.string.new_account_country_placeholder)) +
                sortedTranslatedCountryEntries().map { it.value }

    protected override fun initialize() {
        val spinner = view?.findViewById<AppCompatSpinner>(R.id.country) ?: return
        // indexOf gives -1 when the stored country is unset or absent from this region's map,
        // which yields position 0, the placeholder; a stored country at key index 2 selects
        // position 3.
        val index = sortedTranslatedCountryKeys().indexOf(viewModel().country) + 1

        spinner.setSelection(index)
        // With no preselection the dropdown is opened by a posted click after the current layout
        // pass, prompting a choice.
        if (index == 0) spinner.post { spinner.performClick() }
    }

    protected override fun checkRequirements() {
        val buttonNext = view?.findViewById<Button>(R.id.buttonNext) ?: return
        // A missing spinner counts as position 0, which keeps Next disabled.
        val selectedPosition = view?.findViewById<AppCompatSpinner>(R.id.country)?.selectedItemPosition ?: 0

        buttonNext.isEnabled = selectedPosition > 0
    }

    public override fun onItemSelected(parent: AdapterView<*>?, selectedView: View?, position: Int, id: Long) {
        checkRequirements()

        // Child 0 of the collapsed spinner is the shown item; the nullable cast passes null when
        // the spinner or child is absent, and styleSpinnerItem then does nothing.
        val spinnerView = view?.findViewById<AppCompatSpinner>(R.id.country)?.getChildAt(0) as TextView?
        styleSpinnerItem(position, resources, spinnerView)
    }

    public override fun onNothingSelected(parent: AdapterView<*>?) {
        checkRequirements()
    }

    /**
     * A field id of 0 makes ArrayAdapter treat each whole item layout as the TextView.
     */
    private class CountryAdapter(context: Context, items: List<String>) :
        ArrayAdapter<String>(
            context,
            android.R.layout.simple_spinner_item,
            0,
            items.toTypedArray()
        ) {
        init {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        /**
         * Dropdown rows get the same styling as the collapsed item, so the placeholder row is also
         * shown in the light color.
         */
        override fun getDropDownView(
            position: Int,
            convertView: View?,
            parent: ViewGroup
        ): View {
            return super.getDropDownView(position, convertView, parent)
                .also {
                    styleSpinnerItem(position, context.resources, it as TextView)
                }
        }
    }

    private companion object {
        fun styleSpinnerItem(position: Int, resources: Resources, view: TextView?) {
            // The semibold appearance applies only on API 28 and newer. The color is set
            // afterwards so it wins over any color in that style.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                view?.setTextAppearance(R.style.Semibold)
            view?.setTextColor(
                resources.getColor(
                    when (position) {
                        0 -> R.color.light_text_color
                        else -> R.color.dark_text_color
                    },
                    null
                )
            )
        }

        /**
         * Each map is keyed by the country value stored in the view model, with the label's string
         * resource as the value.
         */
        val TranslatedCountryResourcesNorthAmerica = mapOf(
            CountryValuesForAyla.CANADA to R.string.new_account_country_ca,
            CountryValuesForAyla.UNITED_STATES to R.string.new_account_country_us,
        )
        val TranslatedCountryResourcesEuropeanUnion = mapOf(
            CountryValuesForAyla.UNITED_KINGDOM to R.string.new_account_country_uk,
            CountryValuesForAyla.FRANCE to R.string.new_account_country_fr,
            CountryValuesForAyla.SPAIN to R.string.new_account_country_es,
            CountryValuesForAyla.ITALY to R.string.new_account_country_it,
        )
        /**
         * builtForEuropeanUnion picks one map, which supplies both the spinner labels and the keys
         * they map back to.
         */
        fun translatedCountryResources() =
            if (builtForEuropeanUnion()) TranslatedCountryResourcesEuropeanUnion else TranslatedCountryResourcesNorthAmerica
    }
}
