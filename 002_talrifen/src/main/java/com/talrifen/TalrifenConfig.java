/*
 * Reads application display, notification, update and push-server settings from an XML document
 * into four mutable holder objects owned by one TalrifenConfig instance. Each public load overload
 * calls a parse overload. The SAX overloads wrap a TalrifenConfigDefaultHandler around a new
 * parser, while the XmlResourceParser overload pulls the events itself. Both routes feed the same
 * TalrifenConfigHandler, which tracks open elements with boolean flags and copies attributes of
 * recognized section tags into the holders reached through the config getters. Nothing in this
 * file resets the holders, so a second load into the same instance layers its values over the
 * first, and attributes a document omits keep earlier or constructor values.
 */
package com.talrifen;

import android.content.res.XmlResourceParser;

import com.talrifen.notification.DefaultHandler;
import com.talrifen.notification.TalrifenNotificationHandler;
import com.talrifen.util.Constant;
import com.talrifen.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlPullParserException;

public class TalrifenConfig {
	/**
	 * Tag passed to Log.e when a configured notification handler class cannot be found.
	 */
	protected final static String LOG_TAG = new String("TalrifenConfig");

	/**
	 * Codes stored in ApplicationConfig.dialogPosition; the String setter maps "top", "center" and
	 * "bottom" to them.
	 */
	public final static int APPLICATION_DIALOGPOSITION_TOP = 0;
	public final static int APPLICATION_DIALOGPOSITION_CENTER = 1;
	public final static int APPLICATION_DIALOGPOSITION_BOTTOM = 2;

	public final static int APPLICATION_THEME_NONE = 0;
	public final static int APPLICATION_THEME_DARK = 1;
	public final static int APPLICATION_THEME_LIGHT = 2;

	/**
	 * DEFAULT and BASIC share the value 0, so getStyle cannot tell which of the two names was
	 * configured; OLD is 100.
	 */
	public final static int APPLICATION_STYLE_DEFAULT = 0;
	public final static int APPLICATION_STYLE_BASIC = 0;
	public final static int APPLICATION_STYLE_OLD = 100;

	/**
	 * An inner, non-static class, so every instance belongs to an enclosing TalrifenConfig; the
	 * parser reaches it through getApplicationConfig.
	 */
	public class ApplicationConfig {
		protected int dialogPosition; // top, center, bottom
		protected int theme; // 0: none, 1: dark, 2: light
		protected int style;
		protected boolean quiet;
		protected boolean fileLogging;

		/**
		 * Starts centered with no theme and style 100, the same value as APPLICATION_STYLE_OLD, so
		 * a document without a style attribute leaves the style at OLD.
		 */
		public ApplicationConfig() {
			this.dialogPosition = 1;
			this.theme = 0;
			this.style = 100;
			this.quiet = false;
			this.fileLogging = false;
		}

		public int getDialogPosition() {
			return dialogPosition;
		}

		public void setDialogPosition(int dialogPosition) {
			this.dialogPosition = dialogPosition;
		}

		/**
		 * Matches ignoring case; null or unrecognized text such as "middle" leaves the current
		 * position unchanged, unlike setTheme(String).
		 */
		public void setDialogPosition(String dialogPosition) {
			if (dialogPosition == null) {
				return;
			}

			if (dialogPosition.equalsIgnoreCase("top")) {
				setDialogPosition(APPLICATION_DIALOGPOSITION_TOP);
			}
			else if (dialogPosition.equalsIgnoreCase("center")) {
				setDialogPosition(APPLICATION_DIALOGPOSITION_CENTER);
			}
			else if (dialogPosition.equalsIgnoreCase("bottom")) {
				setDialogPosition(APPLICATION_DIALOGPOSITION_BOTTOM);
			}
		}

		public int getTheme() {
			return theme;
		}

		public void setTheme(int theme) {
			this.theme = theme;
		}

		/**
		 * Any non-null text other than dark or light, for example "blue", resets the theme to NONE
		 * instead of keeping the previous value.
		 */
		public void setTheme(String theme) {
			if (theme == null) {
				return;
			}

			if (theme.equalsIgnoreCase("dark")) {
				setTheme(APPLICATION_THEME_DARK);
			}
			else if (theme.equalsIgnoreCase("light")) {
				setTheme(APPLICATION_THEME_LIGHT);
			}
			else {
				setTheme(APPLICATION_THEME_NONE);
			}
		}

		public int getStyle() {
			return style;
		}

		public void setStyle(int style) {
			this.style = style;
		}

		/**
		 * "default" and "basic" both store 0; null or any other text keeps the current style,
		 * which is 100 if nothing has set it.
		 */
		public void setStyle(String style) {
			if (style == null) {
				return;
			}

			if (style.equalsIgnoreCase("default")) {
				setStyle(APPLICATION_STYLE_DEFAULT);
			}
			else if (style.equalsIgnoreCase("basic")) {
				setStyle(APPLICATION_STYLE_BASIC);
			}
			else if (style.equalsIgnoreCase("old")) {
				setStyle(APPLICATION_STYLE_OLD);
			}
		}

		public boolean isQuiet() {
			return quiet;
		}

		public void setQuiet(boolean quiet) {
			this.quiet = quiet;
		}

		public boolean isFileLogging() {
			return fileLogging;
		}

		public void setFileLogging(boolean fileLogging) {
			this.fileLogging = fileLogging;
		}
	}

	public class NotificationConfig {
		protected boolean enable;
		protected TalrifenNotificationHandler handler;

		@Deprecated
		protected String projectId;
		@Deprecated
		protected String projectNumber;
		@Deprecated
		protected String apiKey;
		@Deprecated
		protected long heartbeatInterval;

		/**
		 * The handler starts as a DefaultHandler, so getNotificationHandler returns an object even
		 * when the document names no handler. The deprecated strings stay null and the heartbeat
		 * interval stays 300 until set.
		 */
		public NotificationConfig() {
			this.enable = false;
			this.handler = new DefaultHandler();

			this.heartbeatInterval = 300;
		}

		public boolean isEnable() {
			return enable;
		}

		public void setEnable(boolean enable) {
			this.enable = enable;
		}

		@Deprecated
		public String getProjectId() {
			return projectId;
		}

		@Deprecated
		public void setProjectId(String projectId) {
			this.projectId = projectId;
		}

		@Deprecated
		public String getProjectNumber() {
			return projectNumber;
		}

		@Deprecated
		public void setProjectNumber(String projectNumber) {
			this.projectNumber = projectNumber;
		}

		@Deprecated
		public String getApiKey() {
			return apiKey;
		}

		@Deprecated
		public void setApiKey(String apiKey) {
			this.apiKey = apiKey;
		}

		@Deprecated
		public long getHeartbeatInterval() {
			return heartbeatInterval;
		}

		@Deprecated
		public void setHeartbeatInterval(long heartbeatInterval) {
			this.heartbeatInterval = heartbeatInterval;
		}


		public TalrifenNotificationHandler getHandler() {
			return handler;
		}

		public void setHandler(TalrifenNotificationHandler handler) {
			this.handler = handler;
		}
	}

	/**
	 * The defaults decide which way the XML can move each flag: cancelable and restart start true
	 * and can only be turned off, while the others start false and can only be turned on.
	 */
	public class UpdatorConfig {
		protected boolean force;
		protected boolean cancelable;
		protected boolean restart;
		protected boolean quiet;
		protected boolean errormsg;

		public UpdatorConfig() {
			this.force = false;
			this.cancelable = true;
			this.restart = true;
			this.quiet = false;
			this.errormsg = false;
		}

		public boolean isForce() {
			return force;
		}

		public void setForce(boolean force) {
			this.force = force;
		}

		public boolean isCancelable() {
			return cancelable;
		}

		public void setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
		}

		public boolean isRestart() {
			return restart;
		}

		public void setRestart(boolean restart) {
			this.restart = restart;
		}

		public boolean isQuiet() {
			return quiet;
		}

		public void setQuiet(boolean quiet) {
			this.quiet = quiet;
		}

		public boolean isErrormsg() {
			return errormsg;
		}

		public void setErrormsg(boolean errormsg) {
			this.errormsg = errormsg;
		}
	}

	public class PushServerConfig {
		protected String host;
		protected int port;
		protected int timeout;
		protected boolean requestMissingMessage;
		protected String senderId;

		/**
		 * The host stays null and the port stays -1 until the document supplies them; the timeout
		 * starts at 30 and missing-message requests start enabled.
		 */
		public PushServerConfig() {
			this.port = -1;
			this.timeout = 30;
			this.requestMissingMessage = true;
			this.senderId = null;
		}

		public String getHost() {
			return host;
		}

		public void setHost(String host) {
			this.host = host;
		}

		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}

		public int getTimeout() {
			return timeout;
		}

		public void setTimeout(int timeout) {
			this.timeout = timeout;
		}

		public boolean isRequestMissingMessage() {
			return requestMissingMessage;
		}

		public void setRequestMissingMessage(boolean requestMissingMessage) {
			this.requestMissingMessage = requestMissingMessage;
		}

		public String getSenderId() {
			return senderId;
		}

		public void setSenderId(String senderId) {
			if (senderId == null || senderId.length() <= 1) {
				return;
			}

			if (senderId.charAt(0) == '@') {
				this.senderId = senderId.substring(1);
			}
			else {
				this.senderId = senderId;
			}
		}
	}

	/**
	 * Keeps one flag for the config element and one for each section. It applies a section's
	 * attributes when its start tag appears inside an open config element and that section is not
	 * already open.
	 */
	protected class TalrifenConfigHandler {
		private boolean startedConfig;
		private boolean startedApplication;
		private boolean startedNotification;
		private boolean startedUpdator;
		private boolean startedPushServer;

		/**
		 * Holders are written through this reference, not through the enclosing instance; every
		 * parse overload passes the enclosing instance here.
		 */
		private TalrifenConfig config;

		public TalrifenConfigHandler(TalrifenConfig config) {
			this.config = config;
		}

		public TalrifenConfig getConfig() {
			return config;
		}


		/**
		 * Receives notification of the end of the document.
		 */
		public void endDocument() {
		}

		/**
		 * Receives notification of the start of the document.
		 */
		public void startDocument() {
			// Clearing the flags at document start means a handler fed a second document starts
			// outside any element.
			startedConfig = false;
			startedApplication = false;
			startedNotification = false;
			startedUpdator = false;
			startedPushServer = false;
		}

		/**
		 * Receives notification of an end element.
		 *
		 * @param name the talrifen element name, not null
		 */
		public void endTag(String name) {
			// Element names are compared ignoring case. A section flag is cleared only while
			// config is open, and the first section whose name matches returns at once.
			if (startedConfig) {
				if (startedApplication) {
					if (name.compareToIgnoreCase(Constant.APPLICATION) == 0) {
						startedApplication = false;
						return;
					}
				}
				if (startedNotification) {
					if (name.compareToIgnoreCase(Constant.NOTIFICATION) == 0) {
						startedNotification = false;
						return;
					}
				}
				if (startedUpdator) {
					if (name.compareToIgnoreCase(Constant.UPDATOR) == 0) {
						startedUpdator = false;
						return;
					}
				}
				if (startedPushServer) {
					if (name.compareToIgnoreCase(Constant.XPUSH_SERVER) == 0) {
						startedPushServer = false;
						return;
					}
				}
			}

			// Closing config clears only its own flag; section flags that are still set stay set.
			if (startedConfig) {
				if (name.compareToIgnoreCase(Constant.CONFIG) == 0) {
					startedConfig = false;
					return;
				}
			}
		}

		/**
		 * Receives notification of an start element.
		 *
		 * @param name the talrifen element name, not null
		 * @param atts the famework attributes, not null
		 */
		public void startTag(String name, Map<String, String> atts) {
			// Sections are not exclusive: an updator element nested inside application is still
			// applied. A repeated tag for a section that is already open, and any unrecognized
			// element, falls through every branch and is ignored.
			if (startedConfig) {
				if (!startedApplication) {
					if (name.compareToIgnoreCase(Constant.APPLICATION) == 0) {
						startedApplication = true;

						// Attribute keys are looked up in the map with exact case, unlike element
						// names, which are matched ignoring case.
						String dialogPosition = atts.get(Constant.DIALOG_POSITION);
						String theme = atts.get(Constant.THEME_LOWERCASE);
						String style = atts.get(Constant.STYLE);
						String quiet = atts.get(Constant.QUIET);
						String fileLogging = atts.get(Constant.FILE_LOGGING);

						if (dialogPosition != null) {
							config.getApplicationConfig().setDialogPosition(dialogPosition);
						}

					    if (theme != null) {
					    	config.getApplicationConfig().setTheme(theme);
					    }

					    if (style != null) {
					    	config.getApplicationConfig().setStyle(style);
					    }

						// The text is only compared with Constant.TRUE, ignoring case, and can
						// only switch a flag on. quiet="false" after an earlier true load leaves
						// it true.
						if (quiet != null && quiet.equalsIgnoreCase(Constant.TRUE)) {
							config.getApplicationConfig().setQuiet(true);
						}

						if (fileLogging != null && fileLogging.equalsIgnoreCase(Constant.TRUE)) {
							config.getApplicationConfig().setFileLogging(true);
						}

						return;
					}
				}

				if (!startedNotification) {
					if (name.compareToIgnoreCase(Constant.NOTIFICATION) == 0) {
						startedNotification = true;

						String enable = atts.get(Constant.ENABLE);
						String projectId = atts.get(Constant.PROJECT_ID);
						String projectNumber = atts.get(Constant.PROJECT_NUMBER);
						String apiKey = atts.get(Constant.API_KEY);
						String handlerName = atts.get(Constant.HANDLER);
						String heartbeatInterval_string = atts.get(Constant.HEARTBEAT_INTERVAL);

						if (enable != null && enable.equalsIgnoreCase(Constant.TRUE)) {
							config.getNotificationConfig().setEnable(true);
						}
						if (projectId != null) {
							config.getNotificationConfig().setProjectId(projectId);
						}
						if (projectNumber != null) {
							config.getNotificationConfig().setProjectNumber(projectNumber);
						}
						if (apiKey != null) {
							config.getNotificationConfig().setApiKey(apiKey);
						}
						// A malformed number prints its stack trace and keeps the previous
						// interval, 300 by default, instead of aborting the parse.
						if (heartbeatInterval_string != null) {
							try {
								config.getNotificationConfig().setHeartbeatInterval(Long.parseLong(heartbeatInterval_string));
							}
							catch(NumberFormatException e) {
								e.printStackTrace();
							}
						}

						// The handler class is loaded by name with the class loader of
						// TalrifenResourceManager. It is built through its public no-argument
						// constructor. If the class cannot be found or built, the stack trace is
						// printed and the current handler, DefaultHandler unless replaced, is
						// kept.
						try {
							if (handlerName != null) {
								@SuppressWarnings("rawtypes")
								Class handlerClass = TalrifenResourceManager.class.getClassLoader().loadClass(handlerName);
								if (handlerClass != null) {
									try {
										@SuppressWarnings({ "rawtypes", "unchecked" })
										Constructor<? extends TalrifenNotificationHandler> constructor = handlerClass.getConstructor();
										config.getNotificationConfig().setHandler(constructor.newInstance());
									} catch (NoSuchMethodException e) {
										e.printStackTrace();
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									} catch (InstantiationException e) {
										e.printStackTrace();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
									} catch (InvocationTargetException e) {
										e.printStackTrace();
									}
								}
							}
						}
						catch(ClassNotFoundException e) {
							e.printStackTrace();
							// The missing class is reported twice, once as a printed stack trace
							// and once through the logging utility.
							Log.e(TalrifenConfig.LOG_TAG, "NotificationHandler class not found", e);
						}

						return;
					}
				}

				if (!startedUpdator) {
					if (name.compareToIgnoreCase(Constant.UPDATOR) == 0) {
						startedUpdator = true;

						String force = atts.get(Constant.FORCE);
						String cancelable = atts.get(Constant.CANCELABLE);
						String restart = atts.get(Constant.RESTART);
						String quiet = atts.get(Constant.QUIET);
						String errormsg = atts.get(Constant.ERRORMSG);

						if (force != null && force.equalsIgnoreCase(Constant.TRUE)) {
							config.getUpdatorConfig().setForce(true);
						}
						// These two flags default to true, so only text matching Constant.FALSE,
						// ignoring case, changes them.
						if (cancelable != null && cancelable.equalsIgnoreCase(Constant.FALSE)) {
							config.getUpdatorConfig().setCancelable(false);
						}
						if (restart != null && restart.equalsIgnoreCase(Constant.FALSE)) {
							config.getUpdatorConfig().setRestart(false);
						}
						if (quiet != null && quiet.equalsIgnoreCase(Constant.TRUE)) {
							config.getUpdatorConfig().setQuiet(true);
						}
						if (errormsg != null && errormsg.equalsIgnoreCase(Constant.TRUE)) {
							config.getUpdatorConfig().setErrormsg(true);
						}

						return;
					}
				}

				if (!startedPushServer) {
					if (name.compareToIgnoreCase(Constant.XPUSH_SERVER) == 0) {
						startedPushServer = true;

						String port_string = atts.get(Constant.PORT);
						String timeout_string = atts.get(Constant.TIMEOUT);
						String requestMissingMessage = atts.get(Constant.REQUEST_MISSING_MESSAGE);
						String senderId = atts.get(Constant.SENDER_ID);
						String host = atts.get(Constant.HOST);

						if (host != null) {
							config.getPushServerConfig().setHost(host);
						}
						// Integer.parseInt accepts "8080" but rejects " 8080" or "80a"; in those
						// cases the stack trace is printed and the port keeps its previous value,
						// -1 if never set.
						if (port_string != null) {
							try {
								config.getPushServerConfig().setPort(Integer.parseInt(port_string));
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
						if (timeout_string != null) {
							try {
								config.getPushServerConfig().setTimeout(Integer.parseInt(timeout_string));
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
						// Like cancelable, this flag can only be switched off from XML.
						if (requestMissingMessage != null && requestMissingMessage.equalsIgnoreCase(Constant.FALSE)) {
							config.getPushServerConfig().setRequestMissingMessage(false);
						}
						if (senderId != null) {
							config.getPushServerConfig().setSenderId(senderId);
						}

						return;
					}
				}
			}

			// Outside an open config element only the config tag itself is recognized, so section
			// elements that appear before it are ignored.
			if (!startedConfig) {
				if (name.compareToIgnoreCase(Constant.CONFIG) == 0) {
					startedConfig = true;
					return;
				}
			}
		}
	}


	/**
	 * Adapts SAX callbacks to TalrifenConfigHandler. Only qualified names are passed on, and the
	 * URI and local name are dropped.
	 */
	protected class TalrifenConfigDefaultHandler extends DefaultHandler2 {
		/**
		 * Holds the target config and the state machine that receives the translated SAX
		 * callbacks.
		 */
		private TalrifenConfig config;
		private TalrifenConfigHandler handler;

		public TalrifenConfigDefaultHandler(TalrifenConfig config) {
			this.config = config;

			this.handler = new TalrifenConfigHandler(config);
		}

		public TalrifenConfig getConfig() {
			return config;
		}

		public void endDocument() throws SAXException {
			handler.endDocument();
		}

		public void startDocument() throws SAXException {
			handler.startDocument();
		}

		public void endElement(String uri, String localName, String qName) throws SAXException {
			handler.endTag(qName);
		}

		/**
		 * A new map is built for each element, keyed by the qualified attribute name, and each
		 * value is fetched with that same name.
		 */
		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			@SuppressWarnings({ "rawtypes", "unchecked" })
			Map<String,String> parameters = new HashMap();

			for (int i = 0; i < atts.getLength(); i++) {
				String attId = atts.getQName(i);
				String attValue = atts.getValue(attId);
				parameters.put(attId, attValue);
			}

			handler.startTag(qName, parameters);
		}

		@Override
		public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId) throws SAXException, IOException {
			// external entities are never loaded
			return new InputSource(new StringReader(""));
		}
	}

	/**
	 * A factory with default settings, which in JAXP are not namespace-aware, so qualified names
	 * reach the handler as written. Each SAX parse asks it for a new parser.
	 */
	private javax.xml.parsers.SAXParserFactory parserFactory = javax.xml.parsers.SAXParserFactory.newInstance();
	/**
	 * Created once with the config and never replaced, so the getters always return the same
	 * holder objects and callers may change them directly.
	 */
	private ApplicationConfig applicationConfig = new ApplicationConfig();
	private NotificationConfig notificationConfig = new NotificationConfig();
	private UpdatorConfig updatorConfig = new UpdatorConfig();
	private PushServerConfig pushServerConfig = new PushServerConfig();

	public TalrifenConfig() {
	}

	public ApplicationConfig getApplicationConfig() {
		return applicationConfig;
	}

	public NotificationConfig getNotificationConfig() {
		return notificationConfig;
	}

	public UpdatorConfig getUpdatorConfig() {
		return updatorConfig;
	}

	public PushServerConfig getPushServerConfig() {
		return pushServerConfig;
	}

	public boolean enableNotification() {
		return notificationConfig.isEnable();
	}

	public TalrifenNotificationHandler getNotificationHandler() {
		return notificationConfig.getHandler();
	}

	/**
	 * A new parser and a new adapter with a fresh state machine are used on each call, so no parse
	 * state carries over between calls.
	 */
	protected void parse(File f) throws ParserConfigurationException, SAXException, IOException {
		javax.xml.parsers.SAXParser parser = parserFactory.newSAXParser();
		parser.parse(f, new TalrifenConfigDefaultHandler(this));
	}

	protected void parse(org.xml.sax.InputSource is) throws ParserConfigurationException, SAXException, IOException {
		javax.xml.parsers.SAXParser parser = parserFactory.newSAXParser();
		parser.parse(is, new TalrifenConfigDefaultHandler(this));
	}

	protected  void parse(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		javax.xml.parsers.SAXParser parser = parserFactory.newSAXParser();
		parser.parse(in, new TalrifenConfigDefaultHandler(this));
	}

	protected void parse(String uri) throws ParserConfigurationException, SAXException, IOException {
		javax.xml.parsers.SAXParser parser = parserFactory.newSAXParser();
		parser.parse(uri, new TalrifenConfigDefaultHandler(this));
	}

	/**
	 * Drives the same TalrifenConfigHandler from an Android pull parser instead of SAX callbacks.
	 */
	protected void parse(XmlResourceParser parser) throws XmlPullParserException, IOException {
		TalrifenConfigHandler handler = new TalrifenConfigHandler(this);

		// The loop starts at the parser's current event. If the parser has already moved past
		// START_DOCUMENT, startDocument is never called, and the new handler's flags start false
		// anyway.
		int event = parser.getEventType();
		while (event != XmlResourceParser.END_DOCUMENT) {
			switch (event) {
			case XmlResourceParser.START_DOCUMENT: {
				handler.startDocument();
				break;
			}

			case XmlResourceParser.END_DOCUMENT: {
				handler.endDocument();
				break;
			}

			case XmlResourceParser.START_TAG: {
				final String name = parser.getName();
				final HashMap<String, String> atts = new HashMap<String, String>();
				// Attributes are keyed by getAttributeName, so lookups in startTag depend on those
				// names matching the Constant keys exactly.
				for (int i = 0; i < parser.getAttributeCount(); ++i) {
					atts.put(parser.getAttributeName(i), parser.getAttributeValue(i));
				}

				handler.startTag(name, atts);
				break;
			}

			case XmlResourceParser.END_TAG: {
				final String name = parser.getName();

				handler.endTag(name);
				break;
			}

			default: {
				break;
			}
			}

			// The loop reads the event type after next() and leaves once END_DOCUMENT is reached.
			parser.next();
			event = parser.getEventType();
		}

		// endDocument runs once, after the loop ends.
		handler.endDocument();
	}

	/**
	 * Public entry points; each one only delegates to the matching protected parse overload, and
	 * parse errors propagate to the caller.
	 */
	public void load(File f) throws ParserConfigurationException, SAXException, IOException {
		parse(f);
	}

	public void load(org.xml.sax.InputSource is) throws ParserConfigurationException, SAXException, IOException {
		parse(is);
	}

	public void load(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		parse(in);
	}

	public void load(String uri) throws ParserConfigurationException, SAXException, IOException {
		parse(uri);
	}

	public void load(XmlResourceParser parser) throws XmlPullParserException, IOException {
		parse(parser);
	}

	/**
	 * Writes only the notification section; project id, project number and API key lines appear
	 * only when those values are non-null.
	 */
	protected void print(PrintStream out) {
		out.println("=== Talrifen Config");
		out.println("notification enable = " + notificationConfig.isEnable());
		if (notificationConfig.getProjectId() != null) out.println("notification project-id = \"" + notificationConfig.getProjectId() + "\"");
		if (notificationConfig.getProjectNumber() != null) out.println("notification project-number = \"" + notificationConfig.getProjectNumber() + "\"");
		if (notificationConfig.getApiKey() != null) out.println("notification api-key = \"" + notificationConfig.getApiKey() + "\"");
		out.println("notification handler = " + notificationConfig.getHandler().getClass().getName());
	}

	/**
	 * Loads a file path that is resolved against the current working directory and prints the
	 * result. Parser and I/O exceptions are not caught.
	 */
	public static void main(String[] args) throws ParserConfigurationException, SAXException, IOException {
		TalrifenConfig ed = new TalrifenConfig();

		File f = new File("./res/xml/talrifen_config.xml");
		ed.load(f);
		ed.print(System.out);
	}
}
