package com.evdazo.gui;

import android.content.Context;
import android.widget.ImageView;

import com.evdazo.android.common.util.R;

/**
 * Voice engine icon of the toolbar: grey in state 0 (idle), green in any other state.
 */
public class MclVoiceNotifier extends ImageView
{
	public MclVoiceNotifier(Context context)
	{
		super(context);
		setImageResource(R.drawable.voice_notifier);
	}

	public void setState(int state)
	{
		// The state is passed as the drawable level, so voice_notifier must have a picture for
		// each state used.
		setImageLevel(state);
	}
}
