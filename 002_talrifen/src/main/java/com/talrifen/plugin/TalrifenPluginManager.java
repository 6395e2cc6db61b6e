/*
 * Registers plugin classes by name, creates and tracks plugin objects and plugin views, runs
 * plugin commands on a background thread, and sends callbacks to native code on the UI thread. The
 * single instance is made by createInstance. It fills its name-to-class map first from a fixed
 * list of built-in classes and then from an optional plugins XML resource, so a later entry with
 * the same key replaces an earlier one. The load and parse methods feed XML through
 * PluginConfigHandler, whose two flags accept a Constant.PLUGIN element only inside a
 * Constant.PLUGIN_CONFIG element. Commands go through execute into a shared blocking queue that
 * PluginWorker drains, and execute restarts that worker when needed.
 */
package com.talrifen.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.webkit.WebView;

import com.talrifen.Native;
import com.talrifen.util.Constant;
import com.talrifen.util.Log;
import com.talrifen.util.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Instances come only from createInstance because the constructor is private, and getInstance
 * returns null until createInstance has run.
 */
public class TalrifenPluginManager {
    
    private final static String LOG_TAG = "TalrifenPluginManager";
    
    /**
     * Pairs a name with the class to instantiate; the name held here can differ from the registry
     * key it is stored under, as with several built-in entries registered in the constructor.
     */
    protected class PluginConfig {
        
        private String name;
        private Class<? extends TalrifenIPlugin> pluginClass;
        
        protected PluginConfig(String name, Class<? extends TalrifenIPlugin> pluginClass) {
            this.name = name;
            this.pluginClass = pluginClass;
        }
        
        public String getName() {
            return this.name;
        }
        
        public Class<? extends TalrifenIPlugin> getPluginClass() {
            return this.pluginClass;
        }
    }
    
    /**
     * Adapts SAX callbacks to PluginConfigHandler so SAX-parsed documents and the Android resource
     * parser follow one set of rules; it writes straight into the map passed in, which for the
     * parse overloads is the manager's own registry.
     */
    protected class PluginConfigDefaultHandler extends DefaultHandler2 {
        
        private Map<String, PluginConfig> pluginConfigs;
        
        private PluginConfigHandler handler;
        
        public PluginConfigDefaultHandler(Map<String, PluginConfig> pluginConfigs) {
            this.pluginConfigs = pluginConfigs;
            this.handler = new PluginConfigHandler(this.pluginConfigs);
        }
        
        public Map<String, PluginConfig> getPluginConfigs() {
            return this.pluginConfigs;
        }
        
        @Override
        public void endDocument() throws SAXException {
            this.handler.endDocument();
        }
        
        @Override
        public void startDocument() throws SAXException {
            this.handler.startDocument();
        }
        
        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            this.handler.endTag(qName);
        }
        
        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            // Attributes are keyed by qualified name, the same form passed as the element name, so
            // any namespace prefix stays part of the key.
            Map<String, String> parameters = new HashMap<String, String>();
            for (int i = 0; i < atts.getLength(); i++) {
                String attId = atts.getQName(i);
                String attValue = atts.getValue(attId);
                parameters.put(attId, attValue);
            }
            this.handler.startTag(qName, parameters);
        }
    }
    
    /**
     * Tracks nesting with two flags: startedPluginConfig is set by an opening
     * Constant.PLUGIN_CONFIG element and startedPlugin by an opening Constant.PLUGIN element
     * inside it. Tag names are compared case-insensitively, and a plugin element outside a config
     * element or nested inside another plugin element is ignored.
     */
    protected class PluginConfigHandler {
        
        private boolean startedPluginConfig;
        private boolean startedPlugin;
        
        private Map<String, PluginConfig> pluginConfigs;
        
        public PluginConfigHandler(Map<String, PluginConfig> pluginConfigs) {
            this.pluginConfigs = pluginConfigs;
        }
        
        public Map<String, PluginConfig> getPluginConfigs() {
            return this.pluginConfigs;
        }
        
        public void endDocument() {
        }
        
        /**
         * Resets both flags so a handler starts each document outside any config element.
         */
        public void startDocument() {
            this.startedPluginConfig = false;
            this.startedPlugin = false;
        }
        
        /**
         * Closing a plugin element lets the next sibling plugin element be read; closing the
         * config element stops further plugin elements from being read until another config
         * element opens.
         */
        public void endTag(String name) {
            if ((this.startedPluginConfig == true) && (this.startedPlugin == true) && (name.compareToIgnoreCase(Constant.PLUGIN) == 0)) {
                this.startedPlugin = false;
            } else if ((this.startedPluginConfig == true) && (name.compareToIgnoreCase(Constant.PLUGIN_CONFIG) == 0)) {
                this.startedPluginConfig = false;
            }
        }
        
        public void startTag(String name, Map<String, String> atts) {
            // Example: inside an open config element, a plugin element whose Constant.NAME
            // attribute is Foo and Constant.CLASS attribute is a.b.Foo loads a.b.Foo with this
            // class's loader and stores it under the key Foo, replacing any earlier entry with
            // that key.
            if ((this.startedPluginConfig == true) && (this.startedPlugin == false) && (name.compareToIgnoreCase(Constant.PLUGIN) == 0)) {
                this.startedPlugin = true;
                String pluginName = atts.get(Constant.NAME);
                String className = atts.get(Constant.CLASS);
                String view = atts.get(Constant.VIEW);
                boolean isView = false;
                if ((view != null) && (view.equalsIgnoreCase(Constant.TRUE))) {
                    isView = true;
                }
                
                Class<TalrifenIPlugin> pluginClass = null;
                try {
                    // The cast is unchecked, so any loadable class is stored whether or not it
                    // implements TalrifenIPlugin; a class that cannot be found is logged and
                    // skipped, and parsing carries on with the next element.
                    pluginClass = (Class<TalrifenIPlugin>) TalrifenPluginManager.class.getClassLoader().loadClass(className);
                    if (pluginClass != null) {
                        this.pluginConfigs.put(pluginName, new PluginConfig(pluginName, pluginClass));
                    }
                }
                catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    Log.e(LOG_TAG, "Plugin class not found", e);
                }
            } else if ((this.startedPluginConfig == false) && (name.compareToIgnoreCase(Constant.PLUGIN_CONFIG) == 0)) {
                this.startedPluginConfig = true;
            }
        }
    }
    
    /**
     * Consumer thread for the manager's command queue; each command it takes is executed and then
     * released on this thread.
     */
    protected class PluginWorker extends Thread {
        
        private TalrifenPluginManager pluginManager;
        
        private BlockingQueue<TalrifenPluginCommand> queue;
        
        /**
         * Volatile because end() is called from other threads while run() reads it in its loop,
         * and startWorker also reads it directly.
         */
        private volatile boolean ended;
        
        /**
         * Seconds to wait per poll; this bounds how long an idle worker takes to notice end().
         */
        private int timeout = 3;
        
        public PluginWorker(TalrifenPluginManager pluginManager) {
            this.pluginManager = pluginManager;
            this.queue = this.pluginManager.getQueue();
            this.ended = false;
        }
        
        @Override
        public void run() {
            try {
                while (this.ended == false) {
                    TalrifenPluginCommand command = this.queue.poll(this.timeout, TimeUnit.SECONDS);
                    if (command != null) {
                        // An unchecked exception from a command ends this thread before release is
                        // called on that command; the next execute call then starts a new worker
                        // because isAlive is false.
                        command.execute();
                        command.release();
                    }
                }
            }
            catch (InterruptedException e) {
                // Interruption while polling stops the worker; commands still queued stay there
                // until execute starts another worker.
                this.ended = true;
                e.printStackTrace();
            }
        }
        
        /**
         * Does not interrupt the thread, so a running command finishes and a waiting poll times
         * out, up to timeout seconds, before run returns. In that window isAlive is still true,
         * but startWorker already treats the worker as gone and starts a new one, so both may
         * briefly take from the same queue.
         */
        public void end() {
            this.ended = true;
        }
    }
    
    /**
     * Although it extends Thread, loadUrl passes it to runOnUiThread, so its run executes on the
     * UI thread, where WebView calls belong, and start is not called.
     */
    protected class LoadUrlThr extends Thread {
        
        private String urlString = "";
        
        private WebView webView = null;
        
        public LoadUrlThr(WebView webView, String urlString) {
            this.webView = webView;
            this.urlString = urlString;
        }
        
        @Override
        public void run() {
            Log.e("PM", "url -> " + this.urlString);
            this.webView.loadUrl(this.urlString);
            System.gc();
        }
    }
    
    /**
     * One-shot event carrier: callback posts it through ThreadUtils.runOnUiThread, and run
     * forwards the plugin's object id, the callback name and the parameters to
     * Native.SendDeviceEvent.
     */
    protected class PluginCallback implements Runnable {
        
        private TalrifenPlugin plugin;
        
        private String callbackName;
        
        private String parameters;
        
        public PluginCallback(TalrifenPlugin plugin, String callbackName, String parameters) {
            this.plugin = plugin;
            this.callbackName = callbackName;
            this.parameters = parameters;
        }
        
        public void release() {
            this.callbackName = "";
            this.callbackName = null;
            this.parameters = "";
            this.parameters = null;
        }
        
        public String getCallbackName() {
            return this.callbackName;
        }
        
        public void setCallbackName(String callbackName) {
            this.callbackName = callbackName;
        }
        
        public String getParameters() {
            return this.parameters;
        }
        
        public void setParameters(String parameters) {
            this.parameters = parameters;
        }
        
        public TalrifenPlugin getPlugin() {
            return this.plugin;
        }
        
        public void setPlugin(TalrifenPlugin plugin) {
            this.plugin = plugin;
        }
        
        @Override
        public void run() {
            // The plugin must be non-null, and its object id is read when run executes, not when
            // the callback was created.
            Native.SendDeviceEvent(this.plugin.getObjectId(), this.callbackName, this.parameters);
            // After release the name and parameters are null, so this instance must not be posted
            // again unless the setters refill them first.
            this.release();
        }
        
        protected void callback() {
            ThreadUtils.runOnUiThread(this);
        }
    }
    
    /**
     * Shared factory; each parse call takes a fresh SAXParser from it, so parsers are not reused
     * between documents.
     */
    private SAXParserFactory parserFactory = SAXParserFactory.newInstance();
    
    private Activity activity;
    
    private WebView webView;
    
    /**
     * Registry of keys to plugin classes, a plain HashMap written by the constructor, the parse
     * methods and addPluginConfig.
     */
    private Map<String, PluginConfig> pluginConfigs;
    
    /**
     * Live plugin objects keyed by object id, filled by newPluginObject and emptied by the remove
     * and release methods.
     */
    private Map<String, TalrifenPlugin> objects;
    
    /**
     * Live plugin views keyed by object id; newPluginView supplies a random UUID when the caller
     * gives none.
     */
    private Map<String, TalrifenPluginView> viewObjects;
    
    /**
     * Unbounded, so put in execute never waits for space; the worker gets the same queue through
     * getQueue.
     */
    private BlockingQueue<TalrifenPluginCommand> queue;
    
    private PluginWorker worker;
    
    private JavaScriptInterface scriptInterface;
    
    /**
     * Set once by createInstance and read by getInstance, both guarded by the class lock of these
     * static synchronized methods.
     */
    private static TalrifenPluginManager INSTANCE;
    
    /**
     * Order matters: the worker starts first so commands can be queued at once, then the built-in
     * classes are registered, then the plugins resource is read, so resource entries with a
     * built-in key replace the built-in.
     */
    private TalrifenPluginManager(Activity activity, WebView webView) {
        super();
        
        this.activity = activity;
        
        this.webView = webView;
        // Built from the activity given here; a later setActivity does not rebuild it.
        this.scriptInterface = new JavaScriptInterface(this.activity);
        
        this.pluginConfigs = new HashMap<String, PluginConfig>();
        
        // Synchronized maps, so single get, put and remove calls are thread-safe even outside the
        // manager's synchronized methods.
        this.objects = Collections.synchronizedMap(new HashMap<String, TalrifenPlugin>());
        this.viewObjects = Collections.synchronizedMap(new HashMap<String, TalrifenPluginView>());
        
        this.queue = new LinkedBlockingQueue<TalrifenPluginCommand>();
        this.startWorker();
        
        @SuppressWarnings("rawtypes")
        Class<TalrifenPlugin> pluginClass = null;
        
        ClassLoader loader = TalrifenPluginManager.class.getClassLoader();
        try {
            // Each built-in block loads one class by name and registers it; a missing class is
            // logged and only that entry is left out, so the remaining blocks still run.
            pluginClass = (Class<TalrifenPlugin>) loader.loadClass("com.talrifen.deviceAPI.Call");
            if (pluginClass != null) {
                this.pluginConfigs.put("Call", new PluginConfig("Call", pluginClass));
            }
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
        }
        
        try {
            pluginClass = (Class<TalrifenPlugin>) loader.loadClass("com.talrifen.deviceAPI.Browser");
            if (pluginClass != null) {
                this.pluginConfigs.put("Browser", new PluginConfig("Browser", pluginClass));
            }
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
        }
        
        try {
            pluginClass = (Class<TalrifenPlugin>) loader.loadClass("com.talrifen.deviceAPI.Vibrate");
            if (pluginClass != null) {
                // The map key, which lookups and setPluginName use, differs here from the name
                // stored in PluginConfig; several entries below do the same.
                this.pluginConfigs.put("Vibrator", new PluginConfig("Vibrate", pluginClass));
            }
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
        }
        
        try {
            pluginClass = (Class<TalrifenPlugin>) loader.loadClass("com.talrifen.deviceAPI.AccelListener");
            if (pluginClass != null) {
                this.pluginConfigs.put("Acceleration", new PluginConfig("AccelListener", pluginClass));
            }
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
        }
        
        try {
            pluginClass = (Class<TalrifenPlugin>) loader.loadClass("com.talrifen.deviceAPI.NetworkCheck");
            if (pluginClass != null) {
                this.pluginConfigs.put("Network", new PluginConfig("NetworkCheck", pluginClass));
            }
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
        }
        
        try {
            pluginClass = (Class<TalrifenPlugin>) loader.loadClass("com.talrifen.deviceAPI.GeoListener");
            if (pluginClass != null) {
                this.pluginConfigs.put("Geolocation", new PluginConfig("GeoListener", pluginClass));
            }
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
        }
        
        try {
            pluginClass = (Class<TalrifenPlugin>) loader.loadClass("com.talrifen.deviceAPI.FileDialog");
            if (pluginClass != null) {
                this.pluginConfigs.put("FileDialog", new PluginConfig("FileDialog", pluginClass));
            }
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
        }
        
        try {
            pluginClass = (Class<TalrifenPlugin>) loader.loadClass("com.talrifen.deviceAPI.VirtualFile");
            if (pluginClass != null) {
                this.pluginConfigs.put("VirtualFile", new PluginConfig("VirtualFile", pluginClass));
            }
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
        }
        
        try {
            pluginClass = (Class<TalrifenPlugin>) loader.loadClass("com.talrifen.deviceAPI.Contact");
            if (pluginClass != null) {
                this.pluginConfigs.put("ContactSet", new PluginConfig("Contact", pluginClass));
            }
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
        }
        
        try {
            pluginClass = (Class<TalrifenPlugin>) loader.loadClass("com.talrifen.deviceAPI.Camera");
            if (pluginClass != null) {
                this.pluginConfigs.put("Camera", new PluginConfig("Camera  ", pluginClass));
            }
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
        }
        
        try {
            // The Camera class is registered a second time under another key, as AudioHandler is
            // below, so either key creates an instance of the same class.
            pluginClass = (Class<TalrifenPlugin>) loader.loadClass("com.talrifen.deviceAPI.Camera");
            if (pluginClass != null) {
                this.pluginConfigs.put("ImagePicker", new PluginConfig("Camera  ", pluginClass));
            }
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
        }
        
        try {
            pluginClass = (Class<TalrifenPlugin>) loader.loadClass("com.talrifen.deviceAPI.SmsManager");
            if (pluginClass != null) {
                this.pluginConfigs.put("Sms", new PluginConfig("SmsManager", pluginClass));
            }
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
        }
        
        try {
            pluginClass = (Class<TalrifenPlugin>) loader.loadClass("com.talrifen.deviceAPI.AudioHandler");
            if (pluginClass != null) {
                this.pluginConfigs.put("Sound", new PluginConfig("AudioHandler", pluginClass));
            }
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
        }
        
        try {
            pluginClass = (Class<TalrifenPlugin>) loader.loadClass("com.talrifen.deviceAPI.AudioHandler");
            if (pluginClass != null) {
                this.pluginConfigs.put("AudioRecorder", new PluginConfig("AudioHandler", pluginClass));
            }
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
        }
        
        try {
            pluginClass = (Class<TalrifenPlugin>) loader.loadClass("com.talrifen.deviceAPI.SQLConnection");
            if (pluginClass != null) {
                this.pluginConfigs.put("SQLConnection", new PluginConfig("SQLConnection", pluginClass));
            }
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
        }
        
        try {
            pluginClass = (Class<TalrifenPlugin>) loader.loadClass("com.talrifen.deviceAPI.SQLStatement");
            if (pluginClass != null) {
                this.pluginConfigs.put("SQLStatement", new PluginConfig("SQLStatement", pluginClass));
            }
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
        }
        
        try {
            pluginClass = (Class<TalrifenPlugin>) loader.loadClass("com.talrifen.deviceAPI.Xpush");
            if (pluginClass != null) {
                this.pluginConfigs.put("XPush", new PluginConfig("Xpush", pluginClass));
            }
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
        }
        
        try {
            pluginClass = (Class<TalrifenPlugin>) loader.loadClass("com.talrifen.deviceAPI.ExternalAPI");
            if (pluginClass != null) {
                this.pluginConfigs.put("ExternalAPI", new PluginConfig("ExternalAPI", pluginClass));
            }
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
        }
        
        try {
            // These two optional classes are skipped without logging when they cannot be loaded.
            pluginClass = (Class<TalrifenPlugin>) loader.loadClass("com.talrifen.plugins.SQLConnectionUL");
            if (pluginClass != null) {
                this.pluginConfigs.put("SQLConnectionUL", new PluginConfig("SQLConnectionUL", pluginClass));
            }
        }
        catch (ClassNotFoundException e) {
        }
        
        try {
            pluginClass = (Class<TalrifenPlugin>) loader.loadClass("com.talrifen.plugins.SQLStatementUL2");
            if (pluginClass != null) {
                // Registered under the key SQLStatementUL although the class loaded is
                // SQLStatementUL2.
                this.pluginConfigs.put("SQLStatementUL", new PluginConfig("SQLStatementUL", pluginClass));
            }
        }
        catch (ClassNotFoundException e) {
        }
        
        // Web Browser
        @SuppressWarnings("rawtypes")
        Class<TalrifenPluginView> pluginViewClass = null;
        try {
            // View classes share the same registry as plugin classes; which kind is built depends
            // only on whether the caller uses newPluginObject or newPluginView.
            pluginViewClass = (Class<TalrifenPluginView>) loader.loadClass("com.talrifen.view.TalrifenWebView2");
            if (pluginViewClass != null) {
                this.pluginConfigs.put("WebBrowser", new PluginConfig("WebBrowser", pluginViewClass));
            }
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
        }
        
        // Google Map
        try {
            pluginViewClass = (Class<TalrifenPluginView>) loader.loadClass("com.talrifen.view.TalrifenGoogleMap");
            if (pluginViewClass != null) {
                this.pluginConfigs.put("GoogleMap", new PluginConfig("GoogleMap", pluginViewClass));
            }
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
        }
        
        try {
            // getIdentifier returns 0 when the package has no xml resource named plugins, and
            // loading is then skipped. A parse error is logged, and the built-ins and any entries
            // read before the error stay registered.
            int resourceId = this.activity.getResources().getIdentifier("plugins", "xml", this.activity.getPackageName());
            if (resourceId > 0) {
                XmlResourceParser xml = this.activity.getResources().getXml(resourceId);
                try {
                    this.load(xml);
                } finally {
                    // Closing in finally releases the resource parser even when parsing throws.
                    xml.close();
                }
            }
        }
        catch (XmlPullParserException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
        }
        catch (IOException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
        }
    }
    
    /**
     * Only the first call's activity and web view are used; later calls return the existing
     * instance and ignore their arguments.
     */
    public static synchronized TalrifenPluginManager createInstance(Activity activity, WebView webView) {
        if (INSTANCE == null) {
            INSTANCE = new TalrifenPluginManager(activity, webView);
        }
        
        return INSTANCE;
    }
    
    public static synchronized TalrifenPluginManager getInstance() {
        return INSTANCE;
    }
    
    /**
     * Each parse overload builds a new handler over the manager's own registry, so entries are
     * added directly, a same-key entry overwrites the existing one, and entries read before a
     * failure are kept.
     */
    protected void parse(File file) throws ParserConfigurationException, SAXException, IOException {
        SAXParser parser = this.parserFactory.newSAXParser();
        parser.parse(file, new PluginConfigDefaultHandler(this.pluginConfigs));
    }
    
    protected void parse(InputSource source) throws ParserConfigurationException, SAXException, IOException {
        SAXParser parser = this.parserFactory.newSAXParser();
        parser.parse(source, new PluginConfigDefaultHandler(this.pluginConfigs));
    }
    
    protected void parse(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        SAXParser parser = this.parserFactory.newSAXParser();
        parser.parse(in, new PluginConfigDefaultHandler(this.pluginConfigs));
    }
    
    protected void parse(String uri) throws ParserConfigurationException, SAXException, IOException {
        SAXParser parser = this.parserFactory.newSAXParser();
        parser.parse(uri, new PluginConfigDefaultHandler(this.pluginConfigs));
    }
    
    /**
     * Drives PluginConfigHandler from an Android pull parser: the current event is read and
     * dispatched, then next() advances, until END_DOCUMENT is reached.
     */
    protected void parse(XmlResourceParser parser) throws XmlPullParserException, IOException {
        PluginConfigHandler handler = new PluginConfigHandler(this.pluginConfigs);
        // The update step rereads getEventType after next(), so the loop variable always matches
        // the parser's current position.
        for (int event = parser.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = parser.getEventType()) {
            switch (event) {
                case XmlResourceParser.START_DOCUMENT:
                    handler.startDocument();
                    break;
                
                case XmlResourceParser.END_DOCUMENT:
                    handler.endDocument();
                    break;
                
                case XmlResourceParser.START_TAG:
                    String name = parser.getName();
                    HashMap<String, String> atts = new HashMap<String, String>();
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        atts.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    handler.startTag(name, atts);
                    break;
                
                case XmlResourceParser.END_TAG:
                    name = parser.getName();
                    handler.endTag(name);
                    break;
            }
            parser.next();
        }
        // endDocument is called here, once the loop has reached END_DOCUMENT.
        handler.endDocument();
    }
    
    /**
     * The load overloads delegate to parse and can be called after construction to add or replace
     * registered plugins.
     */
    public void load(File file) throws ParserConfigurationException, SAXException, IOException {
        this.parse(file);
    }
    
    public void load(InputSource source) throws ParserConfigurationException, SAXException, IOException {
        this.parse(source);
    }
    
    public void load(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        this.parse(in);
    }
    
    public void load(String uri) throws ParserConfigurationException, SAXException, IOException {
        this.parse(uri);
    }
    
    public void load(XmlResourceParser parser) throws XmlPullParserException, IOException {
        this.parse(parser);
    }
    
    public Activity getActivity() {
        return this.activity;
    }
    
    public void setActivity(Activity activity) {
        this.activity = activity;
    }
    
    public WebView getWebView() {
        return this.webView;
    }
    
    public void setWebView(WebView webView) {
        this.webView = webView;
    }
    
    public JavaScriptInterface getScriptInterface() {
        return this.scriptInterface;
    }
    
    public void setScriptInterface(JavaScriptInterface scriptInterface) {
        this.scriptInterface = scriptInterface;
    }
    
    /**
     * Replaces any existing entry with the same key; here the name stored in PluginConfig equals
     * the key.
     */
    public synchronized void addPluginConfig(String pluginName, Class<? extends TalrifenIPlugin> pluginClass) {
        this.pluginConfigs.put(pluginName, new PluginConfig(pluginName, pluginClass));
    }
    
    public synchronized boolean containsPlugin(String pluginName) {
        return this.pluginConfigs.containsKey(pluginName);
    }
    
    /**
     * Looks up the class by key, builds it through its public constructor taking a String with the
     * object id, stamps it with the key as plugin name and registers it under objectId. An unknown
     * key throws TalrifenPluginException, and an existing object with the same id is replaced in
     * the map without being released.
     */
    public synchronized TalrifenPlugin newPluginObject(String pluginName, String objectId) throws TalrifenPluginException {
        PluginConfig pluginConfig = this.pluginConfigs.get(pluginName);
        if (pluginConfig == null) {
            throw new TalrifenPluginException("Plugin not found");
        }
        
        Class<? extends TalrifenPlugin> pluginClass = (Class<? extends TalrifenPlugin>) pluginConfig.getPluginClass();
        
        TalrifenPlugin pluginObject = null;
        try {
            // The plugin class needs a public constructor taking the object id as a String.
            // Reflection failures, and exceptions thrown by that constructor (arriving as
            // InvocationTargetException), are all rethrown as TalrifenPluginException.
            Constructor<? extends TalrifenPlugin> constructor = pluginClass.getConstructor(String.class);
            pluginObject = constructor.newInstance(objectId);
            pluginObject.setPluginName(pluginName);
        }
        catch (NoSuchMethodException nc) {
            throw new TalrifenPluginException(nc);
        }
        catch (IllegalArgumentException iage) {
            throw new TalrifenPluginException(iage);
        }
        catch (InstantiationException ie) {
            throw new TalrifenPluginException(ie);
        }
        catch (IllegalAccessException sce) {
            throw new TalrifenPluginException(sce);
        }
        catch (InvocationTargetException invite) {
            throw new TalrifenPluginException(invite);
        }
        
        if (pluginObject != null) {
            this.objects.put(objectId, pluginObject);
        }
        
        return pluginObject;
    }
    
    public synchronized TalrifenPluginView newPluginView(String pluginName, String objectId, Context context) throws TalrifenPluginException {
        PluginConfig pluginConfig = this.pluginConfigs.get(pluginName);
        if (pluginConfig == null) {
            throw new TalrifenPluginException("Plugin not found");
        }
        
        // The cast is unchecked, so a registered class lacking a public constructor taking a
        // Context fails in getConstructor, and that failure is rethrown as
        // TalrifenPluginException.
        Class<? extends TalrifenPluginView> pluginClass = (Class<? extends TalrifenPluginView>) pluginConfig.getPluginClass();
        
        TalrifenPluginView pluginView = null;
        try {
            Constructor<? extends TalrifenPluginView> constructor = pluginClass.getConstructor(Context.class);
            pluginView = constructor.newInstance(context);
            pluginView.setPluginName(pluginName);
            
            // A null id is replaced by a random UUID, so every view gets a key; callers read it
            // back through getObjectId on the returned view.
            if (objectId == null) {
                objectId = UUID.randomUUID().toString();
            }
            
            pluginView.setObjectId(objectId);
        }
        catch (NoSuchMethodException nc) {
            throw new TalrifenPluginException(nc);
        }
        catch (IllegalArgumentException iage) {
            throw new TalrifenPluginException(iage);
        }
        catch (InstantiationException ie) {
            throw new TalrifenPluginException(ie);
        }
        catch (IllegalAccessException sce) {
            throw new TalrifenPluginException(sce);
        }
        catch (InvocationTargetException invite) {
            throw new TalrifenPluginException(invite);
        }
        
        if (pluginView != null) {
            // As in newPluginObject, a view whose id is already in use replaces the earlier view
            // in the map without release.
            this.viewObjects.put(objectId, pluginView);
        }
        
        return pluginView;
    }
    
    public synchronized TalrifenPlugin getPluginObject(String objectId) {
        return this.objects.get(objectId);
    }
    
    /**
     * Only drops the map entry; the plugin's release is not called here, unlike in
     * releaseAllPluginObjects.
     */
    public synchronized void removePluginObject(String objectId) {
        if (this.objects.containsKey(objectId)) {
            this.objects.remove(objectId);
        }
    }
    
    /**
     * Requires a non-null plugin, whose current object id selects the entry to drop.
     */
    public void removePluginObject(TalrifenPlugin plugin) {
        this.removePluginObject(plugin.getObjectId());
    }
    
    public synchronized TalrifenPluginView getPluginView(String objectId) {
        return this.viewObjects.get(objectId);
    }
    
    public synchronized void removePluginView(String objectId) {
        if (this.viewObjects.containsKey(objectId)) {
            this.viewObjects.remove(objectId);
        }
    }
    
    public void removePluginView(TalrifenPluginView pluginView) {
        this.removePluginView(pluginView.getObjectId());
    }
    
    /**
     * Releases objects first, then views; each step holds the manager lock only while it handles
     * its own map.
     */
    public void releaseAllPlugins() {
        this.releaseAllPluginObjects();
        this.releaseAllPluginViews();
    }
    
    protected synchronized void releaseAllPluginObjects() {
        Set<String> objectKeys = this.objects.keySet();
        
        for (String pluginName : objectKeys) {
            TalrifenPlugin plugin = this.objects.get(pluginName);
            // Each object's release gets a new, empty JSONObject; the map is cleared afterwards,
            // so a released object can no longer be found by its id.
            plugin.release(new JSONObject());
        }
        this.objects.clear();
    }
    
    protected synchronized void releaseAllPluginViews() {
        Set<String> objectKeys = this.viewObjects.keySet();
        
        for (String pluginName : objectKeys) {
            TalrifenPluginView pluginView = this.viewObjects.get(pluginName);
            // Views are released with no arguments, unlike plugin objects.
            pluginView.release();
        }
        this.viewObjects.clear();
    }
    
    public void loadUrl(String urlString) {
        // Uses the activity and web view current at call time, so setActivity and setWebView
        // affect later calls.
        this.activity.runOnUiThread(new LoadUrlThr(this.webView, urlString));
    }
    
    public BlockingQueue<TalrifenPluginCommand> getQueue() {
        return this.queue;
    }
    
    /**
     * Starts a new worker when there is none, when the old one has died, or when end() was called
     * on it; otherwise it returns without change.
     */
    protected synchronized void startWorker() {
        if ((this.worker != null) && (this.worker.isAlive() == true) && (this.worker.ended == false)) {
            return;
        }
        
        this.worker = new PluginWorker(this);
        this.worker.start();
    }
    
    protected synchronized void stopWorker() {
        if ((this.worker == null) || (this.worker.isAlive() == false)) {
            return;
        }
        
        // Only flags the worker to stop; commands left in the queue stay there and are run by the
        // worker that the next execute call starts.
        this.worker.end();
    }
    
    public void execMobileAPI(String jsonString) throws IOException, JSONException {
        // Does nothing when no script interface is set.
        if (this.scriptInterface != null) {
            this.scriptInterface.exec(jsonString);
        }
    }
    
    public void execute(TalrifenPlugin plugin, String method, JSONObject parameters) throws TalrifenPluginException {
        this.execute(new TalrifenPluginCommand(plugin, method, parameters));
    }
    
    /**
     * Calls startWorker before each put so a stopped or dead worker is replaced; commands are
     * queued in the order the calls reach put.
     */
    public void execute(TalrifenPluginCommand command) throws TalrifenPluginException {
        try {
            this.startWorker();
            this.queue.put(command);
        }
        catch (InterruptedException e) {
            // Since the queue is unbounded, put only throws when the calling thread is
            // interrupted, and that interruption is rethrown wrapped.
            throw new TalrifenPluginException(e);
        }
    }
    
    /**
     * Wraps the arguments in a new one-shot PluginCallback and hands it to
     * ThreadUtils.runOnUiThread, whose run of it sends the event to native code.
     */
    public void callback(TalrifenPlugin plugin, String callbackName, String parameters) {
        PluginCallback callback = new PluginCallback(plugin, callbackName, parameters);
        callback.callback();
    }
}
