package com.almeren.client.android.example;

import android.app.Activity;
import android.os.Bundle;

import com.almeren.client.android.Callback;
import com.almeren.client.android.PlacedAgent;
import com.almeren.client.android.persistent.MarketResearchDialog;

import java.util.Collections;

/** A host app's screen, using only the library's public API. */
public class ExampleActivity extends Activity {
	static final String APP_KEY = "example-app-key";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PlacedAgent agent = PlacedAgent.getInstance(this, APP_KEY);
		agent.setTrackingEnabled(true); // after getInstance, which resets it to false
		agent.setCallback(new Callback() {
			public void onSleep(long millis) {
				System.out.println("callback: onSleep(" + millis + " ms)");
			}

			public void onSleep() {
				System.out.println("callback: onSleep()");
			}
		});
		agent.startSession();
		agent.logSystemEvent("opened", Collections.singletonMap("screen", "home"));
		MarketResearchDialog.showDialog(this, APP_KEY, null);
	}
}
