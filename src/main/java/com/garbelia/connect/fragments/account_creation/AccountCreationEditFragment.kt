/*
 * Base for account creation steps with input fields. After the view is created it attaches the
 * swipe listener and calls initialize to fill fields from saved data. It then re-runs
 * checkRequirements on each resume and after each text change in fields that register this
 * fragment as their TextWatcher. Subclasses implement both hooks. The lookup helpers do nothing,
 * or return null, when the view is gone.
 */
package com.garbelia.connect.fragments.account_creation

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.garbelia.connect.util.showSoftKeyboard

@Suppress("RedundantVisibilityModifier")
public abstract class AccountCreationEditFragment : AccountCreationSubFragment(),
    TextWatcher {
    protected abstract fun initialize()
    protected abstract fun checkRequirements()

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setOnTouchListener(AccountCreationSwipeListener(view, requireContext()))
        initialize()
    }

    public override fun onResume() {
        super.onResume()
        checkRequirements()
    }

    protected fun textOf(viewId: Int) = view?.findViewById<EditText>(viewId)?.text?.toString()

    protected fun isChecked(viewId: Int) = view?.findViewById<CheckBox>(viewId)?.isChecked == true

    protected fun initializeText(viewId: Int, text: String?) =
        view?.findViewById<EditText>(viewId)?.setText(text)

    protected fun initializeChecked(viewId: Int, checked: Boolean) =
        view?.findViewById<CheckBox>(viewId)?.setChecked(checked)

    /**
     * The check is posted so it runs after any setText from initialize and once the view is
     * attached. Focus and keyboard appear only for an empty field.
     */
    protected fun focusInputIfEmpty(viewId: Int) {
        val inputView = view?.findViewById<EditText>(viewId) ?: return
        inputView.post {
            if (inputView.text.toString().isEmpty()) {
                inputView.requestFocus()
                showSoftKeyboard(inputView)
            }
        }
    }

    public final override fun beforeTextChanged(charSequence : CharSequence?, start : Int, count : Int, after : Int) {
    }

    public final override fun onTextChanged(charSequence : CharSequence?, start : Int, before : Int, count : Int) {
    }

    /**
     * Only the finished edit matters; each change re-evaluates whether the step may continue.
     */
    public final override fun afterTextChanged(editable: Editable?) {
        checkRequirements()
    }
}
