/*
 * Forwards Java calls to a native file service identified by the peer handle passed at
 * construction. Locking, alias lookup and table access all go through the native side.
 */
package com.evdazo;

import java.io.IOException;

/**
 * The Class MclFileService
 * This class implements the JNI Mapping for the filesystem management
 */
public class MclFileService
{
	/**
	 * Native handle passed as the first argument to every native method.
	 */
	private long m_Peer;

	MclFileService(long peer_)
	{
		m_Peer = peer_;
	}

	public String GetAliasLocation( String alias ){
		return GetAliasLocation(m_Peer, alias);
	}

	public MclLocationLock LockedLocation(String locationPath, boolean force) throws IOException {
		// Registers the path on the lock the native side returns before handing it out.
		MclLocationLock locationLock = LockedLocation(m_Peer, locationPath, force);
		locationLock.AddRef(locationPath);
		return locationLock;
	}

	public MclLocationLock LockedLocation(String locationPath) throws IOException {
		return LockedLocation(locationPath, false);
	}

	public MclTable QueryTable(String columnSpec, String filePath) {
		// A null path is sent to native code as an empty string.
		return QueryTable(m_Peer, columnSpec, (filePath == null) ? "" : filePath);
	}

	public MclFileTable GetTable(String filePath) {
		return GetTable(m_Peer, filePath);
	}

	/**
	 * Takes a non-forced lock on the path and closes it at once; it returns false only if locking
	 * throws IOException.
	 */
	public boolean CloseTableLocation(String locationPath) {
		try {
			MclLocationLock lock = LockedLocation(locationPath);
			if (lock!=null)
				lock.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private native String GetAliasLocation(long peer, String alias);

	private native MclLocationLock LockedLocation(long peer, String locationPath, boolean forceExclusive) throws IOException;

	private native MclTable QueryTable(long peer, String columnSpec, String filePath);

	private native MclFileTable GetTable(long peer, String filePath);
}
