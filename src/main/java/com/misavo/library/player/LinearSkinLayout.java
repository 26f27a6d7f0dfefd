/*
 * Top overlay bar for a linear ad, with a countdown text on the left and a click-through button on
 * the right inside one container. Callers feed it state through setPublisherData, setAdIndexes,
 * setClickTarget and setAdapter; updateFeatureState then decides from the adapter's features and
 * the label formats which parts show, and updateCountdown rewrites the countdown text as time
 * passes. The button, URL and callback are shared with ButtonBarDrawable, which sizes its divider
 * from the button, and LearnMoreClickListener, which reports taps. reset hides everything again
 * and clears the click target and adapter.
 */
package com.misavo.library.player;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.misavo.library.adapters.AbstractAdapter;
import com.misavo.library.adapters.AdapterFeature;
import com.misavo.library.data.AdModel;
import com.misavo.library.dev.Debug;

public class LinearSkinLayout extends RelativeLayout {
	/**
	 * Package-private so LearnMoreClickListener can read the callback and URL, and
	 * ButtonBarDrawable the button height.
	 */
	ClickCallback callback;
	String clickUrl;
	TextView clickButton;
	private AbstractAdapter adapter;
	private ViewGroup container;
	private TextView countdownText;

	/**
	 * Padding is in pixels, as setPadding takes it; textSize is in scaled pixels, as
	 * TextView.setTextSize(float) reads it.
	 */
	private final int horizontalPadding = 22;
	private final int verticalPadding = 14;
	private final int textColor = Color.LTGRAY;
	private final int textSize = 14;
	/**
	 * Put into {ADINDEX} and {ADSTOTAL} exactly as given, with no offset added.
	 */
	private int adIndex = 0;
	private int adsTotal = 0;
	/**
	 * Last whole-second value handled, so the text is rebuilt only when the rounded-up time
	 * changes.
	 */
	private int remainingSeconds = 0;
	private boolean countdownEnabled = false;
	private boolean clickEnabled = false;
	private AdModel publisherData;
	
	/**
	 * Field initializers run before the constructor body, so this already exists when buildUi
	 * gives it to the button.
	 */
	private final ButtonBarDrawable buttonBackground = new ButtonBarDrawable(this);
	
	public LinearSkinLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		buildUi();
	}

	public LinearSkinLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		buildUi();
	}

	public LinearSkinLayout(Context context) {
		super(context);
		buildUi();
	}

	private void buildUi() {
		Debug.v("Building UI elements for Linear Skin");
		// The layout and its bar both start hidden; setAdapter shows the layout and
		// updateFeatureState the bar.
		setVisibility(View.GONE);
		
		container = new RelativeLayout(getContext());
		container.setBackgroundColor(0x99000000);
		container.setVisibility(View.GONE);
		LayoutParams containerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		containerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		containerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		addView(container, containerParams);
		
		countdownText = new TextView(getContext());
		countdownText.setTextColor(textColor);
		countdownText.setTextSize(textSize);
		countdownText.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
		countdownText.setText("");
		LayoutParams countdownParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		countdownParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		countdownParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		container.addView(countdownText, countdownParams);
		
		clickButton = new TextView(getContext());
		clickButton.setTextColor(textColor);
		clickButton.setTextSize(textSize);
		clickButton.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
		clickButton.setText("");
		clickButton.setBackgroundDrawable(buttonBackground);
		LayoutParams clickButtonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		clickButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		clickButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		container.addView(clickButton, clickButtonParams);
	}

	public final void reset() {
		// Clearing adapter turns updateCountdown into a no-op, and zeroing remainingSeconds makes
		// the next countdown value redraw; publisherData is kept.
		setVisibility(View.GONE);
		container.setVisibility(View.GONE);
		clickButton.setText("");
		clickButton.setVisibility(View.GONE);
		countdownText.setText("");
		adIndex = 0;
		adsTotal = 0;
		remainingSeconds = 0;
		// Dropping the listener and callback stops a later tap from reporting the old click URL.
		clickButton.setOnClickListener(null);
		callback = null;
		clickUrl = null;
		countdownEnabled = false;
		clickEnabled = false;
		adapter = null;
	}
	
	public final void setAdIndexes(int index, int count) {
		adIndex = index;
		adsTotal = count;
	}
	
	public final void setAdapter(AbstractAdapter adapter) {
		this.adapter = adapter;
		setVisibility(View.VISIBLE);
	}

	public final void setClickTarget(String clickUrl, ClickCallback clickCallback) {
		this.clickUrl = clickUrl;
		callback = clickCallback;
	}

	/**
	 * Rounds up, so 74.2 seconds shows as 75 and 0.4 as 1; once the value is 0 or below, no text
	 * is written and the last one stays.
	 */
	public final void updateCountdown(double secondsRemaining) {
		if (countdownEnabled && adapter != null) {
			int secondsCeiling = (int)Math.ceil(secondsRemaining);
			if (remainingSeconds != secondsCeiling) {
				remainingSeconds = secondsCeiling;

				// The counter prefix needs more than one ad, so with adsTotal 1 only the countdown
				// suffix appears; publisherData must be set first, as it is read without a null
				// check.
				boolean hasPrefix = (adsTotal > 1 && publisherData.labels.adCounterFormat != null && publisherData.labels.adCounterFormat.length() > 0);
				boolean hasSuffix = (publisherData.labels.countdownFormat != null && publisherData.labels.countdownFormat.length() > 0);

				if ((hasSuffix || hasPrefix) && secondsCeiling > 0) {
					// With prefix "Ad {ADINDEX}/{ADSTOTAL}" and suffix "{COUNTDOWN}s", ad 1 of 3
					// at 75 seconds yields "Ad 1/3 75s".
					String format = (hasPrefix ? publisherData.labels.adCounterFormat : "")
							+ ((hasPrefix && hasSuffix) ? " " : "")
							+(hasSuffix ? publisherData.labels.countdownFormat : "");
					format = format.replace("{COUNTDOWN}", String.valueOf(secondsCeiling));
					// 75 seconds gives minutes 1 and seconds 15, so {COUNTDOWNTIME} becomes
					// "1:15"; 65 seconds becomes "1:05" through the zero pad.
					int minutes = secondsCeiling / 60;
					int seconds = secondsCeiling % 60;
					String minSec = minutes + ":" + ((seconds > 9) ? seconds : "0" + seconds);
					format = format.replace("{COUNTDOWNTIME}", minSec);
					format = format.replace("{ADINDEX}", String.valueOf(adIndex));
					format = format.replace("{ADSTOTAL}", String.valueOf(adsTotal));
					countdownText.setText(format);
				}
			}
		}
	}

	/**
	 * Needs setPublisherData, setAdapter, setAdIndexes and setClickTarget first, since the flags
	 * read publisherData, the adapter's features, adsTotal and clickUrl; the countdownEnabled it
	 * sets gates every later updateCountdown.
	 */
	public final void updateFeatureState() {
		boolean hasPrefix = (adsTotal > 1 && publisherData.labels.adCounterFormat != null && publisherData.labels.adCounterFormat.length() > 0);
		boolean hasSuffix = (publisherData.labels.countdownFormat != null && publisherData.labels.countdownFormat.length() > 0);
		countdownEnabled = (adapter.supportsFeature(AdapterFeature.COUNTDOWN) && (hasPrefix || hasSuffix));
		clickEnabled = (adapter.supportsFeature(AdapterFeature.CLICK_BTN)) && (clickUrl != null && clickUrl.length() > 0);

		if (adapter != null && clickEnabled) {
			boolean hasClick = (clickUrl != null && clickUrl.length() > 0);
			if (hasClick) {
				Debug.i("Init click button playerHandles=" + publisherData.playerHandles + ", url=" + clickUrl);
				clickButton.setText(publisherData.labels.clickButtonText);
				clickButton.setVisibility(View.VISIBLE);
				// A new listener is attached on each call; it reads clickUrl and callback when
				// tapped, not now.
				clickButton.setOnClickListener(new LearnMoreClickListener(this));
			} else {
				Debug.d("Not rendering a clickthru button, creative has no click URL defined");
			}
		}

		// The bar is made visible only here and hidden again only by reset.
		if (countdownEnabled || clickEnabled) {
			container.setVisibility(View.VISIBLE);
		}
	}

	public void setPublisherData(AdModel publisherData) {
		this.publisherData = publisherData;
	}
}
