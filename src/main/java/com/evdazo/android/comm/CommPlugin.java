/*
 * Binds a set of three-letter engine instructions to Java handlers and runs each one as an
 * instruction object while a Wi-Fi lock is held. performRegistration hands every code and the name
 * of its handler to MclEngineProxy. Each handleXXX method wraps an instruction constructor in an
 * InstructionInstantiator and passes it to the four-argument execute, which acquires the lock
 * around the base class run. A failure during a run resets the shared HTTP client before base
 * error handling, and terminate resets it again along with the per-instance AuxRepository. Before
 * a project launches, MauthLoader registers every .mauth configuration, and the most recently
 * constructed plugin is reachable statically through getInstance.
 */
package com.evdazo.android.comm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.KeyEvent;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclEnvironment;
import com.evdazo.MclFunctionParams;
import com.evdazo.MclSyntaxError;
import com.evdazo.android.comm.auxdevice.AuxRepository;
import com.evdazo.android.comm.client.CommClientHttp;
import com.evdazo.android.comm.device.instruction.CDAInstruction;
import com.evdazo.android.comm.device.instruction.CDCInstruction;
import com.evdazo.android.comm.device.instruction.CDDInstruction;
import com.evdazo.android.comm.device.instruction.CDFInstruction;
import com.evdazo.android.comm.device.instruction.CDIInstruction;
import com.evdazo.android.comm.device.instruction.CDOInstruction;
import com.evdazo.android.comm.device.instruction.CDPInstruction;
import com.evdazo.android.comm.device.instruction.PCDInstruction;
import com.evdazo.android.comm.instruction.CBPBluetoothPairingInstruction;
import com.evdazo.android.comm.instruction.CHPHeadsetPairingInstruction;
import com.evdazo.android.comm.instruction.CNAInstruction;
import com.evdazo.android.comm.instruction.CNCInstruction;
import com.evdazo.android.comm.instruction.CNDInstruction;
import com.evdazo.android.comm.instruction.CNHInstruction;
import com.evdazo.android.comm.instruction.CNJInstruction;
import com.evdazo.android.comm.instruction.CNXInstruction;
import com.evdazo.android.comm.instruction.CPDInstruction;
import com.evdazo.android.comm.instruction.CSMInstruction;
import com.evdazo.android.comm.instruction.MessageQueueInstructionCMQ;
import com.evdazo.android.comm.instruction.SRBInstruction;
import com.evdazo.android.comm.instruction.SXAInstruction;
import com.evdazo.android.comm.instruction.VCRInstruction;
import com.evdazo.android.comm.instruction.ZBIInstruction;
import com.evdazo.android.comm.instruction.ZBLInstruction;
import com.evdazo.android.comm.openid.OpenIDManager;
import com.evdazo.android.common.util.AbstractInstruction;
import com.evdazo.android.common.util.AbstractMclPlugin;
import com.evdazo.android.common.util.ExecuteExceptionHandler;
import com.evdazo.android.common.util.InstructionInstantiator;
import com.evdazo.android.common.util.SmartCollection;
import com.evdazo.android.common.util.crypto.NativeCredentialProvider;
import com.evdazo.intent.Const;
import com.evdazo.messaging.MclIoTriggerMessagingProvider;

import cz.msebera.android.httpclient.client.CredentialsProvider;

import net.openid.appauth.RedirectUriReceiverActivity;

public class CommPlugin extends AbstractMclPlugin {

    /**
     * Static handle that every constructor call overwrites, so it points at the most recently
     * built plugin; getInstance returns null until one has been constructed.
     */
    private static CommPlugin INSTANCE;
    /**
     * One credentials provider, created at class load and shared by all instances, independent of
     * any Context.
     */
    private static CredentialsProvider credentialsProvider = new NativeCredentialProvider();
    /**
     * Per-instance repository; terminate() calls its terminate, and nothing in this class replaces
     * it afterwards.
     */
    private AuxRepository auxRepository = new AuxRepository();
  
  public AuxRepository getAuxRepository() {
    return auxRepository;
  }

  /**
   * Records this object as the static instance first. OpenIDManager receives the context only when
   * it is an Activity, so a plugin built with an application or service Context gives
   * OpenIDManager no Activity here.
   */
  public CommPlugin(Context context) {
        super(context);
        INSTANCE = this;
        if (context instanceof Activity) {
            OpenIDManager.setActivity((Activity) context);
        }
    }

    public static CommPlugin getInstance() {
        return INSTANCE;
    }

    /**
     * Registers 24 instruction codes, each paired with the name of a public handler method in this
     * class given as a string, so renaming a handler without changing its string here breaks the
     * pairing. Every code is registered with 400, and CPD and CHP are the only two passed false
     * instead of true.
     */
    @Override
    public void performRegistration() {

        //  Register Class Comm Network instructions
        MclEngineProxy.RegisterFunctionEx("CNX", this, "handleCNX" , true, 400);
        MclEngineProxy.RegisterFunctionEx("CND", this, "handleCND" , true, 400);
        MclEngineProxy.RegisterFunctionEx("CNC", this, "handleCNC" , true, 400);
        MclEngineProxy.RegisterFunctionEx("CNH", this, "handleCNH" , true, 400);
        MclEngineProxy.RegisterFunctionEx("CNA", this, "handleCNA" , true, 400);
        MclEngineProxy.RegisterFunctionEx("VCR", this, "handleVCR", true, 400);
        MclEngineProxy.RegisterFunctionEx("PCD", this, "handlePCD", true, 400);
        MclEngineProxy.RegisterFunctionEx("CDA", this, "handleCDA", true, 400);
        MclEngineProxy.RegisterFunctionEx("CDO", this, "handleCDO", true, 400);
        MclEngineProxy.RegisterFunctionEx("CDI", this, "handleCDI", true, 400);
        MclEngineProxy.RegisterFunctionEx("CDF", this, "handleCDF", true, 400);
        MclEngineProxy.RegisterFunctionEx("CDP", this, "handleCDP", true, 400);
        MclEngineProxy.RegisterFunctionEx("CDC", this, "handleCDC", true, 400);
        MclEngineProxy.RegisterFunctionEx("CDD", this, "handleCDD", true, 400);
        MclEngineProxy.RegisterFunctionEx("SXA", this, "handleSXA", true, 400);
        MclEngineProxy.RegisterFunctionEx("SRB", this, "handleSRB", true, 400);
        MclEngineProxy.RegisterFunctionEx("CPD", this, "handleCPD", false, 400);
        MclEngineProxy.RegisterFunctionEx("ZBL", this, "handleZBL", true, 400);
        MclEngineProxy.RegisterFunctionEx("ZBI", this, "handleZBI", true, 400);
        MclEngineProxy.RegisterFunctionEx("CMQ", this, "handleCMQ", true, 400);
        MclEngineProxy.RegisterFunctionEx("CNJ", this, "handleCNJ", true, 400);
        MclEngineProxy.RegisterFunctionEx("CSM", this, "handleCSM", true, 400);
        MclEngineProxy.RegisterFunctionEx("CBP", this, "handleCBP", true, 400);
        MclEngineProxy.RegisterFunctionEx("CHP", this, "handleCHP", false, 400);

        //Register the trigger listener here
        MclIoTriggerMessagingProvider trigger_variable_provider = new MclIoTriggerMessagingProvider();
        MclEngineProxy.RegisterIoTriggerProvider(trigger_variable_provider.GetPrefix(),
                trigger_variable_provider);

        //
        //  Set implicit redirect URI receiver status.
        //
        if (Const.isAgentContext()) {
            //
            //  Disable OpenID redirect activity when agent launch is being done
            //
            currentContext.getPackageManager().setComponentEnabledSetting(
                    new ComponentName(currentContext, RedirectUriReceiverActivity.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP
            );
        }

    }

    /**
     * Only forwards to the base initialisation and adds nothing of its own.
     */
    @Override
    public void init(Context context) {
        super.init(context);
      
    }

  /**
   * Drops the shared HTTP client and shuts down this instance's aux repository; the base terminate
   * is not called from here.
   */
  @Override
  public void terminate() {
    CommClientHttp.resetClient();
    auxRepository.terminate();
  }

    /**
     * This overload, which also takes an exception handler, forwards straight to the base class
     * and does not take the Wi-Fi lock; only the four-argument execute used by the handlers below
     * does.
     */
    @Override
    protected void execute(InstructionInstantiator instantiator, MclFunctionParams params, MclSyntaxError syntaxError, MclEnvironment environment, ExecuteExceptionHandler handler) {
        super.execute(instantiator, params, syntaxError, environment, handler);
    }

    /**
     * Passes the wildcard "*", so every .mauth file found in the preference directories is
     * registered, not just one named configuration.
     */
    @Override
    public void onBeforeLaunchProject(Context context) {
        MauthLoader.init(context, "*");
    }

    @Override
    public void onExecuteException(Throwable t, AbstractInstruction instruction, MclFunctionParams params, MclSyntaxError syntaxError, MclEnvironment environment) {

        // The client connection could be in a wrong state, so dispose of it.
        CommClientHttp.resetClient();
        // The reset has already happened by this point, so it takes place even if the base
        // handling throws.
        super.onExecuteException(t, instruction, params, syntaxError, environment);
    }

    /**
     * Each handler logs, then passes an instantiator whose createInstruction builds the
     * instruction from the parameter collection it is handed. CNX, CND, CNC and CNH are the only
     * ones whose instructions also receive currentContext, and that field is read when
     * createInstruction runs, not when the handler is entered.
     */
    public void handleCNX(MclEnvironment environment, final MclFunctionParams params, MclSyntaxError syntaxError) {
        Log.d("MclDroidJava", "handleCNX");
        execute(new InstructionInstantiator() {
            public AbstractInstruction createInstruction(SmartCollection parameters) {
                return new CNXInstruction(parameters, currentContext);
            }
        }, params, syntaxError, environment);
    }

    public void handleCND(MclEnvironment environment, final MclFunctionParams params, MclSyntaxError syntaxError) {
        Log.d("MclDroidJava", "handleCND");
        execute(new InstructionInstantiator() {
            public AbstractInstruction createInstruction(SmartCollection parameters) {
                return new CNDInstruction(parameters, currentContext);
            }
        }, params, syntaxError, environment);
    }

    public void handleCNC(MclEnvironment environment, final MclFunctionParams params, MclSyntaxError syntaxError) {
        Log.d("MclDroidJava", "handleCNC");
        execute(new InstructionInstantiator() {
            public AbstractInstruction createInstruction(SmartCollection parameters) {
                return new CNCInstruction(parameters, currentContext);
            }
        }, params, syntaxError, environment);
    }

    public void handleCNH(MclEnvironment environment, final MclFunctionParams params, MclSyntaxError syntaxError) {
        Log.d("MclDroidJava", "handleCNH");
        execute(new InstructionInstantiator() {
            public AbstractInstruction createInstruction(SmartCollection parameters) {
                return new CNHInstruction(parameters, currentContext);
            }
        }, params, syntaxError, environment);
    }

    /**
     * From CNA onward, instructions are built from the parameters alone, without a Context.
     */
    public void handleCNA(MclEnvironment environment, final MclFunctionParams params, MclSyntaxError syntaxError) {
        Log.d("MclDroidJava", "handleCNA");
        execute(new InstructionInstantiator() {
            public AbstractInstruction createInstruction(SmartCollection parameters) {
                return new CNAInstruction(parameters);
            }
        }, params, syntaxError, environment);
    }

    public void handleVCR(MclEnvironment environment, final MclFunctionParams params, MclSyntaxError syntaxError) {
        Log.d("MclDroidJava", "handleVCR");
        execute(new InstructionInstantiator() {
            public AbstractInstruction createInstruction(SmartCollection parameters) {
                return new VCRInstruction(parameters);
            }
        }, params, syntaxError, environment);
    }

    /**
     * The only handler with no log line, so SXA calls leave no trace under the MclDroidJava tag.
     */
    public void handleSXA(MclEnvironment environment, final MclFunctionParams params, MclSyntaxError syntaxError) {
        execute(new InstructionInstantiator() {
            @Override
            public AbstractInstruction createInstruction(SmartCollection parameters) {
                return new SXAInstruction(parameters);
            }
        }, params, syntaxError, environment);
    }

    public void handleSRB(MclEnvironment environment, final MclFunctionParams params, MclSyntaxError syntaxError) {
        // Builds a separate SmartCollection from params and environment only to print it; the
        // instruction itself is built from the collection handed to createInstruction.
        Log.d("MclDroidJava", "handleSRB:" + new SmartCollection(params, environment).print());
        execute(new InstructionInstantiator() {
            @Override
            public AbstractInstruction createInstruction(SmartCollection smartCollection) {
                return new SRBInstruction(smartCollection);
            }
        }, params, syntaxError, environment);
    }

    //  Function to handle function PCD
    public void handlePCD(MclEnvironment environment, final MclFunctionParams params, MclSyntaxError syntaxError) {
        Log.d("MclDroidJava", "handlePCD");
        execute(new InstructionInstantiator() {
            @Override
            public AbstractInstruction createInstruction(SmartCollection smartCollection) {
                return new PCDInstruction(smartCollection);
            }
        }, params, syntaxError, environment);
    }

    //  Function to handle function CDA
    public void handleCDA(MclEnvironment environment, final MclFunctionParams params, MclSyntaxError syntaxError) {
        // PCD and the CD* handlers construct classes from the device instruction package; apart
        // from the class constructed, they have the same shape as the other handlers.
        Log.d("MclDroidJava", "handleCDA");
        execute(new InstructionInstantiator() {
            @Override
            public AbstractInstruction createInstruction(SmartCollection smartCollection) {
                return new CDAInstruction(smartCollection);
            }
        }, params, syntaxError, environment);
    }

    //  Function to handle function CDO
    public void handleCDO(MclEnvironment environment, final MclFunctionParams params, MclSyntaxError syntaxError) {
        Log.d("MclDroidJava", "handleCDO");
        execute(new InstructionInstantiator() {
            @Override
            public AbstractInstruction createInstruction(SmartCollection smartCollection) {
                return new CDOInstruction(smartCollection);
            }
        }, params, syntaxError, environment);
    }

    //  Function to handle function CDI
    public void handleCDI(MclEnvironment environment, final MclFunctionParams params, MclSyntaxError syntaxError) {
        Log.d("MclDroidJava", "handleCDI");
        execute(new InstructionInstantiator() {
            @Override
            public AbstractInstruction createInstruction(SmartCollection smartCollection) {
                return new CDIInstruction(smartCollection);
            }
        }, params, syntaxError, environment);
    }

    //  Function to handle function CDF
    public void handleCDF(MclEnvironment environment, final MclFunctionParams params, MclSyntaxError syntaxError) {
        Log.d("MclDroidJava", "handleCDF");
        execute(new InstructionInstantiator() {
            @Override
            public AbstractInstruction createInstruction(SmartCollection smartCollection) {
                return new CDFInstruction(smartCollection);
            }
        }, params, syntaxError, environment);
    }

    //  Function to handle function CDP
    public void handleCDP(MclEnvironment environment, final MclFunctionParams params, MclSyntaxError syntaxError) {
        Log.d("MclDroidJava", "handleCDP");
        execute(new InstructionInstantiator() {
            @Override
            public AbstractInstruction createInstruction(SmartCollection smartCollection) {
                return new CDPInstruction(smartCollection);
            }
        }, params, syntaxError, environment);
    }

    //  Function to handle function CDD
    public void handleCDD(MclEnvironment environment, final MclFunctionParams params, MclSyntaxError syntaxError) {
        Log.d("MclDroidJava", "handleCDD");
        execute(new InstructionInstantiator() {
            @Override
            public AbstractInstruction createInstruction(SmartCollection smartCollection) {
                return new CDDInstruction(smartCollection);
            }
        }, params, syntaxError, environment);
    }

    //  Function to handle function CDC
    public void handleCDC(MclEnvironment environment, final MclFunctionParams params, MclSyntaxError syntaxError) {
        Log.d("MclDroidJava", "handleCDC");
        execute(new InstructionInstantiator() {
            @Override
            public AbstractInstruction createInstruction(SmartCollection smartCollection) {
                return new CDCInstruction(smartCollection);
            }
        }, params, syntaxError, environment);
    }

    //  Function to handle function CPD
    public void handleCPD(MclEnvironment environment, final MclFunctionParams params, MclSyntaxError syntaxError) {
        // CPD is registered with false rather than true, unlike its neighbours, but its handler
        // runs through the same locked execute path.
        Log.d("MclDroidJava", "handleCPD");
        execute(new InstructionInstantiator() {
            @Override
            public AbstractInstruction createInstruction(SmartCollection smartCollection) {
                return new CPDInstruction(smartCollection);
            }
        }, params, syntaxError, environment);
    }

    public void handleZBL(MclEnvironment environment, final MclFunctionParams params, MclSyntaxError syntaxError) {
        Log.d("MclDroidJava", "handleZBL");
        execute(new InstructionInstantiator() {
            @Override
            public AbstractInstruction createInstruction(SmartCollection smartCollection) {
                return new ZBLInstruction(smartCollection);
            }
        }, params, syntaxError, environment);
    }

    public void handleZBI(MclEnvironment environment, final MclFunctionParams params, MclSyntaxError syntaxError) {
        Log.d("MclDroidJava", "handleZBI");
        execute(new InstructionInstantiator() {
            @Override
            public AbstractInstruction createInstruction(SmartCollection smartCollection) {
                return new ZBIInstruction(smartCollection);
            }
        }, params, syntaxError, environment);
    }

    //  Function to handle the Message Queue instruction CMQ
    public void handleCMQ(MclEnvironment environment, final MclFunctionParams params, MclSyntaxError syntaxError) {
        // The class for CMQ is MessageQueueInstructionCMQ, which does not follow the
        // code-plus-Instruction naming, so a search for CMQInstruction will not find it.
        Log.d("MclDroidJava", "handleCMQ");
        execute(new InstructionInstantiator() {
            public AbstractInstruction createInstruction(SmartCollection parameters) {
                return new MessageQueueInstructionCMQ(parameters);
            }
        }, params, syntaxError, environment);
    }

    public void handleCSM(MclEnvironment environment, final MclFunctionParams params, MclSyntaxError syntaxError) {
        Log.d("MclDroidJava", "handleCSM");
        execute(new InstructionInstantiator() {
            public AbstractInstruction createInstruction(SmartCollection parameters) {
                return new CSMInstruction(parameters);
            }
        }, params, syntaxError, environment);
    }

    public void handleCBP(MclEnvironment environment, final MclFunctionParams params, MclSyntaxError syntaxError) {
        Log.d("MclDroidJava", "handleCBP");
        execute(new InstructionInstantiator() {
            public AbstractInstruction createInstruction(SmartCollection parameters) {
                return new CBPBluetoothPairingInstruction(parameters);
            }
        }, params, syntaxError, environment);
    }

    /**
     * CHP is the other code registered with false; otherwise its handler has the same form as
     * CBP's.
     */
    public void handleCHP(MclEnvironment environment, final MclFunctionParams params, MclSyntaxError syntaxError) {
        Log.d("MclDroidJava", "handleCHP");
        execute(new InstructionInstantiator() {
            public AbstractInstruction createInstruction(SmartCollection parameters) {
                return new CHPHeadsetPairingInstruction(parameters);
            }
        }, params, syntaxError, environment);
    }

    /**
     * CNJ is registered between CMQ and CSM, but its handler sits last; where a handler appears in
     * the file does not matter to its registration.
     */
    public void handleCNJ(MclEnvironment environment, final MclFunctionParams params, MclSyntaxError syntaxError) {
        Log.d("MclDroidJava", "handleCNJ");
        execute(new InstructionInstantiator() {
            public AbstractInstruction createInstruction(SmartCollection parameters) {
                return new CNJInstruction(parameters);
            }
        }, params, syntaxError, environment);
    }

    /**
     * Every handleXXX method above reaches this overload. A new WIFI_MODE_FULL lock is created on
     * each call, acquired before the base run and released in finally, so an exception from the
     * instruction still frees it. Because each call owns its own lock object, overlapping runs
     * cannot release each other's hold.
     */
    @Override
    protected void execute(InstructionInstantiator instantiator, MclFunctionParams params, MclSyntaxError syntaxError, MclEnvironment environment) {
        WifiManager wm = (WifiManager) currentContext.getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "CommPlugin wifi lock");
        wifiLock.acquire();

        try {
            super.execute(instantiator, params, syntaxError, environment);
        } finally {
            wifiLock.release();
        }
    }

    /**
     * Static accessor; all callers get the same provider object.
     */
    public static CredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    /**
     * Reports every key event as not handled.
     */
    @Override
    public boolean handleHotKey(KeyEvent event) {
        return false;
    }
}
