/*
 * Holds the library's settings in four groups: application display, notifications, updates and
 * push server. It fills them from an XML document. Each load call hands the document to
 * TalrifenConfigHandler in one of two ways: through a SAX parser wrapped by
 * TalrifenConfigDefaultHandler, or through a loop over an Android XmlResourceParser. That handler
 * writes attribute values into the group objects this instance already owns, so most settings are
 * layered onto current values and an omitted attribute keeps its default or earlier value. Section
 * elements are only recognised while the element named by Constant.CONFIG is open.
 */
package com.talrifen;

import android.content.res.XmlResourceParser;

import com.talrifen.notification.DefaultHandler;
import com.talrifen.notification.DefaultUIHandler;
import com.talrifen.notification.TalrifenNotificationHandler;
import com.talrifen.notification.TalrifenNotificationUIHandler;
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
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlPullParserException;

public class TalrifenConfig
{
    /**
     * Tag passed to Log.e when a configured notification handler class cannot be found.
     */
    protected static final String    LOG_TAG = new String("TalrifenConfig");

    /**
     * Dialog position codes kept by ApplicationConfig; the string setter maps top, center and
     * bottom onto these without regard to case.
     */
    public static final int APPLICATION_DIALOGPOSITION_TOP      = 0;
    public static final int APPLICATION_DIALOGPOSITION_CENTER   = 1;
    public static final int APPLICATION_DIALOGPOSITION_BOTTOM   = 2;

    /**
     * Theme codes; the string setter maps dark and light here and turns any other non-null text
     * into APPLICATION_THEME_NONE.
     */
    public static final int APPLICATION_THEME_NONE  = 0;
    public static final int APPLICATION_THEME_DARK  = 1;
    public static final int APPLICATION_THEME_LIGHT = 2;

    /**
     * DEFAULT and BASIC share the value 0, so comparing a style against either gives the same
     * answer; OLD is the one distinct code and is also ApplicationConfig's starting style.
     */
    public static final int APPLICATION_STYLE_DEFAULT   = 0x0;
    public static final int APPLICATION_STYLE_BASIC     = 0x0;
    public static final int APPLICATION_STYLE_OLD       = 0x64;

    /**
     * Display settings read from the application section. As a non-static inner class, each
     * instance belongs to one TalrifenConfig, which creates it in a field initialiser.
     */
    public class ApplicationConfig
    {
        protected int dialogPosition= APPLICATION_DIALOGPOSITION_CENTER;
        protected int theme         = APPLICATION_THEME_NONE;
        protected int style         = APPLICATION_STYLE_OLD;
        /**
         * The parser only ever sets this to true, from a quiet attribute matching Constant.TRUE,
         * so a document cannot switch it off once an earlier load set it.
         */
        protected boolean quiet     = false;

        public int getDialogPosition()
        { return dialogPosition; }

        public void setDialogPosition(int iDialogposition)
        { dialogPosition= iDialogposition; }

        /**
         * Unrecognised text, like null, leaves the position unchanged, so position="middle" keeps
         * the default APPLICATION_DIALOGPOSITION_CENTER.
         */
        public void setDialogPosition(String sDialogPosition)
        {
            if (sDialogPosition == null) return;
            if (sDialogPosition.equalsIgnoreCase("top"))
                this.setDialogPosition(APPLICATION_DIALOGPOSITION_TOP);
            else if (sDialogPosition.equalsIgnoreCase("center"))
                this.setDialogPosition(APPLICATION_DIALOGPOSITION_CENTER);
            else if (sDialogPosition.equalsIgnoreCase("bottom"))
                this.setDialogPosition(APPLICATION_DIALOGPOSITION_BOTTOM);
        }

        public int getTheme()
        { return theme; }

        public void setTheme(int iTheme)
        { theme= iTheme; }

        /**
         * Unlike the position and style setters, any unrecognised non-null value resets the theme:
         * theme="blue" stores APPLICATION_THEME_NONE, and only null keeps the previous theme.
         */
        public void setTheme(String sTheme)
        {
            if (sTheme == null) return;
            if (sTheme.equalsIgnoreCase("dark"))
                this.setTheme(APPLICATION_THEME_DARK);
            else if (sTheme.equalsIgnoreCase("light"))
                this.setTheme(APPLICATION_THEME_LIGHT);
            else
                this.setTheme(APPLICATION_THEME_NONE);
        }

        public int getStyle()
        { return style; }

        public void setStyle(int iStyle)
        { style= iStyle; }

        /**
         * "default" and "basic" both store APPLICATION_STYLE_DEFAULT (0); unrecognised text keeps
         * the current style, which starts as APPLICATION_STYLE_OLD.
         */
        public void setStyle(String sStyle)
        {
            if (sStyle == null) return;
            if (sStyle.equalsIgnoreCase("default"))
                this.setStyle(APPLICATION_STYLE_DEFAULT);
            else if (sStyle.equalsIgnoreCase("basic"))
                this.setStyle(APPLICATION_STYLE_DEFAULT);
            else if (sStyle.equalsIgnoreCase("old"))
                this.setStyle(APPLICATION_STYLE_OLD);
        }

        public boolean isQuiet()
        { return quiet; }

        public void setQuiet(boolean bQuiet)
        { quiet = bQuiet; }
    }

    /**
     * Notification settings. The handler and UI handler start as DefaultHandler and
     * DefaultUIHandler and are replaced during parsing only when a named class both loads and
     * constructs.
     */
    public class NotificationConfig
    {
        /**
         * Starts false and is only raised by an enable attribute matching Constant.TRUE in any
         * letter case; other text leaves it unchanged.
         */
        protected boolean                     enable = false;
        protected TalrifenNotificationHandler   handler = new DefaultHandler();
        protected TalrifenNotificationUIHandler uiHandler = new DefaultUIHandler();

        /**
         * These three are written on every notification start tag straight from the attribute map,
         * so a missing attribute stores null and clears a value from an earlier load.
         */
        protected String projectId;
        protected String projectNumber;
        protected String apiKey;

        public boolean isEnable()
        { return enable; }

        public void setEnable(boolean enable)
        { this.enable = enable; }


        public String getProjectId()
        { return projectId; }

        public void setProjectId(String projectId)
        { this.projectId = projectId; }


        public String getProjectNumber()
        { return projectNumber; }

        public void setProjectNumber(String projectNumber)
        { this.projectNumber = projectNumber; }


        public String getApiKey()
        { return apiKey; }

        public void setApiKey(String apiKey)
        { this.apiKey = apiKey; }


        public TalrifenNotificationHandler getHandler()
        { return handler; }

        public void setHandler(TalrifenNotificationHandler handler)
        { this.handler = handler; }


        public TalrifenNotificationUIHandler getUIHandler()
        { return uiHandler; }

        public void setUIHandler(TalrifenNotificationUIHandler uiHandler)
        { this.uiHandler = uiHandler; }

    }

    /**
     * Update behaviour flags. force, quiet and errormsg start false and are only raised by
     * Constant.TRUE; cancelable and restart start true and are only cleared by Constant.FALSE; any
     * other text leaves a flag as it is.
     */
    public class UpdatorConfig
    {
        protected boolean force = false;
        protected boolean cancelable = true;
        protected boolean restart = true;
        protected boolean quiet = false;
        protected boolean errormsg = false;

        public boolean isForce()
        { return force; }

        public void setForce(boolean force)
        { this.force = force; }

        public boolean isCancelable()
        { return cancelable; }

        public void setCancelable(boolean cancelable)
        { this.cancelable = cancelable; }

        public boolean isRestart()
        { return restart; }

        public void setRestart(boolean restart)
        { this.restart = restart; }

        public boolean isQuiet()
        { return quiet; }

        public void setQuiet(boolean quiet)
        { this.quiet = quiet; }

        public boolean isErrormsg()
        { return this.errormsg; }

        public void setErrormsg(boolean isErrormsg)
        { this.errormsg = isErrormsg; }
    }

    /**
     * Push server connection settings taken from the section named by Constant.XPUSH_SERVER.
     */
    public class PushServerConfig
    {
        protected String     host;
        /**
         * Stays -1 when the port attribute is absent or not an integer: port="abc" makes
         * Integer.parseInt throw, the exception is printed and the parse goes on.
         */
        protected int        port = -1;
        /**
         * Kept at 30 when the timeout attribute is absent or fails Integer.parseInt, as
         * timeout="15s" would.
         */
        protected int        timeout = 30;
        /**
         * Starts true and is only cleared by the attribute named by
         * Constant.REQUEST_MISSING_MESSAGE matching Constant.FALSE.
         */
        protected boolean    requestMissingMessage = true;

        public String getHost()
        { return host; }

        public void setHost(String host)
        { this.host = host; }

        public int getPort()
        { return port; }

        public void setPort(int port)
        { this.port = port; }

        public int getTimeout()
        { return this.timeout; }

        public void setTimeout(int timeout)
        { this.timeout = timeout; }

        public boolean isRequestMissingMessage()
        { return this.requestMissingMessage; }

        public void setRequestMissingMessage(boolean isRequestMissingMessage)
        { this.requestMissingMessage = isRequestMissingMessage; }
    }

    // XML Parser handler
    protected class TalrifenConfigHandler
    {
        /**
         * startedConfig marks that the config element is open, and the other four mark which
         * sections are open. The section flags are independent of one another, so a section
         * element is read wherever it sits inside the config element, even nested in another
         * section.
         */
        private boolean startedConfig;
        private boolean startedApplication;
        private boolean startedNotification;
        private boolean startedUpdator;
        private boolean startedPushServer;

        /**
         * Target whose group objects receive the parsed values; the handler builds no
         * configuration of its own.
         */
        private TalrifenConfig config;

        public TalrifenConfigHandler(TalrifenConfig config)
        {
            this.config = config;
        }

        public TalrifenConfig getConfig()
        {
            return config;
        }

        public void endDocument()
        {
            // nothing to do
        }

        /**
         * Puts every flag back to false; Java already starts them false, so this only changes
         * state if one handler sees a second document.
         */
        public void startDocument()
        {
            startedConfig = false;

            startedApplication    = false;
            startedNotification   = false;
            startedUpdator        = false;
            startedPushServer     = false;
        }

        /**
         * Tag names match case-insensitively. A section end tag clears its flag only while that
         * section is open, and only one flag is cleared per tag because each branch returns.
         */
        public void endTag(String name)
        {
            if (startedConfig) {
                if (startedApplication && name.compareToIgnoreCase(Constant.APPLICATION) == 0) {
                    startedApplication = false;
                    return;
                }
                else
                if (startedNotification && name.compareToIgnoreCase(Constant.NOTIFICATION) == 0) {
                    startedNotification = false;
                    return;
                }
                else
                if (startedUpdator && name.compareToIgnoreCase(Constant.UPDATOR) == 0) {
                    startedUpdator = false;
                    return;
                }
                else
                if (startedPushServer && name.compareToIgnoreCase(Constant.XPUSH_SERVER) == 0) {
                    startedPushServer = false;
                    return;
                }

            }
            // Reached only when no open section matched, so an end tag for a closed section or an
            // unknown tag has no effect unless it names the config element.
            if (startedConfig && name.compareToIgnoreCase(Constant.CONFIG) == 0) {
                startedConfig = false;
                return;
            }
        }

        /**
         * A section is read on its first start tag, and a same-named tag nested inside the open
         * section is ignored until it closes. A later sibling of the same name is read again and
         * overrides earlier values. Attribute keys are exact map lookups, so unlike tag names they
         * are case-sensitive.
         */
        public void startTag(String name, Map<String, String> atts)
        {
            if (startedConfig) {
                if (!startedApplication && name.compareToIgnoreCase(Constant.APPLICATION) == 0) {
                    startedApplication = true;
                    String dialogposition = atts.get(Constant.DIALOG_POSITION);
                    String theme = atts.get(Constant.THEME_LOWERCASE);
                    String style = atts.get(Constant.STYLE);
                    String quiet = atts.get(Constant.QUIET);

                    // Absent attributes skip their setter, so defaults or values from an earlier
                    // load survive.
                    if (dialogposition != null) {
                        config.getApplicationConfig().setDialogPosition(dialogposition);
                    }

                    if (theme != null) {
                        config.getApplicationConfig().setTheme(theme);
                    }

                    if (style != null) {
                        config.getApplicationConfig().setStyle(style);
                    }

                    // Only a match for Constant.TRUE, in any letter case, raises quiet; "false" or
                    // other text leaves it as it was instead of clearing it.
                    if (quiet != null) {
                        if (quiet.equalsIgnoreCase(Constant.TRUE))
                            config.getApplicationConfig().setQuiet(true);
                    }

                    return;
                }

                if (!startedNotification && name.compareToIgnoreCase(Constant.NOTIFICATION) == 0) {
                    startedNotification = true;

                    String enableString = atts.get(Constant.ENABLE);
                    String handlerString = atts.get(Constant.HANDLER);
                    String uiHandlerString = atts.get(Constant.UI_HANDLER);

                    // These setters run whether or not the attribute exists, because atts.get
                    // returns null for a missing key and the value is stored as is.
                    config.getNotificationConfig().setProjectId(atts.get(Constant.PROJECT_ID));
                    config.getNotificationConfig().setProjectNumber(atts.get(Constant.PROJECT_NUMBER));
                    config.getNotificationConfig().setApiKey(atts.get(Constant.API_KEY));

                    if (enableString != null) {
                        if (enableString.equalsIgnoreCase(Constant.TRUE))
                            config.getNotificationConfig().setEnable(true);
                    }

                    try {
                        Class<TalrifenNotificationHandler> handler = null;

                        if (handlerString != null) {
                            // The class name comes from the handler attribute and is loaded
                            // through the TalrifenResourceManager class loader. It needs a public
                            // no-argument constructor. If loading or construction fails, the stack
                            // trace is printed and the DefaultHandler set at field initialisation
                            // stays in place. A loaded class that does not implement
                            // TalrifenNotificationHandler fails its cast with a ClassCastException,
                            // which none of these catches handle, so it ends the parse.
                            handler = (Class<TalrifenNotificationHandler>) TalrifenResourceManager.class.getClassLoader().loadClass(handlerString);
                            if (handler != null) {
                                try {
                                    Constructor<? extends TalrifenNotificationHandler> constructor = handler.getConstructor();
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
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                        // A missing class is reported both to standard error and to the library
                        // log, then the UI handler attribute is still processed.
                        Log.e(LOG_TAG, "NotificationHandler class not found", e);
                    }

                    try {
                        Class<TalrifenNotificationUIHandler> uiHandler = null;

                        if (uiHandlerString != null) {
                            // Same rules as the handler above, applied to
                            // TalrifenNotificationUIHandler. When it fails, DefaultUIHandler stays
                            // in place.
                            uiHandler = (Class<TalrifenNotificationUIHandler>) TalrifenResourceManager.class.getClassLoader().loadClass(uiHandlerString);
                            if (uiHandler != null) {
                                try {
                                    Constructor<? extends TalrifenNotificationUIHandler> constructor = uiHandler.getConstructor();
                                    config.getNotificationConfig().setUIHandler(constructor.newInstance());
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
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                        // After this is logged, the notification section is finished and parsing
                        // carries on with the next element.
                        Log.e(LOG_TAG, "NotificationUIHandler class not found", e);
                    }

                    return;
                }

                if (!startedUpdator && name.compareToIgnoreCase(Constant.UPDATOR) == 0) {
                    startedUpdator = true;

                    String force = atts.get(Constant.FORCE);
                    String cancelable = atts.get(Constant.CANCELABLE);
                    String restart = atts.get(Constant.RESTART);
                    String quiet = atts.get(Constant.QUIET);
                    String errormsg = atts.get(Constant.ERRORMSG);

                    // Matching uses equalsIgnoreCase against Constant.TRUE, so any casing of that
                    // text counts, and anything else leaves force unchanged.
                    if (force != null) {
                        if (force.equalsIgnoreCase(Constant.TRUE))
                            config.getUpdatorConfig().setForce(true);
                    }

                    // cancelable and restart only move toward false; a value such as "yes" or
                    // "true" leaves the current setting.
                    if (cancelable != null) {
                        if (cancelable.equalsIgnoreCase(Constant.FALSE))
                            config.getUpdatorConfig().setCancelable(false);
                    }

                    if (restart != null) {
                        if (restart.equalsIgnoreCase(Constant.FALSE))
                            config.getUpdatorConfig().setRestart(false);
                    }

                    if (quiet != null) {
                        if (quiet.equalsIgnoreCase(Constant.TRUE))
                            config.getUpdatorConfig().setQuiet(true);
                    }

                    if (errormsg != null) {
                        if (errormsg.equalsIgnoreCase(Constant.TRUE)) {
                            config.getUpdatorConfig().setErrormsg(true);
                        }
                    }

                    return;
                }

                if (!startedPushServer && name.compareToIgnoreCase(Constant.XPUSH_SERVER) == 0) {
                    startedPushServer = true;

                    // Stored unconditionally, so a push server tag without a host attribute sets
                    // host to null.
                    config.getPushServerConfig().setHost(atts.get(Constant.HOST));

                    String port_string = atts.get(Constant.PORT);
                    if (port_string != null) {
                        try {
                            // Integer.parseInt accepts only an optional sign and decimal digits,
                            // so port=" 80" with a leading space fails and the previous port
                            // stays.
                            config.getPushServerConfig().setPort(Integer.parseInt(port_string));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                    String timeout_string = atts.get(Constant.TIMEOUT);
                    if (timeout_string != null) {
                        try {
                            config.getPushServerConfig().setTimeout(Integer.parseInt(timeout_string));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                    String requestMissingMessage = atts.get(Constant.REQUEST_MISSING_MESSAGE);
                    if (requestMissingMessage != null) {
                        if (requestMissingMessage.equalsIgnoreCase(Constant.FALSE)) {
                            config.getPushServerConfig().setRequestMissingMessage(false);
                        }
                    }

                    return;
                }
            }

            // Anything before the config element opens is ignored, section tags included. A second
            // config start tag while one is open also does nothing here.
            if (!startedConfig && name.compareToIgnoreCase(Constant.CONFIG) == 0) {
                startedConfig = true;
                return;
            }
        }
    }

    /**
     * SAX adapter: forwards document and element callbacks to a TalrifenConfigHandler, passing
     * qualified names and attributes collected into a map.
     */
    protected class TalrifenConfigDefaultHandler extends DefaultHandler2
    {
        private TalrifenConfig config;
        private TalrifenConfigHandler handler;

        public TalrifenConfigDefaultHandler(TalrifenConfig config)
        {
            this.config = config;
            // One handler per adapter, and every SAX parse call makes a new adapter, so
            // tag-tracking flags never carry over between loads.
            this.handler = new TalrifenConfigHandler(config);
        }

        public TalrifenConfig getConfig()
        {
            return config;
        }

        // external entities are never loaded
        @Override
        public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId) throws SAXException, IOException
        {
            // Returning an empty reader makes each external entity reference expand to no text
            // instead of failing, and the rest of the document is parsed as usual.
            return new InputSource(new StringReader(""));
        }

        @Override
        public void endDocument() throws SAXException
        {
            handler.endDocument();
        }

        @Override
        public void startDocument() throws SAXException
        {
            handler.startDocument();
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            // The factory stays at its default, non-namespace-aware setting, where SAX may pass an
            // empty localName, so the qualified name is what is forwarded.
            handler.endTag(qName);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
        {
            // Builds a fresh map per element keyed by each attribute's qualified name; looking the
            // value up by that name returns the value at the same index because XML allows no
            // repeated attribute name on one element.
            Map<String, String> parameters = new HashMap<String, String>();
            for (int i = 0; i < atts.getLength(); i++)
            {
                String attId    = atts.getQName(i);
                String attValue = atts.getValue(attId);
                parameters.put(attId, attValue);
            }
            handler.startTag(qName, parameters);
        }
    }

    /**
     * One factory serves every SAX load; each parse call asks it for a new SAXParser.
     */
    private SAXParserFactory    parserFactory = SAXParserFactory.newInstance();
    /**
     * The groups are created once with their defaults and shared by every load, so successive
     * loads layer their values onto the same objects.
     */
    private ApplicationConfig	applicationConfig = new ApplicationConfig();
    private NotificationConfig  notificationConfig = new NotificationConfig();
    private UpdatorConfig		updatorConfig = new UpdatorConfig();
    private PushServerConfig    pushServerConfig = new PushServerConfig();

    public ApplicationConfig getApplicationConfig()
    { return applicationConfig; }

    public NotificationConfig getNotificationConfig()
    { return notificationConfig; }

    public UpdatorConfig getUpdatorConfig()
    { return updatorConfig; }

    public PushServerConfig getPushServerConfig()
    { return pushServerConfig; }

    /**
     * Shortcuts over notificationConfig for callers that need only the notification switch and
     * handlers.
     */
    public boolean enableNotification()
    { return notificationConfig.isEnable(); }

    public TalrifenNotificationHandler getNotificationHandler()
    { return notificationConfig.getHandler(); }

    public TalrifenNotificationUIHandler getNotificationUIHandler()
    { return notificationConfig.getUIHandler(); }

    /**
     * The four SAX overloads differ only in the input handed to SAXParser.parse. A parse error
     * propagates as SAXException, and values applied by start tags read before the error remain in
     * place.
     */
    protected void parse(File f) throws ParserConfigurationException,SAXException,IOException
    {
        SAXParser parser = parserFactory.newSAXParser();
        parser.parse(f, new TalrifenConfigDefaultHandler(this));
    }

    protected void parse(InputSource is) throws ParserConfigurationException,SAXException,IOException
    {
        SAXParser parser = parserFactory.newSAXParser();
        parser.parse(is, new TalrifenConfigDefaultHandler(this));
    }

    protected void parse(InputStream in) throws ParserConfigurationException,SAXException,IOException
    {
        SAXParser parser = parserFactory.newSAXParser();
        parser.parse(in, new TalrifenConfigDefaultHandler(this));
    }

    protected void parse(String uri) throws ParserConfigurationException,SAXException,IOException
    {
        SAXParser parser = parserFactory.newSAXParser();
        parser.parse(uri, new TalrifenConfigDefaultHandler(this));
    }

    /**
     * Drives an Android pull parser by hand and turns its events into the same handler calls the
     * SAX path makes, so both paths follow one set of rules.
     */
    protected void parse(XmlResourceParser parser) throws XmlPullParserException, IOException
    {
        TalrifenConfigHandler handler = new TalrifenConfigHandler(this);

        // Starts from the parser's current event, which is START_DOCUMENT for a parser that has
        // not yet been advanced.
        int event = parser.getEventType();
        while (event != XmlResourceParser.END_DOCUMENT) {
            switch (event) {
                case XmlResourceParser.START_DOCUMENT:
                    handler.startDocument();
                    break;
                case XmlResourceParser.END_DOCUMENT:
                    handler.endDocument();
                    break;
                case XmlResourceParser.START_TAG:
                    String startTagName = parser.getName();
                    // Attributes are copied by index into a new map keyed by getAttributeName,
                    // mirroring the SAX adapter's map.
                    HashMap<String,String> atts = new HashMap<String, String>();
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        atts.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    handler.startTag(startTagName, atts);
                    break;
                case XmlResourceParser.END_TAG:
                    String endTagName = parser.getName();
                    handler.endTag(endTagName);
                    break;
                case XmlResourceParser.TEXT:
                    // don't care about Text value
                    break;

                default:
                    break;
            }
            // next() moves to the following event and throws XmlPullParserException on malformed
            // input, which propagates to the caller.
            event = parser.next();
        }

        // The loop stops as soon as END_DOCUMENT is the current event, so the end callback is
        // issued here once, after the last event.
        handler.endDocument();
    }

    /**
     * The load overloads are the public entry points and only forward to the matching protected
     * parse method.
     */
    public void load(File f) throws ParserConfigurationException,SAXException,IOException
    {
        this.parse(f);
    }

    public void load(InputSource is) throws ParserConfigurationException,SAXException,IOException
    {
        this.parse(is);
    }

    public void load(InputStream in) throws ParserConfigurationException,SAXException,IOException
    {
        this.parse(in);
    }

    public void load(String uri) throws ParserConfigurationException,SAXException,IOException
    {
        this.parse(uri);
    }

    public void load(XmlResourceParser parser) throws XmlPullParserException, IOException
    {
        this.parse(parser);
    }

    /**
     * Dumps the notification settings only. The three optional strings print only when set. The
     * handler lines give the class in use, which shows whether a configured class replaced the
     * default, and they need both handlers to be non-null.
     */
    protected void print(PrintStream out)
    {
        out.println("=== Talrifen Config");
        out.println("notification enable = " + notificationConfig.isEnable());

        if (notificationConfig.getProjectId() != null) {
            out.println("notification project-id = \"" + notificationConfig.getProjectId() + "\"");
        }

        if (notificationConfig.getProjectNumber() != null) {
            out.println("notification project-number = \"" + notificationConfig.getProjectNumber() + "\"");
        }

        if (notificationConfig.getApiKey() != null) {
            out.println("notification api-key = \"" + notificationConfig.getApiKey() + "\"");
        }

        out.println("notification handler = " + notificationConfig.getHandler().getClass().getName());
        out.println("notification ui-handler = " + notificationConfig.getUIHandler().getClass().getName());
    }

    /**
     * Loads a file at a path relative to the process working directory and prints the notification
     * part; any parse or I/O exception leaves main uncaught and ends the program.
     */
    public static void main(String[] args) throws ParserConfigurationException,SAXException,IOException
    {
        TalrifenConfig config = new TalrifenConfig();
        File f = new File("./res/xml/talrifen_config.xml");
        config.load(f);
        config.print(System.out);
    }
}
