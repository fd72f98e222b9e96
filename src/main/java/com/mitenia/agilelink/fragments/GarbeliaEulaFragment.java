/*
 * Shows the license text and, unless opened in show-only mode, Accept and Decline buttons for it.
 * The text is built by joining fourteen string resources and rendering the result as HTML, with
 * the title, text and buttons set in a Rubik font read from the app's assets. Accept records
 * acceptance through MainActivity, pops the back stack to its root and starts MainActivity's own
 * intent again; Decline only shows an alert dialog. MainActivity's showing-EULA flag is set in
 * onResume and cleared in onStop.
 */
package com.mitenia.agilelink.fragments;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mitenia.agilelink.MainActivity;
import com.mitenia.agilelink.R;
import com.mitenia.agilelink.fragments.adapters.DeviceListAdapter;

import java.util.Locale;

public class GarbeliaEulaFragment extends Fragment  {
	protected DeviceListAdapter _adapter;

    private static final String LOG_TAG = "Cul-EulaFragment";
    /**
     * Argument key for the show-only flag; newInstance(boolean) writes it and onCreate reads it
     * back.
     */
    private static final String ARG_PARAM1 = "show_only";

    /**
     * Defaults to false, so both buttons stay visible unless the show-only argument was true.
     */
    private boolean mShowOnly = false;
    
    /**
     * Sets no arguments, so getArguments() returns null in onCreate and mShowOnly stays false,
     * which gives the same screen as newInstance(false).
     */
    public static GarbeliaEulaFragment newInstance() {
    	GarbeliaEulaFragment fragment = new GarbeliaEulaFragment();
        
        return fragment;
    }
    
    /**
     * The flag goes into the arguments Bundle rather than a field, because the framework keeps a
     * fragment's arguments when it recreates the fragment.
     */
    public static GarbeliaEulaFragment newInstance(boolean show_only) {
        GarbeliaEulaFragment fragment = new GarbeliaEulaFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PARAM1, show_only);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override 
    public void onCreate(Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreate:");

        // Guards the no-argument factory, which leaves the arguments null.
        if (getArguments() != null) {
            mShowOnly = getArguments().getBoolean(ARG_PARAM1);
        }

        super.onCreate(savedInstanceState);
        // Makes the framework call onCreateOptionsMenu; both menu overrides only defer to the
        // superclass.
        setHasOptionsMenu(true);
    }

    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreateView:");

		View view = inflater.inflate(R.layout.garbelia_eula, container, false);

		// Assets are reached through MainActivity's static instance rather than through this
		// fragment's host activity.
		AssetManager am = MainActivity.getInstance().getApplicationContext().getAssets();
		// The format gives "fonts/Rubik-Regular.ttf"; Locale.US keeps the path independent of the
		// device locale.
		Typeface rubik_regular = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));
		TextView tac_title = (TextView) view.findViewById(R.id.title);
		TextView tac_message = (TextView) view.findViewById(R.id.tv_eula_message);
		tac_title.setTypeface(rubik_regular);
		tac_message.setTypeface(rubik_regular);

		// The sections are joined in order 0 to 13 before any HTML parsing, so markup opened in
		// one section can be closed in a later one.
		tac_message.setText(Html.fromHtml(this.getString(R.string.eula_section_0) + this.getString(R.string.eula_section_1)
				+ this.getString(R.string.eula_section_2) + this.getString(R.string.eula_section_3)
				+ this.getString(R.string.eula_section_4) + this.getString(R.string.eula_section_5)
				+ this.getString(R.string.eula_section_6) + this.getString(R.string.eula_section_7)
				+ this.getString(R.string.eula_section_8) + this.getString(R.string.eula_section_9)
				+ this.getString(R.string.eula_section_10) + this.getString(R.string.eula_section_11)
				+ this.getString(R.string.eula_section_12) + this.getString(R.string.eula_section_13)));

		Button tac_decline = (Button)view.findViewById(R.id.buttonDecline);
		Button tac_accept = (Button)view.findViewById(R.id.buttonAccept);
		tac_accept.setTypeface(rubik_regular);
		tac_decline.setTypeface(rubik_regular);
		tac_decline.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					Log.i(LOG_TAG, "EULA Declined: pressed");

					// Decline leaves the EULA status unchanged and stays on this screen; it only
					// shows the decline dialog.
					MainActivity.getInstance().showAlertDialog(
							getString(R.string.eula_decline_title),
							getString(R.string.eula_decline_msg));
				}
			});

		tac_accept.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					Log.i(LOG_TAG, "EULA Accepted: pressed");

					// Acceptance is recorded before the back stack is cleared and MainActivity's
					// current intent is started again, so the relaunched flow already sees the
					// accepted state.
					MainActivity.updateEulaStatus(true);
					MainActivity.getInstance().popBackstackToRoot();
					Intent intent =  MainActivity.getInstance().getIntent();
					startActivity(intent);
				}
			});

		// GONE also removes the buttons from the layout. Their listeners stay attached but cannot
		// be reached.
		if (mShowOnly) {
			tac_decline.setVisibility(View.GONE);
			tac_accept.setVisibility(View.GONE);
		}

        return view;
    }

    @Override
    public void onPause() {
        Log.i(LOG_TAG, "onPause:");
        super.onPause();
	}

    @Override
    public void onResume() {
        Log.i(LOG_TAG, "onResume:");
		// Set to true here and back to false in onStop, so the flag holds from resume until stop,
		// including while paused.
		MainActivity.set_showingEula(true);

        super.onResume();
    }
        
    @Override
    public void onStart() {
        Log.i(LOG_TAG, "onStart:");
        super.onStart();
    }
    
    @Override 
    public void onStop() {
        Log.i(LOG_TAG, "onStop:");
		MainActivity.set_showingEula(false);

        super.onStop();
    }
    
    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "onDestroy:");
    	
        super.onDestroy();
    }
}
