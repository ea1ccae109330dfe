// Stand-in for the native MCL script engine's Java binding (the engine itself is not rebuilt).
// It keeps the engine's state in Java: registered instructions, named variables, IO trigger
// providers, alias locations, parameters and script variables. It interprets no script:
// LaunchProject only records the project. The host-side calls at the end (RunInstruction,
// ListenIoTrigger, ...) do what the engine does when a script runs an instruction or listens
// to a trigger.
package com.evdazo;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.evdazo.android.common.util.SharedMemoryManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MclEngineProxy {

    private static final String TAG = "MclEngineStandIn";

    private static boolean initialized;
    private static File mclRoot = new File(System.getProperty("java.io.tmpdir"), "mcl");
    private static String namedMutexPath;
    private static Context context;
    private static String projectDirectory;
    private static String startupFile;
    private static String launchedInstruction;
    private static boolean registrationDone;

    private static final Map<String, Object[]> functions = new ConcurrentHashMap<>();
    private static final Map<String, Object[]> namedVariables = new ConcurrentHashMap<>();
    private static final Map<String, String> namedValues = new ConcurrentHashMap<>();
    private static final Map<String, IMclIoTriggerProvider> ioTriggerProviders = new ConcurrentHashMap<>();
    private static final Map<String, String> aliases = new ConcurrentHashMap<>();
    private static final Map<Long, String> sharedVariables = new ConcurrentHashMap<>();
    private static final List<String> gotoLabels = new ArrayList<>();
    private static final List<Object[]> firedEvents = new ArrayList<>();
    private static SharedMemoryManager sharedMemoryManager;
    private static IMclHeadsetManager headsetManager;
    private static int audioSource;
    private static String audioSourceName;
    private static boolean headsetInserted;
    private static boolean ttsAvailable = true;

    private static final MclFileService fileService = new MclEngineFileService();
    private static final MclParameterService parameterService = new MclParameterService();
    private static final MclVoiceService voiceService = new MclVoiceService();
    private static final MclTTSService ttsService = new MclTTSService();
    private static final MclDateTimeService dateTimeService = new MclDateTimeService();
    private static final MclKeyChainService keyChainService = new MclKeyChainService();

    public static boolean Initialize(Object version, IMclTerminalService terminalService, AssetManager assetManager,
                                     String mclRootPath, String internalPath, int percentBackKey, boolean traceEnabled,
                                     String languageCodePreference, Context ctx) {
        context = ctx;
        mclRoot = new File(mclRootPath);
        parameterService.load(new File(GetFileLocation("<SYS>")));
        dateTimeService.setContext(ctx);
        headsetManager = new MclBtHeadsetUtils(ctx);
        initialized = true;
        return true;
    }

    public static void Uninitialize() {
        initialized = false;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean NamedMutexInitialize(String absDirPath) {
        namedMutexPath = absDirPath;
        return new File(absDirPath).isDirectory();
    }

    public static void NamedMutexUninitialize() {
        namedMutexPath = null;
    }

    public static void SetAliasLocation(String alias, String absPath) {
        aliases.put(alias.toUpperCase(Locale.ENGLISH), absPath);
    }

    public static boolean SetupEnvironment(Context ctx, String projectDir, String startup, boolean debug) {
        context = ctx;
        projectDirectory = projectDir;
        startupFile = startup;
        parameterService.load(new File(GetFileLocation("<SYS>")));
        return new File(projectDir).isDirectory();
    }

    public static boolean LaunchProject(String instruction) {
        launchedInstruction = instruction;
        return projectDirectory != null;
    }

    public static void PostRegistration() {
        registrationDone = true;
    }

    public static boolean InterpreterGoto(MclCall call) {
        synchronized (gotoLabels) {
            gotoLabels.add(call.GetName());
        }
        return true;
    }

    public static long InterpreterFireEvent(int eventId, String eventQel, String eventName, MclCall call,
                                            MclEventParameters parameters, MclEventCallback callback) {
        synchronized (firedEvents) {
            firedEvents.add(new Object[]{eventId, eventQel, eventName});
            return firedEvents.size();
        }
    }

    /** Runs one interpreter loop; with no script interpreted there is nothing to run. */
    public static void DispatchInterpreter(long interpreterId) {
    }

    public static MclFileService GetFileService() {
        return fileService;
    }

    /** Resolves "<ALIAS>rest" into an absolute path; a path without alias is returned as given. */
    public static String GetFileLocation(String aliasPath) {
        if (aliasPath == null || !aliasPath.startsWith("<")) {
            return aliasPath;
        }
        int end = aliasPath.indexOf('>');
        if (end < 0) {
            return aliasPath;
        }
        String location = GetAliasLocation(aliasPath.substring(1, end));
        if (location == null) {
            return null;
        }
        String rest = aliasPath.substring(end + 1);
        if (rest.isEmpty()) {
            return location;
        }
        return new File(location, rest).getAbsolutePath();
    }

    static String GetAliasLocation(String alias) {
        String set = aliases.get(alias.toUpperCase(Locale.ENGLISH));
        if (set != null) {
            return set.startsWith("<") ? GetFileLocation(set) : set;
        }
        switch (alias.toUpperCase(Locale.ENGLISH)) {
            case "MCL":
                return mclRoot.getAbsolutePath();
            case "SYS":
                return new File(mclRoot, "system").getAbsolutePath();
            case "PRF":
                return new File(mclRoot, "prf").getAbsolutePath();
            case "INSTALL":
                return new File(mclRoot, "install").getAbsolutePath();
            case "APKINSTALL":
                return new File(mclRoot, "apkinstall").getAbsolutePath();
            case "APPS":
                return new File(mclRoot, "apps").getAbsolutePath();
            case "APP":
                return projectDirectory;
            default:
                return null;
        }
    }

    /** Moves what an older engine kept under the MCL root's system folder into the internal directory. */
    public static void MigrateMclToInternal(File mclRootDir, File mclInternalDir) {
        File keys = new File(new File(mclRootDir, "system"), "keychain");
        if (keys.isDirectory() && !new File(mclInternalDir, "keychain").exists()) {
            mclInternalDir.mkdirs();
            keys.renameTo(new File(mclInternalDir, "keychain"));
        }
    }

    public static String GetNamedVariable(String name) {
        Object[] registered = namedVariables.get(name);
        if (registered != null) {
            MclVariant variant = new MclVariant();
            if (call(registered[0], (String) registered[1], variant)) {
                return variant.GetAsIMclString();
            }
            return null;
        }
        return namedValues.get(name);
    }

    public static void SetNamedVariable(String name, String value) {
        Object[] registered = namedVariables.get(name);
        if (registered != null) {
            if (registered[2] != null) {
                MclVariant variant = new MclVariant();
                variant.Set(value);
                call(registered[0], (String) registered[2], variant);
            }
            return;
        }
        if (value == null) {
            namedValues.remove(name);
        } else {
            namedValues.put(name, value);
        }
    }

    public static void RegisterNamedVariable(String name, Object provider, String getterName, String setterName) {
        namedVariables.put(name, new Object[]{provider, getterName, setterName});
    }

    public static void RegisterFunctionEx(String name, Object plugin, String handlerName, boolean flag, int stackSize) {
        functions.put(name, new Object[]{plugin, handlerName});
    }

    public static void RegisterIoTriggerProvider(String prefix, IMclIoTriggerProvider provider) {
        ioTriggerProviders.put(prefix, provider);
    }

    public static void RegisterSharedMemoryManager(SharedMemoryManager manager) {
        sharedMemoryManager = manager;
    }

    public static void SetSharedVariableValue(long key, String value) {
        sharedVariables.put(key, value);
    }

    /**
     * Whether the MCL licence activates a feature (e.g. "RFID"). The native engine validates its
     * licence; the stand-in has none to validate, so it activates nothing.
     */
    public static boolean IsLicenseActivated(String feature) {
        return false;
    }

    /** Before it is initialised the engine has no parameter service. */
    public static MclParameterService GetParameterService() {
        return initialized ? parameterService : null;
    }

    public static MclVoiceService GetVoiceService() {
        return voiceService;
    }

    public static MclTTSService GetTTSService() {
        return ttsAvailable ? ttsService : null;
    }

    public static MclDateTimeService GetDateTimeService() {
        return dateTimeService;
    }

    public static MclKeyChainService GetKeyChainService() {
        return keyChainService;
    }

    /** The stand-in has no audio profiles. */
    public static MclAudioProfile GetCurrentProfile() {
        return null;
    }

    public static IMclHeadsetManager getHeadsetManager() {
        return headsetManager;
    }

    public static void OnHeadsetInsertion() {
        headsetInserted = true;
    }

    public static void OnHeadsetRemoval() {
        headsetInserted = false;
    }

    public static void onAudioSourceChange(int source, String name) {
        audioSource = source;
        audioSourceName = name;
    }

    private static boolean call(Object target, String methodName, MclVariant variant) {
        try {
            Method method = target.getClass().getMethod(methodName, MclVariant.class);
            return Boolean.TRUE.equals(method.invoke(target, variant));
        } catch (InvocationTargetException e) {
            Log.e(TAG, methodName + " failed", e.getCause());
            return false;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No method " + methodName + "(MclVariant) on " + target.getClass(), e);
        }
    }

    // ---- The host's part: what the engine does when a script runs ----

    /**
     * Runs the registered instruction as the engine does when a script reaches it: the parameters
     * (index 0 is the instruction's name) are Strings, "&NAME" for a script variable, byte[] for
     * raw data, or MclFunctionParams.Named options. Returns the instruction's environment.
     */
    public static MclEnvironment RunInstruction(String name, Object... params) {
        return RunInstruction(new MclEnvironment(), name, params);
    }

    public static MclEnvironment RunInstruction(MclEnvironment environment, String name, Object... params) {
        Object[] function = functions.get(name);
        if (function == null) {
            throw new IllegalArgumentException("No instruction " + name + " is registered");
        }
        try {
            Method handler = function[0].getClass().getMethod((String) function[1],
                    MclEnvironment.class, MclFunctionParams.class, MclSyntaxError.class);
            handler.invoke(function[0], environment, new MclFunctionParams(name, params), new MclSyntaxError());
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Instruction " + name + " threw out of its handler", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Handler of " + name + " cannot be called", e);
        }
        return environment;
    }

    /** The plugin object and handler name registered for an instruction, or null. */
    public static Object[] GetRegisteredFunction(String name) {
        return functions.get(name);
    }

    public static boolean IsNamedVariableRegistered(String name) {
        return namedVariables.containsKey(name);
    }

    /** Starts listening to the trigger "prefix:setting" as a script's ON ... statement does. */
    public static MclIoTriggerRecorder ListenIoTrigger(String prefix, String setting) {
        IMclIoTriggerProvider provider = ioTriggerProviders.get(prefix);
        if (provider == null) {
            throw new IllegalArgumentException("No IO trigger provider for " + prefix);
        }
        MclIoTriggerRecorder recorder = new MclIoTriggerRecorder();
        provider.StartListener(setting, recorder);
        return recorder;
    }

    public static boolean StopIoTrigger(String prefix, IMclIoTriggerListener listener) {
        return ioTriggerProviders.get(prefix).StopListener(listener);
    }

    public static IMclIoTriggerProvider GetIoTriggerProvider(String prefix) {
        return ioTriggerProviders.get(prefix);
    }

    /** The engine's call back into the program when another process changes a shared variable. */
    public static void BroadcastSharedVariable(int slot, String value) {
        sharedMemoryManager.broadcastSharedVariable(slot, value);
    }

    public static String GetSharedVariableValue(long key) {
        return sharedVariables.get(key);
    }

    public static List<String> GetGotoLabels() {
        synchronized (gotoLabels) {
            return new ArrayList<>(gotoLabels);
        }
    }

    public static String GetProjectDirectory() {
        return projectDirectory;
    }

    public static String GetStartupFile() {
        return startupFile;
    }

    public static String GetLaunchedInstruction() {
        return launchedInstruction;
    }

    public static String GetNamedMutexPath() {
        return namedMutexPath;
    }

    public static Map<String, String> GetAliases() {
        return new LinkedHashMap<>(aliases);
    }


    /** Without text-to-speech the engine hands out no TTS service. */
    public static void SetTTSAvailable(boolean available) {
        ttsAvailable = available;
    }


    public static int GetAudioSource() {
        return audioSource;
    }

    public static String GetAudioSourceName() {
        return audioSourceName;
    }

    public static boolean IsHeadsetInserted() {
        return headsetInserted;
    }

    /** Forgets everything, as a new process would. */
    public static void Reset() {
        initialized = false;
        registrationDone = false;
        projectDirectory = null;
        startupFile = null;
        launchedInstruction = null;
        functions.clear();
        namedVariables.clear();
        namedValues.clear();
        ioTriggerProviders.clear();
        aliases.clear();
        sharedVariables.clear();
        gotoLabels.clear();
        firedEvents.clear();
        // The shared memory manager stays: the program registers it once per process.
        headsetManager = null;
        ttsAvailable = true;
        parameterService.clear();
        voiceService.clear();
        ttsService.clear();
        keyChainService.clear();
        MclEnvironment.clearVariables();
    }
}
