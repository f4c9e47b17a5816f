/*
 * Tests ClientUpdater end to end in one scratch folder. Each test lays down a client jar, an
 * update jar and an XML holding two update flags. It then runs the updater in this thread or
 * beside a running client process, and checks which files remain, the flags in the XML and which
 * child process was started. The @Before method empties the folder, and the @After method ends
 * every child process and releases both locks held through the shared blocker singleton, so no
 * test leaks processes or locks into the next.
 */
package com.daltafen.client.updater;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Surefire runs this JVM in target/client, which is the client's folder and, through JAVA_TOOL_OPTIONS,
 * java.io.tmpdir of this JVM and of every JVM it starts. The jars are built into target/ before the tests.
 */
public class ClientUpdaterTest {
	private final String java=System.getProperty("java.home")+File.separator+"bin"+File.separator+"java";
	private final File dir=new File(System.getProperty("java.io.tmpdir")).getAbsoluteFile();
	private final File xml=new File(dir,"AppletScada/AppletScada.xml");
	private final File update=new File(dir,"AppletScada/Update/update.jar");
	private final File client=new File(dir,"AppletScada.jar");
	private final SecuritySingleInstanceBlocker blocker=SecuritySingleInstanceBlocker.getInstance();

	@Before
	public void emptyFolder() throws IOException {
		// Fails at once unless the working folder and java.io.tmpdir are the same folder, since
		// relative paths such as ".." and "AppletScada.jar" are resolved against the first and the
		// lock files are looked for in the second.
		assertEquals(new File("").getAbsoluteFile(),dir);
		try(Stream<Path> files=Files.walk(dir.toPath())){
			// Reverse order puts children before their parents, so each directory is already empty
			// when it is deleted; the folder itself is kept.
			files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(dir.toPath())).forEach(p -> p.toFile().delete());
		}
		update.getParentFile().mkdirs();
	}

	@After
	public void endProcesses() {
		// Waiting on onExit before unlocking makes sure a destroyed client has let go of its lock
		// first.
		ProcessHandle.current().children().forEach(p -> { p.destroy(); p.onExit().join(); });
		blocker.unlockClient();
		blocker.unlockUpdater();
	}

	private void writeXml(String updateAvailable,String installUpdate) throws IOException {
		Files.writeString(xml.toPath(),"<AppletScada><version>2</version><updateAvailable>"+updateAvailable
				+"</updateAvailable><installUpdate>"+installUpdate+"</installUpdate></AppletScada>");
	}

	private void assertFlagsReset() throws IOException {
		String s=Files.readString(xml.toPath());
		// Only the version and both flags set to F are checked, as a substring, so anything else
		// the updater writes around them doesn't fail the test.
		assertTrue(s,s.contains("<version>2</version><updateAvailable>F</updateAvailable><installUpdate>F</installUpdate>"));
	}

	private void copyJar(File to) throws IOException {
		// The built jar sits in target/, one level above the working folder target/client.
		Files.copy(Paths.get("..","AppletScada.jar"),to.toPath());
	}

	private Process start(String jar) throws IOException {
		return new ProcessBuilder(java,"-jar",jar).directory(dir).start();
	}

	private String firstLine(Process p) throws IOException {
		return new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
	}

	/** The one client the updater started: java -jar AppletScada.jar by this JVM's launcher, holding the client lock. */
	private void assertClientStarted() throws Exception {
		ProcessHandle[] children=ProcessHandle.current().children().toArray(ProcessHandle[]::new);
		assertEquals(1,children.length);
		// The child must have been started with the same java binary this test uses.
		assertEquals(java,children[0].info().command().get());
		assertArrayEquals(new String[]{"-jar","AppletScada.jar"},children[0].info().arguments().get());
		// Polls up to 100 times at 100 ms, about ten seconds, for the child to create its lock
		// file.
		for(int i=0;i<100 && !new File(dir,"CLIENT.tmp.lock").exists();i++){
			Thread.sleep(100);
		}
		assertTrue(children[0].isAlive());
		assertTrue(new File(dir,"CLIENT.tmp.lock").exists());
	}

	/** Starts an updater in a thread beside the running client and returns it once it is seen waiting for the client lock. */
	private Thread updaterHeldOffBy(Process running) throws Exception {
		assertEquals("Client running.",firstLine(running));
		Thread updater=new Thread(new ClientUpdater());
		updater.start();
		// After 1.5 s the updater is expected to be blocked on the client lock, so a thread that
		// is still alive counts as held off.
		Thread.sleep(1500);
		assertTrue(updater.isAlive());
		return updater;
	}

	/** Ends the client and returns once the updater it held off has ended. */
	private void endClient(Process running,Thread updater) throws Exception {
		running.destroy();
		running.waitFor();
		// The bounded join makes a hung updater fail the next assertion after ten seconds instead
		// of hanging the suite.
		updater.join(10000);
		assertFalse(updater.isAlive());
	}

	@Test
	public void startsClientWhenNoUpdateIsPending() throws Exception {
		copyJar(client);
		copyJar(update);
		writeXml("T","F");
		new ClientUpdater().run();
		assertFlagsReset();
		assertTrue(update.exists());
		assertClientStarted();
		// Taking the updater lock after run returns checks that the finished updater released it.
		blocker.lockUpdater("UPDATER");
	}

	@Test
	public void startsClientWithoutXmlOrUpdateJar() throws Exception {
		copyJar(client);
		copyJar(update);
		new ClientUpdater().run();
		assertFalse(xml.exists());
		assertClientStarted();
		// Ends the first client and frees the locks so the second run in this test starts clean.
		endProcesses();

		// Second case: the update jar is gone but both flags are T, and the existing client jar
		// must stay.
		update.delete();
		writeXml("T","T");
		new ClientUpdater().run();
		assertFlagsReset();
		assertTrue(client.exists());
		assertClientStarted();
	}

	@Test
	public void installsUpdateOnceTheClientEnds() throws Exception {
		copyJar(client);
		copyJar(update);
		writeXml("T","T");
		// The file key identifies the file itself, so matching it on the client path later shows
		// update.jar was moved there rather than copied.
		Object updateKey=Files.readAttributes(update.toPath(),BasicFileAttributes.class).fileKey();
		Process running=start("AppletScada.jar");
		Thread updater=updaterHeldOffBy(running);
		assertTrue(update.exists());

		endClient(running,updater);
		assertFalse(update.exists());
		assertFalse(new File(dir,"AppletScada.jar.bak").exists());
		assertEquals(updateKey,Files.readAttributes(client.toPath(),BasicFileAttributes.class).fileKey());
		assertFlagsReset();
		assertClientStarted();
	}

	@Test
	public void replacesNothingWithoutInstalledClient() throws Exception {
		copyJar(update);
		writeXml("T","T");
		new ClientUpdater().run();
		assertTrue(update.exists());
		assertFalse(client.exists());
		assertEquals(0,ProcessHandle.current().children().count());
		blocker.lockUpdater("UPDATER");
	}

	@Test
	public void keepsClientWhenUpdateJarIsGone() throws Exception {
		copyJar(client);
		copyJar(update);
		writeXml("T","T");
		Process running=start("AppletScada.jar");
		Thread updater=updaterHeldOffBy(running);
		update.delete();
		endClient(running,updater);
		assertTrue(client.exists());
	}

	@Test
	public void secondUpdaterEndsAtOnce() throws Exception {
		writeXml("T","F");
		// With the updater lock held here, the separately started updater must exit within ten
		// seconds and leave updateAvailable at T.
		blocker.lockUpdater("UPDATER");
		Process second=start(new File("..","ClientUpdater.jar").getAbsolutePath());
		assertTrue(second.waitFor(10,TimeUnit.SECONDS));
		assertTrue(Files.readString(xml.toPath()).contains("<updateAvailable>T</updateAvailable>"));
	}

	@Test
	public void clientLockHoldsOffOtherProcesses() throws Exception {
		copyJar(client);
		Process first=start("AppletScada.jar");
		assertEquals("Client running.",firstLine(first));
		try{
			// The first child holds the client lock, so taking it here must throw; reaching fail()
			// would mean the lock is not exclusive across processes.
			blocker.lockClient("CLIENT");
			fail();
		}catch(SecuritySingleInstanceBlocker.SecuritySingleInstanceException e){ }
		Process second=start("AppletScada.jar");
		assertEquals("Another client is running.",firstLine(second));
		assertTrue(second.waitFor(10,TimeUnit.SECONDS));

		first.destroy();
		first.waitFor();
		// Once the first client has ended, this JVM can take the lock and a new client is refused;
		// unlocking then lets the next client run.
		blocker.lockClient("CLIENT");
		assertEquals("Another client is running.",firstLine(start("AppletScada.jar")));
		blocker.unlockClient();
		assertEquals("Client running.",firstLine(start("AppletScada.jar")));
	}
}
