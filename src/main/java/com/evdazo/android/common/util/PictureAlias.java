/*
 * Holds one picture alias: its name, type, file path and a list of property/value pairs. The
 * constructor stores the given list reference, and getPropertyList returns that same list, so a
 * caller's later changes to it are seen here.
 */
package com.evdazo.android.common.util;

import java.util.ArrayList;

public class PictureAlias
{
	private String alias	= null;
	private String type 	= null;
	private String filePath	= null;
	private ArrayList<PictureProperties> propertyList = new ArrayList<>();
	
	public PictureAlias(	final String alias,
						final String type, 
						final String filePath, 
						final ArrayList<PictureProperties> propertyList	)
	{
		this.alias 		= alias;
		this.type  		= type;
		this.filePath 	= filePath;
		// This replaces the empty default list, so passing null makes getPropertyList return null.
		this.propertyList = propertyList;
	}

	public String getAlias()
	{
		return alias;
	}

	public String getType()
	{
		return type;
	}

	public String getFilePath()
	{
		return filePath;
	}

	public ArrayList<PictureProperties> getPropertyList()
	{
		return propertyList;
	}
	
	public static class PictureProperties
	{
		private String property = null;
		private String value 	= null;
		
		public PictureProperties( final String property, final String value )
		{
			this.property = property;
			this.value 	  = value;
		}

		public String getProperty()
		{
			return property;
		}
		
		public String getValue()
		{
			return value;
		}
	}
}
