/*
 * Decides whether a downloaded client update should be installed, installs it if so, and then
 * launches the client jar. run() first takes the updater file lock through
 * SecuritySingleInstanceBlocker and reads two "T"/"F" flags from AppletScada.xml in the temp
 * directory. With no update pending, it resets the flags, releases the locks and starts the
 * client. Otherwise it waits for the client lock, swaps AppletScada.jar for the downloaded
 * update.jar, resets the flags and relaunches. The helper methods locate the files and return null
 * when a file is missing, and every caller checks for that null.
 */
package com.daltafen.client.updater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.SAXException;

public class ClientUpdater implements Runnable {
	private Thread thread;
	/**
	 * Relative name, resolved against the working directory both when the jar is replaced and when
	 * it is launched.
	 */
	private final String APPLETSCADA_JAR="AppletScada.jar";
	private final String APPLETSCADA_TEMP_FILEDIR="AppletScada";
	private final String APPLETSCADA_TEMP_FILENAME="AppletScada.xml";
	private final String VERSION_UPDATE_TEMP_FILENAME="update.jar";
	
	public ClientUpdater (){
		 thread=null;
	}
	
	/**
	 * Resolves java.io.tmpdir/AppletScada; null when the directory does not exist, which makes the
	 * file lookups below return null too.
	 */
	private File getAppletScadaPath(){
		File fd=new File(System.getProperties().getProperty("java.io.tmpdir"),APPLETSCADA_TEMP_FILEDIR);
		if(!fd.exists()){
			return null;
		}
		return fd;
	}
	
	private File getAppletScadaFile(){
		File path=getAppletScadaPath();
		if(path==null){
			return null;
		}
		File fd=new File(path.getAbsolutePath()+File.separator+APPLETSCADA_TEMP_FILENAME);
		if(!fd.exists()){
			return null;
		}
		
		return fd;
	}
	
	/**
	 * Resolves tmpdir/AppletScada/Update/update.jar, returning null as soon as any level of that
	 * path is missing.
	 */
	private File getUpdateFile(){
		File fd=getAppletScadaPath();
		if(fd==null){
			return null;
		}
		
		fd=new File(fd.getAbsolutePath(),"Update");
		if(!fd.exists()){
			return null;
		}
		
		fd=new File(fd.getAbsolutePath(),VERSION_UPDATE_TEMP_FILENAME);
		if(!fd.exists()){
			return null;
		}
		
		return fd;
	}
	
	private Document getAppletScadaDocument(){
		DocumentBuilderFactory docBuilderFactory=DocumentBuilderFactory.newInstance();
		File file=getAppletScadaFile();
		if(file==null){
			return null;
		}
		Document doc=null;
		FileInputStream fis=null;
		
		try{
			// the file lives in the shared temp directory, so external entities are not resolved
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder=docBuilderFactory.newDocumentBuilder();
			fis=new FileInputStream(file);
			// Any parse or I/O failure is printed and leaves doc null, so callers treat an
			// unreadable file like a missing one.
			doc=docBuilder.parse(fis);
			doc.getDocumentElement().normalize();
		}catch(ParserConfigurationException e){
			e.printStackTrace();
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch(SAXException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			if(fis!=null){
				try{
					fis.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		
		return doc;
	}
	
	/**
	 * Needs both flags to read exactly "T". installUpdate is only read when an updateAvailable
	 * element exists, so updateAvailable="T" with installUpdate="F" gives false, and text such as
	 * "T " with a space does not match.
	 */
	private boolean isUpdateAvailable(){
		Document doc=getAppletScadaDocument();
		if(doc==null){
			return false;
		}
		
		//read this variables for check if update;
		
		NodeList nodes=null;
		Node node=null;
		boolean updateAvailable=false;
		boolean installUpdate=false;
		
		nodes=doc.getElementsByTagName("updateAvailable");
		if(nodes!=null && nodes.getLength()>0){
			node=nodes.item(0);
			updateAvailable="T".equals(node.getTextContent());
			
			nodes=doc.getElementsByTagName("installUpdate");
			if(nodes!=null && nodes.getLength()>0){
				node=nodes.item(0);
				installUpdate="T".equals(node.getTextContent());
			}
		}
		
		
		// The update jar must also exist: flags T/T without Update/update.jar still yield false,
		// and run() then launches the current client.
		if(updateAvailable && installUpdate && getUpdateFile() !=null){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Sets the first element of each flag to "F" and rewrites the whole XML as UTF-8. Elements
	 * that are absent stay absent. Returns false if the file cannot be read or written.
	 */
	private boolean resetUpdateFlags(){
		Document doc=getAppletScadaDocument();
		if(doc==null){
			return false;
		}
		
		NodeList nodes=null;
		Node node=null;
		
		nodes=doc.getElementsByTagName("updateAvailable");
		if(nodes!=null && nodes.getLength()>0){
			node=nodes.item(0);
			node.setTextContent("F");
		}
		
		nodes=doc.getElementsByTagName("installUpdate");
		if(nodes!=null && nodes.getLength()>0){
			node=nodes.item(0);
			node.setTextContent("F");
		}
		
		doc.normalizeDocument();
		
		
		DOMImplementationLS implls=(DOMImplementationLS)doc.getImplementation();
		LSSerializer domWriter=implls.createLSSerializer();
		LSOutput output=implls.createLSOutput();
		// Opening the FileOutputStream truncates the file before the serializer writes the new
		// content.
		try (OutputStream outputStream=new FileOutputStream(getAppletScadaFile())) {
			output.setByteStream(outputStream);
			output.setEncoding("UTF-8");
			domWriter.write(doc, output);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Order is back up, then move the update in, then delete the backup. If the update is missing
	 * or the move fails, the backup is renamed back so AppletScada.jar remains in place.
	 */
	private boolean replaceOldApp(){
		File client=new File("."+File.separator+APPLETSCADA_JAR);
		// Built from getName(), so the backup is AppletScada.jar.bak in the working directory.
		File oldClient=new File(client.getName()+".bak");
		if(client.exists() && client.renameTo(oldClient)){
			File updateFile=getUpdateFile();
			if(updateFile==null){
				oldClient.renameTo(client);
				return false;
			}
			
			// File.renameTo can fail when the temp directory is on a different filesystem, which
			// takes the rollback branch.
			if(updateFile.renameTo(new File("."+File.separator+client.getName()))){
				oldClient.delete();
				return true;
			}else{
				oldClient.renameTo(client);
				return false;
			}
		}else{
			return false;
		}
	}
	
	private void executeClient(){
		// Uses the java binary of the JVM running the updater. exec() does not wait for the child,
		// so the updater can finish while the client runs.
		String javaBin=System.getProperty("java.home")+File.separator+"bin"+File.separator+"java";
		try {
			Runtime.getRuntime().exec(new String[]{javaBin,"-jar",APPLETSCADA_JAR});
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the first call starts a thread; later calls are ignored.
	 */
	public void start(){
		if(thread==null){
			thread=new Thread(this);
			thread.start();
		}
	}

	@Override
	public void run() {
		try{
			// Creates tmpdir/UPDATER.tmp.lock; failure means another process already holds it.
			SecuritySingleInstanceBlocker.getInstance().lockUpdater("UPDATER");
		}catch(SecuritySingleInstanceBlocker.SecuritySingleInstanceException e){
			//EXIT HERE. ANOTHER UPDATER IS RUNNING
			return;
		}
		
		// The flags are reset even when only one was "T" or the jar is missing. unlockClient is
		// harmless here because no client lock was taken, and unlock skips a null lock.
		if(!isUpdateAvailable()){
			resetUpdateFlags();
			SecuritySingleInstanceBlocker.getInstance().unlockClient();
			SecuritySingleInstanceBlocker.getInstance().unlockUpdater();
			executeClient();
			return;
		}
		
		// Polls every 500 ms with no limit until no other process holds the CLIENT lock.
		// Interrupts are swallowed and the loop carries on.
		while(true) {
			try{
				SecuritySingleInstanceBlocker.getInstance().lockClient("CLIENT");
			}catch(SecuritySingleInstanceBlocker.SecuritySingleInstanceException e){
				try {
					Thread.sleep(500);
				} catch (InterruptedException e2) { }
				continue;
			}
			break;
		}
		// On failure only the updater lock is released and the flags stay as they were, so a later
		// run sees the same pending update.
		if(replaceOldApp()){
			resetUpdateFlags();
			SecuritySingleInstanceBlocker.getInstance().unlockClient();
			SecuritySingleInstanceBlocker.getInstance().unlockUpdater();
			executeClient();
		}else{
			SecuritySingleInstanceBlocker.getInstance().unlockUpdater();
		}
	}
	
	public static void main(String[] args){
		ClientUpdater cu=new ClientUpdater();
		cu.start();
	}

}
