/*
 * Keeps credential cookies in a file under a public external storage directory so they can be read
 * back later and offered to the user for logon. Cookies come from the parent's cookie iterator and
 * are written as a sequence of serialized strings, one per cookie, using SharedPersistentCookie's
 * conversion. Reading reverses this and accepts only String objects during deserialization. The
 * file counts as expired one month after its last modification, and is then emptied on read; the
 * prompt copies saved cookies back into the parent once the user agrees.
 */
package com.alrono.bedrock.utility;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.alrono.bedrock.BedrockInterface;
import com.alrono.bedrock.wrapper.BedrockWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.impl.cookie.BasicClientCookie;

@SuppressLint("DefaultLocale")
public class brSharedCredentials
{
    /**
     * Directory name passed to the public external storage lookup; the file below lives inside it.
     */
    private static final String kExternalStoragePathForSavedCookies = "Activate";
	private static final String kSharedFileForSavedCookies = "crossapp.bin";
	
	private BedrockInterface m_parent;
	
	public brSharedCredentials(BedrockInterface parent)
	{	
		m_parent = parent;
	}
	
	/**
	 * Returns null when the file is unavailable, empty or expired; otherwise a list, which is
	 * empty or partial if reading stops on an exception, since cookies read before the failure are
	 * kept. Strings that convert to null are skipped.
	 */
	private ArrayList<SharedPersistentCookie> getCredentialCookiesFromSavedCookies()
	{
		File savedCookiesFile = getSavedCookiesFile();
		
		if (savedCookiesFile == null || !savedCookiesFile.exists() || savedCookiesFile.length() == 0)
		{
			return null;
		}

        // Each save rewrites the file and resets its modified time, so the month restarts; a file
        // last modified on the 10th of one month expires after the 10th of the next.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(savedCookiesFile.lastModified()));
        cal.add(Calendar.MONTH, 1);

        if (cal.getTime().before(new Date()))
        {
            // Credentials have expired. Delete them and don't return anything.
            deleteCredentialsFromSavedCookies();
            return null;
        }
		
		ArrayList<SharedPersistentCookie> credentialCookies = new ArrayList<SharedPersistentCookie>();
		 
		try (FileInputStream fis = new FileInputStream(savedCookiesFile);
			ObjectInputStream ois = new ObjectInputStream(fis)
			{
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					// Any class other than String throws here; the exception is caught below as an
					// IOException and reading ends with the cookies gathered so far.
					if (!String.class.getName().equals(desc.getName()))
					{
						throw new InvalidClassException(desc.getName(), "Unexpected class in saved cookies file");
					}
					return super.resolveClass(desc);
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
				{
					throw new InvalidClassException("Unexpected proxy class in saved cookies file");
				}
			})
		{
			// Reads one string per cookie until the underlying file stream reports no bytes left.
			while (fis.available() > 0)
			{
				String readString = (String)ois.readObject();
				SharedPersistentCookie cookie = SharedPersistentCookie.convertEncryptedSerializedStringToCookie(readString);
				if (cookie != null)
				{
					credentialCookies.add(cookie);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (StreamCorruptedException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
				
		return credentialCookies;
	}

    /**
     * Returns null when storage is not mounted for reading and writing, or when the directory or
     * file cannot be made; a missing file is created empty, which the reader treats as no
     * credentials.
     */
    private File getSavedCookiesFile()
    {
        // Check that external storage is available for both reading and writing. 
        String externalStorageState = Environment.getExternalStorageState();
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState);
        if (!externalStorageAvailable)
        {
            return null;
        }

		File publicDirectory = Environment.getExternalStoragePublicDirectory(kExternalStoragePathForSavedCookies);
		// The result of mkdirs is ignored; the check below decides whether the directory is
		// usable.
		publicDirectory.mkdirs();

        if (!publicDirectory.exists() || !publicDirectory.isDirectory())
        {
            Log.e("BedrockInterface", "Failed to create external storage directory " + kExternalStoragePathForSavedCookies + " for saved cookies");
            return null;
        }

        File savedCookiesFile = new File(publicDirectory, kSharedFileForSavedCookies);

        if (!savedCookiesFile.exists())
        {
            try
            {
                savedCookiesFile.createNewFile();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                Log.e("BedrockInterface", "Failed to create saved cookies file " + kSharedFileForSavedCookies + " in external storage directory " + kExternalStoragePathForSavedCookies);
                return null;
            }
        }

        return savedCookiesFile;
    }

	/**
	 * Replaces the whole file with the given cookies in list order; an empty list leaves only the
	 * object stream header. Write errors are only printed.
	 */
	private void setCredentialCookiesInSavedCookies(ArrayList<SharedPersistentCookie> credentialCookies)
	{
		File savedCookiesFile = getSavedCookiesFile();

		if (savedCookiesFile == null || !savedCookiesFile.exists())
		{
            Log.e("BedrockInterface", "Unable to save cookies. Couldn't get saved cookies file");
			return;
		}
		
		try (FileOutputStream fos = new FileOutputStream(savedCookiesFile);
			ObjectOutputStream oos = new ObjectOutputStream(fos))
		{
			for(SharedPersistentCookie cookie : credentialCookies)
			{
				oos.writeObject(SharedPersistentCookie.convertCookieToSerializedEncryptedString(cookie));
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Empties the file rather than removing it.
	 */
	public void deleteCredentialsFromSavedCookies()
	{
		ArrayList<SharedPersistentCookie> emptyCookies = new ArrayList<SharedPersistentCookie>();
		setCredentialCookiesInSavedCookies(emptyCookies);
	}
	
	/**
	 * Returns the URL-decoded value of the first decodable DisplayName cookie, or an empty string
	 * when there is no file, no such cookie or decoding fails.
	 */
	public String getUsernameCredentialFromSavedCookies()
	{
		ArrayList<SharedPersistentCookie> credentialCookies = getCredentialCookiesFromSavedCookies();
		if (credentialCookies != null)
		{
			for(SharedPersistentCookie cookie : credentialCookies)
			{
				if (cookie.cookieName.contentEquals("DisplayName"))
				{
					try
					{
						return URLDecoder.decode(cookie.cookieValue, "UTF-8");
					}
					catch (UnsupportedEncodingException e)
					{
						Log.i("BedrockInterface", "DisplayName cookie unsupported encoding");
					}
				}
			}
		}
		return "";
	}
	
	public void promptUserToTransferCredentialsFromSavedCookies()
	{
		// The dialog must be built and shown on the UI thread, so all of the work runs inside this
		// Runnable.
		m_parent.getM_applicationActivity().runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				String title = m_parent.getLocalizedString("loc_CredentialsTransferTitle");
				// The saved username is read from the file when the dialog is built, not when this
				// method is called.
				String message = BedrockWrapper.brGetLocalizedStringWithArgument("loc_CredentialsTransferMessage", getUsernameCredentialFromSavedCookies());
				String allowButton = m_parent.getLocalizedString("loc_CredentialsTransferAllowButton");
				String cancelButton = m_parent.getLocalizedString("loc_CredentialsTransferCancelButton");			

				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(m_parent.getM_applicationActivity());
		  
				alertBuilder.setTitle(title);

				alertBuilder.setMessage(message);
				alertBuilder.setCancelable(true);
				alertBuilder.setPositiveButton(allowButton, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						// Cookies are copied into the parent before the registered logon is
						// handled and the success event is raised.
						transferCredentialsFromSavedCookies();
						BedrockWrapper.brHandleLogOnAsRegisteredUser();
						BedrockWrapper.brRaiseSharedCredentialLogOnEvent(true);
						dialog.cancel();
					}
				});

				alertBuilder.setNegativeButton(cancelButton, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						// Only this button reports a declined transfer; dismissing the cancelable
						// dialog in another way raises no event, since no cancel listener is set.
						BedrockWrapper.brRaiseSharedCredentialLogOnEvent(false);
						dialog.cancel();
					}
				});

				AlertDialog alertDialog = alertBuilder.create();

				alertDialog.show();
			}
			
		});
	}
	
	/**
	 * Changes the file only when a DisplayName cookie is already saved; otherwise nothing is
	 * written.
	 */
	public void setUsernameCredentialInSavedCookies(String username)
	{
		ArrayList<SharedPersistentCookie> credentialCookies = getCredentialCookiesFromSavedCookies();
		if (credentialCookies != null)
		{
			for(SharedPersistentCookie cookie : credentialCookies)
			{
				if (cookie.cookieName.contentEquals("DisplayName"))
				{
					// Stored encoded, as the cookie holds it and as getUsernameCredentialFromSavedCookies decodes it
					cookie.cookieValue = Uri.encode(username);
					setCredentialCookiesInSavedCookies(credentialCookies);
					return;
				}
			}
		}
	}
	
	/**
	 * Copies only the cookies the wrapper classes as credential cookies into the parent, keeping
	 * their domain and secure flag.
	 */
	public void transferCredentialsFromSavedCookies()
	{
		ArrayList<SharedPersistentCookie> credentialCookies = getCredentialCookiesFromSavedCookies();
		if (credentialCookies != null)
		{
			for (SharedPersistentCookie cookie : credentialCookies)
			{
				if (BedrockWrapper.brIsCredentialCookie(cookie.cookieName))
				{
					// A missing expiry date is passed as an empty string; otherwise the date's
					// default string form is passed.
					String formattedDate = (cookie.cookieExpiryDate != null ? cookie.cookieExpiryDate.toString() : "");
					m_parent.setCookieValue(cookie.cookieName, cookie.cookieValue, formattedDate, cookie.cookieDomain, cookie.cookieIsSecure);
				}
			}
		}
	}

	/**
	 * Overwrites the saved file with the parent's current credential cookies only, so when there
	 * are none the file ends up emptied.
	 */
	public void transferCredentialsToSavedCookies(String desiredCookie)
	{
		ArrayList<SharedPersistentCookie> credentialCookies = new ArrayList<SharedPersistentCookie>();
		
		// The iterator must be started here and ended after the loop; the returned count bounds
		// how many cookies are examined.
		int count = m_parent.beginCookieIterator();
		for (int i = 0; i < count; i++)
		{
			BasicClientCookie cookie = m_parent.getCurrentCookie();
			if (BedrockWrapper.brIsCredentialCookie(cookie.getName()))
			{
				SharedPersistentCookie sharedCookie = new SharedPersistentCookie();
				sharedCookie.initializeFromCookie(cookie);
				
				credentialCookies.add(sharedCookie);
			}
			// The current cookie is read before advancing; with a count of 3 and a zero returned
			// after the second advance, only two cookies are examined.
			int inext = m_parent.nextCookieIterator();
			if (inext == 0)
			{
				break;
			}

		}

		// Called on every path out of the loop, including the early break.
		m_parent.endCookieIterator();
		
		setCredentialCookiesInSavedCookies(credentialCookies);
	}

}
