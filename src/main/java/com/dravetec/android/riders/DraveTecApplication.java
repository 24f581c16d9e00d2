/*
 * Sets up Rollbar error reporting for the production environment when the app process starts. It
 * also starts the Flurry analytics agent with Flurry's own logging turned off.
 */
package com.dravetec.android.riders;

import android.app.Application;

import com.flurry.android.FlurryAgent;
import com.rollbar.android.Rollbar;

public class DraveTecApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		Rollbar.init(this,
				"YOUR_ROLLBAR_ACCESS_TOKEN",     // access_token
				"production");  // environment name


        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
	}
}
