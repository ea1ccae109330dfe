package com.evdazo.android.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.evdazo.MclEngineProxyHelper;
import com.evdazo.MclEventParameters;
import com.evdazo.android.MclAndroidApplication;
import com.evdazo.android.MclAppContext;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible to initialize all plugins (android components) and propagate
 * events or hotkeys to them.
 * 
 */
public class PluginLoader
{
	/**
	 * Shared static state: one plugin set for the whole process, rebuilt only when the context
	 * changes.
	 */
	private static List<AbstractMclPlugin> plugins = new ArrayList<AbstractMclPlugin>();
	private static String[] potentialPlugins = new String[] {
		"com.evdazo.android.commonsplugin.CommonsPlugin",
		"com.evdazo.android.displaymanager.DisplayManagerPlugin",
		"com.evdazo.android.comm.CommPlugin",
		"com.evdazo.android.runtimecontroller.RuntimeControllerPlugin",
		"com.evdazo.android.sound.SoundPlugin",
        "com.evdazo.android.nfc.NfcPlugin",
		"com.evdazo.android.parser.ParserPlugin",
		"com.evdazo.android.voice.VoicePlugin",
		"com.evdazo.android.extensions.ExtensionsPlugin",
		"com.evdazo.panasonic.CameraButtonPlugin",
	};

	/**
	 * Performs engine registration for wrapper components (e.g scanner, nfc) and other registrations for all plugins.
	 * The plugins are only instantiated again if there are none yet or if the context changes.
	 * 
	 * @param context	  Activity or service context
	 */
	public static void performRegistration(Context context)
	{
		// The context is compared by identity with the first plugin's, so a new Activity causes
		// all plugins to be created again.
		if (plugins.size() == 0 || plugins.get(0).currentContext != context)
		{
			plugins.clear();
			for (Class<?> pluginClass : findPluginClasses())
			{
				try
				{
					@SuppressWarnings("unchecked")
					final Constructor<AbstractMclPlugin> constructor = (Constructor<AbstractMclPlugin>) pluginClass.getConstructor(Context.class);
					final AbstractMclPlugin plugin = constructor.newInstance(context);
					
					// if the plugin must only be registered for an activity context, verify it against this context
					if (plugin.isForegroundOnly() && !(context instanceof Activity))
						continue;
					
					plugins.add(plugin);
				}
				catch (ClassCastException cce)
				{
					Log.e("PluginLoader", "The class " + pluginClass.getCanonicalName()
							+ " is not an AbstractMclPlugin", cce);
				}
				catch (InstantiationException inse)
				{
					Log.e("PluginLoader", "The class " + pluginClass.getCanonicalName()
							+ " cannot be instantiated", inse);
				}
				catch (IllegalAccessException iae)
				{
					Log.e("PluginLoader", "The class " + pluginClass.getCanonicalName()
							+ " is not accessible", iae);
				}
				catch (NoSuchMethodException nsme)
				{
					Log.e("PluginLoader", "The class " + pluginClass.getCanonicalName()
							+ " is not accessible", nsme);
				}
				catch (InvocationTargetException ite)
				{
					Log.e("PluginLoader", "The class " + pluginClass.getCanonicalName()
							+ " is not accessible", ite);
				}
			}
		}

		// Registration runs on every call, even when the plugins were kept from before.
		for (final AbstractMclPlugin plugin : plugins)
		{
			plugin.performRegistration();
		}
	}

	/**
	 * Calls {@link AbstractMclPlugin#init(Context)} on all the registered AbstractMclPlugin
	 * classes and sends the mclapp start intent for custom BroadcastReceivers.
	 * 
	 * @param context the activity context
	 */
	public static void init(Context context)
	{
		// A plugin that throws is logged and skipped, so the other plugins still start.
		for (final AbstractMclPlugin plugin : plugins)
		{
			try
			{
				plugin.init(context);
			}
			catch (Throwable t)
			{
				Log.e("MclDroidJava", "Error while initializing plugin " + plugin, t);
			}
		}

		Intent i = new Intent("com.evdazo.android.mclapp.action.ACTION_MCLAPP_START");
		// The context has to be an MclAppContext, or this cast throws after the plugins have
		// started.
		i.putExtra("com.evdazo.mclapp.name", ((MclAppContext) context).getMclProjectContext().getAppName());
		context.sendBroadcast(i);
	}

	/***
	 * Terminates the engine and other plugins.  Also sends the MclAppTerminate intent for the custom receivers
	 */
	public static void terminate()
	{
		for (final AbstractMclPlugin plugin : plugins)
		{
			try
			{
				plugin.terminate();
			}
			catch (Throwable t)
			{
				Log.e("MclDroidJava", "Error while terminating plugin " + plugin, t);
			}
		}

		// The engine is stopped only after every plugin has had its terminate call.
		MclEngineProxyHelper.getInstance().terminate();

		Intent intent = new Intent("com.evdazo.android.mclapp.action.ACTION_MCLAPP_TERMINATE");
		intent.putExtra("com.evdazo.mclapp.name", MclContext.getAppName());
		// Sent through the application context because terminate takes no context of its own.
		MclAndroidApplication.getAppContext().sendBroadcast(intent);
	}

	/**
	 * Propagates the hotkey to all plugins until one returns <code>true</code>
	 * @param event  The hotkey event.
	 * @return <code>true</code> if the event was consumed by a plugin.
	 */
	public static boolean handleHotKey(KeyEvent event)
	{
		// List order sets the priority: the first plugin that returns true gets the key, and later
		// plugins never see it.
		for (final AbstractMclPlugin plugin : plugins)
		{
			try
			{
				if (plugin.handleHotKey(event))
					return true;
			}
			catch (Throwable t)
			{
				Log.e("MclDroidJava", "Error while handleHotKey for plugin " + plugin, t);
			}
		}

		return false;
	}

	/**
	 * Finds which of the known {@link AbstractMclPlugin} class names are present in this apk.
	 * 
	 * @return list of plugin classes found. It returns an empty list if none are found.
	 */
	public static List<Class<?>> findPluginClasses()
	{
		final List<Class<?>> retval = new ArrayList<Class<?>>();
		// Class names missing from the build are skipped, so one shared list covers every build
		// variant; the array order also sets the plugin order.
		for (int i = 0; i < potentialPlugins.length; i++) {
			String name = potentialPlugins[i];
			try
			{
				final Class<?> clazz = Class.forName(name);
				retval.add(clazz);
			}
			catch (ClassNotFoundException cnfe)
			{
				Log.i("MclDroidJava", "Plugin: " + name + " not found in this apk");
			}
		}

		return retval;
	}
	
	/**
	 * Fire specified event and all used parameters, passing it to the plugins until one handles it.
	 * 
	 * @param eventTag  The tag of the event to fire.
	 * @param evtParams Event parameters associated with event.
	 * @param methodCall Actual method call that generated event
	 * @return <code>true</code> if a plugin handled the event
	 */
	public static boolean fireEvent(MclEventBase eventTag, MclEventParameters evtParams, String methodCall)
	{
		for (final AbstractMclPlugin plugin : plugins)
		{
			try
			{
				// The fourth argument is always null from this entry point.
				if (plugin.fireEvent(eventTag, evtParams, methodCall, null))
					return true;
			}
			catch (Throwable t)
			{
				Log.e("MclDroidJava", "Error while fireEvent for plugin " + plugin, t);
			}
		}

		return false;
	}
	
	/**
	 * Call onBeforeLaunchProject() to all plugin to allow to do task before MclApplication start.
	 * The project launch calls it with the context the project runs in.
	 * 
	 * @param context the activity or service running the project
	 */
	public static void onBeforeLaunchProject(Context context)
	{
		for (final AbstractMclPlugin plugin : plugins)
		{
			try
			{
				plugin.onBeforeLaunchProject(context);
			}
			catch (Throwable t)
			{
				Log.e("MclDroidJava", "Error while onBeforeLaunchProject for plugin " + plugin, t);
			}
		}
	}
}
