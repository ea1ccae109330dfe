package com.evdazo.gui;

import android.view.View;

/**
 * A dialog of the program that the dialog manager or the voice engine can interrupt.
 */
public interface MclDialog
{
	/**
	 * MclDialogManager calls this on the main thread when another dialog is shown.
	 */
	void interruptMe();

	View getVoiceMclView();
}
