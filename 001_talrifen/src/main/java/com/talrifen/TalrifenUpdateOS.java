/*
 * Represents one OS branch of an update item, holding device entries keyed by device type, each
 * with its own resources. newInstance registers the entry in its item's map under its type, and
 * the item's lookup decides which OS entries to ask. This class's lookup then picks the device
 * entries and keeps only archived resources. writeTo and print walk the devices the same way, for
 * XML output and for debugging.
 */
package com.talrifen;

import com.talrifen.util.Constant;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TalrifenUpdateOS extends TalrifenUpdate
{
	private TalrifenUpdateItem updateItem;
	
	private String type;
	
	private Map<String, TalrifenUpdateDevice> updateDevices;
	
	protected TalrifenUpdateOS(String type, TalrifenUpdateItem updateItem)
	{
		this.updateItem = updateItem;
		
		this.type = type;
		
		this.updateDevices = new HashMap<String, TalrifenUpdateDevice>();
	}	

	public static TalrifenUpdateOS newInstance(String type, TalrifenUpdateItem updateItem)
	{
		TalrifenUpdateOS updateOS = new TalrifenUpdateOS(type, updateItem);
		
		// The map key is the type at registration; a later setType doesn't move the entry to a new
		// key.
		updateItem.getUpdateOSs().put(updateOS.getType(), updateOS);
		
		return updateOS;
	}
	
	public String getType() 
	{
		return type;
	}
	
	public void setType(String type) 
	{
		this.type = type;
	}

	public Map<String, TalrifenUpdateDevice> getUpdateDevices() 
	{
		return updateDevices;
	}

	public void setUpdateDevices(Map<String, TalrifenUpdateDevice> updateDevices) 
	{
		this.updateDevices = updateDevices;
	}

	public TalrifenUpdateItem getUpdateItem() 
	{
		return updateItem;
	}
				
	/**
	 * @param deviceType 디바이스 타입
	 * @param resources 업데이트 리소스 리스트 
	 * @return 업데이트 리소스 리스트 
	 */	
	public List<TalrifenUpdateResource> lookup(String deviceType, List<TalrifenUpdateResource> resources)
	{
		ArrayList<TalrifenUpdateResource> availableResources = new ArrayList<TalrifenUpdateResource>();
		
		// ALL device resources always come first, then the given device type if present, otherwise
		// DEFAULT, never both. Example: devices ALL, phone and DEFAULT with deviceType phone yield
		// ALL then phone resources; with tablet, ALL then DEFAULT.
		if (updateDevices.containsKey(Constant.ALL) == true)
		{
			TalrifenUpdateDevice updateDevice = updateDevices.get(Constant.ALL);
			
			availableResources.addAll(updateDevice.getUpdateResources());
		}
		
		if (updateDevices.containsKey(deviceType) == true)
		{
			TalrifenUpdateDevice updateDevice = updateDevices.get(deviceType);
			
			availableResources.addAll(updateDevice.getUpdateResources());
		}
		else if (updateDevices.containsKey(Constant.DEFAULT) == true)
		{
			TalrifenUpdateDevice updateDevice = updateDevices.get(Constant.DEFAULT);
			
			availableResources.addAll(updateDevice.getUpdateResources());
		}
			
		for (int i = 0; i < availableResources.size(); i++)
		{
			TalrifenUpdateResource resource = availableResources.get(i);
			
			// Only resources whose isArchived is true reach the caller's list; the others are
			// dropped.
			if (resource.isArchived() == true)
				resources.add(resource);
		}
		
		// Returns the same list it was given, with the additions at its end.
		return resources;
	}
	
	protected void writeTo(OutputStreamWriter writer) throws IOException
	{
		String value;
		
		value = this.getType();
		
		// type is always written; the URL and engine attributes only when set.
		writer.write("\t\t\t<Os type=\""+escapeAttribute(value)+"\"");
		
		value = this.getURL();
		
		if (value != null)
			writer.write(" url=\""+escapeAttribute(value)+"\"");
		
		value = this.getEngineURL();
		
		if (value != null)
			writer.write(" engineurl=\""+escapeAttribute(value)+"\"");
		
		value = this.getEngineSetupKey();
		
		if (value != null)
			writer.write(" enginesetupkey=\""+escapeAttribute(value)+"\"");

		value = this.getEngineVersion();
		
		if (value != null)
			writer.write(" engineversion=\""+escapeAttribute(value)+"\"");		
		
		writer.write(">\n");		

		// Device entries follow in HashMap order, which is not fixed.
		Iterator<String> i = this.updateDevices.keySet().iterator();
		
		while (i.hasNext() == true)
		{
			String deviceType = i.next();
			
			TalrifenUpdateDevice updateDevice = this.updateDevices.get(deviceType);

			updateDevice.writeTo(writer);			
		}
		
		writer.write("\t\t\t</Os>\n");		
	}
	
	protected void print(String prefix, PrintStream out)
	{
		out.println(prefix+"--- TalrifenUpdateOS");
		out.println(prefix+"type = \""+this.getType()+"\"");
		String value;

		value = this.getURL();
		
		if (value != null)
			out.println(prefix+"url = \""+value+"\"");
		
		value = this.getEngineURL();
		
		if (value != null)
			out.println(prefix+"engineUrl = \""+value+"\"");
		
		value = this.getEngineSetupKey();
		
		if (value != null)
			out.println(prefix+"engineSetupKey = \""+value+"\"");

		value = this.getEngineVersion();
		
		if (value != null)
			out.println(prefix+"engineVersion = \""+value+"\"");		
		
		Iterator<String> i = this.updateDevices.keySet().iterator();
		
		while (i.hasNext() == true)
		{
			String deviceType = i.next();
			
			TalrifenUpdateDevice updateDevice = this.updateDevices.get(deviceType);
			
			updateDevice.print(prefix+"   ", out);			
		}
	}
}
