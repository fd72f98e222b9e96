/*
 * Collects a street address during account creation, using a layout chosen by the view model's
 * country, and writes it into the view model's data when the next button is pressed. onCreateView
 * inflates that layout, registers this fragment as text listener on all four fields and chains
 * their input actions; both buttons hide the keyboard before navigating. The base class hooks
 * initialize and checkRequirements prefill the fields from the view model and relabel the next
 * button from the fields' contents.
 */
package com.garbelia.connect.fragments.account_creation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton

import com.garbelia.connect.R
import com.garbelia.connect.model.AccountCreationViewModel
import com.garbelia.connect.model.FirebaseFunctions
import com.garbelia.connect.util.closeSoftKeyboard
import com.garbelia.connect.util.navigateSafely

class AccountCreationAddressFragment : AccountCreationEditFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View
    {
        super.onCreateView(inflater, container, savedInstanceState)
        FirebaseFunctions.instance.logScreenEvent("AccountCreation-Address")

        // The country must be set and be CANADA or UNITED_STATES; a null country fails at !!, and
        // any other country makes getValue throw NoSuchElementException.
        val view = inflater.inflate(LayoutsByCountry.getValue(viewModel().country!!), container, false)

        setupEditFields(view)
        view.findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            closeSoftKeyboard(this)
            navigateSafely(this, R.id.action_account_creation_address_back)
        }
        view.findViewById<Button>(R.id.buttonNext).setOnClickListener {
            // Province is stored as state and postal code as zip; values are written even when
            // blank, because this same button also acts as Skip.
            with(viewModel().data) {
                street = textOf(R.id.street)
                city = textOf(R.id.city)
                state = textOf(R.id.province)
                zip = textOf(R.id.postal_code)
            }
            closeSoftKeyboard(this)
            navigateSafely(this, R.id.action_account_creation_address_next)
        }

        return view
    }

    private fun setupEditFields(view: View) {
        val street = view.findViewById<EditText>(R.id.street)
        val city = view.findViewById<EditText>(R.id.city)
        val province = view.findViewById<EditText>(R.id.province)
        val postalCode = view.findViewById<EditText>(R.id.postal_code)

        arrayOf(street, city, province, postalCode).forEach { field ->
            field.addTextChangedListener(this)
        }
        // each field's input action moves focus on, the last one presses "next"
        inputGoesToNext(street, city)
        inputGoesToNext(city, province)
        inputGoesToNext(province, postalCode)
        inputPressesButton(postalCode, view.findViewById<View>(R.id.buttonNext))
    }

    /**
     * True if at least one of the four fields has non-blank text, e.g. only city "Ottawa" filled
     * gives true, all fields empty or spaces gives false.
     */
    private fun anyInputsFilled(): Boolean {
        return arrayOf(R.id.street, R.id.city, R.id.province, R.id.postal_code).any { id ->
            !textOf(id).isNullOrBlank()
        }
    }

    /**
     * The label is Next when any field is filled, else Skip, but both labels run the same next
     * action; with no view yet, nothing changes.
     */
    override fun checkRequirements() {
        view?.findViewById<Button>(R.id.buttonNext)?.setText(
            getString(if (anyInputsFilled()) R.string.button_next_label else R.string.button_skip)
        )
    }

    /**
     * Restores earlier entries from the view model, so returning to this screen shows them, then
     * calls focusInputIfEmpty on the street field.
     */
    override fun initialize() {
        with(viewModel().data) {
            initializeText(R.id.street, street)
            initializeText(R.id.city, city)
            initializeText(R.id.province, state)
            initializeText(R.id.postal_code, zip)
        }
        focusInputIfEmpty(R.id.street)
    }

    private companion object {
        @Deprecated(
            "The AccountCreationAddressFragment has multiple layouts depending on the user's country."
        )
        val LayoutsByCountry = mapOf(
            Pair(AccountCreationViewModel.Companion.CountryValuesForAyla.CANADA, R.layout.fragment_account_creation_address_ca),
            Pair(AccountCreationViewModel.Companion.CountryValuesForAyla.UNITED_STATES, R.layout.fragment_account_creation_address_us),
        )
    }
}
