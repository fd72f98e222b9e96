package com.garbelia.connect.fragments.account_creation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels

import com.garbelia.connect.R
import com.garbelia.connect.model.AccountCreationViewModel
import com.garbelia.connect.model.FirebaseFunctions

public class AccountCreationContainerFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        FirebaseFunctions.instance.logScreenEvent("AccountCreation-Container")

        // reset the view model on starting this fragment
        val viewModel: AccountCreationViewModel by activityViewModels()
        // The view model is activity-scoped and outlives this fragment. Resetting here keeps a new
        // flow from starting with an earlier flow's entries; a view rebuilt from saved state
        // keeps them.
        if (savedInstanceState == null) viewModel.reset()

        val view = inflater.inflate(R.layout.fragment_account_creation_container, container, false)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        val viewModel: AccountCreationViewModel by activityViewModels()
        // Resets again when leaving, so entered account data does not stay in the activity's view
        // model. A configuration change is not leaving.
        if (!requireActivity().isChangingConfigurations) viewModel.reset()
    }
}
