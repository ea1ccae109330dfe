package com.evdazo.gui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.evdazo.android.common.util.R;
import com.evdazo.android.common.util.databinding.HelpMessageBoxBinding;

/**
 * Help pop-up of the toolbar (layout help_message_box): tells what the toolbar offers and closes
 * with its OK button.
 */
public class HelpDialog extends Dialog
{
	public HelpDialog(Context context)
	{
		super(context);
		// Must come before setContentView, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		HelpMessageBoxBinding binding = HelpMessageBoxBinding.inflate(getLayoutInflater());
		binding.image.setImageResource(R.drawable.indicator_help);
		binding.title.setText(R.string.help_title);
		binding.body.setText(R.string.help_body);
		// The OK button is built in code and added to the layout's buttons container; it only
		// dismisses the dialog.
		Button ok = new Button(context);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
		binding.buttons.addView(ok);
		setContentView(binding.getRoot());
	}
}
