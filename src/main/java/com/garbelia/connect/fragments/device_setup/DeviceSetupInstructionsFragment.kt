/*
 * Shows one device type's pairing steps as a numbered list. onCreate reads the device type from
 * the arguments into deviceType. onCreateView then builds a ViewHolder, whose init uses that field
 * to set the header image, the Next label and the click handlers, and to add one row per
 * instruction string. Because the ViewHolder reads deviceType, onCreate has to run before
 * onCreateView, which the fragment lifecycle gives. When the shared view model reports no
 * instructions, onCreate navigates straight on and addInstructions adds no rows.
 */
package com.garbelia.connect.fragments.device_setup

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.garbelia.connect.FirebaseConstants
import com.garbelia.connect.R
import com.garbelia.connect.model.GarbeliaDataModel.GarbeliaDeviceType
import com.garbelia.connect.model.device_setup.DeviceSetupViewModel
import com.garbelia.connect.util.navigateSafely
import com.garbelia.connect.util.screenDpToPx

// Numbered setup instructions for the selected device type
class DeviceSetupInstructionsFragment : DeviceSetupFragmentBase() {
    /**
     * newInstance puts the type in the arguments bundle, and onCreate reads it back under the same
     * key.
     */
    companion object {
        const val ARG_DEVICE_TYPE = "deviceType"

        @JvmStatic
        fun newInstance(deviceType : GarbeliaDeviceType) =
            DeviceSetupInstructionsFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_DEVICE_TYPE, deviceType);
                }
            }
    }

    /**
     * Stays null until onCreateView runs.
     */
    private var viewHolder : ViewHolder? = null
    /**
     * Stays Unknown when the fragment has no arguments, so the header shows the info icon and the
     * button shows the unknown-device string.
     */
    private var deviceType : GarbeliaDeviceType = GarbeliaDeviceType.Unknown;

    private val headerImages = mapOf(
        GarbeliaDeviceType.Avenew to R.drawable.pairing_instructions_avenew,
        GarbeliaDeviceType.HEConnect to R.drawable.pairing_instructions_smart_he,
        GarbeliaDeviceType.SmartHE to R.drawable.pairing_instructions_smart_he,
        GarbeliaDeviceType.ClearLink to R.drawable.pairing_instructions_clearlink,
        GarbeliaDeviceType.Aquasential to R.drawable.pairing_instructions_aquasential,
        GarbeliaDeviceType.Evolife to R.drawable.pairing_instructions_evolife,
        GarbeliaDeviceType.Unknown to R.drawable.blue_info_icon
    );

    private val nextText = mapOf(
        GarbeliaDeviceType.Avenew to R.string.next_text_avenew,
        GarbeliaDeviceType.HEConnect to R.string.next_text_smart_he,
        GarbeliaDeviceType.SmartHE to R.string.next_text_smart_he,
        GarbeliaDeviceType.ClearLink to R.string.next_text_clear_link,
        GarbeliaDeviceType.Aquasential to R.string.next_text_aquasential,
        GarbeliaDeviceType.Evolife to R.string.next_text_evolife,
        GarbeliaDeviceType.Unknown to R.string.device_unknown_value
    )

    /**
     * This map has no Unknown key. Any type that gets past the deviceHasInstructions check needs
     * an entry here, or the !! in addInstructions throws.
     */
    private val deviceTypeInstructions = mapOf(
        GarbeliaDeviceType.Avenew to R.array.avenew_instructions,
        GarbeliaDeviceType.HEConnect to R.array.smart_he,
        GarbeliaDeviceType.SmartHE to R.array.smart_he,
        GarbeliaDeviceType.ClearLink to R.array.clear_link_instructions,
        GarbeliaDeviceType.Aquasential to R.array.aquasential_instructions,
        GarbeliaDeviceType.Evolife to R.array.evolife_instructions
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activityViewModels delegate gives the instance scoped to the host activity, so it is
        // shared with the other setup screens.
        val viewModel: DeviceSetupViewModel by activityViewModels()
        arguments?.let {
            // A bundle without this key, or holding another type, makes the cast throw.
            deviceType = it.getSerializable(ARG_DEVICE_TYPE) as GarbeliaDeviceType

            // This skips the screen before any view exists, using the same destination as the Next
            // button.
            if (!viewModel.deviceHasInstructions())
                navigateSafely(this, R.id.device_setup_instructions_next);
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Passing false means the container only supplies layout parameters, and the fragment
        // attaches the view itself.
        val myView = inflater.inflate(R.layout.fragment_device_setup_instructions, container, false)
        // The ViewHolder's init fills in the whole screen, so the view is complete when it is
        // returned.
        viewHolder = ViewHolder(myView);

        return myView;
    }

    private inner class ViewHolder(view : View) {
        val header = view.findViewById<ImageView>(R.id.device_instruction_header)
        val nextButton = view.findViewById<Button>(R.id.device_instruction_button_next)
        val cancelButton = view.findViewById<ImageButton>(R.id.cancel_button)
        val list = view.findViewById<LinearLayout>(R.id.list)
        val backButton = view.findViewById<ImageView>(R.id.button_back)

        init {
            // The ?.let leaves the layout's default image and label when a type has no entry.
            headerImages.get(deviceType)?.let { header.setImageResource(it); }
            nextText.get(deviceType)?.let { nextButton.setText(it); }
            cancelButton.setOnClickListener { abortAndReturnToDashboard(
                FirebaseConstants.DeviceSetupEventPageNames.DeviceList); }
            // When the fragment is detached, activity is null and the click does nothing.
            backButton.setOnClickListener { activity?.onBackPressed() }
            nextButton.setOnClickListener {
                navigateSafely(this@DeviceSetupInstructionsFragment,
                    R.id.device_setup_instructions_next);
            }

            addInstructions();
        }

        fun addInstructions() {
            val viewModel: DeviceSetupViewModel by activityViewModels()
            // This repeats the check from onCreate and returns before the lookup below, so the !!
            // is never reached for a type without instructions.
            if (!viewModel.deviceHasInstructions())
                return;

            // Every number view shares this one params object, a 33dp-wide column with a 32dp
            // start margin, so the numbers line up.
            val numberParams = LinearLayout.LayoutParams(
                screenDpToPx(33f),
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
            numberParams.marginStart = screenDpToPx(32f);

            val instructionParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
            instructionParams.gravity = Gravity.FILL

            // The first row gets a 0dp top margin and every later row 24dp; for three steps that
            // is 0, 24 and 24.
            var topMargin = 0;

            deviceTypeInstructions.get(deviceType)
                ?.let { resources.getTextArray(it) }!!.withIndex().forEach {
                    val eachStepParams = RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    );

                    eachStepParams.topMargin = screenDpToPx(topMargin.toFloat());
                    topMargin = 24;

                    val linearLayout = LinearLayout(context)
                    // The 40dp right padding keeps long instruction text away from the screen
                    // edge.
                    linearLayout.setPadding(0, 0, screenDpToPx(40f), 0);

                    val numberTextView = TextView(context);
                    numberTextView.text = "${it.index + 1}"
                    numberTextView.layoutParams = numberParams;
                    numberTextView.setTextAppearance(R.style.SetupInstructionNumber);
                    linearLayout.addView(numberTextView)

                    val textView = TextView(context);
                    textView.layoutParams = instructionParams;
                    // The 5dp top padding on the text is set beside the number.
                    textView.setPadding(0, screenDpToPx(5f), 0, 0);
                    textView.setTextAppearance(R.style.SetupInstructionText);
                    // getTextArray returns CharSequences, so any styling in the string resources
                    // is kept.
                    textView.text = it.value;
                    linearLayout.addView(textView);

                    linearLayout.layoutParams = eachStepParams;

                    // Rows are appended in the order of the resource array.
                    list.addView(linearLayout);
                }
        }
    }
}
