/*
 * Plain holder for a view's metadata, kept as text strings, plus four client-side fields:
 * selected, toSync, syncFinished and syncMode. A database id is also carried. Nothing here
 * validates or links the values; the sync flags start false and change only through their setters.
 */
package com.veltario.solutions.entities;

public class BPAView {
	//View Properties
	
	private int dbID;
	/**
	 * All metadata fields are String, including flag-like ones such as Hidden, so callers compare
	 * text rather than booleans.
	 */
	private String Name;
	private String DefaultView;
	private String MobileView;
	private String MobileDefaultView;
	private String Type;
	private String DisplayName;
	private String Url;
	private String Level;
	private String BaseViewID;
	private String ContentTypeID;
	private String ImageUrl;
	private String Hidden;
	private String TabularView;
	private String AggregateView;
	private String ToolbarTemplate;
	private String RecurrenceRowset;
	private String MobileUrl;
	private String Scope;
	
	

	/**
	 * selected and the sync fields below are not part of the view metadata and are left untouched
	 * by the twelve-argument constructor.
	 */
	private boolean selected;
	private boolean toSync = false;
	private boolean syncFinished = false;
	/**
	 * syncMode has no default and stays null until setSyncMode is called.
	 */
	private String syncMode;
	
	//Constructors
	
	public BPAView(){
		
	}
	
	
	/**
	 * Sets twelve of the eighteen String fields; TabularView, AggregateView, ToolbarTemplate,
	 * RecurrenceRowset, MobileUrl and Scope stay null, and dbID stays 0, until their setters run.
	 */
	public BPAView(String Name, String DefaultView, String MobileView, String MobileDefaultView, 
			       String Type, String DisplayName, String Url, String Level, String BaseViewID, 
			       String ContentTypeID, String ImageUrl, String Hidden){
		
		  // Arguments are stored as given, with no null or empty checks.
		  this.Name = Name;
		  this.DefaultView = DefaultView;
		  this.MobileView = MobileView;
		  this.MobileDefaultView = MobileDefaultView;
		  this.Type = Type;
		  this.DisplayName = DisplayName;
		  this.Url = Url;
		  this.Level = Level;
		  this.BaseViewID  = BaseViewID;
		  this.ContentTypeID = ContentTypeID;
		  this.ImageUrl = ImageUrl;
		  this.Hidden = Hidden;
		  
	}
	
	
	//Getters and Setters

	public int getDbID() {
		return dbID;
	}


	/**
	 * dbID is an int defaulting to 0 and is not set by either constructor.
	 */
	public void setDbID(int dbID) {
		this.dbID = dbID;
	}

	
	public String getName() {
		return Name;
	}


	public void setName(String name) {
		Name = name;
	}


	public String getDefaultView() {
		return DefaultView;
	}


	public void setDefaultView(String defaultView) {
		DefaultView = defaultView;
	}


	public String getMobileView() {
		return MobileView;
	}


	public void setMobileView(String mobileView) {
		MobileView = mobileView;
	}


	public String getMobileDefaultView() {
		return MobileDefaultView;
	}


	public void setMobileDefaultView(String mobileDefaultView) {
		MobileDefaultView = mobileDefaultView;
	}


	public String getType() {
		return Type;
	}


	public void setType(String type) {
		Type = type;
	}


	public String getDisplayName() {
		return DisplayName;
	}


	public void setDisplayName(String displayName) {
		DisplayName = displayName;
	}


	public String getUrl() {
		return Url;
	}


	public void setUrl(String url) {
		Url = url;
	}


	public String getLevel() {
		return Level;
	}


	public void setLevel(String level) {
		Level = level;
	}


	public String getBaseViewID() {
		return BaseViewID;
	}


	public void setBaseViewID(String baseViewID) {
		BaseViewID = baseViewID;
	}


	public String getContentTypeID() {
		return ContentTypeID;
	}


	public void setContentTypeID(String contentTypeID) {
		ContentTypeID = contentTypeID;
	}


	public String getImageUrl() {
		return ImageUrl;
	}


	public void setImageUrl(String imageUrl) {
		ImageUrl = imageUrl;
	}


	/**
	 * Returns the stored text as is; no conversion to a boolean happens here.
	 */
	public String getHidden() {
		return Hidden;
	}


	public void setHidden(String hidden) {
		Hidden = hidden;
	}


	public String getTabularView() {
		return TabularView;
	}


	public void setTabularView(String tabularView) {
		TabularView = tabularView;
	}


	public String getAggregateView() {
		return AggregateView;
	}


	public void setAggregateView(String aggregateView) {
		AggregateView = aggregateView;
	}


	public String getToolbarTemplate() {
		return ToolbarTemplate;
	}


	public void setToolbarTemplate(String toolbarTemplate) {
		ToolbarTemplate = toolbarTemplate;
	}


	public String getRecurrenceRowset() {
		return RecurrenceRowset;
	}


	public void setRecurrenceRowset(String recurrenceRowset) {
		RecurrenceRowset = recurrenceRowset;
	}


	public String getMobileUrl() {
		return MobileUrl;
	}


	public void setMobileUrl(String mobileUrl) {
		MobileUrl = mobileUrl;
	}


	public String getScope() {
		return Scope;
	}


	public void setScope(String scope) {
		Scope = scope;
	}


	public boolean isSelected() {
		return selected;
	}


	public void setSelected(boolean selected) {
		this.selected = selected;
	}


	/**
	 * Just a stored flag, false by default; nothing in this class reads it or ties it to
	 * syncFinished.
	 */
	public boolean isToSync() {
		return toSync;
	}


	public void setToSync(boolean toSync) {
		this.toSync = toSync;
	}


	public boolean isSyncFinished() {
		return syncFinished;
	}


	/**
	 * Independent of toSync: setting one never changes the other, so callers must keep the two
	 * consistent.
	 */
	public void setSyncFinished(boolean syncFinished) {
		this.syncFinished = syncFinished;
	}


	public String getSyncMode() {
		return syncMode;
	}


	public void setSyncMode(String syncMode) {
		this.syncMode = syncMode;
	}

}
