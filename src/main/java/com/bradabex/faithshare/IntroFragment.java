/*
 * Entry screen shown when no account is logged in. It offers three buttons: one opens a video page
 * in the web view screen, and the other two open login and account creation. Each time the screen
 * resumes, it unlocks the left drawer, holds the right drawer closed and reloads the left menu.
 */
package com.bradabex.faithshare;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bradabex.faithshare.view.FontAwesomeButton;

public class IntroFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_intro,
				container, false);
		// A null title is passed, the same value MainActivity uses when Back reaches the root.
		setHeaderTitle(null);



        FontAwesomeButton btnHowWorks = (FontAwesomeButton) rootView.findViewById(R.id.btnHowWorks);
        btnHowWorks.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // WebViewFragment receives its page and its title through the "url" and "title"
                // arguments.
                Bundle args = new Bundle();
                args.putString("url", "http://fast.wistia.net/embed/iframe/p9hqztmuna");
                args.putString("title", "Why Faithshare");

                ((MainActivity) getActivity()).loadFragment(WebViewFragment.class, args);
            }
        });

		FontAwesomeButton btnLogin = (FontAwesomeButton) rootView.findViewById(R.id.btnLogin);
		btnLogin.getButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				((MainActivity) getActivity()).loadFragment(LoginFragment.class,
						null);
			}
		});

		FontAwesomeButton btnCreateAccount = (FontAwesomeButton) rootView.findViewById(R.id.btnCreateAccount);
		btnCreateAccount.getButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				((MainActivity) getActivity()).loadFragment(
						CreateAccountFragment.class, null);
			}
		});




		return rootView;
	}

    @Override
    public void onResume() {
        super.onResume();

        // While this screen shows, the left drawer can be opened but the right drawer is kept
        // closed and locked.
        getMainActivity().getDrawerLayout().setDrawerLockMode(
                DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
        getMainActivity().getDrawerLayout().setDrawerLockMode(
                DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);

        // The left menu data is reloaded on every resume, not just when the view is first created.
        getMainActivity().getLeftDrawer().getMenuAdapter().reloadData();

    }
}
