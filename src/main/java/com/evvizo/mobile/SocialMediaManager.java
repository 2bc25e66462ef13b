package com.evvizo.mobile;

import android.content.Context;
import android.util.Log;

import com.facebook.android.Facebook;
import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.mobile.environment.Environment;
import com.evvizo.mobile.environment.EnvironmentManager;

import java.io.IOException;

/**
 * Lazily created singleton that also owns the shared static Facebook client; getInstance() builds
 * that client only the first time it creates the instance.
 */
public class SocialMediaManager {

	private static final String LOGTAG = SocialMediaManager.class.getSimpleName();
	public static Facebook facebook;
	private static SocialMediaManager _instance = null;
	
	public static synchronized SocialMediaManager getInstance()
	{
		// Check for the instance of this Manager
		if ( _instance == null)
		{
			_instance = new SocialMediaManager();
			
			// Instantiate the base facebook object
			Environment re = EnvironmentManager.getInstance().getEnvironment();
			// With no current environment, facebook keeps its previous value, which is null if it
			// was never set.
			if ( re != null)
			{
				facebook = new Facebook(re.getFacebookAppId());
			}
		}
		
		return _instance;
	}
	
	/**
	 * Rebuilds the Facebook client from the current environment's app ID without touching the
	 * singleton instance.
	 */
	public static synchronized void forceFBAppIDRefresh()
	{
		// Instantiate the base facebook object
		Environment re = EnvironmentManager.getInstance().getEnvironment();
		if ( re != null)
		{
			facebook = new Facebook(re.getFacebookAppId());
		}
	}
	
	public final void facebookLogout(final Context context)
	{
        // Logout runs on its own thread. Both statics are cleared only when logout returns without
        // IOException and the client was not replaced meanwhile, so the next getInstance() rebuilds them.
        final Facebook fb;
        synchronized (SocialMediaManager.class) {
            fb = SocialMediaManager.facebook;
        }
        new Thread(
                new Runnable() {
                	@Override
					public void run() {
                        try {
							if (fb != null) {
								fb.logout(context);
							}
							synchronized (SocialMediaManager.class) {
								if (SocialMediaManager.facebook == fb) {
									SocialMediaManager.facebook = null;
									SocialMediaManager._instance = null;
								}
							}
                        } catch (IOException e) {
        					CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Error logging out of facebook.", e);
                        }
                    }
                }).start();	
	}
}
