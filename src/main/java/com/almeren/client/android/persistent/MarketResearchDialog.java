/*
 * Builds a consent dialog entirely in code, with a description, two link lines, an OK button and
 * an underlined Cancel text, and shows it at once. The choice is stored through PlacedPrefs. OK
 * enables the feature, registers the app with PlacedAgent using the given key, and marks the
 * dialog as shown. Cancel disables the feature and marks the dialog as shown. Both handlers then
 * dismiss the dialog. The click listeners are attached after builder.show() because they need the
 * AlertDialog that call returns.
 */
package com.almeren.client.android.persistent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MarketResearchDialog {

	/**
	 * Used when the caller passes a null theme; when the theme in effect equals this id, the text
	 * colours below are forced to white.
	 */
	private static final Integer DEFAULT_THEME = android.R.style.Theme_Dialog;
	private static final Integer TEXT_COLOR = Color.WHITE;

	public static void showDialog(Activity activity, final String apiKey, Integer theme) {
		final Context appContext = activity.getApplicationContext();
		final float scale = activity.getResources()
				.getDisplayMetrics().density;
		// Converts 5 density-independent pixels to pixels, rounding to the nearest value; at
		// density 1.5 this is (int)(7.5 + 0.5) = 8.
		int padding = (int) (5 * scale + 0.5f);
		if (null == theme) {
			theme = DEFAULT_THEME;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(activity, theme));
		builder.setTitle("Market Research");
		LinearLayout mainLayout = new LinearLayout(new ContextThemeWrapper(
				activity, theme));
		mainLayout.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setPadding(padding, padding, padding, padding);
		TextView description = new TextView(activity);
		description.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		description
				.setText("Aggregated device data, including location and apps,"
						+ " is measured for the purposes of market research by Panel Research LLC.");
		TextView privacy = new TextView(activity);
		privacy.setText(Html
				.fromHtml("<u><a href=\"http://www.panel-research.example/privacy-policy\">Privacy Policy</a></u>"));
		// Without LinkMovementMethod the HTML anchor is only drawn as text and does not respond to
		// taps.
		privacy.setMovementMethod(LinkMovementMethod.getInstance());
		privacy.setPadding(0, padding, 0, 0);
		privacy.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		TextView terms = new TextView(activity);
		terms.setText(Html
				.fromHtml("<u><a href=\"http://www.panel-research.example/terms-of-service-panelist\">Terms of Service</a></u>"));
		terms.setMovementMethod(LinkMovementMethod.getInstance());
		terms.setPadding(0, padding, 0, 0);
		terms.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		// Terms is added before privacy, so it appears first even though it is built second.
		mainLayout.addView(description);
		mainLayout.addView(terms);
		mainLayout.addView(privacy);
		LinearLayout buttons = new LinearLayout(new ContextThemeWrapper(
				activity, theme));
		buttons.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		buttons.setOrientation(LinearLayout.VERTICAL);
		// The OK button is created on the application context, while the text views use the
		// activity.
		final Button allowButton = new Button(appContext);
		allowButton.setText("OK");
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		p.setMargins(0, padding, 0, padding);
		allowButton.setLayoutParams(p);
		buttons.addView(allowButton);
		TextView denyButton = new TextView(activity);
		denyButton.setText(Html.fromHtml("<u>Cancel</u>"));
		denyButton.setPadding(0, padding, 0, padding);
		// The Cancel text is centred inside a full-width FrameLayout, so it takes FrameLayout
		// params with CENTER gravity.
		android.widget.FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.CENTER);
		denyButton.setLayoutParams(params);
		denyButton.setGravity(Gravity.CENTER);
		FrameLayout denyButtonFrame = new FrameLayout(
				new ContextThemeWrapper(activity, theme));
		denyButtonFrame.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		denyButtonFrame.addView(denyButton);
		buttons.addView(denyButtonFrame);
		mainLayout.addView(buttons);
		// With cancelable set to false, the back key does not close the dialog, so the user must
		// answer through the two handlers below.
		builder.setCancelable(false);
		builder.setView(mainLayout);
		// Holds when theme was null and replaced with DEFAULT_THEME above, or was passed as that id.
		if (DEFAULT_THEME.equals(theme)) {
			description.setTextColor(TEXT_COLOR);
			denyButton.setTextColor(TEXT_COLOR);
			allowButton.setTextColor(TEXT_COLOR);
		}
		builder.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				PlacedPrefs.setDialogShown(appContext, true);
				PlacedAgent.registerApp(appContext, apiKey);
				PlacedPrefs.setDialogShown(appContext, true);
			}
		});
		// show() both creates and displays the dialog; the handlers keep the returned instance so
		// they can dismiss it.
		final AlertDialog dialog = builder.show();
		allowButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stores the consent, registers the app with the caller's key, then records the
				// dialog as answered.
				PlacedPrefs.setEnabled(appContext, true);
				PlacedAgent.registerApp(appContext, apiKey);
				PlacedPrefs.setDialogShown(appContext, true);
				dialog.dismiss();
			}
		});
		denyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Declining stores false and does not register the app, but still records the
				// dialog as shown.
				PlacedPrefs.setEnabled(appContext, false);
				PlacedPrefs.setDialogShown(appContext, true);
				dialog.dismiss();
			}
		});
	}
}
