/*
 * Describes a list content type as text attributes plus the owning listId, inheriting title and
 * identifier handling from BPAItemBase.
 */
package com.veltario.solutions.entities;

public class ListContentType extends BPAItemBase
{
	private static final long serialVersionUID = 1L;
	private String Name;
	private String Description;
	private String Scope;
	private String Version;
	private String listId;

	public String getName()
	{
		return Name;
	}

	/**
	 * Also copies the name into the inherited Title, so getTitle follows the latest name.
	 */
	public void setName(String name)
	{
		this.Name = name;
		this.Title = name;
	}

	public String getDescription()
	{
		return Description;
	}

	public void setDescription(String description)
	{
		this.Description = description;
	}

	public String getScope()
	{
		return Scope;
	}

	public void setScope(String scope)
	{
		this.Scope = scope;
	}

	public String getVersion()
	{
		return Version;
	}

	public void setVersion(String version)
	{
		this.Version = version;
	}
	
	/**
	 * Only delegates to the supertype, unlike Field, which stores its own ID.
	 */
	@Override
	public void setID(String ID)
	{
		super.setID(ID);
	}

	public String getListId()
	{
		return listId;
	}

	public void setListId(String listId)
	{
		this.listId = listId;
	}

}
