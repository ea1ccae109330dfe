package com.evdazo.gui;

import android.content.Context;
import android.widget.ImageView;

import com.evdazo.android.common.util.mst.MstUtils;

import java.text.ParseException;

/**
 * Mobility-platform icon of the toolbar: its colour tells how long ago the platform was last
 * contacted, read when the toolbar is shown.
 */
public class MobilityPlatformConnectionIndicator extends ImageView
{
	public MobilityPlatformConnectionIndicator(Context context)
	{
		super(context);
		refresh();
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		refresh();
	}

	private void refresh()
	{
		String value = MstUtils.getMstVariableFromContentProvider(getContext(), "MST_EMP_LAST_CONTACT");
		long minutes = 0;
		// A missing variable means no contact at all.
		boolean noContact = value == null;
		if (!noContact)
		{
			try
			{
				// Whole minutes since the last contact, rounded down: 150 000 ms ago gives 2. An
				// unparsable value counts as no contact.
				minutes = (System.currentTimeMillis() - MstUtils.lastContact(value)) / 1000 / 60;
			}
			catch (ParseException e)
			{
				noContact = true;
			}
		}
		setImageResource(MstUtils.getPlatformIcon(minutes, noContact));
	}
}
