package com.garbelia.connect.fragments

/**
 * Base for pages of a tabbed flow that react to selection and focus.
 */
abstract class FlowTabFragment : MainActivityDelegateFragment() {
    /** Indicate that the page has been selected. */
    abstract fun onSelect()

    /** Indicate that the page has been focused or unfocused */
    abstract fun setTabSelected(selected: Boolean)
}
