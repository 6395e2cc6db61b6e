/*
 * Builds an update definition tree from XML or from a JSON bootstrap document. The tree runs item,
 * then OS, then device, then resource, and only items whose system type is TALRIFEN_HYBRIDAPP or
 * "Android" are accepted. XML input goes through two handlers with the same rules: a SAX handler
 * for File, InputSource, stream and URI sources, and a plain handler driven by Android's pull
 * parser loop. Both track open levels with boolean flags and create each child through newInstance
 * with its parent object. The fromBootstrap overloads read File, URL or stream input into one
 * string, strip a byte-order mark, descend into runtime and resource, and hand that object to
 * fromJSONObject. writeTo and print read the updateItem field, which is set through setUpdateItem.
 */
package com.talrifen;

import android.content.res.XmlResourceParser;

import com.talrifen.util.Constant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds one update item and the parsers that build item, OS, device and resource objects from XML
 * or JSON input; every load or fromBootstrap call goes through one of those builders.
 */
public class TalrifenTypeDefinition {
	
	/**
	 * SAX callback handler; each parse call gets a new instance tied to the outer definition, so
	 * flags and current objects never carry over between parses.
	 */
	protected class TalrifenTypeDefinitionDefualtHandler extends DefaultHandler2 {
		/**
		 * One flag per nesting level; a level opens only when its flag is clear, so a nested tag
		 * of the same name is ignored while one is already open.
		 */
		private boolean startedTypeDefinition;
		private boolean startedUpdate;
		private boolean startedItem;
		private boolean startedOS;
		private boolean startedDevice;
		private boolean startedResource;
		
		/**
		 * Innermost open object at each level, passed as parent when the next level's object is
		 * created and set to null when its end tag arrives.
		 */
		private TalrifenUpdateItem updateItem;
		private TalrifenUpdateOS updateOS;
		private TalrifenUpdateDevice updateDevice;
		private TalrifenUpdateResource updateResource;
		
		/**
		 * Passed to TalrifenUpdateItem.newInstance as the parent of every accepted item.
		 */
		private TalrifenTypeDefinition typeDefinition;
		
		public TalrifenTypeDefinitionDefualtHandler(TalrifenTypeDefinition typeDefinition) {
			this.typeDefinition = typeDefinition;
		}
		
		public TalrifenTypeDefinition getTypeDefinition() {
			return typeDefinition;
		}
		
		@Override
		public void endDocument() throws SAXException {
			
		}
		@Override
		public void startDocument() throws SAXException {
			// Clears all six flags so the document begins outside every element, whatever state
			// the handler held before.
			startedTypeDefinition = false;
			startedUpdate = false;
			startedItem = false;
			startedOS = false;
			startedDevice = false;
			startedResource = false;
		}
		
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// Closes only the deepest open level: it walks down the flags to the innermost set one
			// and compares the tag name against that level alone. Example: with an OS open and no
			// device open, a closing Item tag is ignored and nothing changes.
			if(startedTypeDefinition == true) { 
					if(startedUpdate == true) {
						if(startedItem == true) {
							if(startedOS == true) {
								if(startedDevice == true) {
									// At device depth, a closing Resource tag closes an open
									// resource; any other tag name falls through to the device
									// check.
									if(startedResource == true && qName.compareToIgnoreCase(Constant.RESOURCE) == 0) {
										startedResource = false;
										updateResource = null;
										return;
									}
									
									if(qName.compareToIgnoreCase(Constant.DEVICE) == 0) {
										startedDevice = false;
										updateDevice = null;
									}
									return;
								}
								
								if(qName.compareToIgnoreCase(Constant.OS) == 0) {
									startedOS = false;
									updateOS = null;
								}
								return;
							}
							
							if(qName.compareToIgnoreCase(Constant.ITEM) == 0) {
								startedItem = false;
								updateItem = null;
							}
							return;
						}
						
						if(qName.compareToIgnoreCase(Constant.UPDATE) == 0) {
							startedUpdate = false;
						}
						return;
					}
					if(qName.compareToIgnoreCase(Constant.TYPEDEFINITION) == 0) {
						startedTypeDefinition = false;
					}
					return;
			}
		}
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes atts) throws SAXException {
			
			// Unlike the inner levels, the type definition and update tags are matched by name
			// alone, without checking an enclosing flag.
			if(startedTypeDefinition == false && qName.compareToIgnoreCase(Constant.TYPEDEFINITION) == 0) {
				startedTypeDefinition = true;
				return;
			}
			
			if(startedUpdate == false && qName.compareToIgnoreCase(Constant.UPDATE) == 0) {
				startedUpdate = true;
				return;
			}
			
			// Item, OS, device and resource tags are looked at only inside an open update element,
			// and each deeper level only inside its open parent.
			if(startedUpdate == true) {
				if(startedItem == false && qName.compareToIgnoreCase(Constant.ITEM) == 0) {
					String systemType = atts.getValue(Constant.SYSTEMTYPE);
					// The system type must match case-insensitively; otherwise startedItem stays
					// false, so the OS, device and resource tags inside this item are all skipped
					// and a later Item tag can still be accepted.
					if(systemType != null && (systemType.compareToIgnoreCase(Constant.TALRIFEN_HYBRIDAPP) == 0 || systemType.compareToIgnoreCase("Android") == 0)) {
						startedItem = true;
						
						String url = atts.getValue(Constant.URL);
						String timeout = atts.getValue(Constant.TIMEOUT);
						String retry = atts.getValue(Constant.RETRY);
						String autoupdate = atts.getValue(Constant.AUTOUPDATE);
						String engineUrl = atts.getValue(Constant.ENGINEURL);
						String engineSetupKey = atts.getValue(Constant.ENGINESETUPKEY);
						String engineVersion = atts.getValue(Constant.ENGINEVERSION);
						
						// Optional attributes are applied only when present, so a missing
						// attribute leaves whatever value newInstance gave the item.
						updateItem = TalrifenUpdateItem.newInstance(typeDefinition);
						updateItem.setSystemType(systemType);
						if(url != null) updateItem.setURL(url);
						if(autoupdate != null) updateItem.setAutoupdate(autoupdate);
						// A non-numeric value such as "30s" makes parseInt throw; the trace is
						// printed and the item's timeout is left unset instead of failing the
						// parse.
						if(timeout != null) {
							try {
								updateItem.setTimeout(Integer.parseInt(timeout));
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
						if(retry != null) {
							try {
								updateItem.setRetry(Integer.parseInt(retry));
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
						if(engineUrl != null) updateItem.setEngineURL(engineUrl);
						if(engineSetupKey != null) updateItem.setEngineSetupKey(engineSetupKey);
						if(engineVersion != null) updateItem.setEngineVersion(engineVersion);
					}
					return;
				}
				
				if(startedItem == true) {
					if(startedOS == false && qName.compareToIgnoreCase(Constant.OS) == 0) {
						String type = atts.getValue(Constant.TYPE);
						// An OS needs a type attribute and an open item; if either is missing,
						// startedOS stays false and the devices inside it are skipped.
						if(type != null && updateItem != null) {
							startedOS = true;
							
							String url = atts.getValue(Constant.URL);
							String engineUrl = atts.getValue(Constant.ENGINEURL);
							String engineSetupKey = atts.getValue(Constant.ENGINESETUPKEY);
							String engineVersion = atts.getValue(Constant.ENGINEVERSION);
							
							updateOS = TalrifenUpdateOS.newInstance(type, updateItem);
							if(url != null) updateOS.setURL(url);
							if(engineUrl != null) updateOS.setEngineURL(engineUrl);
							if(engineSetupKey != null) updateOS.setEngineSetupKey(engineSetupKey);
							if(engineVersion != null) updateOS.setEngineVersion(engineVersion);
						}
						return;
					}
					
					if(startedOS == true) {
						if(startedDevice == false && qName.compareToIgnoreCase(Constant.DEVICE) == 0) {
							String type = atts.getValue(Constant.TYPE);
							// A device needs a type and an open OS; without them its resources are
							// skipped, because startedDevice stays false.
							if(type != null && updateOS != null) {
								startedDevice = true;
								
								String url = atts.getValue(Constant.URL);
								String engineUrl = atts.getValue(Constant.ENGINEURL);
								String engineSetupKey = atts.getValue(Constant.ENGINESETUPKEY);
								String engineVersion = atts.getValue(Constant.ENGINEVERSION);								
								
								updateDevice = TalrifenUpdateDevice.newInstance(type, updateOS);
								if(url != null) updateDevice.setURL(url);
								if(engineUrl != null) updateDevice.setEngineURL(engineUrl);
								if(engineSetupKey != null) updateDevice.setEngineSetupKey(engineSetupKey);
								if(engineVersion != null) updateDevice.setEngineVersion(engineVersion);
							}
							return;
						}
						
						if(startedDevice == true) {
							if(startedResource == false && qName.compareToIgnoreCase(Constant.RESOURCE) == 0){
								String type = atts.getValue(Constant.TYPE);
								String filename = atts.getValue(Constant.FILE);
								// A resource needs both type and file attributes; without either
								// it is ignored and no resource flag is set.
								if(type != null && filename != null && updateDevice != null) {
									startedResource = true;
									
									String targetPath = atts.getValue(Constant.TARGETPATH);
									String version = atts.getValue(Constant.VERSION);
									String failpass = atts.getValue(Constant.FAILPASS);
									
									updateResource = TalrifenUpdateResource.newInstance(type, filename, updateDevice);
									if(targetPath != null) updateResource.setTargetPath(targetPath);
									if(version != null) updateResource.setVersion(version);
									// Failpass is true only for a case-insensitive "true"; "TRUE"
									// gives true, while "yes", "1" or a missing attribute all give
									// false.
									if(failpass != null) {
										if(failpass.compareToIgnoreCase("true") == 0) {
											updateResource.setFailpass(true);
										} else {
											updateResource.setFailpass(false);
										}
									} else {
										updateResource.setFailpass(false);
									}
								}
								return;
							}
						}
					}
				}
			}
		}
		
		/**
		 * Passes recoverable parse errors to the DefaultHandler behaviour, which ignores them, so
		 * parsing goes on; fatal errors still end the parse with an exception.
		 */
		@Override
		public void error(SAXParseException e) throws SAXException {
			super.error(e);
		}
	}
	
	/**
	 * Pull-parser counterpart of the SAX handler, fed a tag name and an attribute map by
	 * parse(XmlResourceParser). Its startTag checks each level by its own flag and by the parent
	 * object being non-null, not by the enclosing flags as the SAX handler does.
	 */
	protected class TalrifenTypeDefinitionHandler {
		private boolean startedTypeDefinition;
		private boolean startedUpdate;
		private boolean startedItem;
		private boolean startedOS;
		private boolean startedDevice;
		private boolean startedResource;
		
		private TalrifenUpdateItem updateItem;
		private TalrifenUpdateOS updateOS;
		private TalrifenUpdateDevice updateDevice;
		private TalrifenUpdateResource updateResource;
		
		private TalrifenTypeDefinition typeDefinition;
		
		public TalrifenTypeDefinitionHandler(TalrifenTypeDefinition typeDefinition) {
			this.typeDefinition = typeDefinition;
		}
		
		public TalrifenTypeDefinition getTypeDefinition() {
			return typeDefinition;
		}
		
		public void endDocument() {
			
		}
		public void startDocument() {
			startedTypeDefinition = false;
			startedUpdate = false;
			startedItem = false;
			startedOS = false;
			startedDevice = false;
			startedResource = false;
		}
		
		/**
		 * Same innermost-level closing rule as endElement: the name is compared only against the
		 * deepest open level, and a closing tag at any other level is ignored.
		 */
		public void endTag(String name) {
			if(startedTypeDefinition == true) { 
					if(startedUpdate == true) {
						if(startedItem == true) {
							if(startedOS == true) {
								if(startedDevice == true) {
									if(startedResource == true && name.compareToIgnoreCase(Constant.RESOURCE) == 0) {
										startedResource = false;
										updateResource = null;
										return;
									}
									
									if(name.compareToIgnoreCase(Constant.DEVICE) == 0) {
										startedDevice = false;
										updateDevice = null;
									}
									return;
								}
								
								if(name.compareToIgnoreCase(Constant.OS) == 0) {
									startedOS = false;
									updateOS = null;
								}
								return;
							}
							
							if(name.compareToIgnoreCase(Constant.ITEM) == 0) {
								startedItem = false;
								updateItem = null;
							}
							return;
						}
						
						if(name.compareToIgnoreCase(Constant.UPDATE) == 0) {
							startedUpdate = false;
						}
						return;
					}
					if(name.compareToIgnoreCase(Constant.TYPEDEFINITION) == 0) {
						startedTypeDefinition = false;
					}
					return;
			}
		}
		
		/**
		 * The attribute map holds the current tag's attributes keyed by name; get returns null for
		 * a missing attribute, which the checks below treat as absent.
		 */
		public void startTag(String name, Map<String, String> atts) {
			
			if(startedTypeDefinition == false && name.compareToIgnoreCase(Constant.TYPEDEFINITION) == 0) {
				startedTypeDefinition = true;
				return;
			}
			
			if(startedUpdate == false && name.compareToIgnoreCase(Constant.UPDATE) == 0) {
				startedUpdate = true;
				return;
			}
			
			// An item is accepted here whether or not an update element is open; only the system
			// type decides.
			if(startedItem == false && name.compareToIgnoreCase(Constant.ITEM) == 0) {
				String systemType = atts.get(Constant.SYSTEMTYPE);
				if(systemType != null && (systemType.compareToIgnoreCase(Constant.TALRIFEN_HYBRIDAPP) == 0 || systemType.compareToIgnoreCase("Android") == 0)) {
					startedItem = true;
					
					String url = atts.get(Constant.URL);
					String timeout = atts.get(Constant.TIMEOUT);
					String retry = atts.get(Constant.RETRY);
					String autoupdate = atts.get(Constant.AUTOUPDATE);
					String engineUrl = atts.get(Constant.ENGINEURL);
					String engineSetupKey = atts.get(Constant.ENGINESETUPKEY);
					String engineVersion = atts.get(Constant.ENGINEVERSION);
					
					updateItem = TalrifenUpdateItem.newInstance(typeDefinition);
					updateItem.setSystemType(systemType);
					if(url != null) updateItem.setURL(url);
					if(autoupdate != null) updateItem.setAutoupdate(autoupdate);
					if(timeout != null) {
						try {
							updateItem.setTimeout(Integer.parseInt(timeout));
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
					if(retry != null) {
						try {
							updateItem.setRetry(Integer.parseInt(retry));
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
					if(engineUrl != null) updateItem.setEngineURL(engineUrl);
					if(engineSetupKey != null) updateItem.setEngineSetupKey(engineSetupKey);
					if(engineVersion != null) updateItem.setEngineVersion(engineVersion);
				}
				return;
			}
			
			// Nesting is enforced through updateItem, not startedItem. Because endTag sets
			// updateItem to null when the item closes, an OS tag after that item is ignored.
			if(startedOS == false && name.compareToIgnoreCase(Constant.OS) == 0) {
				String type = atts.get(Constant.TYPE);
				if(type != null && updateItem != null) {
					startedOS = true;
					
					String url = atts.get(Constant.URL);
					String engineUrl = atts.get(Constant.ENGINEURL);
					String engineSetupKey = atts.get(Constant.ENGINESETUPKEY);
					String engineVersion = atts.get(Constant.ENGINEVERSION);
					
					updateOS = TalrifenUpdateOS.newInstance(type, updateItem);
					if(url != null) updateOS.setURL(url);
					if(engineUrl != null) updateOS.setEngineURL(engineUrl);
					if(engineSetupKey != null) updateOS.setEngineSetupKey(engineSetupKey);
					if(engineVersion != null) updateOS.setEngineVersion(engineVersion);
				}
				return;
			}
			
			// A device is accepted only while updateOS is non-null, that is, between an accepted
			// OS start tag and its end tag.
			if(startedDevice == false && name.compareToIgnoreCase(Constant.DEVICE) == 0) {
				String type = atts.get(Constant.TYPE);
				if(type != null && updateOS != null) {
					startedDevice = true;
					
					String url = atts.get(Constant.URL);
					String engineUrl = atts.get(Constant.ENGINEURL);
					String engineSetupKey = atts.get(Constant.ENGINESETUPKEY);
					String engineVersion = atts.get(Constant.ENGINEVERSION);								
					
					updateDevice = TalrifenUpdateDevice.newInstance(type, updateOS);
					if(url != null) updateDevice.setURL(url);
					if(engineUrl != null) updateDevice.setEngineURL(engineUrl);
					if(engineSetupKey != null) updateDevice.setEngineSetupKey(engineSetupKey);
					if(engineVersion != null) updateDevice.setEngineVersion(engineVersion);
				}
				return;
			}
			
			// A resource needs type, file and a current device; failpass follows the same
			// "true"-only rule as the SAX handler.
			if(startedResource == false && name.compareToIgnoreCase(Constant.RESOURCE) == 0){
				String type = atts.get(Constant.TYPE);
				String filename = atts.get(Constant.FILE);
				if(type != null && filename != null && updateDevice != null) {
					startedResource = true;
					
					String targetPath = atts.get(Constant.TARGETPATH);
					String version = atts.get(Constant.VERSION);
					String failpass = atts.get(Constant.FAILPASS);
					
					updateResource = TalrifenUpdateResource.newInstance(type, filename, updateDevice);
					if(targetPath != null) updateResource.setTargetPath(targetPath);
					if(version != null) updateResource.setVersion(version);
					if(failpass != null) {
						if(failpass.compareToIgnoreCase("true") == 0) {
							updateResource.setFailpass(true);
						} else {
							updateResource.setFailpass(false);
						}
					} else {
						updateResource.setFailpass(false);
					}
				}
				return;
			}
		}
	}
	
	/**
	 * A shared factory; each parse call makes a new SAXParser from it along with a new handler.
	 */
	private SAXParserFactory parserFactory = SAXParserFactory.newInstance();
	
	/**
	 * Read by writeTo and print; within this class it is assigned only through setUpdateItem.
	 */
	private TalrifenUpdateItem updateItem;
	
	public TalrifenUpdateItem getUpdateItem() {
		return updateItem;
	}
	
	public void setUpdateItem(TalrifenUpdateItem updateItem) {
		this.updateItem = updateItem;
	}
	
	/**
	 * Each of these SAX overloads builds a new handler bound to this object; the parse either
	 * completes or throws, and no partial-state cleanup happens here.
	 */
	protected void parse(File file) throws ParserConfigurationException, SAXException, IOException {
		SAXParser parser = parserFactory.newSAXParser();
		parser.parse(file, new TalrifenTypeDefinitionDefualtHandler(this));		
	}
	
	protected void parse(InputSource source) throws ParserConfigurationException, SAXException, IOException {
		SAXParser parser = parserFactory.newSAXParser();
		parser.parse(source, new TalrifenTypeDefinitionDefualtHandler(this));
	}
	
	protected void parse(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		SAXParser parser = parserFactory.newSAXParser();
		parser.parse(in, new TalrifenTypeDefinitionDefualtHandler(this));
	}
	
	protected void parse(String uri) throws ParserConfigurationException, SAXException, IOException {
		SAXParser parser = parserFactory.newSAXParser();
		parser.parse(uri, new TalrifenTypeDefinitionDefualtHandler(this));
	}
	
	/**
	 * Drives the pull parser by hand: it reads the current event, dispatches it to the handler,
	 * then advances with next(). The loop condition stops on END_DOCUMENT, so the end of the
	 * document is signalled once after the loop.
	 */
	protected void parse(XmlResourceParser parser) throws XmlPullParserException, IOException {
		TalrifenTypeDefinitionHandler handler = new TalrifenTypeDefinitionHandler(this);
		
		for(int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.getEventType()) {
			switch(event) {
				case XmlPullParser.START_DOCUMENT:
					handler.startDocument();
					break;
				
				case XmlPullParser.END_DOCUMENT:
					handler.endDocument();
					break;
				
				case XmlPullParser.START_TAG:
					{
						String name = parser.getName();
						// A fresh map for each tag, filled with every attribute name and value, so
						// startTag can look attributes up by name just as the SAX handler does.
						HashMap<String,String> atts = new HashMap<String,String>();
						for(int i=0;i<parser.getAttributeCount();i++)
							atts.put(parser.getAttributeName(i), parser.getAttributeValue(i));
						
						handler.startTag(name, atts);
					}
					break;
				
				case XmlPullParser.END_TAG:
					{
						String name = parser.getName();
						handler.endTag(name);
					}
					break;
			}
			// Advancing at the bottom of the loop means the first pass handles whatever event the
			// parser is already positioned on, such as START_DOCUMENT for a fresh parser.
			parser.next();
		}
		handler.endDocument();
	}
	
	/**
	 * Each public load overload delegates to the matching parse overload and passes its exceptions
	 * straight through.
	 */
	public void load(File file) throws ParserConfigurationException, SAXException, IOException {
		parse(file);
	}
	
	public void load(InputSource source) throws ParserConfigurationException, SAXException, IOException {
		parse(source);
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
	 * Decoding UTF-8 input that has a byte-order mark leaves U+FEFF as the first character, which
	 * is removed before tokenizing. The top-level value must be a JSON object for the cast to
	 * succeed. With org.json, getJSONObject throws JSONException when runtime or resource is
	 * missing.
	 */
	public void fromBootstrap(String json) throws JSONException {
		if(json.startsWith("\uFEFF"))
			json = json.substring(1);
		JSONObject obj = (JSONObject) new JSONTokener(json).nextValue();
		if(obj == null) return;
		obj = obj.getJSONObject("runtime");
		if(obj == null) return;
		obj = obj.getJSONObject("resource");
		if(obj == null) return;
		fromJSONObject(obj);
	}

	/**
	 * Uses a 30-second timeout.
	 */
	public void fromBootstrap(URL url) throws JSONException, IOException {
		fromBootstrap(url,30);
	}
	
	/**
	 * The timeout is in seconds and is applied to both connect and read: 30 becomes 30000 ms. The
	 * protocol is lowercased first, so "HTTPS" also takes the connection path. Other schemes, such
	 * as file or jar URLs, are opened with openStream and get no timeout. The inner finally closes
	 * the stream before the outer one disconnects.
	 */
	public void fromBootstrap(URL url,int timeout) throws JSONException, IOException {
		String protocol = url.getProtocol();
		if(protocol.toLowerCase().equals("http") || protocol.toLowerCase().equals("https")) {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			try {
				conn.setConnectTimeout(timeout*1000);
				conn.setReadTimeout(timeout*1000);
				conn.connect();
				InputStream in = conn.getInputStream();
				try {
					fromBootstrap(in);
				} finally {
					in.close();
				}
			} finally {
				conn.disconnect();
			}
		} else {
			InputStream in = url.openStream();
			try {
				fromBootstrap(in);
			} finally {
				in.close();
			}
		}
	}
	
	/**
	 * Reads the whole stream into memory in 8192-byte chunks and decodes it all as UTF-8 before
	 * parsing. The stream is not closed here; the File and URL overloads close their own.
	 */
	public void fromBootstrap(InputStream in) throws JSONException, IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buff = new byte[8192];
		
		int readSize = 0;
		int totalReadSize = 0;
		
		while((readSize = in.read(buff)) != -1) {
			totalReadSize += readSize;
			out.write(buff,0,readSize);
		}
		
		fromBootstrap(new String(out.toByteArray(),"utf-8"));
	}
	
	/**
	 * Opens the file, parses it through the stream overload, and closes it in finally even when
	 * parsing throws.
	 */
	public void fromBootstrap(File file) throws JSONException, IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			fromBootstrap(in);
		} finally {
			in.close();
		}
	}
	
	/**
	 * Builds the tree from the resource object. Its keys are system types, and only
	 * TALRIFEN_HYBRIDAPP or "Android" (case-insensitive) are used. Inside an item, every key that
	 * is not a known setting is taken as an OS name; inside an OS, every non-setting key is a
	 * device name, whose resources array gives the resources.
	 */
	protected void fromJSONObject(JSONObject obj) throws JSONException {
		Iterator iter = obj.keys();
		while(iter.hasNext()) {
			String systemType = (String)iter.next();
			if(systemType != null && (systemType.compareToIgnoreCase(Constant.TALRIFEN_HYBRIDAPP) == 0 || systemType.compareToIgnoreCase("Android") == 0)) {
				JSONObject item = obj.getJSONObject(systemType);
				if(item == null) continue;
				String url = null;
				String timeout = null;
				String retry = null;
				String autoupdate = null;
				
				// Values are read with getString, so numbers such as 30 are accepted as text; the
				// item URL comes from the UPDATEURL key, not URL.
				if(item.has(Constant.UPDATEURL)) url = item.getString(Constant.UPDATEURL);
				if(item.has(Constant.TIMEOUT)) timeout =  item.getString(Constant.TIMEOUT);
				if(item.has(Constant.RETRY)) retry = item.getString(Constant.RETRY);
				if(item.has(Constant.AUTOUPDATE)) autoupdate = item.getString(Constant.AUTOUPDATE);
				
				TalrifenUpdateItem updateItem = TalrifenUpdateItem.newInstance(this);
				updateItem.setSystemType(systemType);
				if(url != null) updateItem.setURL(url);
				// Empty strings are skipped for autoupdate, timeout and retry, but an empty update
				// URL is still set.
				if(autoupdate != null && autoupdate.length() > 0) updateItem.setAutoupdate(autoupdate);
				if(timeout != null && timeout.length() > 0) {
					try {
						updateItem.setTimeout(Integer.parseInt(timeout));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				if(retry != null && retry.length() > 0) {
					try {
						updateItem.setRetry(Integer.parseInt(retry));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				
				// The setting keys are skipped so they are not treated as OS objects; the engine
				// keys are skipped as names but not copied into the item from JSON.
				Iterator item_iter = item.keys();
				while(item_iter.hasNext()) {
					String osname = (String)item_iter.next();
					if(osname.equalsIgnoreCase(Constant.UPDATEURL) == true) continue;
					if(osname.equalsIgnoreCase(Constant.TIMEOUT) == true) continue;
					if(osname.equalsIgnoreCase(Constant.RETRY) == true) continue;
					if(osname.equalsIgnoreCase(Constant.AUTOUPDATE) == true) continue;
					if(osname.equalsIgnoreCase(Constant.ENGINEURL) == true) continue;
					if(osname.equalsIgnoreCase(Constant.ENGINESETUPKEY) == true) continue;
					if(osname.equalsIgnoreCase(Constant.ENGINEVERSION) == true) continue;
					
					// Any remaining key must map to a JSON object; a key of another type makes
					// getJSONObject throw and ends the whole load.
					JSONObject os = item.getJSONObject(osname);
					if(os == null) continue;
					// url is reused from the item level, so it is cleared first; otherwise a
					// missing OS update URL would inherit the item's value.
					url = null;
					if(os.has(Constant.UPDATEURL)) url = os.getString(Constant.UPDATEURL);
					TalrifenUpdateOS updateOS = TalrifenUpdateOS.newInstance(osname, updateItem);
					if(url != null) updateOS.setURL(url);
					
					Iterator os_iter = os.keys();
					while(os_iter.hasNext()) {
						String devicename = (String)os_iter.next();
						if(devicename.equalsIgnoreCase(Constant.UPDATEURL) == true) continue;
						if(devicename.equalsIgnoreCase(Constant.ENGINEURL) == true) continue;
						if(devicename.equalsIgnoreCase(Constant.ENGINESETUPKEY) == true) continue;
						if(devicename.equalsIgnoreCase(Constant.ENGINEVERSION) == true) continue;
						
						// Each device key must map to an object; url is cleared again so a missing
						// device URL does not take the OS's value.
						JSONObject device = os.getJSONObject(devicename);
						if(device == null) continue;
						url = null;
						if(device.has(Constant.UPDATEURL)) url = device.getString(Constant.UPDATEURL);
						TalrifenUpdateDevice updateDevice = TalrifenUpdateDevice.newInstance(devicename, updateOS);
						if(url != null) updateDevice.setURL(url);
						
						// Every device must have a resources array, and every entry must have type
						// and file; a missing one makes getJSONArray or getString throw
						// JSONException for the whole load.
						JSONArray resources = device.getJSONArray(Constant.RESOURCES);
						for(int i=0;i<resources.length();i++){
							JSONObject resource = resources.getJSONObject(i);
							if(resource == null) continue;
							String type = resource.getString(Constant.TYPE);
							String filename = resource.getString(Constant.FILE);
							if(type == null || filename == null) continue;
							String targetPath = null;
							String version = null;
							String failpass = null;
							
							if(resource.has(Constant.TARGETPATH)) targetPath = resource.getString(Constant.TARGETPATH);
							if(resource.has(Constant.VERSION)) version = resource.getString(Constant.VERSION);
							if(resource.has(Constant.FAILPASS)) failpass = resource.getString(Constant.FAILPASS);
							
							TalrifenUpdateResource updateResource = TalrifenUpdateResource.newInstance(type, filename, updateDevice);
							if(targetPath != null) updateResource.setTargetPath(targetPath);
							if(version != null) updateResource.setVersion(version);
							// Same failpass rule as XML: only a case-insensitive "true" is true.
							// The sample in main has "false", so both of its resources get false.
							if(failpass != null) {
								if(failpass.compareToIgnoreCase("true") == 0) {
									updateResource.setFailpass(true);
								} else {
									updateResource.setFailpass(false);
								}
							} else {
								updateResource.setFailpass(false);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Writes UTF-8 text to match the encoding declared in the header. The item's own XML is
	 * written by updateItem.writeTo between the Update tags, and an empty Update element is
	 * written when no item is set. The finally block flushes and closes the writer even when a
	 * write throws.
	 */
	public void writeTo(File file) throws IOException {
		OutputStreamWriter w = null;
		
		try {
			w = new OutputStreamWriter(new FileOutputStream(file),"utf-8");
			w.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
			w.write("<TypeDefinition>\n");
			w.write("\t<Update>\n");

			//Write UpdateItem
			if(updateItem != null) {
				updateItem.writeTo(w);
			}
			w.write("\t</Update>\n");
			w.write("</TypeDefinition>\n");
		} finally {
			if(w != null) {
				w.flush();
				w.close();
			}
		}
	}
	
	/**
	 * Prints a header line, then the item indented by two spaces if one is set.
	 */
	public void print(PrintStream out){
		out.println("=== Type Definition");
		if(updateItem != null) updateItem.print("  ", out);
	}
	
	/**
	 * Demo run on a sample bootstrap document. Its "Android" key is accepted with retry 3 and
	 * timeout 30, "all" becomes the OS, "default" becomes the device, and two resources, Engine
	 * and File, are created before the result is printed.
	 */
	public static void main(String[] args) throws ParserConfigurationException, SAXException, IOException, JSONException {
		TalrifenTypeDefinition td = new TalrifenTypeDefinition();
		String jsonString = "{";
		jsonString = jsonString + "    \"version\": \"14.0.0.1\",";
		jsonString = jsonString + "    \"runtime\": {";
		jsonString = jsonString + "        \"resource\" : {";
		jsonString = jsonString + "              \"Android\" : {";
		jsonString = jsonString + "                \"retry\" : \"3\",";
		jsonString = jsonString + "                \"timeout\" : \"30\",";
		jsonString = jsonString + "                \"updateurl\" : \"./update/Android/\",";
		jsonString = jsonString + "                \"all\" : {";
		jsonString = jsonString + "                  \"updateurl\" : \"./update/Android/all_os/\",";
		jsonString = jsonString + "                  \"default\" : {";
		jsonString = jsonString + "                    \"updateurl\" : \"./update/Android/all_os/default_device/\",";
		jsonString = jsonString + "                    \"resources\" :";
		jsonString = jsonString + "                    [{\"type\" : \"Engine\",\"file\" : \"talrifen14lib.zip\",\"targetpath\" : \"\",\"ref\" : \"\",\"version\" : \"1000\",\"failpass\" : \"false\"},";
		jsonString = jsonString + "                     {\"type\" : \"File\",\"file\" : \"Run.zip\",\"targetpath\" : \"\",\"ref\" : \"\",\"version\" : \"1000\",\"failpass\" : \"false\"}]";
		jsonString = jsonString + "                  }";
		jsonString = jsonString + "               }";
		jsonString = jsonString + "            }";
		jsonString = jsonString + "        }";
		jsonString = jsonString + "    }";
		jsonString = jsonString + "}";
		td.fromBootstrap( jsonString );
		td.print(System.out);
	}
}
