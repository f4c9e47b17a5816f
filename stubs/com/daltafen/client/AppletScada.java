// Stand-in for the client program, AppletScada.jar, which can't be had here. It does only what
// the updater relies on: it takes the client lock, as the client does, and runs until it is ended.
package com.daltafen.client;

import com.daltafen.client.updater.SecuritySingleInstanceBlocker;

public class AppletScada {

	public static void main(String[] args) throws InterruptedException {
		try {
			SecuritySingleInstanceBlocker.getInstance().lockClient("CLIENT");
		} catch (SecuritySingleInstanceBlocker.SecuritySingleInstanceException e) {
			System.out.println("Another client is running.");
			return;
		}
		System.out.println("Client running.");
		Thread.sleep(Long.MAX_VALUE);
	}

}
