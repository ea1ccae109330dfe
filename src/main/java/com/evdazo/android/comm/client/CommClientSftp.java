/*
 * Runs SFTP file transfers on top of JSch for the engine's communication commands, on a single
 * server given as "host" or "host:port". The constructor builds an unconnected session from the
 * SSH config, or else from the credential store. Each run* operation first calls _ensureConnected,
 * which connects the session and opens or reuses one SFTP channel. The session and channelSftp
 * fields hold the shared state, and failures null them so the next call rebuilds them. Failures
 * are reported through the environment's SetError instead of being thrown, except when the
 * known_hosts file cannot be parsed.
 */
package com.evdazo.android.comm.client;

import android.util.Log;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;
import com.evdazo.MclEngineProxyHelper;
import com.evdazo.MclEnvironment;
import com.evdazo.MclUtils;
import com.evdazo.MclVariable;
import com.evdazo.android.comm.ssh.SshConfigManager;
import com.evdazo.android.common.util.SmartCollection;
import com.evdazo.util.DateUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommClientSftp extends AbstractCommClient {

	/**
	 * Answers JSch's prompts with a fixed password. promptPassword returns true so JSch reads
	 * getPassword, while passphrase and yes/no prompts are declined.
	 */
	private static class Pwd implements UserInfo {
		private String password;
		public Pwd(String password) {
			this.password = password;
		}
		@Override
		public String getPassphrase() {
			return null;
		}

		@Override
		public String getPassword() {
			return password;
		}

		@Override
		public boolean promptPassphrase(String message) {
			return false;
		}

		@Override
		public boolean promptPassword(String message) {
			return true;
		}

		@Override
		public boolean promptYesNo(String message) {
			return false;
		}

		@Override
		public void showMessage(String message) {
        	// Messages from the server are only logged, under the SFTP tag.
        	Log.i("MCLDJ-"+METH_SFTP, message);		
		}
		
	}
	
	final static private String METH_SFTP = "SFTP";
	
	public String getHost() {
		return host;
	}
	
	public boolean isConnected() {
		// Both the session and the SFTP channel must exist and be connected. A connected session
		// whose channel was never opened counts as not connected.
		return (session != null) && session.isConnected() && (channelSftp != null) && channelSftp.isConnected();
	}
	
	public void release() {
		abort();
	}
	
	/**
	 * Stays 22 unless the constructor finds a ":port" suffix on the host name.
	 */
	private int port = 22;
	private String host;

	private String user;
	private String password;

	/**
	 * Shared by every operation. A null session or channel is rebuilt lazily by _ensureConnected.
	 */
	Session session = null;
	ChannelSftp channelSftp = null;
	
	
	SshConfigManager sshConfig;

	JSch jsch = null;
	
	

	/**
	 * Splits a ":port" suffix off the host name, so "files.example.org:2222" gives host
	 * "files.example.org" and port 2222. A non-numeric suffix makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	public CommClientSftp(String hostname) {
		jsch = new JSch();
		if(hostname.indexOf(':')>-1) {
			port = Integer.valueOf(hostname.substring(hostname.indexOf(':')+1));
			hostname = hostname.substring(0, hostname.indexOf(':'));
		}
		host =  hostname;
		// The config is looked up with the stripped host and the parsed port, so a different port
		// can select a different config entry.
		sshConfig = SshConfigManager.getConfig(hostname, port);
		// Only builds the session here. No network connection is made until the first operation.
		createSession();
	}


	/**
	 * Tries config user/password first, then the config private key, then the credential store.
	 * Each later source runs only while session is still null. The settings below are applied only
	 * when one of the sources produced a session.
	 */
	private void createSession() {
		if (sshConfig != null) {  
			if (sshConfig.isUserPasswordAvailable()) {
				createUserPasswordSessionFromConfig();
			}
			if (session == null && sshConfig.isPrivateKeyAvailable()) {
				createPrivateKeySessionFromConfig();
			}
		}
		if (session == null) {
			createSessionFromPKCStore();
		}
		if (session != null) {
			// Host key checking is turned off when there is no config or the config does not ask
			// for it.
			if (sshConfig == null || sshConfig.isStrictHostKeyChecking() == false) {
				session.setConfig("StrictHostKeyChecking", "no");
			}
			// The config's own JSch settings are applied after the line above, so they can
			// override StrictHostKeyChecking.
			if (sshConfig != null && sshConfig.getJschConfig().size() > 0) {
				session.setConfig(sshConfig.getJschConfig()); 
			}

			// known_hosts is loaded only when strict checking is on. A parse failure becomes a
			// RuntimeException that escapes the constructor or createSession.
			if (sshConfig != null && sshConfig.getKnownHostsPath() != null && sshConfig.isStrictHostKeyChecking() == true) {
				// We need to handle "known_hosts" 
				try {
					jsch.setKnownHosts(sshConfig.getKnownHostsAbsolutePath()); 
				} catch (JSchException e) {
					throw new RuntimeException("Fail to parse known_hosts file");
				} 
			}
		}
	}

	/**
	 * If addIdentity or getSession fails, the error is only logged and session stays as it was.
	 * createSession then falls through to the credential store.
	 */
	private void createPrivateKeySessionFromConfig() {
		try {
			// A null passphrase selects the overload for unencrypted keys.
			if (sshConfig.getPrivateKeyPassphrase()==null) {
				jsch.addIdentity(sshConfig.getPrivateKeyAbsolutePath());  
			} 
			else {
				jsch.addIdentity(sshConfig.getPrivateKeyAbsolutePath(), sshConfig.getPrivateKeyPassphrase());  
			}			
			session = jsch.getSession(sshConfig.getNotNullUserLogin(), host, port);  
		} catch (JSchException e) {
			Log.e("MCLDJ-" + METH_SFTP, "Fail to create Sftp session from private key", e);
		} 
	}

	/**
	 * Also keeps user and password in fields, overwriting any earlier values.
	 */
	private void createUserPasswordSessionFromConfig() { 
		user = sshConfig.getUserLogin();  
		password = sshConfig.getUserPassword();
		try {
			session = jsch.getSession(user, host, port);   
			session.setUserInfo(new Pwd(password));
		} catch (JSchException e) {
			Log.e("MCLDJ-" + METH_SFTP, "Fail to create Sftp session with user/pwd" );
		}  
	}

	@SuppressWarnings("nls")
	private void createSessionFromPKCStore() { 

		// Store entries come in two shapes. "normal:user1:pw:x" gives user "user1" and password
		// "pw:x", because the password group takes the rest of the line, colons included.
		// "keyfile:user1:/keys/id:secret" gives a key file and an optional passphrase. The key
		// path cannot contain ':'. An entry matching neither shape leaves session null.
		String entryDesc = CommClientFtp.getUsernameAndPassword(host, port, METH_SFTP);
		if (entryDesc == null) return;				
		Pattern uidAndPwdPattern = Pattern.compile("^normal:([^:]*):(.*)");  //$NON-NLS-1$
		Matcher m = uidAndPwdPattern.matcher(entryDesc);
		if (m.matches() == true) {
			user = m.group(1);
			password = m.group(2);  
			try {
				session = jsch.getSession(user, host, port);   
				session.setUserInfo(new Pwd(password));
			} catch (JSchException e) {
				Log.e("MCLDJ-" + METH_SFTP, "Fail to create Sftp session with user/pwd" );
			}  
		} else {  
			Pattern privateKeyPattern = Pattern.compile("^keyfile:([^:]*):([^:]+)(?::([^:]*))?");  //$NON-NLS-1$ 
			m = privateKeyPattern.matcher(entryDesc);
			if (m.matches() == true) {
				user = m.group(1);
				String filename = m.group(2);
				// The key file name may be an alias, so it is resolved to a real path before JSch
				// reads it.
				filename = MclEngineProxyHelper.resolvePathOrAlias(filename);
				String passkey = m.group(3);   
				try {
					// An empty passphrase, as in "keyfile:user1:/keys/id:", is treated the same as
					// a missing one.
					if (passkey == null || passkey.isEmpty()) {
						jsch.addIdentity(filename);  
					} 
					else {
						jsch.addIdentity(filename, passkey);  
					}			
					session = jsch.getSession(user, host, port);    
				} catch (JSchException e) {
					Log.e("MCLDJ-" + METH_SFTP, "Fail to create Sftp session from private key", e);
				}  
			} 
		}
	}


	
	// - - - - - - -  Connect / Disconnect  - - - - - - - - - - - - - - - - - - -

	@Override
	public void runNetworkConnect(String filename, SmartCollection cp) {
		// Retries session creation in case the constructor's attempt found no credentials. After
		// that, _ensureConnected reports its own errors.
		if(session==null) {
			createSession();
		}
		if(session==null) {
			cp.getMclEnvironment().SetError(1L, "Cannot connect because session cannot be created");
			return;
		} 
		ChannelSftp sftpChannel = _ensureConnected(cp.getMclEnvironment());
		if (sftpChannel == null) return;
		 // Everything is taken care of in _ensureConnected
	}

	@Override
	public void runNetworkDisconnect(String filename, SmartCollection cp) {
		if(session==null) {
			cp.getMclEnvironment().SetError(1L, "Cannot connect because session cannot be created");
			return;
		} 
		// Only the session is disconnected. The stale channelSftp is not reused later, because its
		// getSession no longer matches a new session.
		session.disconnect();
		session = null;
	}

	
	// - - - - - - -  Helper 
	/** @return null if anything goes bad */
	private ChannelSftp _ensureConnected(MclEnvironment env) {
		// Connects the session if needed and then returns a usable channel, or null after
		// SetError. The connect timeout comes from the environment and is cast to int, as JSch
		// expects.
		if (session == null) {
			createSession();
			if (session == null) {
				env.SetError(1L, "Cannot send because session cannot be created");
				this.channelSftp = null;
				return null;
			}
		} 
		if (session.isConnected() == false) {
			try {
				session.connect((int) env.GetPINTimeout());
			} catch (JSchException e1) {
				env.SetError(1L, e1.getMessage());
				// Nulling the session makes the next call build a fresh one through createSession.
				this.session = null;
				this.channelSftp = null;
				return null;
			}   			 
			if (session.isConnected() == false) {
				env.SetError(1L, "Cannot send because session cannot be connected");
				this.session = null;
				this.channelSftp = null;
				return null;
			}    	
		}
		try { 
			// Reuse the open channel when it belongs to the current session
			if ((this.channelSftp != null) && (this.channelSftp.getSession()==session) && (this.channelSftp.isClosed() == false)) {
				return this.channelSftp;
			} 
		} catch (JSchException e1) { 
			// A getSession failure is treated as an unusable channel and falls through to opening
			// a new one.
			this.channelSftp = null;
		}
		try { 
			Channel channel = session.openChannel("sftp");    
			channel.connect();  
			this.channelSftp = (ChannelSftp)channel;
		} catch (JSchException e1) { 
			env.SetError(1L, "Cannot establish channel:" + e1.getMessage());
			this.channelSftp = null;
			return null;
		}     
		return this.channelSftp;
	}
	
	@Override
	public void runSend(String targetPathname, SmartCollection cp) {
    	ChannelSftp sftpChannel = _ensureConnected(cp.getMclEnvironment());
    	if (sftpChannel == null) return; 
    	
    	// The target is split into a remote directory and a bare file name, so put works relative
    	// to that directory after the cd.
    	var remoteDir = CommClientFtp.getRemoteDir(targetPathname);
    	targetPathname = CommClientFtp.getRemoteFilename(targetPathname);
    	var localPathname = MclEngineProxyHelper.resolvePathOrAlias(cp.getString(0));
    	
		try { 
			// currentDir is non-null only when the directory changed. The finally block then
			// restores it, so later relative paths in receive, delete or rename still resolve
			// against the old directory.
			var currentDir = changeDirAndCreateIfRequired(remoteDir);
			try {
				sftpChannel.put(localPathname, targetPathname);
			} finally {
				if (currentDir != null) { 
					// Must go back
					sftpChannel.cd(currentDir); 
				} 
			}
		} catch (SftpException e) {
			cp.getMclEnvironment().SetError(1L, "Cannot send file:" + e.getMessage());
		}
	}

	
	/** Go absolute or relative and create directory if not already existing
	 * @return the previous directory to go back to, or null if it was not changed
	 * @throws SftpException */
	private String changeDirAndCreateIfRequired(String remoteDir) throws SftpException {
		// Compares the path strings only. A relative "out" never equals an absolute pwd such as
		// "/home/u", so it is always created if needed and entered.
		var currentDir = channelSftp.pwd();
		if (remoteDir.equals(currentDir) == false) {
			try {
				channelSftp.mkdir(remoteDir);
			} catch (SftpException e) {
				// SSH_FX_FAILURE (OpenSSH) or 11, SSH_FX_FILE_ALREADY_EXISTS (e.g. Apache MINA SSHD)
				if (e.id== ChannelSftp.SSH_FX_FAILURE || e.id == 11) {
					// Folder already exists
				} else throw e; // Bubble up any other error
			}
			// Entered only after mkdir succeeded or reported an existing folder. Any other mkdir
			// error has already been thrown to the caller.
			channelSftp.cd(remoteDir); 
		} else currentDir = null;// No need to go back
		return currentDir;
	}



	@Override
	public void runReceive(String filename, SmartCollection cp) {
		ChannelSftp sftpChannel = _ensureConnected(cp.getMclEnvironment());
		if (sftpChannel == null) return; 

		var destinationFilename = MclEngineProxyHelper.resolvePathOrAlias(cp.getString(0)); 
		
		try {
			// The remote name is used as given, resolved against the channel's current directory,
			// with no directory change.
			sftpChannel.get(filename, destinationFilename);
		} catch (SftpException e) {
			cp.getMclEnvironment().SetError(1L, "Cannot receive file:" + e.getMessage());
		}
	}

	@Override
	public void runAppend(String filename, SmartCollection cp) { 
		ChannelSftp sftpChannel = _ensureConnected(cp.getMclEnvironment());
		if (sftpChannel == null) return; 

		var destinationFilename = MclEngineProxyHelper.resolvePathOrAlias(cp.getString(0)); 
		// Appends the remote file's bytes to the end of a local file. The local file and its
		// parent folders are created first when missing.
		var localfile = new File(destinationFilename);
		
		FileOutputStream fos = null;
		try {
			if (localfile.exists() == false) {
				localfile.getParentFile().mkdirs();
				localfile.createNewFile();
			}
			// Opened in append mode, so existing local content is kept. The finally block closes
			// the stream on every path.
			fos = new FileOutputStream(localfile, true);
			sftpChannel.get(filename, fos);
		} catch (IOException e1) {
			cp.getMclEnvironment().SetError(1L, "Cannot open local file:" + e1.getMessage());
		} catch (SftpException e) {
			cp.getMclEnvironment().SetError(1L, "Cannot receive file:" + e.getMessage()); 
		} finally {
			if (fos != null) try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	@Override
	public void runRappend(String targetPathname, SmartCollection cp) {

    	ChannelSftp sftpChannel = _ensureConnected(cp.getMclEnvironment());
    	if (sftpChannel == null) return; 
    	
    	var remoteDir = CommClientFtp.getRemoteDir(targetPathname);
    	targetPathname = CommClientFtp.getRemoteFilename(targetPathname);
		
    	var localPathname = MclEngineProxyHelper.resolvePathOrAlias(cp.getString(0));
		try { 
			var currentDir = changeDirAndCreateIfRequired(remoteDir);
			try {
				// Same flow as runSend, but APPEND mode adds the local file to the end of the
				// remote one instead of replacing it.
				sftpChannel.put(localPathname,targetPathname, ChannelSftp.APPEND);
			} finally {
				if (currentDir != null) { 
					// Must go back
					sftpChannel.cd(currentDir); 
				} 
			}
		} catch (SftpException e) {
			cp.getMclEnvironment().SetError(1L, "Cannot send file:" + e.getMessage());
		}		
	}

	@Override
	public void runDir(String filename, SmartCollection cp) {
		ChannelSftp sftpChannel = _ensureConnected(cp.getMclEnvironment());
		if (sftpChannel == null) return; 

		String remoteDir = CommClientFtp.getRemoteDir(filename);
		// Parameters are 0 for the name mask, 1 for the output variable and 2 for the format spec.
		// Without an output variable, nothing is listed.
		MclVariable MclVar = cp.getMclFunctionParams().GetParamAsIMclVariable(1);
		if (MclVar == null) return;
		
		var infoFormat = cp.safeGetString( 2 , "TIMEFORMAT=\"%Y%M%D%H%N%S\";FORMAT=\"%T;%N;%S;%D\r\n\"");

		// ---- parsing of info param: KEY="VALUE" pairs separated by ';'
		StringBuilder keyBuilder = new StringBuilder();
		StringBuilder valBuilder = new StringBuilder();
		Map<String, String> paramsMap = new HashMap<>();
		// Parses KEY="VALUE" pairs with a small state machine. For instance TIMEFORMAT="%Y";
		// FORMAT="%T;%N" gives TIMEFORMAT→%Y and FORMAT→%T;%N. The ';' inside the quotes is kept,
		// because only WAITING_SEP treats ';' as a separator. A value cannot contain '"'. Keys are
		// trimmed and upper-cased, so " format" also matches.
		String STATE = "WAITING_KEY";
    	for (int i = 0; i < infoFormat.length(); i++) {
			char Ccurrent = infoFormat.charAt(i);
			switch (STATE) {
			case "WAITING_KEY":
				keyBuilder.append(Ccurrent);
				STATE = "KEY";
				break;
			case "WAITING_SEP":
				if (Ccurrent == ';') {
					STATE = "WAITING_KEY";
				}
				break;
			case "WAITING_VAL":
				if (Ccurrent == '\"') {
					STATE = "VAL";
				}
				break;
			case "KEY":
				if (Ccurrent == '=') {
					STATE = "WAITING_VAL";
				} else {
					keyBuilder.append(Ccurrent);
				}
				break;
			case "VAL":
				if (Ccurrent != '\"') {
					valBuilder.append(Ccurrent);
				} else {
					paramsMap.put(keyBuilder.toString().trim().toUpperCase(), valBuilder.toString());
					keyBuilder.setLength(0);
					valBuilder.setLength(0);
					STATE = "WAITING_SEP";
				}
				break;
			default:
				break;
			}
		}

		// These fallbacks apply only when a supplied format spec lacks the key, and they differ
		// from the default spec above.
		String FMT = paramsMap.containsKey("FORMAT") ? paramsMap.get("FORMAT")
				: "%T;%N;%X;%S,%D\r\n"; 
		String dateFmt = paramsMap.containsKey("TIMEFORMAT") ? paramsMap.get("TIMEFORMAT")
				: "%Y%M%D%H%N%S";
		
		DateFormat sdf = DateUtil.buildDateFormatFromMclMDFPattern(dateFmt);

		String mask = cp.safeGetString(0, null);
		StringBuilder buffer = new StringBuilder();
		try {
			for (Object objEntry : sftpChannel.ls(remoteDir)) {
				ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) objEntry;
				// An empty or missing mask lists every entry
				boolean add = mask == null || mask.length() == 0 || MclUtils.CheckPattern(entry.getFilename(), mask);
				if (add) {
					String line = processLsEntry(entry, FMT, sdf);
					buffer.append(line);
				}
			}
		} catch (SftpException e) {
			cp.getMclEnvironment().SetError(1L, "Cannot list dir :" + remoteDir + " (" + e.getMessage() + ")");
		} 
		// Set even after a listing error, with whatever lines were built before it.
		MclVar.Set(buffer.toString());
	}

	/**
	 * Fills in the placeholders of one line. For example, "report.csv" with size 120 and the
	 * format "%T;%N;%X;%S" gives "F;report.csv;csv;120". A directory gives "D", and a size of zero
	 * gives an empty %S.
	 */
	private String processLsEntry(ChannelSftp.LsEntry entry, String formatter, DateFormat sdf) {
		// formatter = "%T;%N;%S;%D" 
		var resultantline = formatter.replaceAll("%T",entry.getAttrs().isDir() ? "D" : "F");
		resultantline = resultantline.replaceAll("%S",entry.getAttrs().getSize() == 0l ? "" :  String.valueOf(entry.getAttrs().getSize()));
		var filename = entry.getFilename();
		// quoteReplacement stops '$' or '\' in a name from being read as group references by
		// replaceAll.
		var quotedFilename = Matcher.quoteReplacement(filename);
		resultantline = resultantline.replaceAll("%N",quotedFilename).replaceAll("%n",quotedFilename);
		resultantline = resultantline.replaceAll("%X",filename.contains(".") ? Matcher.quoteReplacement(filename.substring(filename.lastIndexOf(".") + 1 )) : "");
		// MTime is in seconds. Multiplying by the long 1000l keeps the product in long range,
		// since 1,700,000,000 × 1000 would overflow an int.
		resultantline = resultantline.replaceAll("%D",sdf.format(new Date(entry.getAttrs().getMTime() * 1000l)));
		return resultantline;
	}
 

	@Override
	public void runDelete(String filename, SmartCollection cp) {
		ChannelSftp sftpChannel = _ensureConnected(cp.getMclEnvironment());
		if (sftpChannel == null) return; 

		try {
			sftpChannel.rm(filename);
		} catch (SftpException e) {
			cp.getMclEnvironment().SetError(1L, "Cannot delete file:" + e.getMessage());
		}
	}

	@Override
	public void runRename(String filename, SmartCollection cp) {
		ChannelSftp sftpChannel = _ensureConnected(cp.getMclEnvironment());
		if (sftpChannel == null) return; 

		try {
			// Renames the remote file named by parameter 0 to the given filename.
			sftpChannel.rename(cp.getString(0), filename);
		} catch (SftpException e) {
			cp.getMclEnvironment().SetError(1L, "Cannot rename file:" + e.getMessage());
		}
	}


	@Override
	public void abort() {
		try {
			if (channelSftp != null && channelSftp.isConnected()) channelSftp.disconnect();
			if (session != null && session.isConnected()) session.disconnect();
		} catch (Exception e) {
			Log.e("MclDroidJava", "Fail to abort ftp client", e);
		} finally {
			channelSftp = null;
			session = null;
		}
	}

}
