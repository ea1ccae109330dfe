/*
 * Registers four engine functions (ZRT, ZCC, SWP, SKG) that run launcher and runtime instructions,
 * each only when the runtime is installed or the request targets the launcher itself. ZRT and ZCC
 * build their instruction directly and pass it to the private execute, which brackets the run
 * between instructionStart and instructionFinish. SWP and SKG instead hand an
 * InstructionInstantiator to the base class's execute overload. Every failure path goes through
 * appLauncherUnreachable, which sets engine error 1, marks parameter 4 with "!" when it is a
 * variable, and logs. The constructor also records itself as the shared instance.
 */
package com.evdazo.android.runtimecontroller;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclEngineProxyHelper;
import com.evdazo.MclEnvironment;
import com.evdazo.MclFunctionParams;
import com.evdazo.MclSyntaxError;
import com.evdazo.MclVariable;
import com.evdazo.android.MclAndroidApplication;
import com.evdazo.android.common.util.AbstractInstruction;
import com.evdazo.android.common.util.AbstractMclPlugin;
import com.evdazo.android.common.util.InstructionInstantiator;
import com.evdazo.android.common.util.Notifier;
import com.evdazo.android.common.util.SmartCollection;
import com.evdazo.android.rpc.IAppLauncherProvider;

public class RuntimeControllerPlugin extends AbstractMclPlugin {

	/**
	 * Overwritten by every constructor call, so getInstance returns the most recently created
	 * plugin, or null before any exists.
	 */
	private static RuntimeControllerPlugin INSTANCE;
	
	public RuntimeControllerPlugin(Context context) {
		super(context);
		
		INSTANCE = this;
	}

	public static RuntimeControllerPlugin getInstance() {
	    return INSTANCE;
    }

	@Override
	public void terminate() {
	}

	@Override
	public void performRegistration() {
        // Each handler is looked up by its method name string, so renaming a handle* method or
        // changing its (environment, params, error) signature breaks registration.
        MclEngineProxy.RegisterFunctionEx("ZRT", this, "handleZRT", true, 400);
        MclEngineProxy.RegisterFunctionEx("ZCC", this, "handleZCC", true, 400);
		MclEngineProxy.RegisterFunctionEx("SWP", this, "handleSWP", true, 400);
        MclEngineProxy.RegisterFunctionEx("SKG", this, "handleSKG", true, 400);
	}

	@Override
	public boolean handleHotKey(KeyEvent keyEvent) {
		// No hot key is ever consumed by this plugin.
		return false;
	}
	
	/***************************************************************************************************************************
     *    ZRT : runtime control (App-Launcher)
	 ***************************************************************************************************************************/
	public void handleZRT(MclEnvironment pMclEnvironment, MclFunctionParams pMclFunctionParams, MclSyntaxError pMclSyntaxError) {
		// This collection is used only for the debug log; the instruction gets a second one built
		// from the same arguments.
		final SmartCollection mclFunctionParams = new SmartCollection(pMclFunctionParams, pMclEnvironment);
		Log.d("MclDroidJava", "handleZRT:" + mclFunctionParams.print());

		// The params are passed so a failure can mark parameter 4 with "!"; ZCC passes null, so
		// its parameters are never marked.
		execute(new RuntimeControlInstructionZRT(new SmartCollection(pMclFunctionParams, pMclEnvironment)), pMclSyntaxError, pMclEnvironment, pMclFunctionParams);
    }
	
	/***************************************************************************************************************************
	 *	ZCC : engine information
	 ***************************************************************************************************************************/
	public void handleZCC(MclEnvironment pMclEnvironment, MclFunctionParams pMclFunctionParams, MclSyntaxError pMclSyntaxError) {
		final SmartCollection mclFunctionParams = new SmartCollection(pMclFunctionParams, pMclEnvironment);
		Log.d("MclDroidJava", "handleZCC:" + mclFunctionParams.print());

		execute(new EngineInfoInstructionZCC(new SmartCollection(pMclFunctionParams, pMclEnvironment)), pMclSyntaxError, pMclEnvironment, null);
	}

	/***************************************************************************************************************************
	 *	SWP instruction
	 ***************************************************************************************************************************/
	public void handleSWP(final MclEnvironment pMclEnvironment, final MclFunctionParams pMclFunctionParams, MclSyntaxError pMclSyntaxError) {

		Log.d("MclDroidJava", "handleSWP");

		// The instantiator ignores its argument and creates an SWPInstruction that receives no
		// parameters.
		final InstructionInstantiator ins = new InstructionInstantiator() {
			@Override
			public AbstractInstruction createInstruction(SmartCollection mclFunctionParams) {
				return new SWPInstruction();
			}
		};

		execute(ins, pMclFunctionParams, pMclSyntaxError, pMclEnvironment);
	}


    /*************************************************************************************
     * SKG instruction
     *************************************************************************************/
    public void handleSKG(final MclEnvironment pMclEnvironment, final MclFunctionParams pMclFunctionParams, MclSyntaxError pMclSyntaxError) {

        Log.d("MclDroidJava", "handleSKG");

        final InstructionInstantiator instructionInstantiator = new InstructionInstantiator() {
            @Override
            public AbstractInstruction createInstruction(SmartCollection mclFunctionParams) {
                // Wraps the captured handler arguments rather than the collection handed to
                // createInstruction.
                return new SKGInstruction(new SmartCollection(pMclFunctionParams, pMclEnvironment));
            }
        };

        execute(instructionInstantiator, pMclFunctionParams, pMclSyntaxError, pMclEnvironment);
    }

	/************************************************************************************************************************************************
	 * Handle appLauncher Unreachable.
	 * 
	 * @param mclEnvironment
	 *            Instruction mclEnvironment.
	 * @param mclFunctionParams
	 *            Instruction params.
	 * @param logMessage
	 *            the message to log, or null for a generic one.
	 * @param already
	 *            the exception raised before, if any
	 ************************************************************************************************************************************************/
	private void appLauncherUnreachable(final MclEnvironment mclEnvironment, final MclFunctionParams mclFunctionParams, final String logMessage, final Throwable already) {

		// The error is set first, so the engine sees code 1 even when there is no variable to mark
		// and only logging follows.
		mclEnvironment.SetError(1, "AppLauncher not reachable");
		
		if (mclFunctionParams != null){
			// Only a parameter at index 4 that resolves to a variable is set to "!"; any other
			// parameter is left as is.
			final MclVariable iMclVariable = mclFunctionParams.GetParamAsIMclVariable(4);
			if (iMclVariable != null)
				iMclVariable.Set("!");
		}
		
		if (logMessage != null) {
			// With no cause given, a new RuntimeException is logged only to record where this was
			// called from.
			Log.v("MCLSERVICE", logMessage, already != null ? already : new RuntimeException());
		} else {
			Log.v("MCLSERVICE", "appLauncherUnreachable ! (no more explicit message)", already != null ? already : new RuntimeException());
		}

	}

	public boolean isAppLauncherUIStarted() {
		try {
			// A null launcher short-circuits to false; a RemoteException from the query is logged
			// and also yields false.
			return (IAppLauncherProvider.getIAppLauncher() != null && IAppLauncherProvider.getIAppLauncher().isAppLauncherUIStarted());
		} catch (RemoteException e) {
			Log.e("MCLSERVICE", e.getMessage(), e);
			return false;
		}
	}

	/************************************************************************************************************************************************
	 * Generic method which executes the requested instruction
	 * 
	 * @param instruction
	 *            the instruction
	 * @param mclSyntaxError
	 *            the syntax error
	 * @param mclEnvironment
	 *            the enviroment
	 *@param mclFunctionParams
 *            the current mcl parameters
	 ************************************************************************************************************************************************/
	private void execute(final AbstractInstruction instruction,
                         final MclSyntaxError mclSyntaxError,
                         final MclEnvironment mclEnvironment,
                         final MclFunctionParams mclFunctionParams) {

        // Try to reach the launcher before checking the installed state again
        if (!IAppLauncherProvider.isEngineInstalled()){
            IAppLauncherProvider.getIAppLauncher();
        }

		// ZRT with application "APL" runs even when the runtime is not reported as installed;
		// every other instruction needs isEngineInstalled to be true.
		if ( (IAppLauncherProvider.isEngineInstalled()) ||
             (instruction instanceof RuntimeControlInstructionZRT && "APL".equals(((RuntimeControlInstructionZRT) instruction).getApplicationToControl())) ){
			// Load first to declare a new instruction in Engine.
			MclEngineProxyHelper.instructionStart();

			// Catches Throwable, so errors as well as exceptions reach the engine as error 1
			// instead of escaping; finally still ends the instruction.
			try {

				// Execute instruction
				instruction.execute(MclAndroidApplication.getAppContext(), mclEnvironment);

			} catch (Throwable e) {

				// if something goes wrong, log the exception
				Log.e("MclDroidJava-MCLSERVICE", "Exception during RPC", e);

				// Is AppLauncher service still up and running?
				if (IAppLauncherProvider.getIAppLauncher() == null) {

					// No !! AppLauncher is not reachable !
					appLauncherUnreachable(mclEnvironment, mclFunctionParams, "AppLauncher Service abruptly disconnected", e);

				} else {
					// AppLauncher reachable, but the exception was maybe
					// raised by AppLauncher itself
					appLauncherUnreachable(mclEnvironment, mclFunctionParams, "Unexpected exception while calling appLauncher", e);
				}
			} finally {
				// Finish the instruction execution
				// in all cases(whether the RPC succeed or not)
				MclEngineProxyHelper.instructionFinish();
			}

		} else {

			// The installed state is read again here, and the message and notification chosen
			// depend on this second read.
			if (!IAppLauncherProvider.isEngineInstalled()){
				appLauncherUnreachable(mclEnvironment, mclFunctionParams, "Mcl Runtime not installed", null);
				if (Notifier.NotifierHolder.getInstance() != null){
					// The notifier is optional; without a holder instance only the engine error
					// and log record the failure.
					Notifier.NotifierHolder.getInstance().refreshEngineInstalledStatus(false);
				}
			} else {
				// Installed but unreachable
				appLauncherUnreachable(mclEnvironment, mclFunctionParams, "AppLauncher deployed, but cannot connect it", null);
				if (Notifier.NotifierHolder.getInstance() != null){
					// Updates the notification text and icon without changing the installed
					// status.
					Notifier.NotifierHolder.getInstance().refreshNotification("MclLauncher deployed, but cannot connect it", R.drawable.ic_launcher_ko);
				}
			}
		}
	}


}
