package com.garbelia.connect.fragments.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garbelia.connect.R;
import com.garbelia.connect.device.GarbeliaDevice;
import com.garbelia.connect.presentation.GarbeliaAlertDialogInputInterface;
import com.garbelia.connect.presentation.GarbeliaDialog;
import com.garbelia.connect.presentation.GarbeliaToast;
import com.garbelia.connect.util.ScreenHelperKt;

import java.util.List;

/** Adapter for WaterProperties list */
public class WaterPropertiesAdapter extends ArrayAdapter<WaterPropertyViewModel>
{
  /**
   * May be null. Both write paths check it and show the "unable to update" toast instead of
   * writing.
   */
  private final GarbeliaDevice device;

  /**
   * The text view id only matters to ArrayAdapter's default getView. This class overrides getView
   * and binds every widget through the ViewHolder.
   */
  public WaterPropertiesAdapter(Context context, List<WaterPropertyViewModel> objects, GarbeliaDevice device)
  {
    super(context,
          R.layout.garbelia_water_property_item,
          R.id.garbelia_water_property_item,
          objects);

    // Save the device reference
    this.device = device;
  }

  /**
   * The ViewHolder tag is attached only when a row is first inflated. Recycled rows keep it, and
   * updateView depends on it being present.
   */
  @Override
  @NonNull
  public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
  {
    View view = convertView;

    // If we have no convert view (recycled), create from inflator
    if (view == null)
    {
      // Get the inflator
      LayoutInflater inflater = LayoutInflater.from(getContext());

      // Inflate the view for a new item
      view = inflater.inflate(R.layout.garbelia_water_property_item, null);

      // Tag the view with the holder, for fast data refresh
      view.setTag(new WaterPropertiesAdapter.ViewHolder(view));
    }

    // Refresh the view data
    updateView(view, position);

    // Return the view
    return view;
  }

  /**
   * A null item shows the "unknown" placeholder row instead of leaving stale data from a recycled
   * row.
   */
  private void updateView(View view, int position)
  {
    // Extract the holder from the view
    WaterPropertiesAdapter.ViewHolder holder = (WaterPropertiesAdapter.ViewHolder) view.getTag();

    // Get the data for this item
    WaterPropertyViewModel property = getItem(position);

    // If the property is not null
    if (property != null)
    {
      // Update the view holder
      holder.setView(property);
    }
    else
    {
      // Clear the holder
      holder.clearView();
    }
  }


  /**
   * Stores ten times the typed number. For example, "2.5" becomes 25 and "0.1" becomes 1. "0.05"
   * gives 0.5, which is below 1, so it is rejected. Negative numbers are rejected the same way.
   */
  private void onUpdateValue(@NonNull String propertyName, @NonNull String propertyValue)
  {
    // Get the value enter by the user
    String enteredValue = propertyValue.trim();

    // If no value entered
    if (TextUtils.isEmpty(enteredValue))
    {
      // Show appropriate message
      GarbeliaToast.show(getContext(),
               R.string.water_prop_no_value_entered_msg_text);
    }
    else
    {
      // Text that does not parse as a number gets the same toast as an empty entry.
      try
      {
        // The internal value is ten times the entered value.
        double floatValue = Float.parseFloat(enteredValue) * 10.0;

        // Make sure this is a valid value

        // The minimum allowed internal value is 1. Anything less than that
        // is an inactive property and cannot be set.
        if (floatValue < 1.)
        {
          // Show appropriate message
          GarbeliaToast.show(getContext(),
                   R.string.water_prop_invalid_value_msg_text);
        }
        else
        {
          // If we have the device
          if (device != null)
          {
            // Set the value on the device
            device.setPropertyValue(propertyName, Math.round(floatValue));
          }
          else
          {
            // Show generic error message
            GarbeliaToast.show(getContext(),
                     R.string.water_prop_unable_to_update_msg_text);
          }

        }
      }
      catch (NumberFormatException e)
      {
        // Show appropriate message
        GarbeliaToast.show(getContext(),
                 R.string.water_prop_no_value_entered_msg_text);
      }
    }
  }


  /**
   * This is an inner class, so holders reach the adapter's context, device and onUpdateValue
   * directly.
   */
  private class ViewHolder
  {
    final RelativeLayout waterPropertyToggleLayout;
    final RelativeLayout waterPropertyEditLayout;
    final TextView waterPropertyName;
    final TextView waterPropertyValue;
    final ToggleButton waterPropertyToggle;
    final Switch waterPropertySwitch;
    final Button editValueButton;

    /**
     * True only while setCheckedLayouts changes the widgets. While it is set, binding a row never
     * sends a value to the device.
     */
    private boolean ignoreInternalChanges;

    ViewHolder(View view)
    {
      // Get references to widgets
      waterPropertyToggleLayout = view.findViewById(R.id.rlWaterPropertyToggle);
      waterPropertyEditLayout = view.findViewById(R.id.rlWaterPropertyEdit);
      waterPropertyName = view.findViewById(R.id.tvWaterPropertyName);
      waterPropertyValue = view.findViewById(R.id.tvWaterPropertyValue);
      waterPropertyToggle = view.findViewById(R.id.tbWaterPropertyToggle);
      waterPropertySwitch = view.findViewById(R.id.swWaterPropertySwitch);
      editValueButton = view.findViewById(R.id.btnEditValue);

      // Scale the layouts
      scaleLayouts();

      // Set the listeners for the widgets
      setListeners();
    }

    // Handle onClick events for the buttons on the view
    private void setListeners()
    {
      // On checked changed to handle all check widgets
      CompoundButton.OnCheckedChangeListener listener =
        (buttonView, isChecked) -> {
          // If we are to ignore internal events, bail now
          if (ignoreInternalChanges) return;

          // Handle the checked change
          onCheckedWidgetChanged(isChecked);
        };

      // On checked changed for toggle widget
      waterPropertyToggle.setOnCheckedChangeListener(listener);

      // On checked changed for switch widget
      waterPropertySwitch.setOnCheckedChangeListener(listener);

      // Edit value button onClick listener
      editValueButton.setOnClickListener(v -> onEditButtonClicked());
    }

    /**
     * The message reads as the localized text, then a space, then the units, then a period.
     */
    private void onEditButtonClicked()
    {
      // Get context resources
      String title = getContext().getString(R.string.water_prop_enter_level_title_text,
                                            item.getDisplayName());

      String msg = getContext().getString(R.string.water_prop_enter_level_msg_text,
                                          item.getDisplayName()).concat(" ")
                                          // Get the appropriate units string
                                          .concat(item.getUnits()).concat(".");

      String hint = getContext().getString(R.string.water_prop_enter_level_hint_text);

      // Get the current default value
      String defValue = item.getDisplayValue();

      // The callback reads item when OK is pressed, so it uses whatever item is bound to this
      // holder at that moment. onUpdateValue trims and validates the raw text.
      GarbeliaAlertDialogInputInterface callback =
        s -> onUpdateValue(item.getPropertyName(), s);

      // Show the dialog. Call the update method if OK pressed
      GarbeliaDialog.showWithInput(getContext(), title, msg, hint, defValue, null, callback);
    }

    /**
     * The flag is raised before either setChecked call and lowered after both. Reversing this
     * order would let binding a row with value 0 call setPropertyValue. The edit layout is shown
     * or hidden here because the suppressed listener does not do it.
     */
    void setCheckedLayouts(boolean check)
    {
      // Ignore internal events
      ignoreInternalChanges = true;

      // Set the toggle checked
      waterPropertyToggle.setChecked(check);

      // Set the switch checked
      waterPropertySwitch.setChecked(check);

      // Stop ignoring
      ignoreInternalChanges = false;

      // If not checked
      if (!check)
      {
        // Hide the edit layout
        waterPropertyEditLayout.setVisibility(View.GONE);
      }
      else
      {
        // Show the edit layout
        waterPropertyEditLayout.setVisibility(View.VISIBLE);
      }
    }

    /**
     * Sizes are fractions of the screen. On a 1080x1920 screen the row height is 156, side margins
     * are 52, the value margin is 67, and the edit button is 216x78 pixels.
     */
    private void scaleLayouts()
    {
      // Needed measurements
      final double height = 0.0815;
      final double nameHeight = 0.0408;

      // Get the screen height and width
      final int screenHeight = ScreenHelperKt.screenHeight();
      final int screenWidth = ScreenHelperKt.screenWidth();

      // Set the main layout height
      LinearLayout.LayoutParams params =
        (LinearLayout.LayoutParams) waterPropertyToggleLayout.getLayoutParams();

      // Set the height
      int propertyItemHeight = (int) ((double) screenHeight * height);

      // Adjust height
      params.height = propertyItemHeight;

      // Set the parameters back on layout
      waterPropertyToggleLayout.setLayoutParams(params);

      // The edit row gets the same height as the toggle row. These casts require the two rows to
      // sit in a LinearLayout and the widgets in a RelativeLayout, or they throw
      // ClassCastException.
      params = (LinearLayout.LayoutParams) waterPropertyEditLayout.getLayoutParams();

      // Adjust height
      params.height = propertyItemHeight;

      // Set the parameters back on layout
      waterPropertyEditLayout.setLayoutParams(params);

      // Layout for adjust gaps
      RelativeLayout.LayoutParams rParams =
        (RelativeLayout.LayoutParams) waterPropertyName.getLayoutParams();

      // Horizontal filler in pixels
      final int hFillerPixels = (int) ((double) screenWidth * .0483);

      // Adjust filler at left of name text and toggle
      rParams.leftMargin = hFillerPixels;

      // Set the parameters back on layout
      waterPropertyName.setLayoutParams(rParams);

      // Layout for toggle
      rParams =
        (RelativeLayout.LayoutParams) waterPropertyToggle.getLayoutParams();

      // Adjust filler at right of name text and toggle
      rParams.rightMargin = hFillerPixels;

      // Set the parameters back on layout
      waterPropertyToggle.setLayoutParams(rParams);

      // Layout for switch
      rParams =
        (RelativeLayout.LayoutParams) waterPropertySwitch.getLayoutParams();

      // Adjust filler at right of name text and switch
      rParams.rightMargin = hFillerPixels;

      // Set the parameters back on layout
      waterPropertySwitch.setLayoutParams(rParams);

      // Layout for property value
      rParams =
        (RelativeLayout.LayoutParams) waterPropertyValue.getLayoutParams();

      // Horizontal filler in pixels
      double valueFiller = 0.06280000000000001;
      final int hValueFillerPixels = (int) ((double) screenWidth * valueFiller);

      // Adjust filler at left of property value
      rParams.leftMargin = hValueFillerPixels;

      // Set the parameters back on layout
      waterPropertyValue.setLayoutParams(rParams);

      // Layout for edit button
      rParams =
        (RelativeLayout.LayoutParams) editValueButton.getLayoutParams();

      // Adjust the height and width
      rParams.height = (int) ((double) screenHeight * nameHeight);
      rParams.width = (int) ((double) screenWidth * .2);

      // Adjust filler at left of edit button only
      rParams.leftMargin = hFillerPixels;

      // Set the parameters back on layout
      editValueButton.setLayoutParams(rParams);
    }

    // Handle changed values for all check widgets
    private void onCheckedWidgetChanged(boolean isChecked)
    {
      // Show/hide the edit layout based on the check
      waterPropertyEditLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);

      // If checked, no more processing immediately
      if (isChecked) return;

      // If we have a device reference
      if (device != null)
      {
        // If the treatment is enabled for the property
        if (item.getPropertyValue() > 0)
        {
          // Set the treatment to be disabled for the property
          device.setPropertyValue(item.getPropertyName(), 0);
        }
      }
      else
      {
        // Show generic error
        GarbeliaToast.show(getContext(),
                 R.string.water_prop_unable_to_update_msg_text);
      }
    }

    // Reference to our view item
    WaterPropertyViewModel item;

    // Set view with the provided item
    void setView(WaterPropertyViewModel item)
    {
      // Save the item reference
      this.item = item;

      // Set the name of the contaminant
      waterPropertyName.setText(item.getDisplayName());

      // Set the value of the contaminant
      waterPropertyValue.setText(item.getDisplayValueWithUnits());

      // We are showing only switches
      waterPropertySwitch.setVisibility(View.VISIBLE);
      // Only the switch is visible. The hidden toggle is still kept in sync by setCheckedLayouts,
      // and bringToFront keeps the switch drawn above it.
      waterPropertyToggle.setVisibility(View.GONE);

      // Make sure the switch is on the top
      waterPropertySwitch.bringToFront();

      // Enable widgets
      waterPropertyToggle.setEnabled(true);
      waterPropertySwitch.setEnabled(true);
      editValueButton.setEnabled(true);

      // Set edit layout
      setCheckedLayouts(item.getPropertyValue() > 0);
    }

    // Clear the view and set it for unknown property
    void clearView()
    {
      // Show the main layout
      waterPropertyToggleLayout.setVisibility(View.VISIBLE);

      // Hide the edit layout
      waterPropertyEditLayout.setVisibility(View.GONE);

      // Set the placeholder name
      waterPropertyName.setText(R.string.health_unknown_contaminant_name);

      // Set an empty value
      waterPropertyValue.setText(null);

      // Disable widgets
      waterPropertyToggle.setEnabled(false);
      waterPropertySwitch.setEnabled(false);
      editValueButton.setEnabled(false);
    }
  }
}
