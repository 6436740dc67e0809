/*
 * Shows a settings row as a set of buttons, one for each labelled integer value declared in the
 * ChoiceBarPreference styleable, and persists the chosen integer. The constructor reads the labels
 * and values and requires equal lengths. onBindView keeps the bound view and builds the buttons
 * into choiceWidgetLayout. Buttons are tagged, so repeated binds reuse existing ones instead of
 * adding more. The fb_like and midi_control keys, and audio_mix_mode while disabled, get a single
 * action button instead of choices, and setEnabled rebuilds the row once a view has been bound.
 */
package com.evlevan.crossdj.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evlevan.crossdj.SettingsActivity;

import virtual.dj.mixer.circle.R;

public class ChoiceBarPreference extends Preference{

	private View mView;
	private LinearLayout choicePreferenceLayout;

	private CharSequence[] displayableChoices;
	private int[] choiceValues;
	private int currentValue;

	public ChoiceBarPreference(Context context) {
		this(context, null);
	}

	public ChoiceBarPreference(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.preferenceStyle);

	}

	public ChoiceBarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		try {

			mView = null;

			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChoiceBarPreference, defStyle, 0);

			// index 0: displayable entries
			displayableChoices = a.getTextArray(0);

			// index 1: resource id of the integer values
			int valueRessourceId = a.getResourceId(1, -1);
			// A -1 resource id means the values attribute was absent. The exception is not caught
			// by the NullPointerException handler below, so construction fails.
			if (valueRessourceId == -1)
				throw new IllegalArgumentException("You forget to specify integer values to your entries !");
			choiceValues = context.getResources().getIntArray(valueRessourceId);

			if (displayableChoices.length != choiceValues.length)
				throw new IllegalArgumentException("Displayable entries and integer values have not the same size.");

			a.recycle();

			// Integer.MIN_VALUE is the fallback onGetDefaultValue stores when the default is not
			// an integer; in that case the first declared value becomes the default.
			if (currentValue == Integer.MIN_VALUE) {
				currentValue = choiceValues[0];
				setDefaultValue(currentValue);
			}

		} catch (NullPointerException e) {
			// A null from the styled attributes ends construction here, leaving the later fields
			// at whatever they held so far.
			e.printStackTrace();
		}
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// When restoring, the current value is the fallback if nothing was persisted; otherwise
		// the default value must be an Integer.
		currentValue = restoreValue ? getPersistedInt(currentValue) : (Integer) defaultValue;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Sets currentValue as a side effect as well as returning it, which is what the
		// constructor's sentinel check relies on.
		currentValue = a.getInteger(index, Integer.MIN_VALUE);
		return currentValue;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// The view is kept so that setEnabled can rebuild the buttons later.
		mView = view;
		bindButtons();
	}

	@Override
	protected void onClick() {
		super.onClick();
	}

	private void bindButtons() {

		choicePreferenceLayout = mView.findViewById(R.id.choiceWidgetLayout);
		// Each button is 75 by 30 dp, converted with the display density; at density 2 that is 150
		// by 60 px.
		float paddingDP = 75;
		float heightDp = 30;
		float scale = getContext().getResources().getDisplayMetrics().density;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (paddingDP * scale), (int) (heightDp * scale));
		lp.gravity = Gravity.CENTER_VERTICAL;

		if (getKey().equals("fb_like")) { // special case for FB Like button

			// The tag lookup keeps repeated onBindView calls from adding a second button.
			if (choicePreferenceLayout.findViewWithTag("FBLikeBtn") == null) {
				final CrossButton fbButton = new CrossButton(getContext(), null, R.style.preferenceButton);
				fbButton.setPlayerIdx(10);
				fbButton.setTag("FBLikeBtn");
				fbButton.setTextToDisplay("Like");
				choicePreferenceLayout.addView(fbButton, lp);
				fbButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampleapp")));
					}
				});
			}
			return;
		}

		if (getKey().equals("midi_control")) { // special case for Midi Control button

			if (choicePreferenceLayout.findViewWithTag("MidiCtrlBtn") == null) {
				final CrossButton mcButton = new CrossButton(getContext(), null, R.style.preferenceButton);
				mcButton.setPlayerIdx(10);
				mcButton.setTag("MidiCtrlBtn");
				mcButton.setTextToDisplay("Connect");
				choicePreferenceLayout.addView(mcButton, lp);
				mcButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (getContext() instanceof Activity) {
							Intent settingsIntent = new Intent();
							// The flag goes back to the calling activity, through
							// SettingsActivity's extra theme data, as a RESULT_OK result; the
							// settings screen then closes.
							boolean connectToMoreMusicKey = true;
							settingsIntent.putExtra("connectToMidiController", connectToMoreMusicKey);
							((SettingsActivity) getContext()).putThemeChangeIfNeeded(settingsIntent);
							((Activity) getContext()).setResult(Activity.RESULT_OK, settingsIntent);
							((Activity) getContext()).finish();
						}
					}
				});
			}
			return;
		}

		if (getKey().equals("audio_mix_mode")) {

			// While disabled, only a force button is shown. Clicking it removes the button and
			// enables the preference, and setEnabled then rebinds and builds the normal choice
			// buttons.
			if (!isEnabled()) {
				if (choicePreferenceLayout.findViewWithTag(R.string.force) == null) {
					final CrossButton enableButton = new CrossButton(getContext(), null, R.style.preferenceButton);
					enableButton.setPlayerIdx(10);
					enableButton.setTag(R.string.force);
					enableButton.setTextToDisplay(getContext().getString(R.string.force));
					choicePreferenceLayout.addView(enableButton, lp);
					enableButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							choicePreferenceLayout.removeView(enableButton);
							if (!isEnabled())
								setEnabled(true);
						}
					});
				}
				return;
			}
		}

		try {
			for (int i = 0; i < displayableChoices.length; i++) {
				int currentChoice = choiceValues[i];

				// The Integer value doubles as the tag, so the same tag prevents duplicates and
				// supplies the value to the click handler.
				if (choicePreferenceLayout.findViewWithTag(currentChoice) == null) {
					final CrossButton choiceButton = new CrossButton(getContext(), null, R.style.preferenceButton);
					choiceButton.setPlayerIdx(10);
					choiceButton.setTextToDisplay(displayableChoices[i].toString());
					choiceButton.setTag(currentChoice);
					choicePreferenceLayout.addView(choiceButton, lp);
					choiceButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int possibleValue = (Integer) v.getTag();

							// Clicking the already selected value does nothing, and the change
							// listener can veto the new one.
							boolean needAtomicChange = possibleValue != currentValue;

							if (needAtomicChange && callChangeListener(v.getTag())) {

								currentValue = possibleValue;
								persistInt(currentValue);

								// Every child of the row is cleared, not only choice buttons,
								// before the clicked one is marked.
								for (int k = 0; k < choicePreferenceLayout.getChildCount(); k++) {
									choicePreferenceLayout.getChildAt(k).setSelected(false);
								}
								v.setSelected(true);
							}
						}
					});
					// Marks the stored value when the button is first created; buttons that
					// already exist keep their current selected state.
					if (currentChoice == currentValue)
						choiceButton.setSelected(true);
				}
			}
		} catch (NullPointerException e) {

			e.printStackTrace();
		}
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View v = super.onCreateView(parent);

		// In portrait the default row is switched to vertical so the button bar sits below the
		// title text; this requires the created view to be a LinearLayout.
		if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			LinearLayout superLayer = ((LinearLayout) v);
			superLayer.setOrientation(LinearLayout.VERTICAL);
		}
		return v;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		// Before the first bind there is no layout to fill, so only the enabled flag changes.
		if (mView != null) {
			bindButtons();
		}
	}
}
