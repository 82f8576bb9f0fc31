/*
 * Wraps the Amazon GameCircle client for this game. onResume starts the client with Whispersync
 * and Achievements enabled and fetches the Whispersync game-data map, onPause releases the client
 * and drops the map, and onDestroy shuts the client down. All shared state lives in static fields,
 * so every instance sees the same client, map and flags. The callbacks set agsClient,
 * agsInitializeFailed and agsWhisperSyncDisabled. The static save helpers read and write per-key
 * developer strings that hold int arrays in Arrays.toString form, such as "[3, 0, 12]", and they
 * need the map fetched first.
 */
package com.torvozo.rangers;

import android.app.Activity;
import android.util.Log;

import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.whispersync.FailReason;
import com.amazon.ags.api.whispersync.GameDataMap;
import com.amazon.ags.api.whispersync.WhispersyncEventListener;
import com.amazon.ags.api.whispersync.model.SyncableDeveloperString;

import java.util.Arrays;
import java.util.EnumSet;

public class TfbAmazonGameCircle
{
	private final static String APPLICATION_KEY = "YOUR_AMAZON_APPLICATION_KEY";
	
	/*Amazon Game Circle Client Object*/
	public static AmazonGamesClient agsClient = null;
	
	/*Set when Amazon Game Circle fails to initialize*/
	public static boolean agsInitializeFailed = false;
	
	/*Selecting AmazonGames features to enable in GameCircle*/
	private EnumSet<AmazonGamesFeature> gameFeatures = EnumSet.of(AmazonGamesFeature.Whispersync, AmazonGamesFeature.Achievements);
	
	/*our callback for when GameCircle has initialized*/
	public AmazonGamesCallback agsCallback = new AmazonGamesCallback() 
    {
		// Raises agsInitializeFailed, which amazonGameCircleFailedToInitialize reports; nothing in
		// this class clears it again, so it stays true even if a later onResume succeeds.
		@Override
		public void onServiceNotReady(AmazonGamesStatus status) 
		{
			Log.i("TfbAmazonGameCircle", "Whispersync - Amazon Game Circle Initialization Failed!!");
			Log.i("TfbAmazonGameCircle", "Whispersync - Failure reason: " + status.name());
			
			agsInitializeFailed = true;
		}
		
		// Stores the ready client in the shared static field, which makes isAmazonGameCircleReady
		// true and lets awardAchievement submit. The Whispersync listener is attached only here,
		// so sync events arrive only after the service is ready.
		@Override
		public void onServiceReady(AmazonGamesClient amazonGamesClient) 
		{
			Log.i("TfbAmazonGameCircle", "Whispersync - Amazon Game Circle Initialized!!");
			
			//save our game client
			agsClient = amazonGamesClient;
			
			/*This is where we set the whispersync event listener*/
			AmazonGamesClient.getWhispersyncClient().setWhispersyncEventListener(whisperSyncEventListener);
		}
	};
	
	/*our whispersync event listener*/
	public WhispersyncEventListener whisperSyncEventListener = new WhispersyncEventListener() 
    {
		
		@Override
        public void onAlreadySynchronized() 
		{
			Log.i("TfbAmazonGameCircle", "Whispersync - onAlreadySynchronized");
		}
		
		/*Local data has been uploaded to the cloud*/
		@Override
        public void onDataUploadedToCloud() 
		{
			Log.i("TfbAmazonGameCircle", "Whispersync - Amazon Game Circle Cloud Data Uploaded!!");
		}
		
		/* Gets called after local data successfully written to disk */
		@Override
        public void onDiskWriteComplete() 
		{
			Log.i("TfbAmazonGameCircle", "Whispersync - onDiskWriteComplete");
		}
		
		@Override
        public void onFirstSynchronize() 
		{
			Log.i("TfbAmazonGameCircle", "Whispersync - onFirstSynchronize");
		}
		
		/*New data synchronized from Cloud.*/
		@Override
        public void onNewCloudData() 
		{
			Log.i("TfbAmazonGameCircle", "Whispersync - Amazon Game Circle New Cloud Data Found!!");
		}
		
		/*Synchronization failed. Retry on client or service errors, remember when whispersync is disabled.*/
		@Override
        public void onSyncFailed(FailReason reason) 
		{
			Log.i("TfbAmazonGameCircle", "Whispersync - onSyncFailed: " + reason.name());
			
			// Client and service errors start a new synchronize call at once. A disabled
			// Whispersync instead sets agsWhisperSyncDisabled, after which
			// checkForGameDataConflicts always reports no conflict. Any other reason is only
			// logged.
			if(reason == FailReason.CLIENT_ERROR || reason == FailReason.SERVICE_ERROR)
            {
            	AmazonGamesClient.getWhispersyncClient().synchronize();
            }
            else if(reason == FailReason.WHISPERSYNC_DISABLED)
            {
            	agsWhisperSyncDisabled = true;
            }
		}
		
		@Override
        public void onThrottled() 
		{
			Log.i("TfbAmazonGameCircle", "Whispersync - onThrottled");
		}
    };
	
	/*GameDataMap Object*/
	private static GameDataMap gameDataMap = null;
	
	/*Set when a sync fails because whispersync is disabled*/
	public static boolean agsWhisperSyncDisabled = false;
	
	/**
	 * Maps the game's trophy numbers 200 to 217 to GameCircle achievement ids and reports each one
	 * as complete; for example, trophy 203 submits STT_Bird_Buddy at 100.0. Any other number, or a
	 * call made while agsClient is still null, does nothing.
	 */
	public static void awardAchievement(int trophy)
	{
		/*No point in submitting achievements if we are not ready!!*/
		if(agsClient != null)
		{
			// Stays null for any trophy number without a case, which skips the submit below.
			String achievementId = null;
			
			switch(trophy)
			{
			case 200:
				achievementId = "STT_Soda_Saver";
				break;
			case 201:
				achievementId = "STT_Now_YOU_Know_It_All";
				break;
			case 202:
				achievementId = "STT_Chompy_Champ";
				break;
			case 203:
				achievementId = "STT_Bird_Buddy";
				break;
			case 204:
				achievementId = "STT_Chef_Zeppelin";
				break;
			case 205:
				achievementId = "STT_Squid_Seeker";
				break;
			case 206:
				achievementId = "STT_Swamp_Survivor";
				break;
			case 207:
				achievementId = "STT_Dreamcatcher_Catcher";
				break;
			case 208:
				achievementId = "STT_Lumber_Liberator";
				break;
			case 209:
				achievementId = "STT_Aroma_Avenger";
				break;
			case 210:
				achievementId = "STT_Krankcase_Kapturer";
				break;
			case 211:
				achievementId = "STT_Clock_Crusader";
				break;
			case 212:
				achievementId = "STT_Back_From_The_Future";
				break;
			case 213:
				achievementId = "STT_Rocket_Recoverer";
				break;
			case 214:
				achievementId = "STT_Squadron_Star";
				break;
			case 215:
				achievementId = "STT_Desert_Dominator";
				break;
			case 216:
				achievementId = "STT_Royal_Flusher";
				break;
			case 217:
				achievementId = "STT_Kaos_Komeuppence";
				break;
			}
			
			/*submit the achievement progress*/
			if(achievementId != null)
			{
				Log.i("TfbAmazonGameCircle", "Awarding achievement id: " + achievementId);
				// Progress is given as a percentage, so 100.0f marks the achievement fully earned
				// rather than partly advanced.
				agsClient.getAchievementsClient().updateProgress(achievementId, 100.0f);
			}
		}
	}
	
	public static boolean amazonGameCircleFailedToInitialize()
	{
		return agsInitializeFailed;
	}
	
	/**
	 * True once onServiceReady has stored a client. onPause releases the client and clears the
	 * field, so the result is false until the client is ready again after onResume.
	 */
	public static boolean isAmazonGameCircleReady()
	{
		if(agsClient != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Tracks the game-data map, not the client. It is true from onResume until onPause, and the
	 * save helpers below call methods on the map, so callers should check this first.
	 */
	public static boolean isWhisperSyncReady()
	{
		if(gameDataMap != null)
		{
			return true;
		}
		
		return false;
	}
	
	/*check if both local and cloud data exist for the selected key*/
	public static boolean checkForGameDataConflicts(String key)
	{
		// Counts a conflict whenever both a local and a cloud value exist, without asking
		// inConflict(). Once Whispersync is known to be disabled, it returns false whatever the
		// values are.
		SyncableDeveloperString gameDataString = gameDataMap.getDeveloperString(key);
		
		Log.i("TfbAmazonGameCircle", "Whispersync - checkForGameDataConflicts Found data for: " + key);
		
		if(!agsWhisperSyncDisabled)
		{
			/*if we have conflicting data then we return true*/
			if(gameDataString.getValue() != null && gameDataString.getCloudValue() != null)
			{
				Log.i("TfbAmazonGameCircle", "Whispersync - checkForGameDataConflicts found a conflict");
				return true;
			}
			else
			{
				return false;
			}
		}
		
		return false;
	}
	
	/*check if the game data for the selected key contains saved data*/
	public static boolean checkGameData(String key)
	{
		// The conflict check here only logs. The result is true when either side is non-null, so a
		// key that has only a cloud value still counts as having saved data.
		SyncableDeveloperString gameDataString = gameDataMap.getDeveloperString(key);
		
		Log.i("TfbAmazonGameCircle", "Whispersync - checkGameData Found data for: " + key);
		
		if(gameDataString.inConflict())
		{
			Log.i("TfbAmazonGameCircle", "Whispersync - checkGameData found a conflict");
		}
		else
		{
			Log.i("TfbAmazonGameCircle", "Whispersync - checkGameData no conflict");
		}
		
		Log.i("TfbAmazonGameCircle", "Whispersync - Local Value: " + gameDataString.getValue());
		Log.i("TfbAmazonGameCircle", "Whispersync - Cloud Value: " + gameDataString.getCloudValue());
		
		if(gameDataString.getValue() != null || gameDataString.getCloudValue() != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/*clear the data for the selected key and synchronize*/
	public static void clearGameData(String key)
	{
		/*read our current values*/
		SyncableDeveloperString gameDataString = gameDataMap.getDeveloperString(key);
		
		// Clears only the local value. readGameData treats a null local value as missing and falls
		// back to the cloud value, if there is one. The synchronize call asks for the change to be
		// sent.
		Log.i("TfbAmazonGameCircle", "Whispersync - clearGameData Found data for: " + key);
		
		/*clear the value*/
		gameDataString.setValue(null);
		
		/*send for sync*/
		AmazonGamesClient.getWhispersyncClient().synchronize();
	}
	
	/*return the requested data (based on the key) for the selected key*/
	public static int[] getGameData(String key, boolean useCloudData)
	{
		/*get our data string from the key*/
		SyncableDeveloperString gameDataString = gameDataMap.getDeveloperString(key);
		
		// Reads only the side the caller picks, with no fallback, and returns null when that side
		// is empty. Parsing strips the brackets and all whitespace, then splits on commas, so "[3,
		// 0, 12]" becomes {3, 0, 12}.
		Log.i("TfbAmazonGameCircle", "Whispersync - getGameData Found data for: " + key);
		
		/*read our current values*/
		String localData = gameDataString.getValue();
		
		/*are we reading local or cloud data*/
		if(useCloudData)
		{
			Log.i("TfbAmazonGameCircle", "Whispersync - getGameData Reading Cloud Data");
			localData = gameDataString.getCloudValue();
		}
		else
		{
			Log.i("TfbAmazonGameCircle", "Whispersync - getGameData Reading Local Data");
		}
		
		/*if we have data we burst it out in to our int array*/
		int[] localDataInt = null;
		
		if(localData != null)
		{
			Log.i("TfbAmazonGameCircle", "Whispersync - getGameData Reading Value: " + localData);
			
			/*remove the brackets from the start and end of the string*/
			String valuesString = localData.replaceAll("\\[", "").replaceAll("\\]", "");
			
			/*remove the white space from the string*/
			valuesString = valuesString.replaceAll("\\s+","");
			
			/*Split the String*/
			String[] valuesStringArray = valuesString.split(",");
			
			/*create an int array from the string array*/
			
			/*create a size for the array*/
			localDataInt = new int[valuesStringArray.length];
			
			for(int i = 0; i < valuesStringArray.length; i++)
			{
				// A stored "[]" leaves one empty piece after the split, and Integer.parseInt
				// rejects it with NumberFormatException; any non-numeric piece does the same, and
				// the exception leaves this method.
				localDataInt[i] = Integer.parseInt(valuesStringArray[i]);
			}
		}
		else
		{
			Log.i("TfbAmazonGameCircle", "Whispersync - getGameData No data found for: " + key);
		}
		
		return localDataInt;
	}
	
	/*return the requested data (based on the key) for the selected key*/
	public static int[] readGameData(String key)
	{
		/*read our current values*/
		SyncableDeveloperString gameDataString = gameDataMap.getDeveloperString(key);
		
		// Unlike getGameData, this prefers the local value and falls back to the cloud value when
		// the local one is null or blank. A conflict is only logged here, never resolved.
		Log.i("TfbAmazonGameCircle", "Whispersync - readGameData Found data for: " + key);
		
		if(gameDataString.inConflict())
		{
			Log.i("TfbAmazonGameCircle", "Whispersync - readGameData found a conflict");
			Log.i("TfbAmazonGameCircle", "Whispersync - Local Value: " + gameDataString.getValue());
			Log.i("TfbAmazonGameCircle", "Whispersync - Cloud Value: " + gameDataString.getCloudValue());
		}
		
		/*get our data string from the key*/
		String localData = gameDataString.getValue();
		
		/*if our value string is null or empty use our cloud data instead*/
		if(localData == null || localData.trim().equals(""))
		{
			// The cloud value may be null too, which leads to the null return below.
			localData = gameDataString.getCloudValue();
		}
		
		/*if we have data we burst it out in to our int array*/
		int[] localDataInt = null;
		
		if(localData != null)
		{
			Log.i("TfbAmazonGameCircle", "Whispersync - Reading Value: " + localData);
			
			/*remove the brackets from the start and end of the string*/
			String valuesString = localData.replaceAll("\\[", "").replaceAll("\\]", "");
			
			/*remove the white space from the string*/
			valuesString = valuesString.replaceAll("\\s+","");
			
			/*Split the String*/
			String[] valuesStringArray = valuesString.split(",");
			
			/*create an int array from the string array*/
			
			/*create a size for the array*/
			localDataInt = new int[valuesStringArray.length];
			
			for(int i = 0; i < valuesStringArray.length; i++)
			{
				// Parsing matches getGameData: "[5,7]" yields {5, 7}, and an empty or non-numeric
				// piece throws NumberFormatException.
				localDataInt[i] = Integer.parseInt(valuesStringArray[i]);
			}
		}
		else
		{
			Log.i("TfbAmazonGameCircle", "Whispersync - No data found for: " + key);
		}
		
		// Null means neither side held data, so callers must check for it before indexing.
		return localDataInt;
	}
	
	/*resolve the conflicting data for the selected key using the specified game data slot*/
	public static void resolveGameData(String key, int playerGameDataSlotIndex, boolean keepCloudData)
	{
		/*build the key for the selected slot*/
		String playerIdString = key + (playerGameDataSlotIndex + 1);
		// Slot indexes start at zero but the stored keys are numbered from one, so key "slot" with
		// index 0 resolves "slot1". Keeping cloud data copies it over the local value; otherwise
		// the local value is written back as it is. markAsResolved then clears the conflict in
		// both cases.
		SyncableDeveloperString playerIdSyncableDeveloperString = gameDataMap.getDeveloperString(playerIdString);
		
		Log.i("TfbAmazonGameCircle", "Whispersync - resolveGameData Found data for: " + playerIdString);
		
		if(keepCloudData)
		{
			Log.i("TfbAmazonGameCircle", "Whispersync - resolveGameData Resolved with Cloud Data");
			
			/*if we are keeping cloud data then we copy it to the local data*/
			playerIdSyncableDeveloperString.setValue(playerIdSyncableDeveloperString.getCloudValue());
		}
		else
		{
			Log.i("TfbAmazonGameCircle", "Whispersync - resolveGameData Resolved with Local Data");
			
			/*re-set the local data*/
			playerIdSyncableDeveloperString.setValue(playerIdSyncableDeveloperString.getValue());
		}
		
		/*resolve the conflict for the data*/
		playerIdSyncableDeveloperString.markAsResolved();
	}
	
	/*set the data for the selected slot*/
	public static void writeGameData(String key, int[] saveData)
	{
		/*get our data string from the key*/
		SyncableDeveloperString syncableDeveloperString = gameDataMap.getDeveloperString(key);
		
		// Stores the array as Arrays.toString text, so {3, 0, 12} becomes "[3, 0, 12]", the form
		// that getGameData and readGameData parse back. A null array is stored as the text "null".
		// A conflict is only logged and the write still goes ahead, and no synchronize call is
		// made here.
		Log.i("TfbAmazonGameCircle", "Whispersync - writeGameData Found data for: " + key);
		
		/*conflict check*/
		if(syncableDeveloperString.inConflict())
		{
			Log.i("TfbAmazonGameCircle", "Whispersync - writeGameData found a conflict");
			Log.i("TfbAmazonGameCircle", "Whispersync - Local Value: " + syncableDeveloperString.getValue());
			Log.i("TfbAmazonGameCircle", "Whispersync - Cloud Value: " + syncableDeveloperString.getCloudValue());
		}
		else
		{
			Log.i("TfbAmazonGameCircle", "Whispersync - writeGameData no conflict");
		}
		
		/*write local data for a key to the syncableDeveloperString*/
		String valueString = Arrays.toString(saveData);
		Log.i("TfbAmazonGameCircle", "Whispersync - Setting Value To: " + valueString);
		syncableDeveloperString.setValue(valueString);
	}

	/**
	 * The Activity argument is not used; onResume takes the activity it needs.
	 */
	public TfbAmazonGameCircle( Activity activity)
	{
		
	}
	
	public void onDestroy()
	{
		AmazonGamesClient.shutdown();
	}
	
	/**
	 * Releases the client only when onServiceReady has stored one, and clears the agsClient field;
	 * onResume's initialization stores a client again.
	 */
	public void onPause()
	{	
		/*release our game circle object*/
		if(agsClient != null)
		{
			AmazonGamesClient.release();
			agsClient = null;
		}
		
		/*clear our gamedata map - it is fetched again on resume */
		gameDataMap = null;
	}
	
	/**
	 * Initialization finishes through agsCallback, while the map is fetched at once in the next
	 * step, so isWhisperSyncReady can be true before agsClient is set.
	 */
	public void onResume( Activity activity )
	{
		/*Initialize our client*/
		AmazonGamesClient.initialize(activity, agsCallback, gameFeatures);
		
		/*Grab our gamemap reference*/
		gameDataMap = AmazonGamesClient.getWhispersyncClient().getGameData();
	}
}
