/*
 * Represents the top update entry of a type definition: shared update settings plus OS entries,
 * keyed by OS type, under which device-specific resources sit. newInstance attaches a new item to
 * its definition, and OS entries register themselves into updateOSs. lookup gathers archived
 * resources for one OS and device by delegating to the matching OS entries. writeTo serializes the
 * item and its OS children as XML, and print dumps the same tree for debugging.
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

public class TalrifenUpdateItem extends TalrifenUpdate
{
	private TalrifenTypeDefinition typeDefinition;

	private Map<String, TalrifenUpdateOS> updateOSs;
	
	private String systemType;
	
	/**
	 * timeout, retry and autoupdate keep these starting values until a setter replaces them;
	 * writeTo always writes timeout and retry.
	 */
	private int timeout = 30;
	
	private int retry = 3;
	
	private String autoupdate = "auto";
	
	protected TalrifenUpdateItem(TalrifenTypeDefinition typeDefinition)
	{
		this.typeDefinition = typeDefinition;
		
		this.updateOSs = new HashMap<String, TalrifenUpdateOS>();
		
		// systemType starts as Android and is always written as the systemtype attribute.
		this.systemType = "Android";
	}
	
	public static TalrifenUpdateItem newInstance(TalrifenTypeDefinition typeDefinition)
	{
		TalrifenUpdateItem updateItem = new TalrifenUpdateItem(typeDefinition);
		
		// The item is handed to typeDefinition.setUpdateItem here; calling the constructor alone
		// leaves the definition untouched.
		typeDefinition.setUpdateItem(updateItem);
		
		return updateItem;
	}
	
	public String getSystemType()
	{
		return this.systemType;
	}
	
	public void setSystemType(String systemType)
	{
		this.systemType = systemType;
	}
	
	public int getTimeout() 
	{
		return timeout;
	}

	public void setTimeout(int timeout) 
	{
		this.timeout = timeout;
	}
	
	public int getRetry() 
	{
		return retry;
	}

	public void setRetry(int retry) 
	{
		this.retry = retry;
	}

	public String getAutoupdate() 
	{
		return autoupdate;
	}

	public void setAutoupdate(String autoupdate) 
	{
		this.autoupdate = autoupdate;
	}
	
	public TalrifenTypeDefinition getTypeDefinition()
	{
		return typeDefinition;
	}
	
	public Map<String, TalrifenUpdateOS> getUpdateOSs() 
	{
		return updateOSs;
	}

	public void setUpdateOSs(Map<String, TalrifenUpdateOS> updateOSs) 
	{
		this.updateOSs = updateOSs;
	}
	
	/**
	 * 
	 * @param deviceType 디바이스 타입
	 * @return 업데이트 리소스 리스트 
	 */	

	public List<TalrifenUpdateResource> lookup(String osType, String deviceType)
	{
		return lookup(osType, deviceType, new ArrayList<TalrifenUpdateResource>());
	}
	
	/**
	 * 
	 * @param deviceType 디바이스 타입
	 * @param resources 업데이트 리소스 리스트 
	 * @return 업데이트 리소스 리스트 
	 */	
	public List<TalrifenUpdateResource> lookup(String osType, String deviceType, List<TalrifenUpdateResource> resources)
	{
		// ALL entries always contribute first. Android and the given osType are added next, and
		// DEFAULT is used only when neither of those keys exists.
		if (this.updateOSs.containsKey(Constant.ALL) == true)
		{
			TalrifenUpdateOS updateOS = this.updateOSs.get(Constant.ALL);
			
			updateOS.lookup(deviceType, resources);
		}
		
		if (this.updateOSs.containsKey("Android") == true || this.updateOSs.containsKey(osType) == true)
		{
			if (this.updateOSs.containsKey("Android") == true)
			{
				TalrifenUpdateOS updateOS = this.updateOSs.get("Android");
				
				updateOS.lookup(deviceType, resources);
			}
			
			// The osType entry is skipped when it equals Android so the same entry isn't added
			// twice; for example, keys ALL and Android with osType Android yield the ALL resources
			// followed by the Android resources, once each.
			if (this.updateOSs.containsKey(osType) == true && "Android".equals(osType) == false)
			{
				TalrifenUpdateOS updateOS = this.updateOSs.get(osType);
				
				updateOS.lookup(deviceType, resources);
			}		
		}
		else if (this.updateOSs.containsKey(Constant.DEFAULT) == true)
		{
			// The DEFAULT OS entry is asked with device type DEFAULT, not the caller's deviceType.
			TalrifenUpdateOS updateOS = this.updateOSs.get(Constant.DEFAULT);

			updateOS.lookup(Constant.DEFAULT, resources);
		}

		// Resources are appended to the caller's list, and results from several OS entries are not
		// deduplicated.
		return resources;
	}	
	
	/**
	 * 
	 * @param deviceType 디바이스 타입
	 * @param resourceType 리소스 타입
	 * @return 업데이트 리소스 리스트 
	 */	
	public List<TalrifenUpdateResource> lookup(String osType, String deviceType, String resourceType)
	{	
		List<TalrifenUpdateResource> resources = lookup(osType, deviceType, new ArrayList<TalrifenUpdateResource>());
		
		ArrayList<TalrifenUpdateResource> typeResources = new  ArrayList<TalrifenUpdateResource>();
		
		for(int i = 0; i < resources.size(); i++)
		{
			TalrifenUpdateResource resource = resources.get(i);
			
			// Type names match ignoring case, so JS matches js.
			if (resourceType.compareToIgnoreCase(resource.getType()) == 0)
			{
				typeResources.add(resource);
			}
		}
		
		return typeResources;	
	}
	
	protected void writeTo(OutputStreamWriter writer) throws IOException
	{
		String value;
		
		value = this.getSystemType();
		
		// Null attributes are left out, while systemtype, timeout and retry are always written.
		writer.write("\t\t<Item systemtype=\""+escapeAttribute(value)+"\"");
		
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
		
		writer.write(" timeout=\""+this.getTimeout()+"\"");
		
		writer.write(" retry=\""+this.getRetry()+"\"");
		
		value = this.getAutoupdate();
		
		if (value != null)
			writer.write(" autoupdate=\""+value+"\"");		
		
		writer.write(">\n");		

		// OS entries are written in HashMap order, which is not fixed, so their element order may
		// differ between runs.
		Iterator<String> i = this.updateOSs.keySet().iterator();
		
		while (i.hasNext() == true)
		{
			String osType = (String)i.next();
			
			TalrifenUpdateOS updateOS = (TalrifenUpdateOS)this.updateOSs.get(osType);
			
			updateOS.writeTo(writer);			
		}
		
		writer.write("\t\t</Item>\n");		
	}
	
	/**
	 * Prints the item settings, then each OS entry indented three spaces deeper.
	 */
	protected void print(String prefix, PrintStream out)
	{
		out.println(prefix+"--- TalrifenUpdateItem");
		
		String value = this.getURL();
		
		if (value != null)
			out.println(prefix+"url = \""+value+"\"");		
		
		value = this.getEngineURL();
		
		if (value != null)
			out.println(prefix+"engineUrl = \""+value+"\"");		
		
		out.println(prefix+"timeout = \""+this.getTimeout()+"\"");
		out.println(prefix+"retry = \""+this.getRetry()+"\"");
		
		value = this.getAutoupdate();
		
		if (value != null)
			out.println(prefix+"autoupdate = \""+value+"\"");	
		
		value = this.getEngineSetupKey();
		
		if (value != null)
			out.println(prefix+"engineSetupKey = \""+value+"\"");

		value = this.getEngineVersion();
		
		if (value != null)
			out.println(prefix+"engineVersion = \""+value+"\"");		
		
		Iterator<String> i = this.updateOSs.keySet().iterator();
		
		while (i.hasNext() == true)
		{
			String osType = (String)i.next();
			
			TalrifenUpdateOS updateOS = (TalrifenUpdateOS)this.updateOSs.get(osType);
			
			updateOS.print(prefix+"   ", out);			
		}
	}
}
