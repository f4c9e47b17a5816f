/*
 * Gives a process exclusive ownership of one of two roles, client or updater, by holding an OS
 * file lock on a per-role file in the temp directory. lock() creates the file from an id, tries
 * the lock without waiting, and throws when another process holds it. unlock() releases the lock,
 * deletes the file and closes its channel. A shutdown hook repeats both unlocks when the JVM
 * exits. All access goes through one lazily created shared instance.
 */
package com.daltafen.client.updater;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class SecuritySingleInstanceBlocker {
	
	/**
	 * Runs at JVM exit and releases whichever of the two locks is still held.
	 */
	private class ShutdownHook extends Thread {
		public void run() {
			unlock(true);
			unlock(false);
		}
	}
	
	public class SecuritySingleInstanceException extends Exception {
		
		private static final long serialVersionUID = 7970014722617464364L;
		
		private String message;
		
		public SecuritySingleInstanceException(String message) {
			this.message = message;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}
		
	}
	
	private final String LOCK_FILENAME = "tmp.lock";
	private File f;
	private File fileClient;
	private File fileUpdater;
	private String lockFileName = null;
	private FileChannel channelClient;
	private FileChannel channelUpdater;
	private FileLock lockClient;
	private FileLock lockUpdater;
	
	private static SecuritySingleInstanceBlocker instance = null;
	
	private SecuritySingleInstanceBlocker() {
		
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	private static synchronized void createInstance() {
	     if (instance == null) {
	    	 instance = new SecuritySingleInstanceBlocker();
	     }
	}
	
	public static SecuritySingleInstanceBlocker getInstance() {
	     createInstance();
	     return instance;
	}
	
	private void lock(String id, boolean isClientFile) throws SecuritySingleInstanceException {
		try {
			// An id of "UPDATER" gives tmpdir/UPDATER.tmp.lock; a null id gives tmpdir/tmp.lock.
			lockFileName = System.getProperty("java.io.tmpdir") + File.separator + (id != null ? id + "." : "") + LOCK_FILENAME;
			f =  new File(lockFileName);
			if (isClientFile) {
				channelClient = new RandomAccessFile(f, "rw").getChannel();
				// tryLock returns null instead of blocking when another process holds the lock.
				// The channel is then closed so no handle stays open.
				lockClient = channelClient.tryLock();
				if (lockClient == null) {
					channelClient.close();
					throw new SecuritySingleInstanceException("updater");
				} 
				fileClient = f;
			} else {
				channelUpdater = new RandomAccessFile(f, "rw").getChannel();
				lockUpdater = channelUpdater.tryLock();
				if (lockUpdater == null) {
					channelUpdater.close();
					throw new SecuritySingleInstanceException("updater");
				} 
				fileUpdater = f;
			}
		    // A new hook is added for every successful lock, so taking both roles registers two
		    // hooks.
		    Runtime.getRuntime().addShutdownHook(new ShutdownHook());
		} catch(IOException e) {
			// I/O failures while opening or locking are reported as the same checked exception.
			throw new SecuritySingleInstanceException("Could not start process.");
		}
	}
	
	/**
	 * The fields are not cleared, so a second call (for example from the shutdown hook) finds the
	 * lock already invalid, skips the release and only repeats the delete and close checks.
	 */
	private void unlock(boolean isClientFile) {
		FileLock lock = null;
		FileChannel channel = null;
		try{
			lock =  isClientFile ? lockClient : lockUpdater;
			channel =  isClientFile ?  channelClient : channelUpdater;
			if (lock != null) {
				if (lock.isValid())
					lock.release();
				(isClientFile ? fileClient : fileUpdater).delete();
			}
	    } catch(IOException e) {
	    	e.printStackTrace();
		} finally{
			if (channel != null && channel.isOpen()) {
				try {
					channel.close();
				} catch(IOException e) {}
			}
			if (lock != null && lock.isValid()) {
				try {
					lock.close();
				} catch(IOException e) {}
			}	
		}	
	}
	
	public void lockClient(String id) throws SecuritySingleInstanceException {
		lock(id, true);
	}
	
	public void lockUpdater(String id) throws SecuritySingleInstanceException {
		lock(id, false);
	}
	
	public void unlockClient() {
		unlock(true);
	}
	
	public void unlockUpdater() {
		unlock(false);
	}

	
	
}
