package com.evdazo.gui;

import android.os.Handler;
import android.os.Looper;

/**
 * Shows the program's dialogs one at a time on the main thread: showing a dialog interrupts an
 * interruptible one that is still shown.
 */
public class MclDialogManager
{
	private static Object currentDialog;

	/**
	 * @param dialog the dialog about to be shown
	 * @param showHook shows it; run on the main thread
	 */
	public static synchronized void show(Object dialog, final Runnable showHook)
	{
		final Object previous = currentDialog;
		// currentDialog changes at once under the lock. The interrupt and the show run later when
		// the caller is not on the main thread.
		currentDialog = dialog;
		Runnable interruptAndShow = new Runnable()
		{
			@Override
			public void run()
			{
				// Showing the same dialog again does not interrupt it. A dialog that is not an
				// MclDialog is never interrupted.
				if (previous instanceof MclDialog && previous != dialog)
				{
					((MclDialog) previous).interruptMe();
				}
				showHook.run();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			interruptAndShow.run();
		}
		else
		{
			new Handler(Looper.getMainLooper()).post(interruptAndShow);
		}
	}

	/**
	 * @param dialog a dialog that was dismissed
	 */
	public static synchronized void hide(Object dialog)
	{
		if (currentDialog == dialog)
		{
			currentDialog = null;
		}
	}
}
