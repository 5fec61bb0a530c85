/*
 * Starts the stand-in servers the app talks to (tests only): the SharePoint 2010 stand-in, the sign-in
 * stand-in and the configuration service stand-in, each on its own localhost port.
 * Command line: java standin.StandIns [sharePointPort [signInPort [configPort]]] (0 or absent = free port);
 * it prints the base URLs and runs until killed. Tests: StandIns s = StandIns.startAll(); ... s.stop();
 * Seed data is read from stubs/data (or the folder in the system property standin.data).
 */
package standin;

import java.io.IOException;

public class StandIns {

	public final SharePointServer sharePoint;
	public final SignInServer signIn;
	public final ConfigServer config;

	private StandIns(SharePointServer sharePoint, SignInServer signIn, ConfigServer config) {
		this.sharePoint = sharePoint;
		this.signIn = signIn;
		this.config = config;
	}

	/** All three on free ports. */
	public static StandIns startAll() throws IOException {
		return startAll(0, 0, 0);
	}

	public static StandIns startAll(int sharePointPort, int signInPort, int configPort) throws IOException {
		SharePointServer sharePoint = new SharePointServer();
		sharePoint.start(sharePointPort);
		SignInServer signIn = new SignInServer(sharePoint.getBaseUrl());
		signIn.start(signInPort);
		ConfigServer config = new ConfigServer(sharePoint.getBaseUrl());
		config.start(configPort);
		return new StandIns(sharePoint, signIn, config);
	}

	/** http://localhost:<port>; the seed sites are below it, e.g. /sites/demo. */
	public String getSharePointUrl() {
		return sharePoint.getBaseUrl();
	}

	/** http://localhost:<port>/api/Authentification */
	public String getAuthUrl() {
		return signIn.getAuthUrl();
	}

	/** http://localhost:<port>/config */
	public String getConfigUrl() {
		return config.getBaseUrl();
	}

	public void stop() {
		config.stop();
		signIn.stop();
		sharePoint.stop();
	}

	public static void main(String[] args) throws IOException {
		int[] ports = new int[3];
		for (int i = 0; i < args.length && i < 3; i++) {
			ports[i] = Integer.parseInt(args[i]);
		}
		StandIns s = startAll(ports[0], ports[1], ports[2]);
		System.out.println("SharePoint: " + s.getSharePointUrl());
		System.out.println("Sign-in:    " + s.getAuthUrl());
		System.out.println("Config:     " + s.getConfigUrl());
	}
}
