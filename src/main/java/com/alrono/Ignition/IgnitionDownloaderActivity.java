/*
 * Gates the app's start on downloaded data. onCreate checks completion markers for the main
 * download file and every listed patch; if any is missing, it checks for a non-cellular network
 * and enough free space, starts the download service and builds a progress dashboard. The service
 * reports through the IDownloaderClient callbacks via a stub that onStart and onResume connect and
 * onPause and onStop disconnect. When nothing needs downloading, or STATE_UNZIP_COMPLETED
 * arrives, a launch image is shown for a configured delay before the native activity starts.
 * Network or space failures set flags that onStart turns into a dialog that finishes the
 * activity.
 */
package com.alrono.Ignition;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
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
import com.torvozo.downloader.PatchList;
import com.torvozo.downloader.impl.DownloadsDB;

import java.io.File;

public class IgnitionDownloaderActivity extends Activity implements
        IDownloaderClient {
    /**
     * Shows the launch image layout on the UI thread, sleeps for the configured delay on a
     * background thread, then starts the native activity on the UI thread; the Integer result
     * carries nothing.
     */
    private class ShowLaunchImageTask extends AsyncTask<Void, Void, Integer> {
         
        protected Integer doInBackground(Void... Unused) {           
            try {
                // A failed sleep or resource lookup is only logged, so the native activity still
                // starts after a shorter or no delay.
                Thread.sleep(getResources().getInteger(R.integer.launch_image_delay_ms));
            } catch(Exception e) {
                Log.w("ALCHEMY", e);
            }
            return 0;
        }
        
        protected void onPreExecute() {
            IgnitionDownloaderActivity.this.setContentView(R.layout.launch_image);
        }
        
        protected void onPostExecute(Integer Unused) {
            Intent intent = new Intent(IgnitionDownloaderActivity.this, TfbNativeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            IgnitionDownloaderActivity.this.startActivity(intent);
            // Called right after startActivity so the launch-image enter and exit animations
            // replace the default transition.
            IgnitionDownloaderActivity.this.overridePendingTransition(R.anim.launch_image_delay_next, R.anim.launch_image_fade_out);
        }
    }

    private TextView _statusText;
    private TextView _progressFraction;
    private TextView _progressPercent;
    private TextView _averageSpeed;
    private TextView _timeRemaining;
    private ProgressBar _progressBar;
    private View _dashboard;
    private View _cellMessage;
    private Button _pauseButton;
    private Button _wiFiSettingsButton;
    /**
     * Mirrors what the pause button shows; setButtonPausedState is its only writer, and the click
     * handler uses it to choose continue or pause.
     */
    private boolean _statePaused;
    /**
     * Set by downloadFilesDelivered from the main download file's marker only; when true,
     * haveEnoughFreeSpace skips the storage measurement.
     */
    private boolean _ignoreFreeSpaceCheck;
    /**
     * Static, so the last value outlives this instance; onCreate writes it directly
     * (STATE_COMPLETED, STATE_IDLE or STATE_FAILED_CANCELED), and setState refreshes the status
     * text only when the value changes.
     */
    public static int _state;
    /**
     * The three error flags are set in onCreate and read in onStart, which shows one dialog for
     * the first flag found, checking no-network before cellular before free space.
     */
    private boolean _cellularErrorState;
    private boolean _noNetworkErrorState;
    private boolean _freeSpaceErrorState;

    /**
     * Stays null until onServiceConnected supplies the proxy that the pause and cellular buttons
     * call.
     */
    private IDownloaderService _remoteService;
    /**
     * Created only by initializeDownloadUI; when no download was started it stays null and the
     * lifecycle methods skip connect and disconnect.
     */
    private IStub _downloaderClientStub;
    /**
     * Taken only while starting a download in onCreate, and released in onStop or in onCreate's
     * launch branch, which also clear this flag.
     */
    private boolean _wakeLockActive = false;
    private PowerManager.WakeLock _wakeLock = null;
    /**
     * High-performance Wi-Fi lock acquired in onCreate and onResume and released in onPause; it is
     * not reference-counted, so one release drops it however often it was acquired.
     */
    private WifiManager.WifiLock _lock;

    /**
     * Creates the client stub bound to AndroidDownloaderService, inflates the download layout and
     * wires the buttons. onCreate calls it only after the service was started, and the views used
     * by the progress and state callbacks exist only after it runs.
     */
    private void initializeDownloadUI() {
        _downloaderClientStub = DownloaderClientMarshaller.CreateStub(
                this, AndroidDownloaderService.class);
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
            public void onClick(View v) {
                // Until the service has connected there is nothing to pause or resume.
                if (_remoteService == null) {
                    return;
                }
                // When paused, continuing also reconnects the stub so callbacks resume; in both
                // branches the button then flips to the opposite state.
                if (_statePaused) {
                    _remoteService.requestContinueDownload();
                    if (_downloaderClientStub != null) {
                        _downloaderClientStub.connect(IgnitionDownloaderActivity.this);
                    }
                } else {
                    _remoteService.requestPauseDownload();
                }
                setButtonPausedState(!_statePaused);
            }
        });

        _wiFiSettingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the system Wi-Fi settings so the user can join a non-cellular network.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        Button resumeOnCell = (Button) findViewById(R.id.resumeOverCellular);
        resumeOnCell.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // allow the download to continue over cellular
                _remoteService
                        .setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                _remoteService.requestContinueDownload();
                // The cellular prompt is hidden at once rather than waiting for the next state
                // callback.
                _cellMessage.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Keeps the paused flag and button label together: paused shows the resume text, otherwise the
     * pause text.
     */
    private void setButtonPausedState(boolean paused) {
        _statePaused = paused;
        int stringResourceID = paused ? R.string.text_button_resume
                : R.string.text_button_pause;
        _pauseButton.setText(stringResourceID);
    }


    /**
     * Skips the update when the state is unchanged; since onCreate stores STATE_IDLE in _state
     * before any callback, a first callback with STATE_IDLE leaves the status text as the layout
     * set it.
     */
    private void setState(int newState) {
        if (_state != newState) {
            _state = newState;
            _statusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
        }
    }

    private void startNativeActivity() {
        new ShowLaunchImageTask().execute();
    }

    /**
     * Returns true only when the main download file and every patch-list entry have completion
     * markers. The loop stops at the first missing one: with three patches and the second missing,
     * it checks patches 0 and 1 and returns false. Each check deletes leftovers through
     * isFileDelivered.
     */
    boolean downloadFilesDelivered() {
            
        String destinationPath = Helpers.getUnzipFilePath(this);
        File f = new File(destinationPath);
        // The condition reduces to a missing path; mkdirs also creates any missing parent
        // directories.
        if (!f.exists() && !f.isDirectory()) {
            f.mkdirs();
        }
      
        // Only the main file's result decides whether the free-space check is skipped; patch
        // results do not affect it.
        _ignoreFreeSpaceCheck = isFileDelivered(getString(R.string.download_files));
        boolean allDelivered = _ignoreFreeSpaceCheck;

        String assetDeliveryList = getString(R.string.patch_data_list);
        PatchList patchList = new PatchList(assetDeliveryList);

        for (int i = 0, count = patchList.getPatchEntryCount(); allDelivered && i < count; ++i) {
			allDelivered = isFileDelivered(patchList.getPatchEntryFileName(i));
        }
        return allDelivered;
    }
 
    /**
     * Returns the installed package's versionCode, or 0 when the package lookup fails.
     */
    int getVersion() {
        int versionCode = 0;
        try {
            versionCode = getPackageManager ().getPackageInfo (getPackageName (), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w ("ALCHEMY", e);
        }
        return versionCode;
    }

    /**
     * Compares usable external storage in whole megabytes against the configured minimum,
     * requiring strictly more: 3,221,225,472 bytes becomes 3072 MB, which passes a minimum of 2000
     * but not 3072. It returns true without measuring when the main file was delivered, so
     * downloadFilesDelivered must run first.
     */
    public boolean haveEnoughFreeSpace() {          
         if (!_ignoreFreeSpaceCheck)
         {
                 int minimumRequiredMB=getResources().getInteger(R.integer.required_free_megabytes);
                 long calculatedFreeSpace = Environment.getExternalStorageDirectory().getUsableSpace();
                 // Two integer divisions truncate, so 1,572,863 bytes counts as 1 MB.
                 calculatedFreeSpace= calculatedFreeSpace/1024/1024;
                 return ((int)calculatedFreeSpace)>minimumRequiredMB;
         }
         return true;
    }

    /**
     * Returns true for Wi-Fi and any other type not handled below, and for mobile subtypes outside
     * the list. The listed mobile subtypes and WiMAX return false. A missing connectivity service
     * or no active network also returns false and sets _noNetworkErrorState, which onStart checks
     * before the cellular flag.
     */
    public boolean haveNonCellularConnection() {
        boolean nonCellular;
        ConnectivityManager connManager = (ConnectivityManager)getSystemService(Activity.CONNECTIVITY_SERVICE);

        if (connManager == null) {
            Log.w("LVLDL", "couldn't get connectivity manager to poll network state");
            _noNetworkErrorState = true;
            nonCellular = false;
        } else {
            NetworkInfo network = connManager.getActiveNetworkInfo();

            if (network == null) {
                Log.w("LVLDL", "no active network");
                _noNetworkErrorState = true;
                nonCellular = false;
            } else {
                switch (network.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                        switch(network.getSubtype()) {
                            //  These are all type mobile.
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                            case TelephonyManager.NETWORK_TYPE_LTE:
                                nonCellular = false;
                            break;
                            // A mobile subtype outside this list, including an unknown one, counts
                            // as non-cellular.
                            default:
                                nonCellular = true;
                            break;
                        }
                    break;
                    // WiMAX is handled the same as the listed cellular subtypes.
                    case ConnectivityManager.TYPE_WIMAX:
                        nonCellular = false;
                    break;
                    default:
                        nonCellular = true;
                    break;
                }
            }
        }

        return nonCellular;
    }


    /**
     * Treats a file as delivered when '<unzip path><name>.complete' exists; the path is plain
     * concatenation, so the unzip path must end with a separator. When the marker exists, the file
     * of that name and its '.tmp' sibling are deleted. The result only tells whether the marker
     * was found.
     */
    boolean isFileDelivered(final String filename) {
        String destinationPath = Helpers.getUnzipFilePath(this);
        destinationPath += filename + ".complete";
        File f = new File(destinationPath);
        boolean fileTested = f.exists();
        if (fileTested) {
            destinationPath = Helpers.getUnzipFilePath(this) + filename;
            f = new File(destinationPath);
            if (f.exists()) {
                  f.delete();
            }
            destinationPath += ".tmp";
            f = new File(destinationPath);
            if (f.exists()) {
                 f.delete();
            }
        }
        return fileTested;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("ALCHEMY", "**************** IgnitionDownloaderActivity onCreate ****************");
        super.onCreate(savedInstanceState);
        
        Log.d("WIFI", "Acquiring WifiLock.");
        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Acquired before the delivery checks on every path onCreate takes; onPause releases it
        // and onResume acquires it again.
        _lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Tablet2014_WIFI_LOCK_TEST");
        _lock.setReferenceCounted(false);
        _lock.acquire();
        // STATE_COMPLETED is the value that, if still set at the end, launches the native
        // activity; the download and error branches overwrite it.
        _state = IDownloaderClient.STATE_COMPLETED;
        _cellularErrorState = false;
        _freeSpaceErrorState = false;
        _noNetworkErrorState = false;
        
        // Done on every launch, before deciding whether a download is needed.
        DownloadsDB.getDB(this).updateStatus(0);
        
        // Order matters: downloadFilesDelivered sets _ignoreFreeSpaceCheck, which
        // haveEnoughFreeSpace reads two steps later.
        if (!downloadFilesDelivered()) {
            if (haveNonCellularConnection() == true) {
                if (haveEnoughFreeSpace() == true) {
                    try {
                        String destinationPath = Helpers.getUnzipFilePath(this);
                        File f = new File(destinationPath);
                        // Repeats the directory creation from downloadFilesDelivered; any
                        // exception is printed and the download setup still proceeds.
                        if (!f.isDirectory()) {
                            f.mkdirs();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
                        // Keeps the screen dimly on during the download; onStop releases it, or
                        // the launch branch below when the service was not started.
                        _wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "IgnitionDownloader");
                        _wakeLock.acquire();
                        _wakeLockActive = true;
                        Intent launchIntent = getIntent();
                        // The notification's PendingIntent reopens this activity with the launch
                        // intent's action and categories, and FLAG_UPDATE_CURRENT refreshes an
                        // earlier one with request code 0.
                        Intent intentToLaunchMainActivityFromNotification = new Intent(this, this.getClass());
                        intentToLaunchMainActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intentToLaunchMainActivityFromNotification.setAction(launchIntent.getAction());
                        if (launchIntent.getCategories() != null) {
                            for (String category : launchIntent.getCategories()) {
                                intentToLaunchMainActivityFromNotification.addCategory(category);
                            }
                        }
                        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentToLaunchMainActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);
                        // Any other result means the service was started, so the dashboard is
                        // built and _state moves to STATE_IDLE. NO_DOWNLOAD_REQUIRED leaves
                        // _state at STATE_COMPLETED, and the native activity is launched below.
                        if (DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, AndroidDownloaderService.class)
                                != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                            initializeDownloadUI();
                            _state = IDownloaderClient.STATE_IDLE;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Error branches store STATE_FAILED_CANCELED so the launch check below
                    // fails; onStart then shows the matching dialog.
                    _freeSpaceErrorState = true;
                    _state = IDownloaderClient.STATE_FAILED_CANCELED;
                }
            } else {
                // Reached both for a cellular-only network and for no network at all; in the
                // latter case _noNetworkErrorState is also set, and its dialog takes precedence in
                // onStart.
                _cellularErrorState = true;
                _state = IDownloaderClient.STATE_FAILED_CANCELED;
            }
        }
        // Reached when all files were delivered or the service was not started; the wake lock is
        // dropped, if held, before the launch image is shown.
        if (_state == IDownloaderClient.STATE_COMPLETED) {
            if (_wakeLockActive && _wakeLock != null) {
                _wakeLock.release();
                _wakeLockActive = false;
                _wakeLock = null;
            }
            startNativeActivity();
        }
    }

    /**
     * Runs on each download progress report. Byte counts are shifted right by 8 (divided by 256)
     * so large totals fit the int progress bar: 4,294,967,296 bytes becomes a maximum of
     * 16,777,216.
     */
    public void onDownloadProgress(DownloadProgressInfo progress) {
        _averageSpeed.setText(getString(R.string.kilobytes_per_second, Helpers
                .getSpeedString(progress.mCurrentSpeed)));
        _timeRemaining.setText(getString(R.string.time_remaining, Helpers
                .getTimeRemaining(progress.mTimeRemaining)));

        _progressBar.setMax((int) (progress.mOverallTotal >> 8));
        _progressBar.setProgress((int) (progress.mOverallProgress >> 8));
        // The percentage multiplies in long arithmetic before dividing: 768,000 of 3,072,000 bytes
        // gives 76,800,000 / 3,072,000 = 25%.
        _progressPercent.setText(Long.toString(progress.mOverallProgress
                * 100 / progress.mOverallTotal)
                + "%");
        _progressFraction.setText(Helpers.getDownloadProgressString
                (progress.mOverallProgress,
                progress.mOverallTotal));
    }

    /**
     * Same display as onDownloadProgress, fed by unzip progress reports instead of download
     * reports.
     */
    public void onUnzipProgress(DownloadProgressInfo progress) {
        _averageSpeed.setText(getString(R.string.kilobytes_per_second, Helpers
                .getSpeedString(progress.mCurrentSpeed)));
        _timeRemaining.setText(getString(R.string.time_remaining, Helpers
                .getTimeRemaining(progress.mTimeRemaining)));

        _progressBar.setMax((int) (progress.mOverallTotal >> 8));
        _progressBar.setProgress((int) (progress.mOverallProgress >> 8));
        _progressPercent.setText(Long.toString(progress.mOverallProgress
                * 100 / progress.mOverallTotal)
                + "%");
        _progressFraction.setText(Helpers.getDownloadProgressString
                (progress.mOverallProgress,
                progress.mOverallTotal));
    }

    /**
     * Updates the status text, then picks dashboard visibility, cellular prompt visibility, paused
     * state and progress mode per state code. Unlisted codes take the default, a paused,
     * indeterminate dashboard. STATE_COMPLETED and STATE_UNZIP_COMPLETED return before the shared
     * updates below.
     */
    public void onDownloadStateChanged(final int newState) {
        setState(newState);
        boolean showDashboard = true;
        boolean showCellMessage = false;
        boolean paused = false;
        boolean indeterminate = true;
        boolean networkAvailabilityDialog = false;
        switch (newState) {
            // STATE_IDLE keeps the initial values: dashboard shown, not paused, indeterminate
            // progress.
            case IDownloaderClient.STATE_IDLE:
                break;
            case IDownloaderClient.STATE_FETCHING_URL:
            case IDownloaderClient.STATE_CONNECTING:
                showDashboard = true;
                paused = false;
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_DOWNLOADING:
                paused = false;
                showDashboard = true;
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_COMPLETED:
                // STATE_COMPLETED only hides the pause button and leaves every other view as it
                // was.
                _pauseButton.setVisibility(View.INVISIBLE);
                return;

            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                paused = true;
                showDashboard = false;
                indeterminate = false;
                // The failed states hide the dashboard and show a non-cancelable dialog
                // whose OK button finishes the activity.
                networkAvailabilityDialog = true;
                break;
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                showDashboard = false;
                paused = true;
                indeterminate = false;
                // The cellular permission states replace the dashboard with the prompt whose
                // button allows the download to continue over cellular.
                showCellMessage = true;
                break;

            // Pausing by request, like roaming and a missing SD card, keeps the dashboard, marks
            // the button paused and shows determinate progress.
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                paused = true;
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                paused = true;
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_UNZIP_COMPLETED:
               ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
               startNativeActivity();
               return;
            default:
                paused = true;
                indeterminate = true;
                showDashboard = true;
        }

        int newDashboardVisibility = showDashboard ? View.VISIBLE
                : View.GONE;
        if (_dashboard.getVisibility() != newDashboardVisibility) {
            _dashboard.setVisibility(newDashboardVisibility);
        }
        int cellMessageVisibility = showCellMessage ? View.VISIBLE
                : View.GONE;
        if (_cellMessage.getVisibility() != cellMessageVisibility) {
            _cellMessage.setVisibility(cellMessageVisibility);
        }

        _progressBar.setIndeterminate(indeterminate);

        if (networkAvailabilityDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            final Activity ourActivity = this;
            builder.setMessage(getString(R.string.state_paused_network_unavailable))
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ourActivity.finish();
                    }
                });
            builder.create().show();
        }

        // Runs last so the button label matches the chosen paused value in every case that reaches
        // here.
        setButtonPausedState(paused);
    }


    /**
     * Releases the Wi-Fi lock and detaches from the service while the activity is not in front;
     * onResume undoes both.
     */
    public void onPause() {
        super.onPause();
        Log.d("WIFI", "Release wifilock on suspend.");
        _lock.release();

        if (_downloaderClientStub != null) {
            _downloaderClientStub.disconnect(this);
        }
    }

    public void onResume() {
        super.onResume();
        Log.d("WIFI", "Acquire wifilock on resume.");
        _lock.acquire();

        if (_downloaderClientStub != null) {
            _downloaderClientStub.connect(this);
        }
    }

    /**
     * Called once the stub reaches the service: wraps the service's Messenger in a proxy and hands
     * the service this client's Messenger so progress and state callbacks reach this activity.
     * Relies on the stub created in initializeDownloadUI.
     */
    public void onServiceConnected(Messenger m) {
        _remoteService = DownloaderServiceMarshaller.CreateProxy(m);
        _remoteService.onClientUpdated(_downloaderClientStub.getMessenger());
    }

    /**
     * Runs after onCreate, so the flags it reads are already set. It shows at most one dialog,
     * checking no network, then cellular, then free space, and otherwise connects the stub if a
     * download was started. Each dialog finishes the activity when OK is pressed.
     */
    protected void onStart() {
        if (_noNetworkErrorState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            final Activity ourActivity = this;
            builder.setMessage(getString(R.string.state_paused_network_unavailable))
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ourActivity.finish();
                    }
                });
            builder.create().show();
         } else if (_cellularErrorState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            final Activity ourActivity = this;
            builder.setMessage(getString(R.string.error_cellular))
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ourActivity.finish();
                    }
                });
            builder.create().show();
        } else if (_freeSpaceErrorState) {
            // Measures free space again so the message shows current figures.
            int minimumRequiredMB = getResources().getInteger(R.integer.required_free_megabytes);
            long calculatedFreeSpace = Environment.getExternalStorageDirectory().getUsableSpace();
            calculatedFreeSpace = calculatedFreeSpace/1024/1024;
           
            String dialogMessageString = getString(R.string.error_freespace);
            // The template's '!' becomes the required megabytes and '@' the free megabytes: with a
            // template like 'need ! MB, have @ MB', 2000 and 1500 give 'need 2000 MB, have 1500
            // MB'. replaceAll treats both as regexes, in which neither character is special.
            dialogMessageString = dialogMessageString.replaceAll("!", Integer.toString(minimumRequiredMB));
            dialogMessageString = dialogMessageString.replaceAll("@", Integer.toString((int) calculatedFreeSpace));
            
             AlertDialog.Builder builder = new AlertDialog.Builder(this);

             final Activity ourActivity = this;
             builder.setMessage(dialogMessageString)
                 .setCancelable(false)
                 .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                         ourActivity.finish();
                     }
                 });
             builder.create().show();
         } else if (_downloaderClientStub != null) {
            _downloaderClientStub.connect(this);
        }

        super.onStart();
    }

    /**
     * Releases the download wake lock if still held and disconnects the stub; the Wi-Fi lock is
     * left to onPause.
     */
    protected void onStop() {
        if (_wakeLockActive && _wakeLock != null) {
            _wakeLock.release();
            _wakeLockActive = false;
            _wakeLock = null;
        }
        if (_downloaderClientStub != null) {
           _downloaderClientStub.disconnect(this);
        }
        super.onStop();
    }
}
