/*
 * Reads an XML layout of message types and their fields into a map keyed by type, then renders
 * records of one type as JSON whose columns follow that layout. SAX sources go through
 * LayoutDefaultHandler, which copies the needed attributes into a map, while an Android
 * XmlResourceParser is walked event by event; both feed LayoutHandler, which writes straight into
 * this object's messages map. Load before converting or printing; further loads add to the same
 * map.
 */
package com.talrifen.xpush;

import android.content.res.XmlResourceParser;

import com.talrifen.util.TalrifenData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XPushMessageLayout {
	/**
	 * Fields keep the order of their elements in the layout, which sets the order of the non-key
	 * JSON columns.
	 */
	public class Message {
		
		protected String type;
		protected List<Field> fields;
		
		public Message(String type) {
			this.type = type;
			this.fields = new ArrayList<Field>();
		}
		public List<Field> getFields() {
			return fields;
		}
		public void setFields(List<Field> fields) {
			this.fields = fields;
		}
		public String getType() {
			return type;
		}
	}
	
	/**
	 * The short constructors default to no key, no check, type "string" and size 255; fields
	 * parsed from XML without a type get "STRING" instead.
	 */
	public class Field {
		protected String  fieldId;
		protected String type;
		protected int size;		
		protected boolean key;
		protected boolean check;
		
		public Field(String fieldId) {
			this(fieldId, false, false, "string", 255);
		}
		
		public Field(String fieldId, boolean key) {
			this(fieldId, key, false, "string", 255);
		}
		
		public Field(String fieldId, boolean key, boolean check, String type, int size) {
			this.fieldId = fieldId;
			this.key = key;
			this.check = check;
			this.type = type;
			this.size = size;
		}
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
		public int getSize() {
			return size;
		}
		public void setSize(int size) {
			this.size = size;
		}
		public boolean isKey() {
			return key;
		}
		public void setKey(boolean key) {
			this.key = key;
		}
		public boolean isCheck() {
			return check;
		}
		public void setCheck(boolean check) {
			this.check = check;
		}
		public String getFieldId() {
			return fieldId;
		}
	}
	
	/**
	 * Element names are matched ignoring case, but attributes are looked up by exact name, so
	 * SIZE="10" would not be read.
	 */
	protected final static String MESSAGE_LAYOUT = new String("message_layout");
	protected final static String MESSAGE = new String("message");
	protected final static String FIELD = new String("field");
	protected final static String TYPE = new String("type");
	protected final static String ID = new String("id");
	protected final static String SIZE = new String("size");
	protected final static String KEY = new String("key");
	protected final static String CHECK = new String("check");
	protected final static String STRING = new String("STRING");
	protected final static String TRUE = new String("true");
	protected final static String FALSE = new String("false");
	
	/**
	 * The three flags track depth in message_layout > message > field, and a start tag counts only
	 * at the next expected level; a field directly under message_layout, or one nested inside an
	 * open field, is ignored.
	 */
	protected class LayoutHandler {

		private boolean startedMessageLayout, startedMessage, startedField;
		private Message message;
		private XPushMessageLayout layout;
		
		protected LayoutHandler(XPushMessageLayout layout) {
			this.layout = layout;
		}
		
		public XPushMessageLayout getLayout() {
			return layout;
		}
		
		public void endDocument() {
			
		}
		
		public void startDocument() {
			startedMessageLayout = startedMessage = startedField= false;
		}
		
		/**
		 * Checks from the innermost level outward, closing the deepest open level whose name
		 * matches; end tags of unknown elements change nothing.
		 */
		public void endTag(String name) {
			if(startedMessageLayout &&  startedMessage && startedField) {
				if(name.equalsIgnoreCase(FIELD)) {
					startedField = false;
					return;
				}
			}
			if(startedMessageLayout &&  startedMessage) {
				if(name.equalsIgnoreCase(MESSAGE)) {
					// Clearing it stops later field tags from attaching to the closed message.
					this.message = null;
					startedMessage  = false;
					return;
				}
			}
			if(startedMessageLayout) {
				if(name.equalsIgnoreCase(MESSAGE_LAYOUT)) {
					startedMessageLayout = false;
					return;
				}
			}
		}
		
		public void startTag(String name, Map<String,String> atts) {
			if(startedMessageLayout == false) {
				if(name.equalsIgnoreCase(MESSAGE_LAYOUT)) {
					startedMessageLayout = true;
					return ;
				}
			} else {
				// check message start tag
				if(startedMessage == false) {
					if(name.equalsIgnoreCase(MESSAGE)) {
						// A message without a type is skipped and startedMessage stays false, so
						// its field elements are ignored too.
						String type = atts.get(TYPE);
						if(type == null) {
							return; // error
						}
						this.message = new Message(type);
						// A later message with the same type replaces this one in the map,
						// dropping its fields.
						layout.getMessages().put(type, message);
						startedMessage = true;
						return ;
					}
				} else {
					// check field start tag
					if(startedField == false) {
						if(name.equalsIgnoreCase(FIELD)) {
							String fieldId = atts.get(ID);
							String key = atts.get(KEY);
							String check = atts.get(CHECK);
							String type = atts.get(TYPE);
							String strSize = atts.get(SIZE);
							// Stays 255 when size is absent or not a whole number, e.g.
							// size="abc", since the parse error is swallowed.
							int size = 255;
							if(strSize != null) {
								try {
									size = Integer.parseInt(strSize);
								} catch(NumberFormatException e) {
									
								}
							}
							// key and check are true only for the text "true" in any case; a
							// missing id leaves fieldId null.
							Field field = new Field(fieldId, key == null ? false :key.equalsIgnoreCase(TRUE), 
									check == null ? false : check.equalsIgnoreCase(TRUE), 
									type == null ? STRING : type, size);
							if(message != null) {
								message.fields.add(field);
							}
							// Until this field's end tag, further field start tags are ignored.
							startedField = true;
							return;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Uses qName, so element names are compared with any namespace prefix included.
	 */
	protected class LayoutDefaultHandler extends DefaultHandler2 {

		private XPushMessageLayout layout;
		private LayoutHandler handler;
		
		protected LayoutDefaultHandler(XPushMessageLayout layout) {
			super();
			this.layout = layout;
			this.handler = new LayoutHandler(this.layout);
		}

		@Override
		public void endDocument() throws SAXException {
			handler.endDocument();
		}

		@Override
		public void startDocument() throws SAXException {
			handler.startDocument();
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			handler.endTag(qName);
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			// Copies only what LayoutHandler reads: id, key, type, size and check for field, type
			// for message; other elements get an empty map.
			Map<String,String> attributes = new HashMap<String, String>();
			String value = null;
			if(qName.equalsIgnoreCase(FIELD)) {
				if((value = atts.getValue(ID)) != null) {
					attributes.put(ID, value);
				}
				if((value = atts.getValue(KEY)) != null) {
					attributes.put(KEY, value);
				}
				if((value = atts.getValue(TYPE)) != null) {
					attributes.put(TYPE, value);
				}
				if((value = atts.getValue(SIZE)) != null) {
					attributes.put(SIZE, value);
				}
				if((value = atts.getValue(CHECK)) != null) {
					attributes.put(CHECK, value);
				}
			} else if(qName.equalsIgnoreCase(MESSAGE)) {
				if((value = atts.getValue(TYPE)) != null) {
					attributes.put(TYPE, value);
				}
			}
			handler.startTag(qName, attributes);
		}
	}
	
	/**
	 * Each parse asks this factory for a new parser, so the constructor's settings apply to every
	 * load.
	 */
	private SAXParserFactory parserFactory;
	/**
	 * Filled during parsing and read by convertToJSONString and print; getMessages returns this
	 * map itself, which is how LayoutHandler stores into it.
	 */
	private Map<String,Message> messages;
	
	public XPushMessageLayout() {
		parserFactory = SAXParserFactory.newInstance();
		// do not resolve external entities in layout documents
		try {
			// If the first setFeature throws, the second is skipped and construction still
			// completes.
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch(Exception e) {
			// feature not supported by this parser implementation
		}
		messages = new HashMap<String, Message>();
	}
	
	public Map<String, Message> getMessages() {
		return messages;
	}

	/**
	 * A null file returns without parsing or error.
	 */
	protected void parse(File f) throws ParserConfigurationException, SAXException, IOException
	{
		SAXParser parser = parserFactory.newSAXParser();
		if(parser != null && f != null) {
			parser.parse(f, new LayoutDefaultHandler(this));
		}
	}
	
	protected void parse(InputSource is) throws ParserConfigurationException, SAXException, IOException {
		SAXParser parser = parserFactory.newSAXParser();
		parser.parse(is, new LayoutDefaultHandler(this));
	}
	
	protected void parse(InputStream  in) throws ParserConfigurationException, SAXException, IOException {
		SAXParser parser = parserFactory.newSAXParser();
		parser.parse(in, new LayoutDefaultHandler(this));
	}
	
	protected void parse(String uri) throws ParserConfigurationException, SAXException, IOException {
		SAXParser parser = parserFactory.newSAXParser();
		parser.parse(uri, new LayoutDefaultHandler(this));
	}
	
	/**
	 * Dispatches the current event and then calls next, stopping once END_DOCUMENT is current, so
	 * the END_DOCUMENT case in the switch never runs and endDocument is called once after the
	 * loop. Earlier events are not seen, so the parser must sit at or before the message_layout
	 * tag.
	 */
	protected void parse(XmlResourceParser parser) throws XmlPullParserException, IOException {
		
		LayoutHandler handler = new LayoutHandler(this);
		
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
					Map<String,String> atts = new HashMap<String, String>();
					// Attribute names are kept exactly, so only lower-case names such as id or
					// size match the handler's lookups.
					for(int i=0; i<parser.getAttributeCount(); i++) {
						atts.put(parser.getAttributeName(i), parser.getAttributeValue(i));
					}
					handler.startTag(name, atts);
				}
				break;
			case XmlPullParser.END_TAG:
				{
					String name = parser.getName();
					handler.endTag(name);	
				}
				break;
			default:
				break;
			}
			parser.next();
		}		
		handler.endDocument();		
	}
	
	/**
	 * Each load adds to the messages map without clearing it.
	 */
	public void load(File f) throws ParserConfigurationException, SAXException, IOException {
		this.parse(f);
	}
	
	public void load(InputSource is) throws ParserConfigurationException, SAXException, IOException {
		this.parse(is);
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
	
	/**
	 * Returns 1 for any type string, so every column in columnInfos has type 1.
	 */
	private int toTypeNumber(String typeString) {
		//TODO: Type string to number
		return 1;
	}
	
	/**
	 * Copies each row array into a list in order and delegates to the list form.
	 */
	public String convertToJSONString(String messageType, String[][] rawMessages) {
		List<List<String>> messages = new ArrayList<List<String>>();
		for(int i=0; i<rawMessages.length; i++) {
			String[] rawRecord = rawMessages[i];
			List<String> record = new ArrayList<String>();
			for (int j = 0; j < rawRecord.length; j++) {
				record.add(rawRecord[j]);
			}
			messages.add(record);
		}
		return convertToJSONString(messageType, messages);
	}
	
	/**
	 * Key fields are written first, then the others, each pass in layout order, and columnNames
	 * keeps that order so value j of a record lands under column j. For fields code and qty with
	 * only qty marked key, the record ["A","10"] puts "A" under qty and "10" under code.
	 */
	public String convertToJSONString(String messageType, List<List<String>> rawMessages) {

		//NOTE: 메시지 타입이 레이아웃에 없으면 null을 반환한다.
		
		if(! this.messages.containsKey(messageType)) return null;
		Message message = this.messages.get(messageType);
		StringBuffer jsonString = new StringBuffer(1024);
		jsonString.append("{\"columnInfos\":[");
		
		// Decides whether a comma goes before the next column object, so the first non-key column
		// gets one only after a key column.
		boolean started = false;
		String keyFieldName = null;
		String checkFieldName = null;
		List<String> columnNames = new ArrayList<String>();
		for(int i=0; i<message.getFields().size(); i++) {
			Field field = message.getFields().get(i);
			if(field.isKey()) {
				jsonString.append("{\"name\":\""+ field.getFieldId() +"\",\"type\":"+toTypeNumber(field.getType())+"}");
				columnNames.add(field.getFieldId());
				// If several fields are marked key or check, the last one in layout order is
				// reported.
				keyFieldName = field.getFieldId();
				started = true;
			}
			if(field.isCheck()) {
				checkFieldName = field.getFieldId();
			}
		}
		for(int i=0; i<message.getFields().size(); i++) {
			Field field = message.getFields().get(i);
			if(! field.isKey()) {
				if(started) {
					jsonString.append(",{\"name\":\""+ field.getFieldId() +"\",\"type\":"+toTypeNumber(field.getType())+"}");
				} else {
					jsonString.append("{\"name\":\""+ field.getFieldId() +"\",\"type\":"+toTypeNumber(field.getType())+"}");
				}
				columnNames.add(field.getFieldId());
				started = true;
			}
		}
		// Now marks whether a comma is needed before the next row object; an empty record list
		// gives "rows":[].
		started= false;
		jsonString.append("],\"rows\":[");
		
		for(int i=0; i<rawMessages.size(); i++) {
			if(started) jsonString.append(",{"); else jsonString.append('{');
			started = true;
				boolean colStarted = false;
				List<String> record = rawMessages.get(i);
				// Values beyond the column count are dropped, and a short record produces a row
				// with fewer columns. Only the values pass through TalrifenData.encodeString.
				for(int j=0; j<record.size() && j<columnNames.size(); j++) {
					if(colStarted) jsonString.append(',');
					colStarted = true;
					String columnName = columnNames.get(j);
					jsonString.append("\""+ columnName+"\":");
					jsonString.append("\""+ TalrifenData.encodeString(record.get(j)) +"\"");
				}
			jsonString.append('}');
		}
		jsonString.append("],");
		
		// Parsing never stores a null type, so null reaches this point only through a null key put
		// into the map from getMessages.
		if(messageType != null) {
			jsonString.append("\"type\":\""+ messageType +"\",");
		} else {
			jsonString.append("\"type\":\"\",");
		}
		if(keyFieldName != null) {
			jsonString.append("\"key\":\""+ keyFieldName +"\",");
		} else {
			jsonString.append("\"key\":\"\",");
		}
		if(checkFieldName != null) {
			jsonString.append("\"check\":\""+ checkFieldName +"\"");
		} else {
			jsonString.append("\"check\":\"\"");
		}
		
		jsonString.append('}');
		return jsonString.toString();
	}
	
	/**
	 * Message order follows the HashMap and is not defined; fields print in layout order.
	 */
	public void print(PrintStream out) {
		out.println("=== XPUSH Message Layout");
		
		if(messages.size() > 0) {
			Iterator<String> iter = messages.keySet().iterator();
			while(iter.hasNext()) {
				String type = iter.next();
				Message message = messages.get(type);
				out.println("\t message : type = \""+ type +"\"");
				List<Field> fields = message.getFields();
				for(int i=0; i<fields.size(); i++) {
					Field f = fields.get(i);
					out.println("\t\t field : id = \""+ f.getFieldId() +"\", type = \""+ f.getType()+"\", size = "+f.getSize()+", key = "+ f.isKey() +", check = "+ f.isCheck());
				}
			}
		}	
	}
	
	/**
	 * Loads a layout from a fixed file path, prints it and converts four records of type "OPDT";
	 * without an OPDT message the output is "null".
	 */
	public static void main(String[] args) throws ParserConfigurationException, SAXException, IOException {
		XPushMessageLayout layout = new XPushMessageLayout();
		layout.load(new File("C:\\Users\\developer\\eclipse\\helios\\workspace\\xpush-2.3.1\\sample\\Talrifen_client\\src\\Base\\Win32\\push_message_layout.xml"));
		layout.print(System.out);
		
		String messageType = "OPDT";
		List<List<String>> messages = new ArrayList<List<String>>();
		List<String> record;
		
		record = new ArrayList<String>();
		record.add("ALL");
		record.add("5");
		messages.add(record);
		
		record = new ArrayList<String>();
		record.add("A");
		record.add("10");
		messages.add(record);

		record = new ArrayList<String>();
		record.add("B");
		record.add("100");
		messages.add(record);
		
		record = new ArrayList<String>();
		record.add("C");
		record.add("1000");
		messages.add(record);
		
		System.out.println(layout.convertToJSONString(messageType, messages));
	}
}
