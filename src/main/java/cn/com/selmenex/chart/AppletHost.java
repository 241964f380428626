/*
 * Runs a chart applet inside an AWT Frame, with the host serving as both its AppletStub and its
 * AppletContext. main resolves the class name and collects name=value arguments into params under
 * lower-cased keys. It then creates the applet, attaches the stub, sizes the frame from the width
 * and height parameters, and calls init, shows the frame, then calls start. Closing the window
 * stops and destroys the applet and ends the JVM.
 */
package cn.com.selmenex.chart;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Runs one of the chart applets in a window, doing what a browser's applet plug-in did: the
 * <param> values come from the command line as name=value arguments.
 * <p>
 * Usage: AppletHost BarChartApplet|LineChartApplet|PieChartApplet [name=value ...]
 * (width and height, default 400x300, size the window.)
 */
public class AppletHost implements AppletStub, AppletContext {
	private final Map params = new HashMap();
	private Applet applet;

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.out.println("usage: AppletHost BarChartApplet|LineChartApplet|PieChartApplet [name=value ...]");
			return;
		}
		// A bare name gets the package prefix, e.g. "PieChartApplet" becomes
		// "cn.com.selmenex.chart.PieChartApplet"; a dotted name is used as given.
		String name = args[0].indexOf('.') < 0 ? "cn.com.selmenex.chart." + args[0] : args[0];
		AppletHost host = new AppletHost();
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			// eq > 0 skips arguments without '=' or starting with '='; an empty value is kept, and
			// a repeated key overwrites the earlier one.
			if (eq > 0)
				host.params.put(args[i].substring(0, eq).toLowerCase(), args[i].substring(eq + 1));
		}
		final Applet applet = (Applet) Class.forName(name).newInstance();
		host.applet = applet;
		// The stub is set before init so the applet can read its parameters during init.
		applet.setStub(host);
		final Frame frame = new Frame(name.substring(name.lastIndexOf('.') + 1));
		frame.add(applet);
		frame.setSize(host.size("width", 400), host.size("height", 300));
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				frame.dispose();
				System.exit(0);
			}
		});
		applet.init();
		frame.setVisible(true);
		applet.start();
	}

	/**
	 * A missing key makes parseInt throw on null, and non-numeric text throws too; both fall back
	 * to the default, e.g. width=abc gives 400.
	 */
	private int size(String key, int value) {
		try {
			return Integer.parseInt((String) params.get(key));
		} catch (Exception e) {
			return value;
		}
	}

	// ---- AppletStub: <param> values are matched without regard to case, as in a browser

	public String getParameter(String name) {
		return name == null ? null : (String) params.get(name.toLowerCase());
	}

	public URL getDocumentBase() {
		try {
			// The current directory as a canonical file URL; null when it cannot be resolved.
			return new File(".").getCanonicalFile().toURI().toURL();
		} catch (Exception e) {
			return null;
		}
	}

	public URL getCodeBase() {
		return getDocumentBase();
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public boolean isActive() {
		return true;
	}

	public void appletResize(int width, int height) {
		// Resizes only the applet; the frame keeps its size.
		applet.setSize(width, height);
	}

	// ---- AppletContext: images through the toolkit, links only printed

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	public void showDocument(URL url, String target) {
		System.out.println("showDocument " + url + " " + target);
	}

	public void showStatus(String status) {
		System.out.println(status);
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration getApplets() {
		return Collections.enumeration(Collections.singleton(applet));
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator getStreamKeys() {
		return Collections.EMPTY_LIST.iterator();
	}
}
