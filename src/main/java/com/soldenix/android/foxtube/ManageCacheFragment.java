/*
 * Shows how much disk the video cache uses, lets the user clear it, and runs a static timer that
 * prunes old cache files. Cache entries are files named after a video id plus ".enc" in
 * Utils.getVideoCachePath(). Each pass over the cache splits these files by whether their id
 * appears in any local playlist, using the set built by getInPlaylistVideoSet. The delete actions
 * remove files through YTDownloader.removeCacheVideo and then recompute the summaries with
 * calculateSize. runAutoCleanup schedules autoRun, which prunes and then reschedules itself, so
 * one call starts a repeating 30-minute cycle.
 */
package com.soldenix.android.foxtube;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.preference.Preference;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;

import com.soldenix.android.foxtube.backend.YTDownloader;
import com.soldenix.android.foxtube.database.LocalPlaylistStorage;
import com.soldenix.android.foxtube.model.VideoListItem;
import com.soldenix.android.foxtube.util.Broadcast;
import com.soldenix.android.foxtube.util.Utils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class ManageCacheFragment extends FoxPreferenceFragment {
    public static final String TAG = "ManageCacheFragment";

    /**
     * Options-menu participation must be turned on for onCreateOptionsMenu and
     * onPrepareOptionsMenu below to be called.
     */
    public ManageCacheFragment() {
        setHasOptionsMenu(true);
    }

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences are inflated only when caching is on. Otherwise the screen stays empty and
        // findPreference returns null, which is why onResume checks for null.
        if (YTDownloader.cacheEnabled()) {
            addPreferencesFromResource(R.xml.preferences_mc);
            findPreference("rmunused").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Deletion runs only from the positive button. The negative button passes a
                    // null listener, which just dismisses the dialog.
                    new AlertDialog.Builder(
                            getActivity())
                            .setIcon(R.drawable.dialog_alert)
                            .setTitle("FoxTube")
                            .setMessage(getString(R.string.remove_unused_q))
                            .setPositiveButton(
                                    getString(R.string.delete),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            removeUnused();
                                        }
                                    })
                            .setNegativeButton(
                                    getString(R.string.cancel), null).show();

                    return true;
                }
            });
            findPreference("rmall").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new AlertDialog.Builder(
                            getActivity())
                            .setIcon(R.drawable.dialog_alert)
                            .setTitle("FoxTube")
                            .setMessage(getString(R.string.remove_all_q))
                            .setPositiveButton(
                                    getString(R.string.delete_all),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            removeAll();
                                        }
                                    })
                            .setNegativeButton(
                                    getString(R.string.cancel), null).show();

                    return true;

                }
            });

            findPreference("cachedirectory")
                    .setOnPreferenceClickListener(
                            new Preference.OnPreferenceClickListener() {

                                @Override
                                public boolean onPreferenceClick(
                                        Preference preference) {
                                    // Opens the path chooser as a new fragment. onResume refreshes
                                    // the directory summary when this screen is shown again.
                                    MainActivity.mainActivity
                                            .pushFragment(CachePathFragment
                                                    .newInstance());
                                    return true;
                                }
                            });

            // Placeholder summaries stay visible until calculateSize, called below, fills in the
            // real figures.
            findPreference("inplaylist").setSummary("...");
            findPreference("notinplaylist").setSummary("...");
            findPreference("freespace").setSummary("...");
            findPreference("cachedirectory").setSummary(
                    Utils.getVideoCachePath());

            // Runs synchronously, so the directory listing and the playlist lookup both happen
            // inside onCreate.
            calculateSize();
        }
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);  
        // Hides the settings action while this screen is shown.
        menu.findItem(R.id.action_settings).setVisible(false);

    }	

    public void onResume() {
        super.onResume();
        // show home, home-as-up and title
        MainActivity.mainActivity.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_TITLE);
        getActivity().invalidateOptionsMenu();
        getActivity().setTitle(getString(R.string.pref_managecache));
        
        // Picks up any change made to the path while another fragment was on top. The preference
        // is null when caching is off and no preferences were added.
        Preference cPref = findPreference("cachedirectory");
        if(cPref != null)
        	cPref.setSummary(Utils.getVideoCachePath());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.action_search_btn).setVisible(false);
        menu.findItem(R.id.action_searchhistory).setVisible(false);
    }	

	
    /**
     * Sums the sizes of the cached .enc files into two buckets, in a playlist or not, and shows
     * them with the free space on the cache volume. For example, a.enc (10 MB, id a in a playlist)
     * and b.enc (5 MB, in none) give 10 MB and 5 MB. If listFiles returns null, as for a missing
     * directory, both sums stay 0, but free space is still read.
     */
    private void calculateSize() {
        long inPlaylistSize = 0;
        long notInPlaylistSize = 0;

        String cachePath = Utils.getVideoCachePath();

        File[] cacheFiles = new File(cachePath).listFiles();
        
        if (cacheFiles != null) {

	        Set<String> playlistSet = getInPlaylistVideoSet();
	
	        for (int i = 0; i < cacheFiles.length; i++) {
	            String filename = cacheFiles[i].getName();
	            // Only .enc files count; other files in the directory are skipped. Dropping the
	            // last four characters removes ".enc", so "abc123.enc" yields the id "abc123".
	            if (filename.endsWith(".enc")) {
	                String vid = filename.substring(0, filename.length() - 4);
	                long filesize = cacheFiles[i].length();
	                
	                if(playlistSet.contains(vid)) {
	                	inPlaylistSize += filesize;
	                } else {
	                	notInPlaylistSize += filesize;
	                }
	            }
	        }
        }

        findPreference("inplaylist").setSummary(
                Utils.readableFileSize(inPlaylistSize));
        findPreference("notinplaylist").setSummary(
                Utils.readableFileSize(notInPlaylistSize));
        findPreference("freespace").setSummary(
        		Utils.readableFileSize(getFreeSpace(cachePath)));
    
    }
    
    /**
     * Gives the bytes available on the volume that holds path. For example, 250,000 available
     * blocks of 4,096 bytes give 1,024,000,000 bytes. Both factors are long, so the product is
     * computed in long arithmetic.
     */
    private long getFreeSpace(String path) {
		StatFs stat = new StatFs(path);
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks*blockSize;
		
    }

    
    /**
     * Collects the ids of every video in every local playlist. The HashSet gives a constant-time
     * contains check per cache file and folds ids that appear in several playlists into one entry.
     */
    private static Set<String> getInPlaylistVideoSet() {
    	Set<String> set = new HashSet<String>();
    	
        LocalPlaylistStorage lps = LocalPlaylistStorage.getInstance();	
        for(String name: lps.getPlaylistNames()) {
        	for(VideoListItem vitem: lps.getPlaylist(name).videos) {
        		set.add(vitem.id);
        	}
        }
        
        return set;
    	
    }
    
    /**
     * Deletes cached videos whose id is in no local playlist, then refreshes the summaries. Unlike
     * removeAll, it sends no refresh broadcast per id.
     */
    public void removeUnused() {
        String cachePath = Utils.getVideoCachePath();
        Set<String> playlistSet = getInPlaylistVideoSet();

        File[] cacheFiles = new File(cachePath).listFiles();
        // Putting the null check in the loop condition makes a missing directory simply skip the
        // loop.
        for (int i = 0; cacheFiles != null && i < cacheFiles.length; i++) {
            String filename = cacheFiles[i].getName();
            if (filename.endsWith(".enc")) {
                String vid = filename.substring(0, filename.length() - 4);
                
                if(!playlistSet.contains(vid)) {
                	YTDownloader.removeCacheVideo(vid);
                }
            }
        }
        
        calculateSize();
    }

    /**
     * Deletes every cached .enc video regardless of playlists and calls Broadcast.broadcastRefresh
     * for each removed id, then recomputes the summaries.
     */
    public void removeAll() {
    	String cachePath = Utils.getVideoCachePath();

    	File[] cacheFiles = new File(cachePath).listFiles();
        for (int i = 0; cacheFiles != null && i < cacheFiles.length; i++) {
            String filename = cacheFiles[i].getName();
            if (filename.endsWith(".enc")) {
            	String vid = filename.substring(0, filename.length() - 4);
            	YTDownloader.removeCacheVideo(vid);
            	Broadcast.broadcastRefresh(vid);
            }
        }
        calculateSize();
    }    
    
    /**
     * Timer-driven pruning removes cached videos that are in no playlist and whose file was last
     * modified more than three hours ago. For example, a file modified at 10:00 and checked at
     * 13:30 is 12,600 s old, above the 10,800 s limit, so it is removed. Checked at 12:30 it would
     * be 9,000 s old and stay.
     */
    private static void removeOldAuto() {
        String cachePath = Utils.getVideoCachePath();
        Set<String> playlistSet = getInPlaylistVideoSet();

     
        File[] cacheFiles = new File(cachePath).listFiles();
        // Both times are turned into whole seconds so the age can be compared against 3*60*60 =
        // 10,800.
        long nowSec = System.currentTimeMillis()/1000;
        for (int i = 0; cacheFiles != null && i < cacheFiles.length; i++) {
            String filename = cacheFiles[i].getName();
            if (filename.endsWith(".enc")) {
                String vid = filename.substring(0, filename.length() - 4);
                
                if(!playlistSet.contains(vid)) {
                	long lastModifiedSec = cacheFiles[i].lastModified()/1000;
                	if((nowSec - lastModifiedSec) > 3*60*60) { //3 HOURS!
                		YTDownloader.removeCacheVideo(vid);
                	}
                	
                }
            }
        }
    	
    	
    }
   
	/**
	 * Shared by every scheduled run; each autoRun posts the next run through this handler.
	 */
	static Handler autoHandler = new Handler();
	/**
	 * Prunes first and then schedules the next run, which keeps the 30-minute cycle going.
	 */
	private static void autoRun() {
		removeOldAuto();
		runAutoCleanup();
	}
	/**
	 * Queues autoRun after 30*60*1000 = 1,800,000 ms. Each call starts its own self-repeating
	 * chain, so calling this twice gives two interleaved cycles.
	 */
	public static void runAutoCleanup() {
		autoHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				autoRun();
				
			}
		}, 30*60*1000);
		
	}
}
