/*
 * Holds the URL and engine attributes shared by update item and OS entries, plus the attribute
 * escaping their writeTo methods use.
 */
package com.talrifen;

public class TalrifenUpdate 
{
	private String URL;
	
	private String engineURL;
	
	private String engineSetupKey;

	private String engineVersion;
	
	
	public String getURL() 
	{
		return URL;
	}

	public void setURL(String uRL) 
	{
		URL = uRL;
	}

	public String getEngineURL() 
	{
		return engineURL;
	}

	public void setEngineURL(String engineURL) 
	{
		this.engineURL = engineURL;
	}

	public String getEngineSetupKey() 
	{
		return engineSetupKey;
	}

	public void setEngineSetupKey(String engineSetupKey) 
	{
		this.engineSetupKey = engineSetupKey;
	}

	public String getEngineVersion() 
	{
		return engineVersion;
	}

	public void setEngineVersion(String engineVersion) 
	{
		this.engineVersion = engineVersion;
	}
	
	/**
	 * & is replaced first so the entities added by the later replacements are not escaped again;
	 * for example a<"b becomes a&lt;&quot;b.
	 */
	protected static String escapeAttribute(String s)
	{
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&apos;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
