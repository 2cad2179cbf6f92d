/*
 * Intro screen of the tour, with three buttons. "Forgot info" opens the recovery activity. "Login"
 * swaps the login fragment into the sliding panel. "Sign up" clears all stored user state (profile
 * sections, preferences, cached database data, frequent meals and reminders), then starts
 * registration and closes the current activity. The screen also shows the app version.
 */
package com.renmevex.renmevex.tour.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.database.FrequentMealDatbaseHelper;
import com.renmevex.renmevex.login.ForgotLoginInfoActivity;
import com.renmevex.renmevex.login.fragments.LoginFragment;
import com.renmevex.renmevex.registration.RegistrationActivity;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.database.LocalDatabase;
import com.renmevex.renmevex.vibrentservice.profile.ContactInfo;
import com.renmevex.renmevex.vibrentservice.profile.FinancialInfo;
import com.renmevex.renmevex.vibrentservice.profile.HealthInfo;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.reminder.ReminderManager;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;

public class IntroFragment extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View mainView = inflater.inflate(R.layout.fragment_intro, container, false);
		// Starts the forgot-info activity on top, and the tour stays on the stack.
		mainView.findViewById(R.id.btn_forgot_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().startActivity(new Intent(getActivity(), ForgotLoginInfoActivity.class));
			}
		});

		// The replacement is put on the back stack, so pressing Back brings this intro view back.
		mainView.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Open Login page 
				getFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
				.replace(R.id.sliding_panel_1,new LoginFragment()).addToBackStack(null).commit();
			}
		});
		mainView.findViewById(R.id.btn_sign_up).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Open Sign Up page for Registration
				Profile.fromPreferences(getActivity()).clearAll(getActivity());
				// Each profile section is read from preferences and then cleared, so that
				// registration begins with nothing left from an earlier user.
				HealthInfo.fromPreferences(getActivity()).clearAll(getActivity());
				ContactInfo.fromPreferences(getActivity()).clearAll(getActivity());
				FinancialInfo.fromPreferences(getActivity()).clearAll(getActivity());
				
				AppPrefs.getInstance(getActivity()).destroyAll();
				LocalDatabase.clearUserData();
				LocalDatabase.clearFormCache();
				FrequentMealDatbaseHelper.getInstance(getActivity()).clearFrequentMeal();

				// This is written after destroyAll, so the key ends up present as an empty value
				// and is not simply removed.
				AppPrefs.getInstance(getActivity()).set("fit_master_version", "");//Reset the stored master version.

				ReminderManager.getInstance(getActivity()).destroyAll();
				Intent startRegistration = new Intent(getActivity(), RegistrationActivity.class);
				// CLEAR_TOP removes any activities above an existing registration instance.
				startRegistration.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Tells the registration screen that it was opened from the tour.
				startRegistration.putExtra("FROM_TOUR", true);
				startActivity(startRegistration);
				// Closes the tour activity, so pressing Back from registration does not return to
				// it.
				getActivity().finish();
			}
		});

		((TextView)mainView.findViewById(R.id.version)).setText(getActivity().getString(R.string.version) + " " + ApplicationData.getAppVersion());
		// The root was inflated with attachToRoot false, so the fragment framework attaches it.
		return mainView;
	}
}
