/*
 * Runs the app's side navigation drawer: a list of menu rows under a header that holds the avatar,
 * account name, login and settings buttons. The host activity must call setUp after onCreateView,
 * because setUp rebuilds the rows through menuAdapter, which onCreateView creates. menuItems is
 * rebuilt by updateMenuItems whenever login state, local playlists or option flags change;
 * rebuilds are triggered by broadcasts registered in onCreate and by LocalPlaylistStorage
 * callbacks. Row taps go to the activity through NavigationDrawerCallbacks, and login or logout
 * requests go to an OnLoginListener. When logged in, ProfileTask fetches the account's user info
 * in the background and draws the picture as a round avatar.
 */
package com.soldenix.android.foxtube;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.soldenix.android.foxtube.adapter.DrawerMenuAdapter;
import com.soldenix.android.foxtube.database.LocalPlaylistStorage;
import com.soldenix.android.foxtube.model.DrawerMenuItem;
import com.soldenix.android.foxtube.util.Option;
import com.soldenix.android.foxtube.util.UIUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends FoxFragment implements LocalPlaylistStorage.OnPlaylistUpdatedListener {

    /**
     * These ids are carried by the fixed DrawerMenuItem rows and passed to
     * onNavigationDrawerItemSelected; local playlist rows use the playlist name as their id
     * instead.
     */
    public static final String DRAWER_MENU_SEARCH_ID = "DRAWER_MENU_SEARCH_ID";
    public static final String DRAWER_MENU_CURRENT_PLAYLIST_ID = "DRAWER_MENU_CURRENT_PLAYLIST_ID";
    public static final String DRAWER_MENU_PLAYLIST_ID = "DRAWER_MENU_PLAYLIST_ID";
    public static final String DRAWER_MENU_MY_ACCOUNT_ID = "DRAWER_MENU_MY_ACCOUNT_ID";
    public static final String DRAWER_MENU_MY_ACCOUNT_PLAYLIST_ID = "DRAWER_MENU_MY_ACCOUNT_PLAYLIST_ID";
    public static final String DRAWER_MENU_MY_ACCOUNT_SUBSCRIPTION_ID = "DRAWER_MENU_MY_ACCOUNT_SUBSCRIPTION_ID";
    public static final String DRAWER_MENU_MY_ACCOUNT_FAVORITE_ID = "DRAWER_MENU_MY_ACCOUNT_FAVORITE_ID";
    public static final String DRAWER_MENU_MY_ACCOUNT_LIKE_ID = "DRAWER_MENU_MY_ACCOUNT_LIKE_ID";
    public static final String DRAWER_MENU_MY_ACCOUNT_UPLOAD_ID = "DRAWER_MENU_MY_ACCOUNT_UPLOAD_ID";
    public static final String DRAWER_MENU_MY_ACCOUNT_WATCH_LATER_ID = "DRAWER_MENU_MY_ACCOUNT_WATCH_LATER_ID";
    public static final String DRAWER_MENU_MY_ACCOUNT_WATCH_HISTORY_ID = "DRAWER_MENU_MY_ACCOUNT_WATCH_HISTORY_ID";
    public static final String DRAWER_MENU_MY_ACCOUNT_NEW_SUBSCRIPTION_ID = "DRAWER_MENU_MY_ACCOUNT_NEW_SUBSCRIPTION_ID";
    public static final String DRAWER_MENU_SETTINGS_ID = "DRAWER_MENU_SETTINGS_ID";
    public static final String DRAWER_MENU_TUTORIAL_ID = "DRAWER_MENU_TUTORIAL_ID";
    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Shared preference tracking whether the user has learned about the drawer.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;
    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    /**
     * The drawer view passed to every open, close and isDrawerOpen call; it stays null until setUp
     * runs.
     */
    private View mFragmentContainerView;
    /**
     * Index into menuItems, not a list position: the header takes position 0, so index i is shown
     * at list position i + 1. It is saved in onSaveInstanceState and read back in onCreate.
     */
    private int mCurrentSelectedPosition = 0;
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;
    /**
     * The adapter wraps the menuItems list itself, so updateMenuItems changes that list in place
     * and then only notifies the adapter.
     */
    DrawerMenuAdapter menuAdapter;
    LocalPlaylistStorage localPlaylistStorage;

    public NavigationDrawerFragment() {
    }

    TextView loginNameTextView;

    /**
     * Rebuilds the rows on a playlist-update broadcast; the rebuild is posted to the list view so
     * that it runs from the UI thread's message queue.
     */
    BroadcastReceiver playlistUpdatedBR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mDrawerListView.post(new Runnable() {
                @Override
                public void run() {
                    updateMenuItems();
                }
            });
        }
    };
    BroadcastReceiver loginStateChangedBR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "login" extra counts as logged out. The flag is stored before posting, so
            // the posted runnable and the click handlers read the new state.
            mLoggedIn = intent.getBooleanExtra("login",false);
            mDrawerListView.post(new Runnable() {
                @Override
                public void run() {
                    updateMenuItems();
                    if(mLoggedIn) {
                        try {
                            String accountName = MainActivity.getCurrentCredential().getSelectedAccountName();
                            SpannableString text = new SpannableString(accountName);
                            // Dims the domain part: for "ab@cd", atIndex is 2 and the span covers
                            // indexes 2 to 5, so "@cd" is drawn in white at alpha 128 out of 255.
                            int atIndex = accountName.indexOf("@");
                            if(atIndex != -1) {
                                text.setSpan(new ForegroundColorSpan(Color.argb(128,255,255,255)), atIndex, accountName.length(), 0);
                            }

                            loginNameTextView.setText(text, TextView.BufferType.SPANNABLE);
                            // The default avatar is shown until ProfileTask finishes and replaces
                            // it with the fetched picture.
                            profileImageBtn.setImageResource(R.drawable.leftmenu_avatar_no);
                            new ProfileTask().execute();
                        } catch (Exception ex) {
                            loginNameTextView.setText("Not Logged In");
                            profileImageBtn.setImageResource(R.drawable.leftmenu_avatar_no);
                        }
                    } else {
                        loginNameTextView.setText("Not Logged In");
                        profileImageBtn.setImageResource(R.drawable.leftmenu_avatar_no);
                    }
                }
            });
        }
    };

    /**
     * Marks as playing only the row whose id equals the "name" extra and clears the flag on every
     * other row. A row with a null id throws, and keeps its previous flag.
     */
    BroadcastReceiver playlistPlayedBR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            for(DrawerMenuItem item : menuItems) { // update state for all items
                try {
                    item.isPlaying = item.id.equals(intent.getStringExtra("name"));
                } catch (NullPointerException ignored) { }
            }
            menuAdapter.notifyDataSetChanged();
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer. See PREF_USER_LEARNED_DRAWER for details.
        mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);

        // A non-null bundle means the fragment is being recreated, so the saved row index is
        // restored.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }

        IntentFilter playlistUpdatedFilter = new IntentFilter();
        playlistUpdatedFilter.addAction("PlaylistUpdatedBR");
        // The three receivers are registered on the host activity here and unregistered from it in
        // onDestroy, so each register has exactly one matching unregister.
        getActivity().registerReceiver(playlistUpdatedBR, playlistUpdatedFilter);

        IntentFilter loginStateChangedFilter = new IntentFilter();
        loginStateChangedFilter.addAction("LoginStateChangedBR");
        getActivity().registerReceiver(loginStateChangedBR, loginStateChangedFilter);

        IntentFilter playlistPlayedFilter = new IntentFilter();
        playlistPlayedFilter.addAction("PlaylistPlayedBR");
        getActivity().registerReceiver(playlistPlayedBR,playlistPlayedFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(playlistUpdatedBR);
        getActivity().unregisterReceiver(loginStateChangedBR);
        getActivity().unregisterReceiver(playlistPlayedBR);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    ImageButton profileImageBtn;
    ImageButton settingButton;
    ImageButton loginButton;

    /**
     * Asks for confirmation with the account name filled into the logout_from format string. Only
     * the positive button calls onLogout; the null cancel listener just dismisses the dialog. Both
     * callers check loginListener for null before getting here.
     */
    public void askLogout() {
        String logoutStr = String.format(getString(R.string.logout_from), MainActivity.getCurrentCredential().getSelectedAccountName());
        new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.dialog_alert)
                .setTitle("FoxTube")
                .setMessage(logoutStr)
                .setPositiveButton(getString(R.string.logout_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loginListener.onLogout();
                    }
                })
                .setNegativeButton(getString(R.string.cancel),null)
                .show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        LinearLayout rootView = (LinearLayout) inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView = (ListView) rootView.findViewById(R.id.listView);

        View header = inflater.inflate(R.layout.drawer_header,null);

        // The header takes list position 0, which is why every position handler below subtracts
        // one. The header is added before setAdapter, which older platform versions require.
        mDrawerListView.addHeaderView(header);
        // A long press on a row builds its menu in onCreateContextMenu.
        registerForContextMenu(mDrawerListView);

        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the header view has no menu item
                if (position < 1) {
                    return;
                }
                // Example: tapping list position 3 selects menuItems index 2, the third row.
                mCurrentSelectedPosition = position - 1;
                if (mDrawerListView != null) {
                    mDrawerListView.setItemChecked(position, true);
                }
                if (mCallbacks != null) {
                    DrawerMenuItem menuItem = menuItems.get(mCurrentSelectedPosition);
                    // The drawer closes only when the activity's callback returns true.
                    if (mCallbacks.onNavigationDrawerItemSelected(menuItem.id)) {
                        if (mDrawerLayout != null) {
                            mDrawerLayout.closeDrawer(mFragmentContainerView);
                        }
                    }
                }
            }
        });




        // The adapter is created here, and setUp's call to updateMenuItems depends on it, which
        // fixes the order: onCreateView first, then setUp.
        menuAdapter = new DrawerMenuAdapter(getActivity(), R.layout.drawer_menu_item, menuItems);
        mDrawerListView.setAdapter(menuAdapter);
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);


        // The avatar and the login button act the same way: when logged in they ask to log out,
        // otherwise they request a login, and they do nothing if no listener is set.
        profileImageBtn = (ImageButton) header.findViewById(R.id.profileImageBtn);
        profileImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(loginListener != null) {
                    if(mLoggedIn) {
                        askLogout();
                    } else {
                        loginListener.onLogin();
                    }
                }
            }
        });

        loginButton = (ImageButton) header.findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(loginListener != null) {
                    if(mLoggedIn) {
                        askLogout();
                    } else {
                        loginListener.onLogin();
                    }
                }
            }
        });

        settingButton = (ImageButton) header.findViewById(R.id.setting_button);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer is closed before the settings screen is pushed, so the new screen is
                // not left behind an open drawer.
                closeDrawer();
                MainActivity.mainActivity.pushFragment(new SettingsFragment());
            }
        });
        loginNameTextView = (TextView) header.findViewById(R.id.login_name);
        return rootView;
    }


    public boolean isDrawerOpen() {
        // Returns false before setUp, when mDrawerLayout is still null.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void openDrawer() {
        // openDrawer and closeDrawer need setUp to have run first, since mDrawerLayout and the
        // drawer view are null until then.
        mDrawerLayout.openDrawer(mFragmentContainerView);
    }
    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }
    Context ctx;
    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(Context ctx, int fragmentId, DrawerLayout drawerLayout) {
        this.ctx = ctx;
        // Looks up the drawer view in the activity's layout by the id the caller passes in.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // the support-v4 toggle cannot reach an AppCompat action bar, so the drawer icon is set here
        actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);

        // Opening or closing the drawer invalidates the options menu, so onCreateOptionsMenu runs
        // again and can show or hide the global items.
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.drawable.ic_drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer callbacks can still fire after the fragment is removed, and getActivity
                // would then be null.
                if (!isAdded()) {
                    return;
                }
                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // This replaces any drawer listener set earlier, so the toggle gets every open and close
        // event.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        localPlaylistStorage = LocalPlaylistStorage.getInstance();
        // The listener is set through a static method, so this fragment receives
        // onNewPlaylistInserted and onPlaylistDeleted from the storage.
        LocalPlaylistStorage.setOnPlaylistUpdatedListener(this);

        updateMenuItems();
    }

    /**
     * The same list backs the adapter, the click and context-menu handlers and playlistPlayedBR,
     * so each of them indexes it the same way.
     */
    ArrayList<DrawerMenuItem> menuItems = new ArrayList<DrawerMenuItem>();
    private boolean mLoggedIn;

    /**
     * Rebuilds the rows in this order: Search, Current playlist, the My Account header, its eight
     * rows when shown, the Playlists header, one row per local playlist, then Tutorial. Example:
     * logged in with the account section shown and two local playlists gives 2 + 1 + 8 + 1 + 2 + 1
     * = 15 rows. Logged out with no playlists gives 5 rows.
     */
    private void updateMenuItems() {
        menuItems.clear();
        menuItems.add(new DrawerMenuItem(DRAWER_MENU_SEARCH_ID, getString(R.string.search)));
        menuItems.add(new DrawerMenuItem(DRAWER_MENU_CURRENT_PLAYLIST_ID, getString(R.string.currentplaylist)));
        // The section is hidden when logged out or when the MyAccountHidden option is set. The
        // header row is still added, and the hidden flag is passed to it.
        boolean accountSectionHidden = (mLoggedIn == false || Option.getBool("MyAccountHidden") == true);
        menuItems.add(new DrawerMenuItem(DRAWER_MENU_MY_ACCOUNT_ID,getString(R.string.yt_myaccount),true,accountSectionHidden));
        if(!accountSectionHidden) {
            menuItems.add(new DrawerMenuItem(DRAWER_MENU_MY_ACCOUNT_PLAYLIST_ID,getString(R.string.yt_playlists),true));
            menuItems.add(new DrawerMenuItem(DRAWER_MENU_MY_ACCOUNT_SUBSCRIPTION_ID,getString(R.string.yt_subscriptions),true));
            menuItems.add(new DrawerMenuItem(DRAWER_MENU_MY_ACCOUNT_FAVORITE_ID,getString(R.string.yt_favorites),true));
            menuItems.add(new DrawerMenuItem(DRAWER_MENU_MY_ACCOUNT_LIKE_ID,getString(R.string.yt_likes),true));
            menuItems.add(new DrawerMenuItem(DRAWER_MENU_MY_ACCOUNT_UPLOAD_ID,getString(R.string.yt_uploads),true));
            menuItems.add(new DrawerMenuItem(DRAWER_MENU_MY_ACCOUNT_WATCH_LATER_ID,getString(R.string.yt_watchlater),true));
            menuItems.add(new DrawerMenuItem(DRAWER_MENU_MY_ACCOUNT_WATCH_HISTORY_ID,getString(R.string.yt_watchhistory),true));
            menuItems.add(new DrawerMenuItem(DRAWER_MENU_MY_ACCOUNT_NEW_SUBSCRIPTION_ID,getString(R.string.yt_newsubscriptionvideos),true));
        }
        // The same LocalPlaylistHidden flag marks this header as hidden and, just below, decides
        // whether the playlist rows are added.
        menuItems.add(new DrawerMenuItem(DRAWER_MENU_PLAYLIST_ID,getString(R.string.playlists),true, Option.getBool("LocalPlaylistHidden")));

        if(Option.getBool("LocalPlaylistHidden") == false) {
            // Falls back to an empty string when no playlist is set, so the comparison below needs
            // no null check.
            String currentPlaylistId = (FoxPlayer.currentPlaylist != null)  ? FoxPlayer.currentPlaylist.getPlaylistId() : "";
            for(String playlistName : localPlaylistStorage.getPlaylistNames()) {
                int videoCount = localPlaylistStorage.getPlaylistCount(playlistName);
                // The playlist name serves as both id and title, and the video count is shown on
                // the row.
                DrawerMenuItem newItem = new DrawerMenuItem(playlistName, playlistName, videoCount);
                if(currentPlaylistId.equals(playlistName)) {
                    newItem.isPlaying = true;
                }
                menuItems.add(newItem);
            }
        }
        menuItems.add(new DrawerMenuItem(DRAWER_MENU_TUTORIAL_ID,getString(R.string.tutorial)));
        // The adapter must be notified on the UI thread, which is why the callers post this method
        // to the list view.
        menuAdapter.notifyDataSetChanged();
    }

    @Override
    public void onNewPlaylistInserted() {
        // The storage callback may arrive on any thread, so the rebuild is posted to the list
        // view's UI thread queue.
        mDrawerListView.post(new Runnable() {
            @Override
            public void run() {
                updateMenuItems();
            }
        });

    }

    @Override
    public void onPlaylistDeleted() {
        mDrawerListView.post(new Runnable() {
            @Override
            public void run() {
                updateMenuItems();
            }
        });
    }

    public void setDrawerIndicatorEnabled(boolean enabled) {
        // Switches the action-bar icon between the drawer indicator and the plain home icon; it
        // needs setUp to have created mDrawerToggle.
        mDrawerToggle.setDrawerIndicatorEnabled(enabled);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the cast fails, the error is rethrown with a message naming the required
            // interface.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the callbacks makes the item-click handler skip the activity after detach.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While the drawer is open, show the global action items.
        if (mDrawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            showGlobalContextActionBar();
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Before setUp there is no toggle, so the item is left for other handlers.
        if (mDrawerToggle == null) {
            return false;
        }
        // The toggle handles the home button by opening or closing the drawer, and then the item
        // counts as handled.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Updates the action bar to show the global app 'context',
     * rather than just what's in the current screen.
     */
    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    private ActionBar getActionBar() {
        // The host must be an AppCompatActivity, or this cast throws ClassCastException.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        boolean onNavigationDrawerItemSelected(String id);
    }

    public interface OnLoginListener {
        void onLogin();
        void onLogout();
    }

    private OnLoginListener loginListener;
    public void setOnLoginListener(OnLoginListener loginListener) {
        this.loginListener = loginListener;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Records this fragment as the menu's owner, because context item selections are offered
        // to every fragment and onContextItemSelected uses this check to filter them.
        MainActivity.mainActivity.contextMenuOwnerFragment = this;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // the header view has no menu item
        if (info.position < 1) {
            return;
        }
        DrawerMenuItem menuItem = menuItems.get(info.position - 1);
        // Only local playlist rows get a context menu; the other rows show an empty one.
        if(menuItem.isLocalPlaylist) {
            UIUtils.createPlaylistContextMenu(menu, menuItem.id);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Returning false for another fragment's menu lets the platform keep offering the item to
        // other handlers.
        if(MainActivity.mainActivity.contextMenuOwnerFragment != this) return false;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Adjusts for the header the same way onItemClick does.
        DrawerMenuItem menuItem = menuItems.get(info.position - 1);
        if(menuItem.isLocalPlaylist) {
            UIUtils.handlePlaylistContextMenuSelected(item, menuItem.id);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * doInBackground fetches the account's user info as JSON and returns null on failure.
     * onPostExecute runs on the UI thread, caches the picture URL for each account, falls back to
     * the cached URL, and loads the image into the avatar through target.
     */
    private class ProfileTask extends AsyncTask<Void,Void,GenericJson> {
        String email;
        final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
        final JsonFactory JSON_FACTORY = new JacksonFactory();
        protected GenericJson doInBackground(Void ... pParams) {
            HttpRequestFactory requestFactory =
                    HTTP_TRANSPORT.createRequestFactory(new HttpRequestInitializer() {
                        public void initialize(HttpRequest request) {
                            request.setParser(new JsonObjectParser(JSON_FACTORY));
                        }
                    });
            try {
                GoogleAccountCredential credential = MainActivity.getCurrentCredential();
                // Stores the account name for onPostExecute, which uses it to build the cache key.
                email = credential.getSelectedAccountName();

                String BASE_URL = Constant.serviceUrl("https://www.googleapis.com/oauth2/v1/userinfo");
                // getToken can throw GoogleAuthException or IOException; both are caught below and
                // the task returns null.
                GenericUrl url = new GenericUrl(BASE_URL+"?alt=json&access_token="+credential.getToken());
                HttpRequest request = requestFactory.buildGetRequest(url);
                return request.execute().parseAs(GenericJson.class);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (GoogleAuthException e) {
                e.printStackTrace();
            }
            return null;
        }
        protected void onPostExecute(GenericJson result) {
            super.onPostExecute(result);
            String imageURL = null;
            if(result != null) {
                String pictureUrl = (String) result.get("picture");
                if(pictureUrl != null) {
                    imageURL = pictureUrl;
                    // Caching one URL per account lets a later failed fetch still show that
                    // account's picture.
                    Option.setString("accountImage_"+email,imageURL);
                }
            }

            if(imageURL == null) {
                imageURL = Option.getString("accountImage_"+email);
            }

            // A null or empty URL leaves the default avatar in place.
            if(imageURL != null && imageURL.length() > 0) {
                // Loads at 120 by 120, the same size the crop uses, so createCroppedBitmap usually
                // skips its own scaling.
                // The button holds the target, since Picasso keeps only a weak reference to it.
                profileImageBtn.setTag(target);
                Picasso.with(MainActivity.mainActivity).load(imageURL).resize(120,120).into(target);
            }
        }

        private Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // Replaces the avatar with a circular 120-pixel copy of the loaded image. A failed
                // load leaves the default avatar, because onBitmapFailed is empty.
                Bitmap newBitmap = createCroppedBitmap(120, bitmap);
                profileImageBtn.setImageBitmap(newBitmap);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }

            // An input that is not already size by size is stretched to that square, not cropped,
            // so a 160x120 image is squashed to 120x120. A white oval filling the square is drawn
            // first; SRC_IN then keeps the bitmap's pixels only where the oval is opaque, which
            // leaves the four corners transparent.
            private Bitmap createCroppedBitmap(int size, Bitmap bitmap) {
                Bitmap inputBitmap = bitmap;
                if (!(size == inputBitmap.getWidth() && size == inputBitmap.getHeight()))
                    inputBitmap = Bitmap.createScaledBitmap(bitmap, size, size, false);

                Bitmap output = Bitmap.createBitmap(inputBitmap.getWidth(),
                        inputBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);

                // Only the oval's alpha matters under SRC_IN, so any fully opaque color would give
                // the same mask.
                final int color = 0xffffffff;
                final Paint paint = new Paint();
                final Rect rect = new Rect(0, 0, inputBitmap.getWidth(),
                        inputBitmap.getHeight());
                final RectF rectF = new RectF(rect);

                paint.setAntiAlias(true);
                paint.setColor(color);
                paint.setFilterBitmap(true);
                canvas.drawOval(rectF, paint);

                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                // Source and destination rectangles are the same, because inputBitmap is already
                // the output's size and needs no scaling here.
                canvas.drawBitmap(inputBitmap, rect, rect, paint);

                return output;
            }
        };
    }


}
