/*
 * Decides at startup whether the APK expansion files are on the device, and either plays a timed
 * launch image and starts the native game activity, or starts the expansion downloader service and
 * shows its progress. Before that check, onCreate tidies the app's external files folder: it
 * deletes files named in a raw purge list and restores alchemy.xml from raw resources. A
 * downloader client stub links this activity to the service; the stub is connected in onStart and
 * onResume and disconnected in onPause and onStop. The service then reports state changes and
 * progress back through the IDownloaderClient callbacks, which drive the dashboard, the pause
 * button and the cellular prompt until STATE_COMPLETED launches the game.
 */
package com.alrono.Ignition;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.activision.skylanders.trapteam.TfbNativeActivity;
import com.facebook.android.R;
import com.torvozo.downloader.DownloadProgressInfo;
import com.torvozo.downloader.DownloaderClientMarshaller;
import com.torvozo.downloader.DownloaderServiceMarshaller;
import com.torvozo.downloader.Helpers;
import com.torvozo.downloader.IDownloaderClient;
import com.torvozo.downloader.IDownloaderService;
import com.torvozo.downloader.IStub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class IgnitionOBBDownloaderActivity extends Activity implements
		IDownloaderClient {
	/**
	 * Tag used only for the "own package not found" error in onCreate; other messages log under
	 * their own literal tags.
	 */
	private static final String LOG_TAG = "LVLDownloader";
	private ProgressBar _progressBar;
	private TextView _statusText;
	private TextView _progressFraction;
	private TextView _progressPercent;
	private TextView _averageSpeed;
	private TextView _timeRemaining;
	private View _dashboard;
	private View _cellMessage;
	private Button _pauseButton;
	private Button _wiFiSettingsButton;

	/**
	 * Local view of whether the download is paused; both the pause button's click handler and the
	 * state callbacks write it, and it chooses the button's label.
	 */
	private boolean _statePaused;
	/**
	 * The last downloader state this instance showed; setState compares against it, so a new
	 * instance shows the first state it is told.
	 */
	public int _state;

	/**
	 * Proxy to the downloader service, created in onServiceConnected; it stays null until the
	 * service has connected.
	 */
	private IDownloaderService _remoteService;
	private IStub _downloaderClientStub;
	
	/**
	 * Set to true by checkForObbMode only when a main expansion file version is configured and the
	 * device manufacturer string is not the excluded one.
	 */
	private boolean _obbMode = false;

	private void checkForObbMode() {
		int obbVersion = getResources().getInteger(R.integer.main_obb_version);
		
		// Amazon devices never use the obb mode.
		boolean isAmazon = Build.MANUFACTURER.equals("Amazon");
		
		// There is an obb file and we're not on Amazon.		
		if (obbVersion != 0 && !isAmazon) {
			_obbMode = true;
		}
	}
	
	/**
	 * Creates the downloader client stub, shows the download layout and wires up its buttons.
	 */
	private void initializeDownloadUI() {
		// The stub must exist before the lifecycle callbacks run, since onStart and onResume only
		// connect it when it is non-null.
		_downloaderClientStub = DownloaderClientMarshaller.CreateStub(this, AndroidDownloaderService.class);
		
		setContentView(R.layout.main);

		_progressBar = (ProgressBar) findViewById(R.id.progressBar);
		_statusText = (TextView) findViewById(R.id.statusText);
		_progressFraction = (TextView) findViewById(R.id.progressAsFraction);
		_progressPercent = (TextView) findViewById(R.id.progressAsPercentage);
		_averageSpeed = (TextView) findViewById(R.id.progressAverageSpeed);
		_timeRemaining = (TextView) findViewById(R.id.progressTimeRemaining);
		_dashboard = findViewById(R.id.downloaderDashboard);
		_cellMessage = findViewById(R.id.approveCellular);
		_pauseButton = (Button) findViewById(R.id.pauseButton);
		_wiFiSettingsButton = (Button) findViewById(R.id.wifiSettingsButton);

		_pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Until the service has connected there is nothing to pause or resume.
				if (_remoteService == null) {
					return;
				}
				// The label is flipped straight away from the local flag rather than waiting for
				// the service to report the new state; resuming also reconnects the stub.
				if (_statePaused) {
					_remoteService.requestContinueDownload();
					if (_downloaderClientStub != null) {
						_downloaderClientStub.connect(IgnitionOBBDownloaderActivity.this);
					}
				} else {
					_remoteService.requestPauseDownload();
				}
				setButtonPausedState(!_statePaused);
			}
		});

		_wiFiSettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});

		Button resumeOnCell = (Button) findViewById(R.id.resumeOverCellular);
		resumeOnCell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Grants permission to download over mobile data, then resumes the download and
				// hides the cellular prompt at once.
				_remoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
				_remoteService.requestContinueDownload();
				_cellMessage.setVisibility(View.GONE);
			}
		});
	}

	private void performObbTransitionCleanup() {
		// Builds Android/data/<package> under the external storage root by hand; both the purge
		// list entries and alchemy.xml are resolved relative to its files subfolder.
		String externalPath = Environment.getExternalStorageDirectory().toString() + File.separator + "Android" + File.separator + "data" + File.separator + getPackageName();
		String externalFilesPath = externalPath + File.separator + "files";
		File externalFilesDir = new File(externalFilesPath);
		
		// Ensure the private files folder exists.
		if (!externalFilesDir.exists()) {
			externalFilesDir.mkdirs();
		}
		
		String externalFilesPathChecked = externalPath + File.separator + "files" + File.separator;
		
		// Purging is only performed if this file exists.
		String globalArc = externalFilesPathChecked + "permanent/global.arc";
		
		// The purge only runs when permanent/global.arc already exists, so a fresh install, which
		// lacks that file, skips deletion.
		if (new File(globalArc).exists()) {
			String purgeList = null;
			
			// Read in the purge list to know what to delete
			InputStream stream = getResources().openRawResource(R.raw.purgelist);
			InputStreamReader streamReader = new InputStreamReader(stream);
			BufferedReader reader = new BufferedReader(streamReader);
			StringBuilder builder = new StringBuilder();
			String line;
			
			try {
				// Lines are joined with no separator, so entries must be split by commas; for
				// example "a.arc,\nb.arc" becomes "a.arc,b.arc", while a line break alone would
				// fuse two names into one.
				while ((line = reader.readLine()) != null) {
					builder.append(line);					
				}
				purgeList = builder.toString();
				reader.close();
			} catch(IOException e) {
				Log.e("OBB", "Failed to parse purgelist");
			}
			
			// If the purge list was read in, delete every listed file that exists.
			if (purgeList != null) {
				// Each entry is taken as a path relative to the files folder; entries naming files
				// that don't exist are skipped silently.
				String[] items = purgeList.split(",");
				
				for (int i = 0; i < items.length; i++) {
					String purge = externalFilesPathChecked + items[i];
					File purgeFile = new File(purge);
					
					if (purgeFile.exists()) {
						Log.d("OBB",  "Purging: " + purge);
						purgeFile.delete();
					}
				}
			}
		}
		
		// Copy alchemy.xml from the raw resources if it is missing.
		String alchemyFile = externalFilesPathChecked + "alchemy.xml";
		File alchemy = new File(alchemyFile);
		
		if (!alchemy.exists()) {
			Log.e("OBB", "alchemy.xml not found at: " + alchemyFile);
			
			try {
				// The copy happens only when the file is absent, so an existing alchemy.xml is
				// never overwritten with the packaged copy.
				alchemy.createNewFile();
				InputStream alchemyIn = getResources().openRawResource(R.raw.alchemy);
				BufferedInputStream bis = new BufferedInputStream(alchemyIn);
				FileOutputStream alchemyOut = new FileOutputStream(alchemy);
				BufferedOutputStream bos = new BufferedOutputStream(alchemyOut);
				byte[] buffer = new byte[32*1024];
				int length;
				
				// Copies in 32 KB chunks until read returns -1 at end of stream.
				while ((length = bis.read(buffer)) > 0) {
					bos.write(buffer, 0, length);
				}
				
				bis.close();
				bos.close();
			} catch (IOException e) {
				Log.e("OBB", "Failed to copy alchemy.xml");
				// A partial copy is removed, so the next start restores the file again.
				alchemy.delete();
			}
		}
	}
	
	private void setButtonPausedState(boolean paused) {
		_statePaused = paused;
		int stringResourceID = paused ? R.string.text_button_resume : R.string.text_button_pause;
		_pauseButton.setText(stringResourceID);
	}

	private void setState(int newState) {
		// The status text is rewritten only when the state actually changes, so a repeated report
		// of the same state leaves the view untouched.
		if (_state != newState) {
			_state = newState;
			_statusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
		}
	}

	// Called immediately after the expansion files are verified to be available.
	private void startNativeActivity() {
		// Runs on the UI thread; the task swaps in the launch image layout before its background
		// delay starts.
		new ShowLaunchImageTask().execute();
	}
	
	/**
	 * Returns true when neither version is configured. With a main version set, the main file must
	 * exist at its expected size; the patch file is checked only if the main check passed, so a
	 * missing main file returns false without looking at the patch.
	 */
	boolean expansionFilesDelivered() {
		boolean delivered = true;
		int mainVersion = getResources().getInteger(R.integer.main_obb_version);
		int patchVersion = getResources().getInteger(R.integer.patch_obb_version);
		int mainSize = getResources().getInteger(R.integer.main_obb_size); 
		int patchSize = getResources().getInteger(R.integer.patch_obb_size); 
		
		if (mainVersion != 0 || patchVersion != 0) {
			if (mainVersion != 0) {
				delivered = Helpers.doesFileExist(this, Helpers.getExpansionAPKFileName(this, true, mainVersion), mainSize, false); 
			}
			if (patchVersion != 0 && delivered) {
				delivered = Helpers.doesFileExist(this, Helpers.getExpansionAPKFileName(this, false, patchVersion), patchSize, false);
			}
		}
		
		return delivered;
	}
	
	/**
	 * Returns the app's versionCode, or 0 when the package lookup fails.
	 */
	int getVersion() {
		int version = 0;
		
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("ALCHEMY", e);
		}
		
		return version;
	}

	/**
	 * Called when the activity is first created; checks if the APK expansion
	 * files are already delivered on the device and if so start the game.
	 * If they are not already delivered, put up the UI and start the download
	 * services.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("ALCHEMY", "**************** IgnitionOBBDownloaderActivity onCreate ****************");
		super.onCreate(savedInstanceState);
		
		// We always deploy the UI as the progress bar is its primary function.
		initializeDownloadUI();
		
		// Cleanup runs before the delivery check, so the external files folder is prepared whether
		// or not a download follows.
		performObbTransitionCleanup();
		
		// If the expansion files are already delivered, start the game.
		if (!expansionFilesDelivered()) {
			try {
				Intent launchIntent = IgnitionOBBDownloaderActivity.this.getIntent();
				// The notification intent reopens this activity with the original launch action
				// and categories; CLEAR_TOP brings back the existing instance instead of stacking
				// another one.
				Intent intentToLaunchThisActivityFromNotification = new Intent(IgnitionOBBDownloaderActivity.this, this.getClass());
				
				intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
				
				if (launchIntent.getCategories() != null) {
					for (String category : launchIntent.getCategories()) {
						intentToLaunchThisActivityFromNotification.addCategory(category);
					}
				}
	
				// Build PendingIntent used to open this activity from
				// Notification
				PendingIntent pendingIntent = PendingIntent.getActivity(IgnitionOBBDownloaderActivity.this, 0, intentToLaunchThisActivityFromNotification,
						PendingIntent.FLAG_UPDATE_CURRENT);
				// Request to start the download
				int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, AndroidDownloaderService.class);
	
				// Any result other than NO_DOWNLOAD_REQUIRED means the service was started and
				// will report progress through the stub.
				if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
					// Display the Download UI
					initializeDownloadUI();
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
				e.printStackTrace();
			}
		} else {
			// Reached when every configured expansion file is present at its expected size.
			startNativeActivity();
		}
	}

	/**
	 * Connect the stub to our service on resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if (_downloaderClientStub != null) {
			_downloaderClientStub.connect(this);
		}
	}
	
	/**
	 * Connect the stub to our service on start.
	 */
	@Override
	protected void onStart() {
		// Connects before calling super, while onPause disconnects after super; the stub is
		// connected in both onStart and onResume and disconnected in both onPause and onStop.
		if (_downloaderClientStub != null) {
			_downloaderClientStub.connect(this);
		}
		
		super.onStart();
	}

	/**
	 * Disconnect the stub from our service on stop
	 */
	@Override
	protected void onStop() {
		if (_downloaderClientStub != null) {
			_downloaderClientStub.disconnect(this);
		}
		
		super.onStop();
	}

	/**
	 * Disconnect the stub from our service on pause
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		if (_downloaderClientStub != null) {
			_downloaderClientStub.disconnect(this);
		}
	}

	@Override
	public void onServiceConnected(Messenger m) {
		// Wraps the service's messenger, then hands the stub's messenger back so the service can
		// send state and progress callbacks to this client.
		_remoteService = DownloaderServiceMarshaller.CreateProxy(m);
		_remoteService.onClientUpdated(_downloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		_averageSpeed.setText(getString(R.string.kilobytes_per_second,
				Helpers.getSpeedString(progress.mCurrentSpeed)));
		_timeRemaining.setText(getString(R.string.time_remaining,
				Helpers.getTimeRemaining(progress.mTimeRemaining)));

		// Byte counts are shifted right by 8 (divided by 256) to fit the int-based progress bar;
		// for example a 1,000,000-byte total with 500,000 done gives max 3906 and progress 1953.
		_progressBar.setMax((int) (progress.mOverallTotal >> 8));
		_progressBar.setProgress((int) (progress.mOverallProgress >> 8));
		// Integer percentage: 500,000 * 100 / 1,000,000 shows "50%".
		_progressPercent
				.setText(Long.toString(progress.mOverallProgress * 100
						/ progress.mOverallTotal)
						+ "%");
		_progressFraction
				.setText(Helpers.getDownloadProgressString(
						progress.mOverallProgress, progress.mOverallTotal));
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		setState(newState);
		// The dashboard defaults to visible, so the paused-by-request, roaming and SD-card cases
		// leave it shown.
		boolean showDashboard = true;
		boolean showCellMessage = false;
		boolean paused;
		boolean indeterminate;
		boolean showProgressFailure = false;
		
		switch (newState) {
		case IDownloaderClient.STATE_IDLE:
			// STATE_IDLE means the service is listening, so it's safe to start making calls via _remoteService.
		case IDownloaderClient.STATE_CONNECTING:
		case IDownloaderClient.STATE_FETCHING_URL:
			showDashboard = true;
			paused = false;
			indeterminate = true;
			break;
		case IDownloaderClient.STATE_DOWNLOADING:
			paused = false;
			showDashboard = true;
			indeterminate = false;
			break;
		case IDownloaderClient.STATE_FAILED_CANCELED:
		case IDownloaderClient.STATE_FAILED:
		case IDownloaderClient.STATE_FAILED_FETCHING_URL:
		case IDownloaderClient.STATE_FAILED_UNLICENSED:
			// Failure states hide the dashboard and raise a non-cancelable dialog whose OK button
			// finishes this activity.
			paused = true;
			showDashboard = false;
			indeterminate = false;
			showProgressFailure = true;
			break;
		case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
		case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
			showDashboard = false;
			paused = true;
			indeterminate = false;
			showCellMessage = true;
			break;

		case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
			paused = true;
			indeterminate = false;
			break;

		case IDownloaderClient.STATE_PAUSED_ROAMING:
		case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
			paused = true;
			indeterminate = false;
			break;
			
		case IDownloaderClient.STATE_COMPLETED:
			// Clears this app's notifications and launches the game; the return skips the
			// visibility and dialog updates below.
			_pauseButton.setVisibility(View.INVISIBLE);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
			startNativeActivity();
			return;
			
		default:
			// An unrecognized state is treated as paused with an indeterminate bar and a visible
			// dashboard.
			paused = true;
			indeterminate = true;
			showDashboard = true;
		}
		
		int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
		// Visibility is only set when it differs from the current value.
		if (_dashboard.getVisibility() != newDashboardVisibility) {
			_dashboard.setVisibility(newDashboardVisibility);
		}
		
		int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
		if (_cellMessage.getVisibility() != cellMessageVisibility) {
			_cellMessage.setVisibility(cellMessageVisibility);
		}

		_progressBar.setIndeterminate(indeterminate);
		
		if (showProgressFailure) {
			IgnitionOBBDownloaderActivity ourActivity = this;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
					.setMessage(
							getString(R.string.state_paused_network_unavailable))
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							ourActivity.finish();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		// The button's paused state is synced with the reported state, overriding the optimistic
		// toggle made in the click handler.
		setButtonPausedState(paused);
	}

	/**
	 * Shows the launch image for launch_image_delay_ms by sleeping on a background thread, then
	 * starts the native activity back on the UI thread.
	 */
	private class ShowLaunchImageTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected void onPreExecute() {
			setContentView(R.layout.launch_image);
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			try {
				Thread.sleep(getResources().getInteger(R.integer.launch_image_delay_ms));
			} catch(Exception e) {
				// An interrupted or failed sleep is only logged; the launch still goes ahead.
				Log.w("ALCHEMY", e);
			}
			
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			Intent launchIntent = new Intent(IgnitionOBBDownloaderActivity.this, TfbNativeActivity.class);
			// CLEAR_TASK together with NEW_TASK empties the current task, so pressing back from
			// the game does not return to this activity.
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(launchIntent);
			overridePendingTransition(R.anim.launch_image_delay_next, R.anim.launch_image_fade_out);
		}
		
	}
}
