/*
 * Signs the user in with a Google account for the YouTube Data API and runs a search and a
 * playlist listing with the resulting client. onLogin builds a GoogleAccountCredential and a
 * YouTube client, then restores the account name saved in the SafeAndroid preferences or launches
 * the account picker; onActivityResult saves the picked account, broadcasts the login state and
 * hands the credential to MainActivity. Requests are YouTubeTask subclasses run by a
 * YouTubeTaskRunner, and one that needs consent is queued in pendingTasks and rerun when consent
 * is granted. onLogout clears the client, credential and saved name and broadcasts the logged-out
 * state.
 */
package com.soldenix.android.foxtube;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.YouTubeScopes;
import com.google.api.services.youtube.model.Playlist;
import com.google.api.services.youtube.model.PlaylistListResponse;
import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Thumbnail;
import com.soldenix.android.foxtube.util.Broadcast;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TestLoginActivity extends Activity {
	public static final String TAG = "TestLoginActivity";

	public static final String LoginStateChangedBR = "LoginStateChangedBR";
	public static final String PREF_ACCOUNT_NAME = "pref.account.name";
	// The request code is used to respond to the launched child Activity with
	// an
	// action, for example choosing the account or recovering a failed 'sign in'
	static final int REQUEST_ACCOUNT_PICKER = 2;
	static final int REQUEST_AUTHORIZATION = 3;
	static final int ERRORDIALOG = 4;

	/**
	 * Recreated by every onLogin and set to null by onLogout; youtube is built around it.
	 */
	GoogleAccountCredential credential;
	YouTube youtube;
	/**
	 * The SafeAndroid preferences file; onCreate assigns it before the first onLogin, which reads
	 * it.
	 */
	SharedPreferences settings;
	
	
	String accountName;
	
	/**
	 * Launches the picker only when Play services report success; for missing, outdated or
	 * disabled services an error dialog is shown instead, and any other status does nothing.
	 */
	void chooseAccount() {
		int playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		if (playServicesStatus == ConnectionResult.SUCCESS)  {
			startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
		}	
		else if (playServicesStatus == ConnectionResult.SERVICE_MISSING || playServicesStatus == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED || playServicesStatus == ConnectionResult.SERVICE_DISABLED) {
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(playServicesStatus, this, ERRORDIALOG);
			dialog.show();
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_login);
		if (savedInstanceState == null) {
			// The fragment is added only on a fresh start, since after recreation the
			// FragmentManager restores the existing one and adding it again would make a second
			// copy.
			getFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}

		settings = getSharedPreferences("SafeAndroid", Context.MODE_PRIVATE);
		
		// onLogin is called with a null view, so sign-in starts as soon as the activity is
		// created.
		onLogin(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.test_login, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setAccountName( String name ) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREF_ACCOUNT_NAME, name);
		editor.commit();
		// Keeps the saved preference, the credential's selected account and the field in step;
		// commit writes synchronously before returning.
		credential.setSelectedAccountName(name);
		accountName = name;
	}
	
	
	
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_ACCOUNT_PICKER:
			if (data != null && data.getExtras() != null) {
				String accountName = data.getExtras().getString(
						AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null) {
					setAccountName(accountName);
					// User is authorized.
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(PREF_ACCOUNT_NAME, accountName);
					editor.commit();
					
					Toast.makeText(getApplicationContext(),
							"logged in as: " + credential.getSelectedAccountName(),
							Toast.LENGTH_LONG).show();
					((TextView)findViewById(R.id.textView)).setText(credential.getSelectedAccountName());
					
					Broadcast.broadcastLoginStateChanged(true);
					MainActivity.setCurrentCredential(credential);
					
				}
			}
			break;
		case REQUEST_AUTHORIZATION:
			if (resultCode == Activity.RESULT_OK) {
				// retry the tasks that were waiting for authorization. Each leaves the list before
				// its retry starts, so a retry that needs authorization again is queued anew.
				for (YouTubeTask task : pendingTasks) {
					pendingTasks.remove(task);
					Log.d("TestLoginActivity","$$$ execute 1");
					runYouTubeTask( task	);
					Log.d("TestLoginActivity","$$$ execute 2");
				}
			} else {
				// When consent is not granted, the user is sent back to choose an account.
				chooseAccount();
			}
			break;
		}
	}

	public void onLogin(View view) {
		// A fresh credential asks for every YouTube scope, and any saved account name is applied
		// to it before the client is built on it.
		credential = GoogleAccountCredential.usingOAuth2(this,YouTubeScopes.all());
		
		setAccountName( settings.getString(PREF_ACCOUNT_NAME, null));

		YouTube.Builder b = new YouTube.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential);
		b.setApplicationName("FoxTube");
		b.setRootUrl(Constant.serviceUrl("https://www.googleapis.com/"));
		
		youtube = b.build();

		
		
		
		
		// A saved account name counts as logged in without a server request; authorization
		// problems surface later as UserRecoverableAuthIOException in the runner.
		if (credential.getSelectedAccountName() != null) {
			// User is authorized.
			
			Toast.makeText(getApplicationContext(),
					"logged in as: " + credential.getSelectedAccountName(),
					Toast.LENGTH_LONG).show();
			((TextView)findViewById(R.id.textView)).setText(credential.getSelectedAccountName());
			
			Broadcast.broadcastLoginStateChanged(true);
			MainActivity.setCurrentCredential(credential);
		} else {
			chooseAccount();
		}
	}

	public void onLogout(View view) {
		// With youtube null, onSearch and onPlaylistList return without running anything until
		// onLogin runs again.
		youtube = null;
		credential = null;
		((TextView)findViewById(R.id.textView)).setText("");
		
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(PREF_ACCOUNT_NAME);
		editor.commit();
		Broadcast.broadcastLoginStateChanged(false);
		MainActivity.setCurrentCredential(null);
	}
	
	/**
	 * Base for requests: run does the network work on the runner's background thread, and
	 * onPostExecute runs on the UI thread afterwards only if run threw nothing. Both default to
	 * doing nothing.
	 */
	public class YouTubeTask {
		public void run() throws IOException {
			
		}
		public void onPostExecute() {
			
		}
	}
	/**
	 * Tasks waiting for the user to grant authorization, run again from onActivityResult. Runners
	 * add to it on their background threads; iteration reads a snapshot.
	 */
	private final List<YouTubeTask> pendingTasks = new CopyOnWriteArrayList<YouTubeTask>();

	private class SearchTask extends YouTubeTask {
		@Override
		public void run() throws IOException {
			String queryTerm = "psy";
			YouTube.Search.List search = youtube.search().list("id,snippet");
			search.setQ(queryTerm);
			search.setType("video");
			// The fields filter trims the response to the ids, titles and thumbnails that
			// prettyPrint reads.
			search.setFields("items(id/kind,id/videoId,snippet/title,snippet/thumbnails)");
			search.setMaxResults((long) 10);
			SearchListResponse searchResponse = search.execute();

			List<SearchResult> searchResultList = searchResponse.getItems();

			if (searchResultList != null) {
				prettyPrint(searchResultList.iterator(), queryTerm);
			}
		}
	}

	/**
	 * Logs each video result's id, title and high thumbnail URL; results of other kinds are
	 * skipped, and an empty iterator logs a single notice.
	 */
	private void prettyPrint(Iterator<SearchResult> iterator, String queryTerm) {
		if (!iterator.hasNext()) {
			Log.d(TAG," There aren't any results for your query.");
		}

		while (iterator.hasNext()) {
			SearchResult singleVideo = iterator.next();
			ResourceId rId = singleVideo.getId();

			if (rId.getKind().equals("youtube#video")) {
				Thumbnail thumbnail = singleVideo.getSnippet()
						.getThumbnails().getHigh();

				Log.d(TAG," Video Id" + rId.getVideoId());
				Log.d(TAG," Title: " + singleVideo.getSnippet().getTitle());
				Log.d(TAG," Thumbnail: " + thumbnail.getUrl());
			}
		}
	}

	public void onSearch(View view) {
		// The search runs only once a client exists.
		if (youtube == null)	return;
		runYouTubeTask(new SearchTask());
	}

	private class PlaylistTask extends YouTubeTask {
		@Override
		public void run() throws IOException {
			YouTube.Playlists.List playlists = youtube.playlists().list("snippet,contentDetails");
			// Lists the signed-in user's own playlists, at most 50 in this single page, and logs
			// each one.
			playlists.setMine(true);
			playlists.setMaxResults((long)50);
			PlaylistListResponse plResponse = playlists.execute();
			
			List<Playlist> myPlaylists = plResponse.getItems();
			for (Playlist p : myPlaylists) {
				Log.d(TAG,"pl = " + p);
			}
		}
		
	}
	
	
	public class YouTubeTaskRunner extends AsyncTask<YouTubeTask, Void, Void> {
		/**
		 * Per runner instance; either catch sets it, so onPostExecute skips the task's own
		 * callback.
		 */
		public boolean failed = false;
		YouTubeTask task = null;
		@Override
		protected Void doInBackground(YouTubeTask... tasks) {
			// Only the first task passed is run; runYouTubeTask always passes exactly one.
			task = tasks[0];
			try {
				task.run();
			} catch (final UserRecoverableAuthIOException e) {
				failed = true;
				// The task is queued before the consent screen starts, so onActivityResult finds
				// it when consent returns.
				pendingTasks.add(task);
				startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
			} catch (final IOException e1) {
				failed = true;
				e1.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (! failed){
				task.onPostExecute();
			}
		}
	}

	public void runYouTubeTask(YouTubeTask t) {
		// Each call needs a new runner because an AsyncTask instance can execute only once.
		new YouTubeTaskRunner().execute(t);
	}

	
	public void onPlaylistList(View view) {
		
		if (youtube == null)	return;
		runYouTubeTask(new PlaylistTask());
	}


	public void onFinish(View view) {
		finish();
	}



	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_test_login,
					container, false);
			return rootView;
		}
	}
}
