/*
 * Holds the attributes of one list field as a mutable bean. Almost every attribute, including
 * flag-like ones such as Required or Hidden and numeric ones such as MaxLength, Min and Max, is
 * stored as the raw String it was given and returned unchanged, with no parsing or validation. It
 * also carries display state (listDisplayed, contentDisplayed, checked), text references to a
 * parent list and a content type, and two lists, fieldRefs and choices, which it holds by
 * reference. Each setter assigns exactly one member and no other, and a String attribute that was
 * never set reads back as null.
 */
package com.veltario.solutions.entities;

import java.util.ArrayList;

/**
 * Subclass of BPAItemBase: the Title read by getTitle comes from that supertype, while the
 * identifier lives in the ID field declared here because getID and setID are overridden.
 */
public class Field extends BPAItemBase
{
	/**
	 * Fixed serialization version for this class; if instances are serialized, changing the number
	 * makes previously written streams fail to deserialize with InvalidClassException, whereas
	 * adding or removing fields while keeping the number lets them still be read.
	 */
	private static final long serialVersionUID = -790661406598794482L;
	/**
	 * Every String attribute from here down keeps exactly the text it was given: flag-like values
	 * such as Sealed, Hidden or ReadOnly are never turned into booleans, so callers compare the
	 * text themselves, and a value never set stays null.
	 */
	private String Sealed;
	/**
	 * Backs the overridden getID and setID; setID writes only here and does not call the
	 * supertype's setID.
	 */
	private String ID;
	/**
	 * Name, StaticName, DisplayName and XName are independent values; setting one never fills
	 * another, unlike ListContentType.setName, which also sets Title.
	 */
	private String Name;
	private String SourceID;
	private String StaticName;
	private String FromBaseType;
	/**
	 * Raw type text; FieldTypeEnum constants carry matching texts and equalsName compares against
	 * them case-sensitively, so a Type of "URL" matches Url through equalsName, while
	 * FieldTypeEnum.valueOf("URL") would throw IllegalArgumentException because valueOf uses
	 * constant names.
	 */
	private String Type;
	private String DisplayName;
	private String Required;
	private String List;
	/**
	 * ColName/RowOrdinal, the later ColName2/RowOrdinal2 and JoinColName/JoinRowOrdinal are
	 * separate pairs that are set independently; setting one pair leaves the others untouched.
	 */
	private String ColName;
	private String RowOrdinal;
	private String ShowField;
	private String Version;
	private String Hidden;
	private String CanToggleHidden;
	private String ReadOnly;
	private String ShowInFileDlg;
	/**
	 * A String that shares its simple name with the FieldRef class in this package; inside Field a
	 * bare FieldRef used in an expression resolves to this field, because Java prefers a variable
	 * over a type of the same name, so use the qualified class name here when the class is meant.
	 */
	private String FieldRef;
	private String Filterable;
	private String FilterableNoRecurrence;
	private String AuthoringInfo;
	private String DisplaceOnUpgrade;
	/**
	 * Numeric limits such as MaxLength, NumLines and Decimals stay text; anything needing a number
	 * must parse them and handle null or non-numeric content itself.
	 */
	private String MaxLength;
	private String IMEMode;
	private String NumLines;
	private String RichText;
	private String RichTextMode;
	private String RenderXMLUsingPattern;
	private String WebId;
	private String LCID;
	private String Format;
	private String StorageTZ;
	private String Description;
	private String ColName2;
	private String RowOrdinal2;
	private String AppendOnly;
	private String UnlimitedLengthInDocumentLibrary;
	private String Decimals;
	private String Percentage;
	private String Dir;
	private String DisplayNameSrcField;
	private String EnableLookup;
	private String ListItemMenuAllowed;
	private String LinkToItemAllowed;
	private String Group;
	private String PrimaryKey;
	private String ClassInfo;
	/**
	 * Bounds kept as text with no check that Min is at most Max; comparing them as strings would
	 * put "10" before "9", so parse them before comparing.
	 */
	private String Min;
	private String Max;
	private String JoinRowOrdinal;
	private String JoinColName;
	private String JoinType;
	private String WorkflowStatusURL;
	private String AllowDeletion;
	private String PITarget;
	private String PIAttribute;
	private String CalType;
	private String ShowInDisplayForm;

	private String TextOnly;
	private String FillInChoice;
	private String ResultType;
	private String Sortable;
	private String Indexed;
	private String Mult;
	private String UserSelectionScope;
	private String UserSelectionMode;

	private String HeaderImage;
	private String DisplayImage;
	private String ExceptionImage;
	private String NoEditFormBreak;
	private String ShowInViewForm;
	private String ShowInEditForm;
	private String XName;
	private String ShowInNewForm;
	private String SetAs;
	private String EnforceUniqueValues;
	private String RelationshipDeleteBehavior;
	private String AllowHyperlink;
	private String ShowInViewForms;
	/**
	 * Names held as plain Strings, not FieldRef objects; null until setFieldRefs is called, so
	 * callers must check for null before iterating.
	 */
	private ArrayList<String> fieldRefs;
	/**
	 * Reference to the owning list, kept as text; nothing in Field resolves it to a list object.
	 */
	private String parentList;
	private String ShowInVersionHistory;
	/**
	 * listDisplayed and contentDisplayed start false, as Java initializes boolean fields.
	 */
	private boolean listDisplayed;
	/**
	 * Content type reference as text, set and read independently of parentList.
	 */
	private String contentTypeId;
	private boolean contentDisplayed;
	/**
	 * Options stored as IBPAItem values rather than Strings, so each one exposes an ID and a
	 * title; null until setChoices is called.
	 */
	private ArrayList<IBPAItem> choices;

	/**
	 * Starts true, unlike the other two flags, so a new Field counts as checked until
	 * setChecked(false) is called.
	 */
	private boolean checked = true;
	

	public String getParentList()
	{
		return parentList;
	}

	public void setParentList(String parentList)
	{
		this.parentList = parentList;
	}

	public String getDisplayName()
	{
		return DisplayName;
	}

	public void setDisplayName(String displayName)
	{
		this.DisplayName = displayName;
	}

	public String getType()
	{
		return Type;
	}

	public void setType(String type)
	{
		this.Type = type;
	}

	public String getRequired()
	{
		return Required;
	}

	public void setRequired(String required)
	{
		this.Required = required;
	}

	public String getList()
	{
		return List;
	}

	public void setList(String list)
	{
		this.List = list;
	}
	
	/**
	 * Returns this class's own ID field, filled by setID below; a Field whose setID was never
	 * called reports null.
	 */
	@Override
	public String getID()
	{
		return ID;
	}

	/**
	 * Stores the value only in this class; unlike ListContentType.setID, it does not forward to
	 * the supertype.
	 */
	@Override
	public void setID(String iD)
	{
		this.ID = iD;
	}

	public String getSourceID()
	{
		return SourceID;
	}

	public void setSourceID(String sourceID)
	{
		this.SourceID = sourceID;
	}

	public String getStaticName()
	{
		return StaticName;
	}

	public void setStaticName(String staticName)
	{
		this.StaticName = staticName;
	}

	public String getName()
	{
		return Name;
	}

	public void setName(String name)
	{
		this.Name = name;
	}

	public String getColName()
	{
		return ColName;
	}

	public void setColName(String colName)
	{
		this.ColName = colName;
	}

	public String getRowOrdinal()
	{
		return RowOrdinal;
	}

	public void setRowOrdinal(String rowOrdinal)
	{
		this.RowOrdinal = rowOrdinal;
	}

	public String getShowField()
	{
		return ShowField;
	}

	public void setShowField(String showField)
	{
		this.ShowField = showField;
	}

	public String getVersion()
	{
		return Version;
	}

	public void setVersion(String version)
	{
		this.Version = version;
	}

	public String getHidden()
	{
		return Hidden;
	}

	public void setHidden(String hidden)
	{
		this.Hidden = hidden;
	}

	public String getCanToggleHidden()
	{
		return CanToggleHidden;
	}

	public void setCanToggleHidden(String canToggleHidden)
	{
		this.CanToggleHidden = canToggleHidden;
	}

	public String getReadOnly()
	{
		return ReadOnly;
	}

	public void setReadOnly(String readOnly)
	{
		this.ReadOnly = readOnly;
	}

	public String getShowInFileDlg()
	{
		return ShowInFileDlg;
	}

	public void setShowInFileDlg(String showInFileDlg)
	{
		this.ShowInFileDlg = showInFileDlg;
	}

	public String getJoinColName()
	{
		return JoinColName;
	}

	public void setJoinColName(String joinColName)
	{
		this.JoinColName = joinColName;
	}

	public String getFromBaseType()
	{
		return FromBaseType;
	}

	public void setFromBaseType(String fromBaseType)
	{
		this.FromBaseType = fromBaseType;
	}

	public String getFieldRef()
	{
		return FieldRef;
	}

	public void setFieldRef(String fieldRef)
	{
		this.FieldRef = fieldRef;
	}

	public String getRenderXMLUsingPattern()
	{
		return RenderXMLUsingPattern;
	}

	public void setRenderXMLUsingPattern(String renderXMLUsingPattern)
	{
		this.RenderXMLUsingPattern = renderXMLUsingPattern;
	}

	public String getFilterable()
	{
		return Filterable;
	}

	public void setFilterable(String filterable)
	{
		this.Filterable = filterable;
	}

	public String getAuthoringInfo()
	{
		return AuthoringInfo;
	}

	public void setAuthoringInfo(String authoringInfo)
	{
		this.AuthoringInfo = authoringInfo;
	}

	public String getDisplaceOnUpgrade()
	{
		return DisplaceOnUpgrade;
	}

	public void setDisplaceOnUpgrade(String displaceOnUpgrade)
	{
		this.DisplaceOnUpgrade = displaceOnUpgrade;
	}

	public String getMaxLength()
	{
		return MaxLength;
	}

	public void setMaxLength(String maxLength)
	{
		this.MaxLength = maxLength;
	}

	public String getIMEMode()
	{
		return IMEMode;
	}

	public void setIMEMode(String iMEMode)
	{
		this.IMEMode = iMEMode;
	}

	public String getNumLines()
	{
		return NumLines;
	}

	public void setNumLines(String numLines)
	{
		this.NumLines = numLines;
	}

	public String getSortable()
	{
		return Sortable;
	}

	public void setSortable(String sortable)
	{
		this.Sortable = sortable;
	}

	public String getResultType()
	{
		return ResultType;
	}

	public void setResultType(String resultType)
	{
		this.ResultType = resultType;
	}

	public String getFillInChoice()
	{
		return FillInChoice;
	}

	public void setFillInChoice(String fillInChoice)
	{
		this.FillInChoice = fillInChoice;
	}

	public String getSealed()
	{
		return Sealed;
	}

	public void setSealed(String sealed)
	{
		this.Sealed = sealed;
	}

	public String getLCID()
	{
		return LCID;
	}

	public void setLCID(String lCID)
	{
		this.LCID = lCID;
	}

	public String getFormat()
	{
		return Format;
	}

	public void setFormat(String format)
	{
		this.Format = format;
	}

	public String getDescription()
	{
		return Description;
	}

	public void setDescription(String description)
	{
		this.Description = description;
	}

	public String getColName2()
	{
		return ColName2;
	}

	public void setColName2(String colName2)
	{
		this.ColName2 = colName2;
	}

	public String getRowOrdinal2()
	{
		return RowOrdinal2;
	}

	public void setRowOrdinal2(String rowOrdinal2)
	{
		this.RowOrdinal2 = rowOrdinal2;
	}

	public String getRichText()
	{
		return RichText;
	}

	public void setRichText(String richText)
	{
		this.RichText = richText;
	}

	public String getRichTextMode()
	{
		return RichTextMode;
	}

	public void setRichTextMode(String richTextMode)
	{
		this.RichTextMode = richTextMode;
	}

	public String getAppendOnly()
	{
		return AppendOnly;
	}

	public void setAppendOnly(String appendOnly)
	{
		this.AppendOnly = appendOnly;
	}

	public String getDecimals()
	{
		return Decimals;
	}

	public void setDecimals(String decimals)
	{
		this.Decimals = decimals;
	}

	public String getPercentage()
	{
		return Percentage;
	}

	public void setPercentage(String percentage)
	{
		this.Percentage = percentage;
	}

	public String getDir()
	{
		return Dir;
	}

	public void setDir(String dir)
	{
		this.Dir = dir;
	}

	public String getDisplayNameSrcField()
	{
		return DisplayNameSrcField;
	}

	public void setDisplayNameSrcField(String displayNameSrcField)
	{
		this.DisplayNameSrcField = displayNameSrcField;
	}

	public String getEnableLookup()
	{
		return EnableLookup;
	}

	public void setEnableLookup(String enableLookup)
	{
		this.EnableLookup = enableLookup;
	}

	public String getListItemMenuAllowed()
	{
		return ListItemMenuAllowed;
	}

	public void setListItemMenuAllowed(String listItemMenuAllowed)
	{
		this.ListItemMenuAllowed = listItemMenuAllowed;
	}

	public String getLinkToItemAllowed()
	{
		return LinkToItemAllowed;
	}

	public void setLinkToItemAllowed(String linkToItemAllowed)
	{
		this.LinkToItemAllowed = linkToItemAllowed;
	}

	public String getClassInfo()
	{
		return ClassInfo;
	}

	public void setClassInfo(String classInfo)
	{
		this.ClassInfo = classInfo;
	}

	public String getPrimaryKey()
	{
		return PrimaryKey;
	}

	public void setPrimaryKey(String primaryKey)
	{
		this.PrimaryKey = primaryKey;
	}

	public String getWorkflowStatusURL()
	{
		return WorkflowStatusURL;
	}

	public void setWorkflowStatusURL(String workFlowStatusURL)
	{
		this.WorkflowStatusURL = workFlowStatusURL;
	}

	public String getGroup()
	{
		return Group;
	}

	public void setGroup(String group)
	{
		this.Group = group;
	}

	public String getPITarget()
	{
		return PITarget;
	}

	/**
	 * Assigns without this. because the parameter name differs in case from the capitalized field,
	 * a form several later setters also use with the same effect.
	 */
	public void setPITarget(String pITarget)
	{
		PITarget = pITarget;
	}

	public String getPIAttribute()
	{
		return PIAttribute;
	}

	public void setPIAttribute(String pIAttribute)
	{
		PIAttribute = pIAttribute;
	}

	public String getStorageTZ()
	{
		return StorageTZ;
	}

	public void setStorageTZ(String storageTZ)
	{
		this.StorageTZ = storageTZ;
	}

	public String getSetAs()
	{
		return SetAs;
	}

	public void setSetAs(String setAs)
	{
		this.SetAs = setAs;
	}

	public String getHeaderImage()
	{
		return HeaderImage;
	}

	public void setHeaderImage(String headerImage)
	{
		this.HeaderImage = headerImage;
	}

	public String getMin()
	{
		return Min;
	}

	public void setMin(String min)
	{
		this.Min = min;
	}

	public String getMax()
	{
		return Max;
	}

	public void setMax(String max)
	{
		this.Max = max;
	}

	public String getJoinRowOrdinal()
	{
		return JoinRowOrdinal;
	}

	public void setJoinRowOrdinal(String joinRowOrdinal)
	{
		this.JoinRowOrdinal = joinRowOrdinal;
	}

	public String getJoinType()
	{
		return JoinType;
	}

	public void setJoinType(String joinType)
	{
		this.JoinType = joinType;
	}

	public String getShowInVersionHistory()
	{
		return ShowInVersionHistory;
	}

	public void setShowInVersionHistory(String showInVersionHistory)
	{
		this.ShowInVersionHistory = showInVersionHistory;
	}

	public String getTextOnly()
	{
		return TextOnly;
	}

	public void setTextOnly(String textOnly)
	{
		this.TextOnly = textOnly;
	}

	/**
	 * Returns the stored list itself, not a copy, so adding or removing entries through the result
	 * changes this Field's choices; null if never set.
	 */
	public ArrayList<IBPAItem> getChoices()
	{
		return choices;
	}

	/**
	 * Keeps the caller's list reference, so later changes the caller makes to that list show
	 * through getChoices.
	 */
	public void setChoices(ArrayList<IBPAItem> choices)
	{
		this.choices = choices;
	}

	public String getFilterableNoRecurrence()
	{
		return FilterableNoRecurrence;
	}

	public void setFilterableNoRecurrence(String filterableNoRecurrence)
	{
		FilterableNoRecurrence = filterableNoRecurrence;
	}

	public String getIndexed()
	{
		return Indexed;
	}

	public void setIndexed(String indexed)
	{
		Indexed = indexed;
	}

	public String getMult()
	{
		return Mult;
	}

	public void setMult(String mult)
	{
		Mult = mult;
	}

	public String getUserSelectionMode()
	{
		return UserSelectionMode;
	}

	public void setUserSelectionMode(String userSelectionMode)
	{
		UserSelectionMode = userSelectionMode;
	}

	public String getUserSelectionScope()
	{
		return UserSelectionScope;
	}

	public void setUserSelectionScope(String userSelectionScope)
	{
		UserSelectionScope = userSelectionScope;
	}

	public String getAllowDeletion()
	{
		return AllowDeletion;
	}

	public void setAllowDeletion(String allowDeletion)
	{
		AllowDeletion = allowDeletion;
	}

	public String getShowInDisplayForm()
	{
		return ShowInDisplayForm;
	}

	public void setShowInDisplayForm(String showInDisplayForm)
	{
		ShowInDisplayForm = showInDisplayForm;
	}

	public String getDisplayImage()
	{
		return DisplayImage;
	}

	public void setDisplayImage(String displayImage)
	{
		DisplayImage = displayImage;
	}

	public String getExceptionImage()
	{
		return ExceptionImage;
	}

	public void setExceptionImage(String exceptionImage)
	{
		ExceptionImage = exceptionImage;
	}

	/**
	 * Reads the Title inherited from the supertype; no method of Field assigns it, so its value
	 * depends on whatever sets it through BPAItemBase.
	 */
	@Override
	public String getTitle()
	{
		return Title;
	}

	public String getNoEditFormBreak()
	{
		return NoEditFormBreak;
	}

	public void setNoEditFormBreak(String noEditFormBreak)
	{
		NoEditFormBreak = noEditFormBreak;
	}

	public String getShowInViewForm()
	{
		return ShowInViewForm;
	}

	public void setShowInViewForm(String showInViewForm)
	{
		ShowInViewForm = showInViewForm;
	}

	public String getShowInEditForm()
	{
		return ShowInEditForm;
	}

	public void setShowInEditForm(String showInEditForm)
	{
		ShowInEditForm = showInEditForm;
	}

	public String getCalType()
	{
		return CalType;
	}

	public void setCalType(String calType)
	{
		CalType = calType;
	}

	public String getWebId()
	{
		return WebId;
	}

	public void setWebId(String webId)
	{
		WebId = webId;
	}

	public String getUnlimitedLengthInDocumentLibrary()
	{
		return UnlimitedLengthInDocumentLibrary;
	}

	public void setUnlimitedLengthInDocumentLibrary(String unlimitedLengthInDocumentLibrary)
	{
		UnlimitedLengthInDocumentLibrary = unlimitedLengthInDocumentLibrary;
	}

	public String getShowInNewForm()
	{
		return ShowInNewForm;
	}

	public void setShowInNewForm(String showInNewForm)
	{
		ShowInNewForm = showInNewForm;
	}

	public String getXName()
	{
		return XName;
	}

	public void setXName(String xName)
	{
		XName = xName;
	}

	/**
	 * Returns the live list, as getChoices does, and null until setFieldRefs has been called.
	 */
	public ArrayList<String> getFieldRefs()
	{
		return fieldRefs;
	}

	public void setFieldRefs(ArrayList<String> fieldRefs)
	{
		this.fieldRefs = fieldRefs;
	}

	public String getEnforceUniqueValues()
	{
		return EnforceUniqueValues;
	}

	public void setEnforceUniqueValues(String enforceUniqueValues)
	{
		EnforceUniqueValues = enforceUniqueValues;
	}

	public String getRelationshipDeleteBehavior()
	{
		return RelationshipDeleteBehavior;
	}

	public void setRelationshipDeleteBehavior(String relationshipDeleteBehavior)
	{
		RelationshipDeleteBehavior = relationshipDeleteBehavior;
	}

	public String getAllowHyperlink()
	{
		return AllowHyperlink;
	}

	public void setAllowHyperlink(String allowHyperlink)
	{
		AllowHyperlink = allowHyperlink;
	}

	public String getShowInViewForms()
	{
		return ShowInViewForms;
	}

	public void setShowInViewForms(String showInViewForms)
	{
		ShowInViewForms = showInViewForms;
	}

	/**
	 * Boolean state uses is-prefixed getters, so bean tools see listDisplayed, contentDisplayed
	 * and checked as boolean properties.
	 */
	public boolean isListDisplayed()
	{
		return listDisplayed;
	}

	public void setListDisplayed(boolean listDisplayed)
	{
		this.listDisplayed = listDisplayed;
	}

	public boolean isContentDisplayed()
	{
		return contentDisplayed;
	}

	public void setContentDisplayed(boolean contentDisplayed)
	{
		this.contentDisplayed = contentDisplayed;
	}

	public String getContentTypeId()
	{
		return contentTypeId;
	}

	public void setContentTypeId(String contentTypeId)
	{
		this.contentTypeId = contentTypeId;
	}

	public boolean isChecked()
	{
		return checked;
	}

	/**
	 * Overwrites the initial true; no other member of Field reads or changes checked.
	 */
	public void setChecked(boolean checked)
	{
		this.checked = checked;
	}

}
