/*
 * Builds the settings screen from one of two preference resources, chosen by whether YTDownloader
 * reports the cache as enabled, then wires listeners onto preferences looked up by key. List
 * preferences share one helper that shows the chosen entry as the summary and reacts to theme
 * changes. Clicks clear the search history after a confirming dialog, open the cache manager,
 * start an email chooser, or count taps on the version entry. The lifecycle and menu callbacks set
 * the action bar and title and hide menu items that do not apply on this screen.
 */
package com.soldenix.android.foxtube;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;

import com.soldenix.android.foxtube.backend.YTDownloader;
import com.soldenix.android.foxtube.database.SearchHistoryStorage;
import com.soldenix.android.foxtube.util.Option;
import com.soldenix.android.foxtube.util.Utils;

public class SettingsFragment extends FoxPreferenceFragment {
	public static final String TAG = "SettingsFragment";
	
	/**
	 * Counts taps on the app version entry since this fragment instance was created; only the
	 * exact third tap acts, so later taps do nothing more.
	 */
	private int tapCount;
	
	public SettingsFragment() {
		super();
		tapCount = 0;
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	if (YTDownloader.cacheEnabled())
    		addPreferencesFromResource(R.xml.preferences);
    	else
    		addPreferencesFromResource(R.xml.preferences_simple);
    	
    	// The upgrade category is dropped from the screen whichever resource was loaded.
    	PreferenceCategory prefupgrade = (PreferenceCategory)findPreference("prefupgrade");
    	getPreferenceScreen().removePreference(prefupgrade);
    	
    	addListPreferenceChangeListener("target_playlist");
    	addListPreferenceChangeListener("cachepolicy_wifi");
    	addListPreferenceChangeListener("cachepolicy_3g");
    	addListPreferenceChangeListener("videoquality");
    	addListPreferenceChangeListener("foxtube_theme");
    	Preference delsh = findPreference("deletesearchhistory");
    	delsh.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				new AlertDialog.Builder(getActivity())
				.setIcon(R.drawable.dialog_alert)
				.setTitle("FoxTube")
				.setMessage( getString(R.string.delete_search_history))
				.setPositiveButton( getString(R.string.delete), new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int whichButton) {
		                            // Runs only on the positive button; the negative button has no
		                            // listener, so Cancel just closes the dialog.
		                            SearchHistoryStorage.getInstance().clear();
		                        }
		                        
		                    }
		                    )
		            .setNegativeButton(  getString(R.string.cancel), null)
		            .show();
				return true;
			}
		});
    	
    	if (YTDownloader.cacheEnabled()) {
	    	Preference mcache = findPreference("managecache");
	    	mcache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					MainActivity.mainActivity.pushFragment(new ManageCacheFragment());
					return true;
				}
			});
    	} else {
    		// Only the simple layout can hide the background play entry, and it stays when the
    		// showbgp option is true.
    		if (! Option.getBool("showbgp")) {
    			PreferenceGroup player = (PreferenceGroup)findPreference("prefplayer");
    			Preference bgp = findPreference("playinbackground");
    			player.removePreference(bgp);
    		}
    	}
    	
    	Preference devpref = findPreference("developer");
    	devpref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		        String uriText =
		            "mailto:" + Uri.encode("support@mail.example") + 
		            "?subject=" + Uri.encode("[FoxTube] Android") + 
		            "&body=" + Uri.encode("\n\nFoxTube version: " + Utils.getAppVersion());
		        Uri uri = Uri.parse( uriText );
		        emailIntent.setData(uri);
		        // The chooser offers every app that handles mailto URIs; the version text in the
		        // body is encoded like the other parts of the URI.
		        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				return true;
			}
		});
    	
    	Preference oauviewpref = (Preference)findPreference("appversion");
    	oauviewpref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				tapCount++;
				// With the cache disabled, the third tap runs CheckTask; with it enabled, taps are
				// counted but ignored.
				if (!YTDownloader.cacheEnabled() && tapCount==3)
					CheckTask.run();
				return true;
			}
		});
    	oauviewpref.setSummary(Utils.getAppVersion());
    }
	
	/**
	 * Keys absent from the loaded resource are skipped. A null value, or a stored value that
	 * matches no entry so getEntry returns null, is reset to the first entry before the summary
	 * reads it.
	 */
	void addListPreferenceChangeListener(final String cKey) {
		final ListPreference cp = (ListPreference)findPreference(cKey);
    	if (cp == null) return;
    	if (cp.getValue() == null)
    		cp.setValueIndex(0);
    	if (cp.getEntry() == null)
    		cp.setValueIndex(0);
    	
		cp.setSummary( cp.getEntry().toString() );
		
		cp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				final ListPreference cp = (ListPreference) preference;
				// The value is set before the entry is read because the framework stores the new
				// value only after this listener returns true; reading first would show the old
				// label.
				cp.setValue(value.toString());
				preference.setSummary( cp.getEntry().toString() );
				// The theme list is the only one with an effect beyond its summary.
				if (cKey.equals("foxtube_theme"))
					MainActivity.updateTheme();
				return true;
			}
		});
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Hides the settings action, since this screen is already the settings.
		menu.findItem(R.id.action_settings).setVisible(false);
	}

	@Override
	public void onResume() {
	    super.onResume();
	    
	    // show home, home-as-up and title
	    MainActivity.mainActivity.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_TITLE);
		// Invalidating makes the menu callbacks run again, so this fragment's hidden items take
		// effect.
		getActivity().invalidateOptionsMenu();
		getActivity().setTitle(getString(R.string.action_settings));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.findItem(R.id.action_search_btn).setVisible(false);
		menu.findItem(R.id.action_searchhistory).setVisible(false);
	}
}
