package com.talrifen;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/** The resources of one device type ("all", "default" or a model) under an OS entry. */
public class TalrifenUpdateDevice extends TalrifenUpdate
{
	private TalrifenUpdateOS updateOS;
	
	private String type;
	
	private List<TalrifenUpdateResource> updateResources;
	
	protected TalrifenUpdateDevice(String type, TalrifenUpdateOS updateOS)
	{
		this.updateOS = updateOS;
		
		this.type = type;
		
		this.updateResources = new ArrayList<TalrifenUpdateResource>();
	}

	public static TalrifenUpdateDevice newInstance(String type, TalrifenUpdateOS updateOS)
	{
		TalrifenUpdateDevice updateDevice = new TalrifenUpdateDevice(type, updateOS);
		
		updateOS.getUpdateDevices().put(updateDevice.getType(), updateDevice);
		
		return updateDevice;
	}
	
	public String getType() 
	{
		return type;
	}
	
	public TalrifenUpdateOS getUpdateOS() 
	{
		return updateOS;
	}

	public List<TalrifenUpdateResource> getUpdateResources() 
	{
		return updateResources;
	}
	
	protected void writeTo(OutputStreamWriter writer) throws IOException
	{
		String value;
		
		value = this.getType();
		
		writer.write("\t\t\t\t<Device type=\""+escapeAttribute(value)+"\"");
		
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

		for (TalrifenUpdateResource resource : updateResources)
		{
			resource.writeTo(writer);
		}
		
		writer.write("\t\t\t\t</Device>\n");		
	}
	
	protected void print(String prefix, PrintStream out)
	{
		out.println(prefix+"--- TalrifenUpdateDevice");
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
		
		for (TalrifenUpdateResource resource : updateResources)
		{
			resource.print(prefix+"   ", out);
		}
	}
}
