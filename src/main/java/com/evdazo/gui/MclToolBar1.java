/*
 * Builds a horizontal status toolbar: a title that fills the free width, a row of indicator views
 * and a clock at the right end, spaced and sized from one toolbar height. Every constructor ends
 * in init, which creates the children and adds them in a fixed left-to-right order. Some children
 * are added only in the engine process, when a feature flag is set or when a voice service exists.
 * While the toolbar is attached to a window, broadcast receivers keep the title, the remote screen
 * indicator, the serial scanner indicator and the phone indicator current; onAttachedToWindow
 * registers them and onDetachedFromWindow removes them. The title cycles through a list of texts
 * on each tap, and the date pattern, the cached time format and the voice notifier are static, so
 * all toolbars share them.
 */
package com.evdazo.gui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclEngineProxyHelper;
import com.evdazo.android.common.util.FileUtils;
import com.evdazo.android.common.util.IApplicationInfo;
import com.evdazo.android.common.util.NamedVariableProvider;
import com.evdazo.android.common.util.R;
import com.evdazo.intent.Const;
import com.evdazo.remotescreen.ScreenshotUtils;
import com.evdazo.util.DateUtil;
import com.evdazo.util.StringUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class MclToolBar1 extends LinearLayout
{
	/**
	 * Static, so a pattern set through setDateFormatPattern changes the date title of every
	 * toolbar; it is passed unchanged to the date-time service's FormatDate.
	 */
	private static String dateFormatPattern = "%LONG%";
	/** cached mcl format for default time. */
	private static DateFormat cachedDefaultTimeFormat;
	/**
	 * Position in the title list shown by setTitleText; it is taken modulo the list size, so it
	 * may grow past the last entry.
	 */
	private short titleTextIndex = 0;
	/**
	 * Size of the title list last built; when a new list has a different size, titleTextIndex is
	 * reset.
	 */
	private short nbrTitles;
	private boolean isEngineProcess = false;
	private int toolbarTextColor = Color.WHITE;
	private String mclformName = null;
	private IApplicationInfo applicationInfo = null;
	private MclClock digitalClock;
	private TextView titleText;

	private MclNavigationIndicator mclNavIndicator;
	private MclRemoteScreenIndicator mclRemoteScreenIndicator;
	private MclHelpIndicator mclHelpIndicator;
	private SerialScannerIndicator serialScannerIndicator;
	private MclRfidIndicator mclRfidIndicator;
	private MclNotifier mclNotifier;
	private MclBatteryIndicator mclBatteryIndicator;
	private MclWifiIndicator mclWifiIndicator;
	/**
	 * Static and created once, then moved into whichever toolbar was built most recently with
	 * voice notifications enabled.
	 */
	private static MclVoiceNotifier mclVoiceNotifier;
	private PhoneIndicator phoneIndicator;

	private AppDimension appDimension;

	/**
	 * The isEngineProcess argument decides only whether the voice notifier is added; the scanner
	 * and RFID indicators follow Const.isEngineProcess() instead.
	 */
	public MclToolBar1(Context context, AttributeSet attrs, String formName, int textColor, AppDimension appDimension, boolean isEngineProcess, IApplicationInfo applicationInfo)
	{
		super(context);
		this.appDimension = appDimension;
		this.isEngineProcess = isEngineProcess;
		init(context, formName, textColor, applicationInfo);
	}

	/**
	 * Reached from the XML constructor: it passes attrs to the superclass, uses the default
	 * dimension and leaves isEngineProcess false, so no voice notifier is added; the
	 * applicationInfo field is still null here, so the RFID check is skipped.
	 */
	private MclToolBar1(Context context, AttributeSet attrs, String formName, int textColor, boolean iAmHereToBeConsistent)
	{
		super(context, attrs);
		appDimension = AppDimension.DEFAULT;
		init(context, formName, textColor, applicationInfo);
	}

	public MclToolBar1(Context context)
	{
		this(context, null, null, Color.WHITE, AppDimension.DEFAULT, false, null);
	}

	public MclToolBar1(Context context, AttributeSet attrs)
	{
		this(context, attrs, null, Color.WHITE, true);
	}

	public MclToolBar1(Context context, String formName, int textColor)
	{
		this(context, null, formName, textColor, AppDimension.DEFAULT, false, null);
	}

	private void init(final Context context, String formName, int textColor, IApplicationInfo applicationInfo)
	{
		this.mclformName = formName;
		this.applicationInfo = applicationInfo;
		setOrientation(HORIZONTAL);
		setMinimumHeight(getResources().getInteger(R.integer.minToolBarHeight));
		int height = this.appDimension.getToolbarHeight();
		// The background asset is loaded only at run time, not in the layout editor preview.
		if (!isInEditMode())
		{
			this.setBackgroundDrawable(new BitmapDrawable(context.getResources(), FileUtils.getAssetBitmap("images/Toolbar_back.png")));
		}
		digitalClock = new MclClock(context);
		digitalClock.setTextColor(textColor);
		digitalClock.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		digitalClock.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getInteger(R.integer.textToolBar));
		digitalClock.setTypeface(FontLibrary.getTypeface(FontLibrary.TAHOMA));
		// May be null when the engine reports no hour format.
		digitalClock.setFormat(getDefaultTimeFormat());
		LayoutParams digitalParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0);
		// With a toolbar height of 100 px the clock keeps 25 px from the right edge; the title
		// uses the same quarter-height margins.
		digitalParams.rightMargin = height / 4;
		titleText = new TextView(context);
		titleText.setDefaultFocusHighlightEnabled(false);
		titleText.setSingleLine();
		titleText.setTypeface(FontLibrary.getTypeface(FontLibrary.TAHOMA));
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getInteger(R.integer.textToolBar));
		titleText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		titleText.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				rotateTitleText();
			}
		});

		mclRemoteScreenIndicator = new MclRemoteScreenIndicator(context);
		LayoutParams mclRemoteScreenIndicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0);

		// Weight 1 against weight 0 for every other child makes the title take all the width the
		// indicators leave free.
		LayoutParams titleTextParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1);
		titleText.setTextColor(textColor);
		titleText.setContentDescription("ScreenTitle");
		titleTextParams.leftMargin = height / 4;
		titleTextParams.rightMargin = height / 4;

		mclWifiIndicator = new MclWifiIndicator(context);
		mclWifiIndicator.setDefaultFocusHighlightEnabled(false);
		mclWifiIndicator.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				showNetworkPopup();
			}
		});
		LayoutParams networkIconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0);

		mclBatteryIndicator = new MclBatteryIndicator(context);
		LayoutParams batteryParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0);

		mclHelpIndicator = new MclHelpIndicator(context);
		mclHelpIndicator.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				showHelpPopup(context);
			}
		});
		LayoutParams mclHelpIndicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0);
		// The help icon stays hidden until setHelpVisible(true) is called.
		setHelpVisible(false);

        serialScannerIndicator = new SerialScannerIndicator(context);
        LayoutParams serialScannerIndicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0);

		mclRfidIndicator = new MclRfidIndicator(context);
		LayoutParams mclRfidIndicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0);

		mclNotifier = new MclNotifier(context);
		// Square notifier at 80% of the height: for 100 px it is 80 by 80 with 33 px side margins
		// and 20 px top and bottom margins.
		final LayoutParams notifParams = new LayoutParams((int) (height * 0.8), (int) (height * 0.8), 0);
		notifParams.leftMargin = notifParams.rightMargin = height / 3;
		notifParams.bottomMargin = notifParams.topMargin = (int) (height * 0.2);

		mclNavIndicator = new MclNavigationIndicator(context);
		LayoutParams mclNavIndicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0);

        boolean voiceNotificationsEnabled = isVoiceNotificationEnabled();
		// ----------------------------------------add to toolbar
        addView(titleText, titleTextParams);
		if (Const.isEngineProcess())
		{
			addView(serialScannerIndicator, serialScannerIndicatorParams);
			if (applicationInfo != null)
			{
				// The RFID indicator is added only when the FEATURES/RFID property equals "Y", in
				// any case; a null applicationInfo skips it.
				String rfidSupported = applicationInfo.getMclProperties().get("FEATURES", "RFID");
				if ("Y".equalsIgnoreCase(rfidSupported))
				{
					addView(mclRfidIndicator, mclRfidIndicatorParams);
				}
			}
		}
		phoneIndicator = new PhoneIndicator(context);
		LayoutParams phoneIndicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0);
		// Starts hidden; only its receiver, registered on attach, can change it.
		phoneIndicator.setVisibility(GONE);

		addView(phoneIndicator, phoneIndicatorParams);
		addView(mclHelpIndicator, mclHelpIndicatorParams);
		addView(mclNavIndicator, mclNavIndicatorParams);
		addView(mclNotifier, notifParams);

		if(voiceNotificationsEnabled)
		{
			// the voice notifier is shared between toolbars: move it from its previous parent
			if (mclVoiceNotifier == null)
			{
				mclVoiceNotifier = new MclVoiceNotifier(context);
			}
			else
			{
				// A View can have only one parent, so the shared notifier is detached from the
				// previous toolbar first; addView would otherwise throw.
				ViewGroup parent = (ViewGroup) mclVoiceNotifier.getParent();
				parent.removeView(mclVoiceNotifier);
			}

			LayoutParams voiceNotifParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
			addView(mclVoiceNotifier, voiceNotifParams);
			// Each new toolbar resets the shared notifier to state 0 and hides it.
			mclVoiceNotifier.setState(0);
			mclVoiceNotifier.setVisibility(View.GONE);
		}
		addView(mclRemoteScreenIndicator, mclRemoteScreenIndicatorParams);
		// Shown only while remoteScreenNotificationReceiver reports at least one connection.
		mclRemoteScreenIndicator.setVisibility(View.GONE);

		MobilityPlatformConnectionIndicator mpIndicator = new MobilityPlatformConnectionIndicator(context);
		addView(mpIndicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0));
		mpIndicator.setOnClickListener(v -> showNetworkPopup());
		addView(mclWifiIndicator, networkIconParams);
		addView(mclBatteryIndicator, batteryParams);
		addView(digitalClock, digitalParams);
		// Replaces the resource text sizes set above with half the toolbar height.
		adjustSize(height);
		this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
	}

	/**
	 * Finds the remote screen indicator among the children; if it is not a child, position 2 is
	 * returned instead of -1.
	 */
	public int getViewIndexForRemoteScreenIndicator()
	{
		int viewIndex = -1;
		for (int index = 0; index < getChildCount(); index++)
		{
			View childAtIndex = getChildAt(index);
			if (childAtIndex.equals(mclRemoteScreenIndicator))
			{
				viewIndex = index;
				break;
			}
		}
		if (viewIndex == -1)
		{
			viewIndex = 2;
		}
		return viewIndex;
	}

	/**
	 * Static so it can be used without a toolbar; MclDialogManager decides when the dialog is
	 * shown through the runnable.
	 */
	public static void showHelpPopup(final Context context)
	{
		final HelpDialog helpDialog = new HelpDialog(context);

		helpDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// Mirrors the showing runnable: the decor view registered with ScreenshotUtils is
				// removed before the manager is told the dialog is gone.
				ScreenshotUtils.removeView(dialog, ((Dialog) dialog).getWindow().getDecorView());

				MclDialogManager.hide(helpDialog);
			}
		});

		Runnable showDialogHooker = new Runnable()
		{
			@Override
			public void run()
			{
				ScreenshotUtils.addView(helpDialog, helpDialog.getWindow().getDecorView());
				helpDialog.show();
			}
		};

		MclDialogManager.show(helpDialog, showDialogHooker);
	}

	private void showNetworkPopup()
	{
		MclNetworkInfoDialog netInfoDialog = new MclNetworkInfoDialog();
		// The dialog is a fragment that needs a support fragment manager, so for any other context
		// nothing is shown.
		if(getContext() instanceof AppCompatActivity){
			netInfoDialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "network_pop_up");
		}
	}

	/**
	 * True only when a voice service exists and this toolbar was built with isEngineProcess set.
	 */
	private boolean isVoiceNotificationEnabled()
	{
		if (MclEngineProxy.GetVoiceService() == null)
		{
			return false;
		}
		else if (this.isEngineProcess)
		{
			return true;
		}
		return false;
	}

	/**
	 * Retrieves the formatter that formats the time based on the MCL screen settings. Generate and cache it if necessary.
	 *
	 * @return The MCL's default time format instance
	 */
	private DateFormat getDefaultTimeFormat()
	{
        // Built once for all toolbars; while the hour format is empty the cache stays null and the
        // next call tries again.
        if (cachedDefaultTimeFormat == null)
        {
            String lMclHourFormat = MclEngineProxyHelper.getSystemHourFormat();
            if (!StringUtil.isEmpty(lMclHourFormat))
            {
                cachedDefaultTimeFormat = DateUtil.buildDateFormatFromMclMDFPattern(lMclHourFormat);
            }
        }
		return cachedDefaultTimeFormat;
	}

	private BroadcastReceiver sysIdNameChangeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			setTitleText();
		}

	};

	private BroadcastReceiver remoteScreenNotificationReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		    // A missing extra counts as 0 connections and hides the indicator.
		    int connectionsCount = intent.getIntExtra("nConnected", 0);
			if (connectionsCount > 0)
			{
				mclRemoteScreenIndicator.setVisibility(View.VISIBLE);
			}
			else
			{
				mclRemoteScreenIndicator.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * ACTION_TIME_TICK is broadcast once per minute.
	 */
	private IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_TICK);

	private BroadcastReceiver timeTickReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Rebuilding the title keeps the date entry in step with the clock.
			setTitleText();
			invalidate();
		}
	};

	private BroadcastReceiver serialScannerStateChangeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (serialScannerIndicator != null)
			{
				serialScannerIndicator.refresh();
			}
		}
	};

	@Override
	protected void onAttachedToWindow()
	{
		// Each attach registers all receivers again; onDetachedFromWindow removes them, so attach
		// and detach must stay paired.
		setTitleText();
		getContext().registerReceiver(sysIdNameChangeReceiver, new IntentFilter("com.evdazo.android.sys.id.name"), Context.RECEIVER_EXPORTED);
		getContext().registerReceiver(remoteScreenNotificationReceiver, new IntentFilter("com.mcltechnologie.android.remotescreen.OBSERVER_CONNECTED"), Context.RECEIVER_EXPORTED);
		getContext().registerReceiver(timeTickReceiver, intentFilter, Context.RECEIVER_EXPORTED);
		getContext().registerReceiver(serialScannerStateChangeReceiver, new IntentFilter("serial.scanner.state.changed.ACTION"), Context.RECEIVER_EXPORTED);
		if (phoneIndicator != null)
		{
			getContext().registerReceiver(phoneIndicator.receiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED), Context.RECEIVER_EXPORTED);
		}
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; each call has its own try so one failure does not skip the rest.
		try
		{
			getContext().unregisterReceiver(sysIdNameChangeReceiver);
		}
		catch (IllegalArgumentException ex)
		{
			Log.e("MCLDJ", ex.getMessage(), ex);
		}
		try
		{
			getContext().unregisterReceiver(remoteScreenNotificationReceiver);
		}
		catch (IllegalArgumentException ex)
		{
			Log.e("MCLDJ", ex.getMessage(), ex);
		}
		try
		{
			getContext().unregisterReceiver(timeTickReceiver);
		}
		catch (IllegalArgumentException ex)
		{
			Log.e("MCLDJ", ex.getMessage(), ex);
		}
		try
		{
			getContext().unregisterReceiver(serialScannerStateChangeReceiver);
		}
		catch (IllegalArgumentException ex)
		{
			Log.e("MCLDJ", ex.getMessage(), ex);
		}
		if (phoneIndicator != null)
		{
			try
			{
				getContext().unregisterReceiver(phoneIndicator.receiver);
			}
			catch (IllegalArgumentException ex)
			{
				// this happens when the user refuses the Phone permission.
				Log.v("MCLDJ", "Missing phone permission is causing this:" + ex.getMessage(), ex);
			}
		}
	}

	public void setDateFormatPattern(String pattern)
	{
		// Static field, so this changes the pattern for every toolbar, not just this one.
		MclToolBar1.dateFormatPattern = pattern;
	}

	public void setTimeFormat(DateFormat format)
	{
		// A null format is ignored and the clock keeps its current format.
		if (format != null)
		{
			digitalClock.setFormat(format);
		}
	}

	public static MclVoiceNotifier getMclVoiceNotifier()
	{
		return mclVoiceNotifier;
	}

	private void rotateTitleText()
	{
		titleTextIndex++;
		setTitleText();
	}

	/**
	 * With no form name and a logged operator the list is [system id, operator, date]; the first
	 * build sets the index to 1, so the operator is shown, and taps then show the date, then the
	 * system id (3 % 3 = 0).
	 */
	public void setTitleText()
	{
		List<String> availableTexts = buildAvailableTitleTexts();
		int index = titleTextIndex % availableTexts.size();
		String nextText = availableTexts.get(index);
		titleText.setText(nextText);
	}

	public void showNavigationIcon()
	{
		mclNavIndicator.setVisibility(View.VISIBLE);
	}

	public void setNavigationConnected(boolean connected)
	{
		mclNavIndicator.setConnected(connected);
	}

	/**
	 * The list holds the form name or system id, then the operator when one is logged, and always
	 * the formatted date last, so it is never empty.
	 */
	private List<String> buildAvailableTitleTexts()
	{
		List<String> titles = new ArrayList<String>();
		if (mclformName != null)
		{
			titles.add(mclformName);
		}
		else
		{
			String sysIdName = NamedVariableProvider.getSYS_ID_NAME();
			// A missing or "?" system id is replaced by the value buildSYS_ESN returns.
			if (sysIdName == null || "?".equals(sysIdName))
			{
				sysIdName = NamedVariableProvider.buildSYS_ESN(getContext());
			}
			titles.add(sysIdName);
		}
		String operator = getLoggedOperator();
		if (operator != null)
		{
			titles.add(operator);
		}
		GregorianCalendar date = new GregorianCalendar();
		String formatted = MclEngineProxy.GetDateTimeService().FormatDate(date, MclToolBar1.dateFormatPattern);
		titles.add(formatted);
		if (titles.size() != nbrTitles)
		{
			// On a size change the index is reset so the operator is shown first when there is no
			// form name; otherwise the first entry is shown.
			titleTextIndex = (short) ((mclformName == null && operator != null) ? 1 : 0);
			nbrTitles = (short) titles.size();
		}
		return titles;
	}

	/**
	 * Returns USR_NAME, or USR_ID when the name is empty, or null when nobody is logged in or no
	 * provider instance exists.
	 */
	private String getLoggedOperator()
	{
		NamedVariableProvider lNamedVariableProvider = NamedVariableProvider.getInstance();
		if (lNamedVariableProvider == null)
		{
			return null;
		}
		if(!NamedVariableProvider.isLogged())
		{
			return null;
		}
		String operatorName = lNamedVariableProvider.getOperatorVariableValue("USR_NAME");
		if (!StringUtil.isEmpty(operatorName))
		{
			return operatorName;
		}
		String operatorId = lNamedVariableProvider.getOperatorVariableValue("USR_ID");
		if (!StringUtil.isEmpty(operatorId))
		{
			return operatorId;
		}
		return null;
	}

	public void adjustSize(int height)
	{
		// For a 100 px toolbar, clock and title text become 50 px.
		digitalClock.setTextSize(TypedValue.COMPLEX_UNIT_PX, height/2);//Absolute text clock pixels
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, height/2);//Absolute text title pixels
		requestLayout();
	}

	public void setHelpVisible(boolean helpVisible)
	{
		mclHelpIndicator.setVisibility(helpVisible ? View.VISIBLE : View.GONE);
	}
}
