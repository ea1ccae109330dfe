/*
 * Wraps the native engine proxy with the steps the app runs around it: start-up (mutex directory,
 * engine init, path aliases, provider registration), project setup and launch, and file helpers. A
 * shared LOCK and two atomic counters form a gate that lets callers block new interpreter
 * instructions and wait for running ones. A separate monitor parks a non-UI interpreter thread
 * until another thread resumes it. The file helpers widen permissions on created files, fsync on
 * close and hold engine location locks while writing.
 */
package com.evdazo;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.evdazo.android.common.util.AbstractAppManager;
import com.evdazo.android.common.util.FileUtils;
import com.evdazo.android.common.util.NamedVariableProvider;
import com.evdazo.android.common.util.PluginLoader;
import com.evdazo.android.common.util.mst.MstNamedVariableProvider;
import com.evdazo.location.LocationNamedVariableProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Class MclEngineProxyHelper
 * Helper around MclEngineProxy for engine setup, project launch, instruction blocking and file access
 */
public class MclEngineProxyHelper {
	/**
	 * Holds the result of the last LaunchProject call; terminate() clears it.
	 */
	private boolean isStarted = false;
	/**
	 * Read and written under LOCK in init(), so the provider registration there runs at most once
	 * per instance.
	 */
	public boolean isInitialized = false;

	private static MclEngineProxyHelper INSTANCE;
	/**
	 * Creates the shared instance on the first call; later calls return that same object.
	 */
	public static MclEngineProxyHelper getInstance(){
		if (INSTANCE==null){
			INSTANCE = new MclEngineProxyHelper();
		}
		return INSTANCE;
	}


	/**
	 * The mutex directory is set up before engine init; if engine init fails, the method returns
	 * false before any alias or provider setup.
	 */
	public static  boolean Initialize(Object version, IMclTerminalService mclTerminalService, AssetManager assetManager, String fontPath, String rootinternalAppPath, int percentBackKey, boolean traceEnabled, String languageCodePreference, Context context )
	{
		SetNamedMutexPath(rootinternalAppPath);
		if (!MclEngineProxy.Initialize(version, mclTerminalService, assetManager, fontPath, rootinternalAppPath, percentBackKey, traceEnabled, languageCodePreference, context ))
			return false;

		// Runs only after engine initialization has succeeded.
		setupPaths();

		AbstractAppManager.getManager().onRuntimeInitialized();

		// Activate the MstNamedProvider
		MstNamedVariableProvider.getInstance().performRegistration();

		// The headset manager the engine hands out: its AUDIO_BTH_* variables and BTH trigger
		((MclBtHeadsetUtils) MclEngineProxy.getHeadsetManager()).Register();

		return true;
	}

	/**
	 * Uninitializes the engine, then the named mutexes, holding the same LOCK as init() and the
	 * instruction gate.
	 */
	public void terminate(){
		synchronized (LOCK){
			MclEngineProxy.Uninitialize();
			MclEngineProxy.NamedMutexUninitialize();
			if (isStarted)
				isStarted = false;
		}

	}

	public boolean isStarted(){
		return isStarted;
	}

	/**
	 * Registers the alias as "%NAME%", pointing at the public external directory; nothing is
	 * registered when the platform returns null.
	 */
	private static void SetSpecialAlias( String aliasName, String directoryName )
	{
		final File path = Environment.getExternalStoragePublicDirectory(directoryName);
		if ( path != null )
			MclEngineProxy.SetAliasLocation("%" + aliasName + "%", path.getAbsolutePath() );
	}

	/**
	 * Sets up in non-debug mode, runs the plugin pre-launch hook, then launches; a setup failure
	 * returns false without launching.
	 */
	public boolean startProject( String projectDirectory, Context context, String startupFile, String instruction ){
		if (!setupProject(projectDirectory, context, startupFile, false))
			return false;
		PluginLoader.onBeforeLaunchProject(context);
		return launchProject(instruction);
	}

	/**
	 * Any project setup rebuilds the path aliases and reinitializes plugins; only the first call
	 * per instance performs registration.
	 */
	public boolean setupProject(String projectDirectory, Context context, String startupFile, boolean debug ){
		init(context);

		Log.d("MclDroidJava","Call Start on "+projectDirectory+ ((startupFile==null)? " (startupFile name is left null)" : ("/"+startupFile)));
		if (!projectDirectory.endsWith("/")) {
			String projectPath = projectDirectory + '/';
		}

		setupPaths();

		PluginLoader.init(context);

		// load the project event file
		return MclEngineProxy.SetupEnvironment(context, projectDirectory, startupFile, debug);
	}

	/**
	 * Some aliases are plain names (RAM, SHARED, SD, SDROOT) and others are wrapped in percent
	 * signs. Both branches define %MYMUSIC%, %MYPICTURES% and %MYVIDEO%, but SDROOT is defined
	 * only when storage is not removed.
	 */
	public static void setupPaths(){

		MclEngineProxy.SetAliasLocation("RAM", "<MCL>tmp/ram");

		SetSpecialAlias( "ALARMS", Environment.DIRECTORY_ALARMS );
		SetSpecialAlias( "DCIM", Environment.DIRECTORY_DCIM );
		SetSpecialAlias( "DOCUMENTS", Environment.DIRECTORY_DOCUMENTS );
		SetSpecialAlias( "DOWNLOADS", Environment.DIRECTORY_DOWNLOADS );
		SetSpecialAlias( "MOVIES", Environment.DIRECTORY_MOVIES );
		SetSpecialAlias( "MUSIC", Environment.DIRECTORY_MUSIC );
		SetSpecialAlias( "NOTIFICATIONS", Environment.DIRECTORY_NOTIFICATIONS );
		SetSpecialAlias( "PICTURES", Environment.DIRECTORY_PICTURES);
		SetSpecialAlias( "PODCASTS", Environment.DIRECTORY_PODCASTS );
		SetSpecialAlias( "RINGTONES", Environment.DIRECTORY_RINGTONES);

		String mounted = Environment.getExternalStorageState();
		// With storage removed, the shared, SD and media aliases point at internal directories
		// from FileUtils.
		if (mounted.equals(Environment.MEDIA_REMOVED))
		{
			MclEngineProxy.SetAliasLocation("SHARED", FileUtils.getMCLInternalSharedDirectory().getAbsolutePath() );
			MclEngineProxy.SetAliasLocation("SD", FileUtils.getMCLInternalSDDirectory().getAbsolutePath() );
			MclEngineProxy.SetAliasLocation("%MYMUSIC%", FileUtils.getMCLInternalMusicDirectory().getAbsolutePath() );
			MclEngineProxy.SetAliasLocation("%MYPICTURES%", FileUtils.getMCLInternalPicturesDirectory().getAbsolutePath() );
			MclEngineProxy.SetAliasLocation("%MYVIDEO%", FileUtils.getMCLInternalVideoDirectory().getAbsolutePath() );
		}
		else
		{
			// Falls back to the external storage root when FileUtils has no directory for the SD
			// alias.
			File SDpath = FileUtils.getSDDirectoryForMCL();
			if ( SDpath == null )
				SDpath = Environment.getExternalStorageDirectory();

			Log.d("MclDroidJava","SDPath: "+SDpath);

			File SDRoot = FileUtils.getSDRootDirectory();
			if ( SDRoot == null )
				SDRoot = Environment.getExternalStorageDirectory();

			Log.d("MclDroidJava","SDRoot: "+SDRoot);

			MclEngineProxy.SetAliasLocation("SHARED", FileUtils.getMCLExternalSharedDirectory().getAbsolutePath() );
			MclEngineProxy.SetAliasLocation("SD", SDpath.getAbsolutePath());
			MclEngineProxy.SetAliasLocation("SDROOT", SDRoot.getAbsolutePath());
			SetSpecialAlias( "MYMUSIC", Environment.DIRECTORY_MUSIC );
			SetSpecialAlias( "MYPICTURES", Environment.DIRECTORY_PICTURES );
			SetSpecialAlias( "MYVIDEO", Environment.DIRECTORY_MOVIES );
		}

		// Resolving here also takes and releases an engine lock on the resolved path, through
		// resolvePathOrAlias.
		Log.i("MclDroidJava", "<SHARED> alias is "+resolvePathOrAlias("<SHARED>"));
	}

	/**
	 * For example, "/data/app" yields "/data/app/tmp". Returns false if that path exists as a
	 * non-directory or cannot be created.
	 */
	public static boolean SetNamedMutexPath(String rootinternalAppPath){

		// Named mutexes are kept in the tmp directory
		File dir = new File(rootinternalAppPath, "tmp");
		if ((!dir.exists() || !dir.isDirectory()) && !dir.mkdirs())
			return false;
		return MclEngineProxy.NamedMutexInitialize(dir.getAbsolutePath());
	}

	/**
	 * Stores the engine's launch result so isStarted() reflects it.
	 */
	public boolean launchProject( String instruction ){
		isStarted = MclEngineProxy.LaunchProject(instruction);
		return isStarted;
	}

	@SuppressWarnings("unused")
	private void init( Context context ) {
		synchronized (LOCK) {
			if (isInitialized)
				return;
			// Activate the NamedVariableProvider
			NamedVariableProvider.getInstance().performRegistration();
			LocationNamedVariableProvider.getInstance().performRegistration();

			// Setup the PluginLoader
			PluginLoader.performRegistration(context);

			// Called only after all the providers above and the plugins have registered.
			MclEngineProxy.PostRegistration();

			isInitialized = true;
		}
	}

	/**
	 * Monitor used only to park and wake the interpreter thread.
	 */
	private static final Object BLOCKER = new Object();

	/**
	 * Blocks the calling non-UI thread with no timeout until resumeMainInterpreterThread() calls
	 * notifyAll. A resume issued before the wait begins is not remembered. On the UI thread it
	 * logs and returns at once, and an interrupt also ends the wait.
	 */
	public void pauseMainInterpreterThread(){

		if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
			synchronized (BLOCKER) {
				try {
					BLOCKER.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		else {
			Exception exception = new IllegalStateException("Cannot call pauseMainInterpreterThread from the Ui thread.");
			Log.e("MclDroidJava", "IGNORING pauseMainInterpreterThread called from UIThread", exception);
		}
	}

	/**
	 * Wakes every thread parked in pauseMainInterpreterThread.
	 */
	public void resumeMainInterpreterThread(){
		synchronized (BLOCKER){
			BLOCKER.notifyAll();
		}
	}

	/**
	 * Returns false for a null call without reaching the engine; when the engine fails, the call's
	 * name, type, line and source are logged.
	 */
	public boolean interpreterGoto( MclCall mclCall) {
		if (mclCall == null)
			return false;
		boolean result = MclEngineProxy.InterpreterGoto(mclCall);
		if (!result)
			Log.e("MclDroidJava", "MclEngineProxy.InterpreterGoto(call) return false for " + mclCall.GetName() + "(type=" + mclCall.GetType() + ")(line=" + mclCall.GetLineNumber() + ")(source code=" + mclCall.GetSourceCode() + ")");
		return result;
	}

	public long interpreterFireEvent( int eventID, String eventQel, String eventName, MclCall statement,
									  MclEventParameters parameters, MclEventCallback callback ){
		// Logs when called off the main thread but still forwards the event.
		if( Thread.currentThread() != Looper.getMainLooper().getThread() ) {
			Log.wtf("MCLDJ", "Call interpreter fireevent only on the main thread !");
		}
		return MclEngineProxy.InterpreterFireEvent(eventID, eventQel, eventName, statement, parameters, callback);
	}

	/**
	 * Shared by init(), terminate() and the instruction gate below.
	 */
	private static final Object LOCK = new Object();

	/**
	 * Increments the block count, so nested calls need the same number of allowNewInstructions
	 * calls. If the count was negative, it is clamped to 1: -1 increments to 0 and is then set to
	 * 1. When asked, it waits until no instruction is running, ignoring interrupts; LOCK.wait
	 * releases the lock meanwhile.
	 */
	public static void preventNewInstructions(boolean waitForrunningInstructions)
	{
		synchronized (LOCK){
			if (blockNewInstructionMonitor.incrementAndGet()<=0){
				blockNewInstructionMonitor.set(1);
			}
			if (waitForrunningInstructions)
				while (runningInstructions.get()>0){
					try {
						LOCK.wait();
					} catch (InterruptedException ignored) {
					}
				}
		}
	}

	/**
	 * Decrements outside the lock, and only the call that reaches exactly 0 wakes waiters. With
	 * two prevents then two allows, the count goes 2→1 (no wake), then 1→0 (notifyAll).
	 */
	public static void allowNewInstructions(){
		if (blockNewInstructionMonitor.decrementAndGet()==0)
			synchronized (LOCK){
				Log.v("MclDroidJava", "Execution of instruction was blocked. But it can restart now. For info i'm:" + Thread.currentThread(), new RuntimeException("Just a trace to see who is calling."));
				LOCK.notifyAll();
			}
	}
	/**
	 * Number of outstanding prevent calls; a value above 0 blocks instructionStart.
	 */
	private static AtomicInteger blockNewInstructionMonitor = new AtomicInteger(0);
	/**
	 * Number of instructions between instructionStart and instructionFinish.
	 */
	private static AtomicInteger runningInstructions = new AtomicInteger(0);


	/**
	 * Waits while any block is active and ignores interrupts. It then counts the instruction as
	 * running, clamping a non-positive result to 1.
	 */
	public static void instructionStart()
	{
		synchronized (LOCK){
			while (blockNewInstructionMonitor.get()>0){
				try {
					Log.v("MclDroidJava", "Something is preventing new instruction to be executed... so I wait.(" + Thread.currentThread() + ")");
					LOCK.wait();
					Log.v("MclDroidJava", "I was waiting... and I have been waked up ("+Thread.currentThread()+")");
				} catch (InterruptedException ignored) {
				}
			}
			if (runningInstructions.incrementAndGet()<=0){
				runningInstructions.set(1);
			}
		}
	}


	/**
	 * Must pair with instructionStart. Reaching 0 wakes threads waiting in preventNewInstructions.
	 */
	public static void instructionFinish(){
		if (runningInstructions.decrementAndGet()==0)
			synchronized (LOCK){
				LOCK.notifyAll();
			}
	}

	/**
	 * Tries the alias table first, then the engine's file location lookup. It then takes and
	 * releases a lock on the result through CloseTableLocation, whose outcome is ignored.
	 */
	public static String resolvePathOrAlias(String pathOrAlias){
		String resolved = MclEngineProxy.GetFileService().GetAliasLocation(pathOrAlias);
		if (resolved==null){
			resolved = MclEngineProxy.GetFileLocation(pathOrAlias);
		}
		MclEngineProxy.GetFileService().CloseTableLocation(resolved);
		return resolved;
	}


	/**
	 * Deletes under a forced engine lock, which try-with-resources closes after the delete;
	 * failing to get the lock returns false.
	 */
	public static boolean delete(File fileToDelete){
		try(MclLocationLock unused = MclEngineProxy.GetFileService().LockedLocation(fileToDelete.getAbsolutePath(), true)) {
			return fileToDelete.delete();
		}
		catch (IOException e){
			return false;
		}
	}


	/**
	 * Always call this method after file creation. This set the permissions allowing file deletion and read/write from dev outside the apk context
	 */
	@SuppressWarnings("SameParameterValue")
	private static void makePublic(String path)
	{
		makePublic(new File(path));
	}

	/**
	 * Always call this method after file creation. This set the permissions allowing file deletion and read/write from dev outside the apk context
	 */
	private static void makePublic(File file)
	{
		//we exclude files from the application folder "/com.evdazo.android."
		if (!file.getAbsolutePath().contains("/com.evdazo.android.")) {
			// Passing false as ownerOnly grants the permission to all users; directories also get
			// execute so they can be traversed.
			try {
				file.setReadable(true, false);
				file.setWritable(true, false);
				if (file.isDirectory()) {
					file.setExecutable(true, false);
				}
			} catch (SecurityException exception) {
				Log.w("MclDroidJava", exception);
			}
		}
	}

	/**
	 * File whose successful mkdir and createNewFile apply makePublic; parents are returned as
	 * PublicFile so their own mkdir widens permissions too.
	 */
	private static class PublicFile extends File
	{

		public PublicFile(String name) {
			super(name);
		}

		public PublicFile(String dirPath, String name) {
			super(dirPath, name);
		}

		@Override
		public File getParentFile() {
			String parentPath =super.getParent();
			if (parentPath==null)
				return null;
			return new PublicFile(parentPath);
		}

		@Override
		public boolean mkdir() {
			if (super.mkdir()) {
				makePublic(this);
				return true;
			} else {
				return false;
			}
		}

		@Override
		public boolean createNewFile() throws IOException {
			if (super.createNewFile()) {
				makePublic(this);
				return true;
			} else {
				return false;
			}
		}
	}


	/**
	 * Creates the File object from a path
	 */
	public static File File(String path)
	{
		return new PublicFile(path);
	}

	/**
	 * Creates the File object from a directory path and a file name
	 */
	public static File File(String directoryPath, String fileName)
	{
		return new PublicFile(directoryPath, fileName);
	}

	/**
	 * Widens permissions right after opening; in append mode this is skipped.
	 */
	public static class FilePublicOutputStream extends FileOutputStream {

		public FilePublicOutputStream(File file) throws IOException {
			super(file);
			makePublic(file);
		}

		public FilePublicOutputStream(File file, boolean append) throws IOException {
			super(file, append);
			if (!append)
				makePublic(file);
		}

		public FilePublicOutputStream(String path) throws IOException {
			super(path);
			makePublic(path);
		}

		public FilePublicOutputStream(String path, boolean append) throws IOException {
			super(path, append);
			if (!append)
				makePublic(path);
		}
	}

	/**
	 * The first close flushes and fsyncs the descriptor before closing; repeated closes only
	 * delegate to FileOutputStream.close.
	 */
	public static class FileSyncOutputStream extends FilePublicOutputStream{

		/**
		 * Guarded by synchronized(this) in close so the sync happens once.
		 */
		private boolean m_closed;

		public FileSyncOutputStream(File file) throws IOException {
			super(file);
			m_closed=false;
		}

		public FileSyncOutputStream(File file, boolean append) throws IOException {
			super(file, append);
			m_closed=false;
		}

		public FileSyncOutputStream(String path) throws IOException {
			super(path);
			m_closed=false;
		}

		public FileSyncOutputStream(String path, boolean append) throws IOException {
			super(path, append);
			m_closed=false;
		}

		@Override
		public void close() throws IOException {
			synchronized (this) {
				if (!m_closed) {
					m_closed = true;
					flush();
					getFD().sync();
					super.close();
				} else {
					super.close();
				}
			}
		}
	}


	/**
	 * Holds both an engine location lock and an OS lock on the channel. tryLock returns null when
	 * another process holds an overlapping lock, and the stream then stays open without the OS
	 * lock.
	 */
	public static class FileLockedOutputStream extends FileSyncOutputStream
	{
		private MclLocationLock mclLocationLock;
		private FileLock filelock;
		/**
		 * Separate from the parent's flag of the same name; each class tracks its own first close.
		 */
		private boolean m_closed;

		public FileLockedOutputStream(File file) throws IOException {
			super(file);
			m_closed=false;
			lock(file.getAbsolutePath());
		}

		public FileLockedOutputStream(File file, boolean append) throws IOException {
			super(file, append);
			m_closed=false;
			lock(file.getAbsolutePath());
		}

		public FileLockedOutputStream(String path) throws IOException {
			super(path);
			m_closed=false;
			lock(path);
		}

		public FileLockedOutputStream(String path, boolean append) throws IOException {
			super(path, append);
			m_closed=false;
			lock(path);
		}

		/**
		 * Runs after the parent constructor has opened the file, so the channel exists.
		 */
		private void lock(String locationPath) throws IOException {
			mclLocationLock = MclEngineProxy.GetFileService().LockedLocation(locationPath);
			filelock = this.getChannel().tryLock();
		}


		/**
		 * close() closes the channel before this runs, which invalidates the FileLock; the isValid
		 * check keeps release() from being called on it.
		 */
		private void unlock() throws IOException {
			if (filelock!=null)
				if (filelock.isValid())
					filelock.release();
			if (mclLocationLock!=null)
				mclLocationLock.close();
		}
		@Override
		public void close() throws IOException {
			synchronized (this) {
				if (!m_closed) {
					m_closed = true;
					// Flushes, syncs and closes the file before the locks are released.
					super.close();
					unlock();
				} else {
					super.close();
				}
			}
		}
	}

	/**
	 * These factories return streams that are public, fsynced on close and locked.
	 */
	public static FileLockedOutputStream FileOutputStream(File file) throws IOException
	{
		return new FileLockedOutputStream(file);
	}

	public static FileLockedOutputStream FileOutputStream(File file, boolean append) throws IOException
	{
		return new FileLockedOutputStream(file, append);
	}

	public static FileLockedOutputStream FileOutputStream(String path) throws IOException
	{
		return new FileLockedOutputStream(path);
	}

	public static FileLockedOutputStream FileOutputStream(String path, boolean append) throws IOException
	{
		return new FileLockedOutputStream(path, append);
	}

	public static String getSystemHourFormat() {
		if (MclEngineProxy.GetDateTimeService()==null){
			return "%H%:%N";
		}
		// Returns the alternate pattern only when the service reports format 2; it returns the
		// default when there is no service or any other value.
		if (2==MclEngineProxy.GetDateTimeService().GetSystemHourFormat()){
			return "%g%:%N %P";
		}
		return "%H%:%N";
	}

	public static void onVoiceKeycode(String keycode)
	{
		// With no voice service, the keycode is dropped.
		MclVoiceService voiceService = MclEngineProxy.GetVoiceService();
		if( voiceService != null )
			voiceService.OnVoiceKeycode(keycode);
	}

	public static String getSystemDateFormat()
	{
		// Fixed pattern that does not consult the date-time service.
		return "%D %b %Y";
	}
}
