/*
 * Stand-in for the web browser's Java plug-in that hosted the sketch as an applet; the plug-in
 * itself is not rebuilt. It does the host's part and no more: getParameter answers from the
 * name=value command-line arguments (lang=ja activity=0101 d=7 m=810), and a new jstat is put in a
 * 980 x 790 Frame and given init() and start(), as a browser calls them. Closing the window ends
 * the program.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.HashMap;

public class AppletHost implements AppletStub {

	HashMap parameters = new HashMap();

	AppletHost(String[] args) {
		for (int i = 0; i < args.length; i++) {
			int equals = args[i].indexOf('=');
			if (equals > 0) {
				parameters.put(args[i].substring(0, equals),
						args[i].substring(equals + 1));
			}
		}
	}

	public String getParameter(String name) {
		return (String) parameters.get(name);
	}

	public boolean isActive() {
		return true;
	}

	/**
	 * Gives null in this stub, unlike a browser's plug-in, which gives the page's URL; getCodeBase
	 * and getAppletContext also give null, and appletResize ignores the requested size.
	 */
	public URL getDocumentBase() {
		return null;
	}

	public URL getCodeBase() {
		return null;
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}

	/**
	 * Opens the sketch with these parameters; the frame is left in the sketch's frame field.
	 */
	public static jstat open(jstat sketch, String[] args) {
		sketch.setStub(new AppletHost(args));
		Frame frame = new Frame("jstat");
		frame.setResizable(false);
		sketch.frame = frame;
		sketch.setSize(980, 790);
		sketch.setPreferredSize(sketch.getSize());
		frame.add(sketch);
		frame.pack();
		sketch.init();
		sketch.start();
		frame.setVisible(true);
		sketch.requestFocus();
		return sketch;
	}

	public static void main(String[] args) {
		open(new jstat(), args).frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
	}
}
