package xcnf.core;

import java.awt.Frame;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.app.XApplicationModel;
import xcnf.core.app.XCNFSettings;
import xcnf.core.context.ViewContext;
import xcnf.core.context.XCNFProperties;
import xcnf.core.error.FormattedErrorInfo;
import xcnf.core.swing.dialog.JOptionPanes;
import xcnf.core.view.datatransfer.CopyBuffer;

/**
 * Holder for application-wide static state such as the main frame, the view
 * context and the registered {@link GlobalListener}s.
 */
public final class Global {
	
	private static final Logger LOG = LoggerFactory.getLogger(Global.class);
	
	public static enum SystemType  {
		UNKNOWN,
		FISGEW,
		FAQHYD,
		GEQUA
	}

	public static enum ExitType {
		NORMAL(0),
		FAULT(-1);
		
		private final int statusCode;
		
		private ExitType(final int code) {
			statusCode = code;
		}
		
		public int getStatusCode() {
			return statusCode;
		}
	}

	/**
	 * Globaler ViewContext
	 * 
	 * @see xcnf.core.context.ViewContext
	 */
	private static ViewContext ctx;
	
	/** 
	 * Hauptfenster der Anwendung
	 */
	private static Frame mainFrame;
	
	public static List<CopyBuffer> cbList;
	
	/**
	 * reentrance safety counter
	 */
	private static int myLevel = 0;

	public static String appName;
	
	@Deprecated(forRemoval=true)
	public static XApplicationModel app;

	// version Information

	public static String getSpecificationVersion() {
		final Package pkg = Global.class.getPackage();
		final String version = pkg.getSpecificationVersion();
		// Falls back to "SNAPSHOT" when the package manifest has no version, for example when
		// running from unpacked classes.
		return version == null ? "SNAPSHOT" : version;
	}

	public static String getImplementationVersion() {
		final Package pkg = Global.class.getPackage();
		final String version = pkg.getImplementationVersion();
		return version == null ? "SNAPSHOT" : version;
	}
	
	private static final EventListenerList LISTENER_LIST = new EventListenerList();
	
	/**
	 * Es sollen keine Objekte angelegt werden können!
	 */
	private Global() {}

	/**
	 * Liefert den globalen ViewContext.
	 * 
	 * @return ViewContext
	 */
	@Deprecated(forRemoval=true)
	public static ViewContext getViewContext() {
	  return ctx;
	}

	/**
	 * Setzt den globalen ViewContext.
	 * 
	 * @param ctx neuer ViewContext
	 * @return der gesetzte ViewContext
	 */
	@Deprecated(forRemoval=true)
	public static ViewContext setViewContext(ViewContext ctx) {
	  Global.ctx = ctx;
	  return Global.ctx;
	}

  // Convenience methods: 
	
	// events

	/**
	 * Benachrichtigt alle registrierten GlobalListener, dass ein Task begonnen
	 * hat.
	 *
	 * @param source from where the event takes place
	 */
	public static void fireTaskStarted(Object source) {
		GlobalListener[] listeners = LISTENER_LIST.getListeners(GlobalListener.class);
		GlobalEvent event = null;
		// getListeners lists the last-registered first, so walking it backwards notifies the
		// listeners in the order they registered. The event is built only when at least one
		// listener exists.
		for(int i = listeners.length - 1; i >= 0; i--) {
			if (event == null) event = new GlobalEvent(source);
			final GlobalListener lis = listeners[i];
			lis.taskStarted(event);
		}
	}
	
	/**
	 * Benachrichtigt alle registrierten GlobalListener, dass ein Task beendet
	 * wurde.
	 *
	 * @param source from where the event takes place
	 */
	public static void fireTaskFinished(Object source) {
		GlobalListener[] listeners = LISTENER_LIST.getListeners(GlobalListener.class);
		GlobalEvent event = null;
		// Same order and lazy event creation as in fireTaskStarted.
		for(int i = listeners.length - 1; i >= 0; i--) {
			if (event == null) event = new GlobalEvent(source);
			final GlobalListener lis = listeners[i];
			lis.taskFinished(event);
		}
	}

	public static void addGlobalListener(GlobalListener listener) {
		LISTENER_LIST.add(GlobalListener.class, listener);
	}

	public static void removeGlobalListener(GlobalListener listener) {
		LISTENER_LIST.remove(GlobalListener.class, listener);
	}

	// alert

	public static Date getCurrentTime() {
		// The local time is converted using the system default zone. This gives the current
		// instant as a Date.
		LocalDateTime local = LocalDateTime.now();
		return Date.from(local.atZone(ZoneId.systemDefault()).toInstant());
	}
	
	@Deprecated(forRemoval=false)
	public static void err(Throwable failure) {
		err(ctx, failure);
	}
	@Deprecated(forRemoval=false)
	public static void err(String message) {
		err(ctx, message);
	}
	@Deprecated(forRemoval=false)
	public static void err(String message, Throwable failure) {
		err(ctx, message, failure);
	}
	
	public static void err(ViewContext viewContext, Throwable failure) {
		err(viewContext, null, failure);
	}

	public static void err(ViewContext viewContext, String message) {
		err(viewContext, message, null);
	}

	public static void err(ViewContext viewContext, String message, Throwable failure) {
		handleError(viewContext, message, failure);
	}
	
	/**
	 * Every error is logged first. The dialog is skipped while another report is in progress or
	 * when error messages are suppressed.
	 */
	private static void handleError(ViewContext viewContext, String message, Throwable failure) {
		LOG.error(message, failure);
		XCNFSettings settings = XCNFSettings.getInstance();
		// rekursiver Aufruf von err wird ignoriert!
		if ((myLevel > 0) || settings.isSuppressErrorMessages()) return;
		// The counter goes down in finally, so an exception thrown by reportProblem cannot block
		// later reports.
		try {
			myLevel++;
			reportProblem(viewContext, message, failure);
		} finally {
			myLevel--;
		}
	}

	private static void reportProblem(ViewContext viewContext, String msg, Throwable thw) {
		// Before any frame exists, the problem is rethrown instead of shown, so the caller gets
		// the failure.
		if (getMainFrame() == null) throw new IllegalStateException(msg, thw);
		// The dialog may only be opened on the event dispatch thread. From any other thread the
		// message is marked and thrown instead.
		if (!SwingUtilities.isEventDispatchThread()) {
			msg = "Use of Global.err while not on EventDispatchThread encountered" + 
				(msg == null ? "." : ": " + msg);
			final IllegalStateException ise = new IllegalStateException(msg, thw);
			LOG.error("Record decorated exception just about to be forwarded.", ise);
			throw ise;
		}
		
		// The view context's properties are handed to the error dialog. Without a context an empty
		// map is used.
		@SuppressWarnings("unchecked")
		Optional<Map<Object, Object>> optionalState = viewContext == null ? Optional.empty() : 
			Optional.of(
				viewContext.getInstance(XCNFProperties.class)
			);

		JOptionPanes.showErrorDialog(getMainFrame(), FormattedErrorInfo.of("Achtung", "Problembericht", msg, thw, optionalState.orElseGet(Collections::emptyMap)));
	}

	/**
	 * Gib das gesetzte Hauptfenster, sonst das erste Frame aus der FrameList.
	 * 
	 * @return mainFrm
	 */
	public static Frame getMainFrame() {
		if (mainFrame != null) return mainFrame;
		// Without a set main frame, the first known frame is used, which may be one that has
		// already been disposed; before any frame exists the result is null.
		final Frame[] frames = Frame.getFrames();
		return (frames == null || frames.length == 0) ? null : frames[0];
	}

	public static void setMainFrame(Frame mainFrame) {
		Global.mainFrame = mainFrame;
	}

}
