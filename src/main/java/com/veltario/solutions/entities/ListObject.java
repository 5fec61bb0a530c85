/*
 * Holds one list's server-reported properties together with local synchronization settings and an
 * offline-change counter, on top of the id and title kept by BPAItemBase. The server properties
 * are plain strings that start empty and are only stored and returned, never parsed or checked.
 * The sync fields are separate local state: three status booleans, a Wi-Fi flag, a mode, a view
 * set, resume markers and an item limit. The `updated` flag and the `numUpdated` counter track
 * offline edits, but each is set on its own. toString reports only the sync and offline-change
 * state, not the server properties.
 */
package com.veltario.solutions.entities;

import java.util.Set;

public class ListObject extends BPAItemBase {

    /**
     * Fixes the serialization version so that instances written by Java serialization can be read
     * back; changing this value makes streams written with the old value fail to deserialize with
     * an InvalidClassException.
     */
    private static final long serialVersionUID = -3750712515881330107L;

    /**
     * Each URL field starts as an empty string rather than null, so a getter called before its
     * setter returns "" and string calls on the result do not throw; a setter can still store
     * null.
     */
    private String DocTemplateUrl = "";
    private String DefaultViewUrl = "";
    private String MobileDefaultViewUrl = "";

    /**
     * Descriptive and timestamp fields are kept as raw text; Created and Modified are not parsed
     * into dates, so any ordering or comparison of them is left to callers.
     */
    private String Description = "";
    private String ImageUrl = "";
    private String Name = "";
    private String BaseType = "";
    private String FeatureId = "";
    private String ServerTemplate = "";
    private String Created = "";
    private String Modified = "";

    /**
     * The remaining server fields are also held as text even where the value is numeric or binary,
     * such as sizes, masks and security levels; this class never converts or validates them.
     */
    private String LastDeleted = "";
    private String Version = "";
    private String Direction = "";
    private String ThumbnailSize = "";
    private String WebImageWidth = "";
    private String WebImageHeight = "";
    private String Flags = "";
    /**
     * The count is a string, so callers must parse it: "42" gives 42 through Integer.parseInt, but
     * the initial "" makes Integer.parseInt throw NumberFormatException.
     */
    private String ItemCount = "";
    private String AnonymousPermMask = "";
    private String RootFolder = "";
    private String ReadSecurity = "";
    private String WriteSecurity = "";
    private String Author = "";
    private String EventSinkAssembly = "";
    private String EventSinkClass = "";
    private String EventSinkData = "";
    private String EmailAlias = "";
    private String WebFullUrl = "";
    private String WebId = "";
    private String SendToLocation = "";
    private String ScopeId = "";

    /**
     * Version limits are text as well; an unset limit reads as "" rather than 0.
     */
    private String MajorVersionLimit = "";

    private String MajorWithMinorVersionsLimit = "";
    private String WorkFlowId = "";
    /**
     * Flag-like properties from here down are strings, not booleans, so a test has to compare
     * text; the default "" matches neither "true" nor "false".
     */
    private String HasUniqueScopes = "";
    private String NoThrottleListOperations = "";
    private String HasRelatedLists = "";
    private String AllowDeletion = "";
    private String AllowMultiResponses = "";
    private String EnableAttachments = "";
    private String EnableModeration = "";
    private String EnableVersioning = "";

    private String HasExternalDataSource = "";

    private String Hidden = "";
    private String MultipleDataList = "";
    private String Ordered = "";
    private String ShowUser = "";
    private String EnablePeopleSelector = "";
    private String EnableResourceSelector = "";
    private String EnableMinorVersion = "";
    private String RequireCheckout = "";

    private String ThrottleListOperations = "";

    private String ExcludeFromOfflineClient = "";

    private String EnableFolderCreation = "";

    private String IrmEnabled = "";

    private String IsApplicationList = "";

    private String PreserveEmptyValues = "";

    private String StrictTypeCoercion = "";

    private String EnforceDataValidation = "";

    private String MaxItemsPerThrottledOperation = "";

    private String Followable = "";

    private String CanOpenFileAsync = "";

    private String EnableAssignedToEmail = "";

    /**
     * The site address is stored apart from WebFullUrl, and the two are never kept in step by this
     * class.
     */
    private String site_url = "";

    /**
     * Local state starts here; these fields are set by the app, not read from the list's server
     * properties.
     */
    private boolean contentSupported = false;

    private boolean docList = false;

    /**
     * These three status flags are written independently, and nothing here stops combinations such
     * as syncInProgress and syncFinished both being true; callers decide which states occur
     * together.
     */
    private boolean toSynchronize = false;

    private boolean syncFinished = false;

    private boolean syncInProgress = false;

    /**
     * Starts true, unlike the other status booleans, so a new instance reports Wi-Fi-only until
     * setWifiOnly(false) is called.
     */
    private boolean wifiOnly = true;

    /**
     * The sync mode, last sync date and view markers below have no initializer and stay null until
     * set; toString then prints the word "null".
     */
    private String syncMode;

    private String lastSyncDate;

    /**
     * Defaults to 1000 for a new instance; the setter accepts any int, including zero or negative
     * values.
     */
    private int nbSyncItems = 1000;

    private String syncSelectedView;

    /**
     * The last view and item markers are stored as opaque strings; this class neither reads nor
     * advances them.
     */
    private String lastViewToSync;

    private String lastItemToSync;

    /**
     * Starts true, while `updated` starts false, so the two offline-change flags disagree on a
     * fresh instance until one is set.
     */
    private boolean offlineChange = true;

    /**
     * Null until setViews is called, so callers must check for null. setViews keeps the caller's
     * own set, so later changes to that set show through getViews.
     */
    private Set<String> views;

    /**
     * The `updated` flag and the `numUpdated` counter are separate: incrementing the counter does
     * not set the flag, and setting the flag does not touch the counter.
     */
    private boolean updated = false;
    private int numUpdated = 0;

    public boolean isOfflineChange() {
        return offlineChange;
    }

    public int getNumUpdated() {
        return numUpdated;
    }

    /**
     * Uses post-increment, so it returns the value from before the increment: with numUpdated at 3
     * it returns 3 and leaves 4. Past Integer.MAX_VALUE the counter wraps to a negative number.
     */
    public int incrementNumUpdated() {
        return numUpdated++;
    }

    /**
     * Lets callers reset the counter, for example to 0, which is the only way to lower it.
     */
    public void setNumUpdated(int numUpdated) {
        this.numUpdated = numUpdated;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public void setOfflineChange(boolean offlineChange) {
        this.offlineChange = offlineChange;
    }

    public String getDocTemplateUrl() {
        return DocTemplateUrl;
    }

    public void setDocTemplateUrl(String docTemplateUrl) {
        this.DocTemplateUrl = docTemplateUrl;
    }

    public String getDefaultViewUrl() {
        return DefaultViewUrl;
    }

    public void setDefaultViewUrl(String defaultViewUrl) {
        this.DefaultViewUrl = defaultViewUrl;
    }

    public String getMobileDefaultViewUrl() {
        return MobileDefaultViewUrl;
    }

    public void setMobileDefaultViewUrl(String mobileDefaultViewUrl) {
        this.MobileDefaultViewUrl = mobileDefaultViewUrl;
    }

    /**
     * Only delegates to BPAItemBase, so the id is stored exactly as the base class stores it.
     */
    @Override
    public void setID(String iD) {
        super.setID(iD);
    }


    /**
     * Writes the inherited Title field directly instead of calling the base setter, so the title
     * is stored as given.
     */
    @Override
    public void setTitle(String title) {
        this.Title = title;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        this.Description = description;
    }

    public String getImageUrl() {
        return ImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.ImageUrl = imageUrl;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        this.Name = name;
    }

    public String getBaseType() {
        return BaseType;
    }

    public void setBaseType(String baseType) {
        this.BaseType = baseType;
    }

    public String getFeatureId() {
        return FeatureId;
    }

    public void setFeatureId(String featureId) {
        this.FeatureId = featureId;
    }

    public String getServerTemplate() {
        return ServerTemplate;
    }

    public void setServerTemplate(String serverTemplate) {
        this.ServerTemplate = serverTemplate;
    }

    public String getCreated() {
        return Created;
    }

    public void setCreated(String created) {
        this.Created = created;
    }

    public String getModified() {
        return Modified;
    }

    public void setModified(String modified) {
        this.Modified = modified;
    }

    public String getLastDeleted() {
        return LastDeleted;
    }

    public void setLastDeleted(String lastDeleted) {
        this.LastDeleted = lastDeleted;
    }

    public String getVersion() {
        return Version;
    }

    public void setVersion(String version) {
        this.Version = version;
    }

    public String getDirection() {
        return Direction;
    }

    public void setDirection(String direction) {
        this.Direction = direction;
    }

    public String getThumbnailSize() {
        return ThumbnailSize;
    }

    public void setThumbnailSize(String thumbnailSize) {
        this.ThumbnailSize = thumbnailSize;
    }

    public String getWebImageWidth() {
        return WebImageWidth;
    }

    public void setWebImageWidth(String webImageWidth) {
        this.WebImageWidth = webImageWidth;
    }

    public String getWebImageHeight() {
        return WebImageHeight;
    }

    public void setWebImageHeight(String webImageHeight) {
        this.WebImageHeight = webImageHeight;
    }

    public String getFlags() {
        return Flags;
    }

    public void setFlags(String flags) {
        this.Flags = flags;
    }

    public String getItemCount() {
        return ItemCount;
    }

    public void setItemCount(String itemCount) {
        this.ItemCount = itemCount;
    }

    public String getAnonymousPermMask() {
        return AnonymousPermMask;
    }

    public void setAnonymousPermMask(String anonymousPermMask) {
        this.AnonymousPermMask = anonymousPermMask;
    }

    public String getRootFolder() {
        return RootFolder;
    }

    public void setRootFolder(String rootFolder) {
        this.RootFolder = rootFolder;
    }

    public String getReadSecurity() {
        return ReadSecurity;
    }

    public void setReadSecurity(String readSecurity) {
        this.ReadSecurity = readSecurity;
    }

    public String getWriteSecurity() {
        return WriteSecurity;
    }

    public void setWriteSecurity(String writeSecurity) {
        this.WriteSecurity = writeSecurity;
    }

    public String getAuthor() {
        return Author;
    }

    public void setAuthor(String author) {
        this.Author = author;
    }

    public String getEventSinkAssembly() {
        return EventSinkAssembly;
    }

    public void setEventSinkAssembly(String eventSinkAssembly) {
        this.EventSinkAssembly = eventSinkAssembly;
    }

    public String getEventSinkClass() {
        return EventSinkClass;
    }

    public void setEventSinkClass(String eventSinkClass) {
        this.EventSinkClass = eventSinkClass;
    }

    public String getEventSinkData() {
        return EventSinkData;
    }

    public void setEventSinkData(String eventSinkData) {
        this.EventSinkData = eventSinkData;
    }

    public String getEmailAlias() {
        return EmailAlias;
    }

    public void setEmailAlias(String emailAlias) {
        this.EmailAlias = emailAlias;
    }

    public String getWebFullUrl() {
        return WebFullUrl;
    }

    public void setWebFullUrl(String webFullUrl) {
        this.WebFullUrl = webFullUrl;
    }

    public String getWebId() {
        return WebId;
    }

    public void setWebId(String webId) {
        this.WebId = webId;
    }

    public String getSendToLocation() {
        return SendToLocation;
    }

    public void setSendToLocation(String sendToLocation) {
        this.SendToLocation = sendToLocation;
    }

    public String getScopeId() {
        return ScopeId;
    }

    public void setScopeId(String scopeId) {
        this.ScopeId = scopeId;
    }

    public String getMajorVersionLimit() {
        return MajorVersionLimit;
    }

    public void setMajorVersionLimit(String majorVersionLimit) {
        this.MajorVersionLimit = majorVersionLimit;
    }

    public String getMajorWithMinorVersionsLimit() {
        return MajorWithMinorVersionsLimit;
    }

    public void setMajorWithMinorVersionsLimit(
            String majorWithMinorVersionsLimit) {
        this.MajorWithMinorVersionsLimit = majorWithMinorVersionsLimit;
    }

    public String getWorkFlowId() {
        return WorkFlowId;
    }

    public void setWorkFlowId(String workFlowId) {
        this.WorkFlowId = workFlowId;
    }

    public String getHasUniqueScopes() {
        return HasUniqueScopes;
    }

    public void setHasUniqueScopes(String hasUniqueScopes) {
        this.HasUniqueScopes = hasUniqueScopes;
    }

    public String getNoThrottleListOperations() {
        return NoThrottleListOperations;
    }

    public void setNoThrottleListOperations(String noThrottleListOperations) {
        this.NoThrottleListOperations = noThrottleListOperations;
    }

    public String getHasRelatedLists() {
        return HasRelatedLists;
    }

    public void setHasRelatedLists(String hasRelatedLists) {
        this.HasRelatedLists = hasRelatedLists;
    }

    public String getAllowDeletion() {
        return AllowDeletion;
    }

    public void setAllowDeletion(String allowDeletion) {
        this.AllowDeletion = allowDeletion;
    }

    public String getAllowMultiResponses() {
        return AllowMultiResponses;
    }

    public void setAllowMultiResponses(String allowMultiResponses) {
        this.AllowMultiResponses = allowMultiResponses;
    }

    public String getEnableAttachments() {
        return EnableAttachments;
    }

    public void setEnableAttachments(String enableAttachments) {
        this.EnableAttachments = enableAttachments;
    }

    public String getEnableModeration() {
        return EnableModeration;
    }

    public void setEnableModeration(String enableModeration) {
        this.EnableModeration = enableModeration;
    }

    public String getEnableVersioning() {
        return EnableVersioning;
    }

    public void setEnableVersioning(String enableVersioning) {
        this.EnableVersioning = enableVersioning;
    }

    public String getHasExternalDataSource() {
        return HasExternalDataSource;
    }

    public void setHasExternalDataSource(String hasExternalDataSource) {
        this.HasExternalDataSource = hasExternalDataSource;
    }

    public String getHidden() {
        return Hidden;
    }

    public void setHidden(String hidden) {
        this.Hidden = hidden;
    }

    public String getMultipleDataList() {
        return MultipleDataList;
    }

    public void setMultipleDataList(String multipleDataList) {
        this.MultipleDataList = multipleDataList;
    }

    public String getOrdered() {
        return Ordered;
    }

    public void setOrdered(String ordered) {
        this.Ordered = ordered;
    }

    public String getShowUser() {
        return ShowUser;
    }

    public void setShowUser(String showUser) {
        this.ShowUser = showUser;
    }

    public String getEnablePeopleSelector() {
        return EnablePeopleSelector;
    }

    public void setEnablePeopleSelector(String enablePeopleSelector) {
        this.EnablePeopleSelector = enablePeopleSelector;
    }

    public String getEnableResourceSelector() {
        return EnableResourceSelector;
    }

    public void setEnableResourceSelector(String enableResourceSelector) {
        this.EnableResourceSelector = enableResourceSelector;
    }

    public String getEnableMinorVersion() {
        return EnableMinorVersion;
    }

    public void setEnableMinorVersion(String enableMinorVersion) {
        this.EnableMinorVersion = enableMinorVersion;
    }

    public String getRequireCheckout() {
        return RequireCheckout;
    }

    public void setRequireCheckout(String requireCheckout) {
        this.RequireCheckout = requireCheckout;
    }

    public String getThrottleListOperations() {
        return ThrottleListOperations;
    }

    public void setThrottleListOperations(String throttleListOperations) {
        this.ThrottleListOperations = throttleListOperations;
    }

    public String getExcludeFromOfflineClient() {
        return ExcludeFromOfflineClient;
    }

    public void setExcludeFromOfflineClient(String excludeFromOfflineClient) {
        this.ExcludeFromOfflineClient = excludeFromOfflineClient;
    }

    public String getEnableFolderCreation() {
        return EnableFolderCreation;
    }

    public void setEnableFolderCreation(String enableFolderCreation) {
        this.EnableFolderCreation = enableFolderCreation;
    }

    public String getIrmEnabled() {
        return IrmEnabled;
    }

    public void setIrmEnabled(String irmEnabled) {
        this.IrmEnabled = irmEnabled;
    }

    public String getIsApplicationList() {
        return IsApplicationList;
    }

    public void setIsApplicationList(String isApplicationList) {
        this.IsApplicationList = isApplicationList;
    }

    public String getPreserveEmptyValues() {
        return PreserveEmptyValues;
    }

    public void setPreserveEmptyValues(String preserveEmptyValues) {
        this.PreserveEmptyValues = preserveEmptyValues;
    }

    public String getStrictTypeCoercion() {
        return StrictTypeCoercion;
    }

    public void setStrictTypeCoercion(String strictTypeCoercion) {
        this.StrictTypeCoercion = strictTypeCoercion;
    }

    public String getEnforceDataValidation() {
        return EnforceDataValidation;
    }

    public void setEnforceDataValidation(String enforceDataValidation) {
        this.EnforceDataValidation = enforceDataValidation;
    }

    public String getMaxItemsPerThrottledOperation() {
        return MaxItemsPerThrottledOperation;
    }

    public void setMaxItemsPerThrottledOperation(
            String maxItemsPerThrottledOperation) {
        this.MaxItemsPerThrottledOperation = maxItemsPerThrottledOperation;
    }

    public String getFollowable() {
        return Followable;
    }

    public void setFollowable(String followable) {
        this.Followable = followable;
    }

    public String getCanOpenFileAsync() {
        return CanOpenFileAsync;
    }

    public void setCanOpenFileAsync(String canOpenFileAsync) {
        this.CanOpenFileAsync = canOpenFileAsync;
    }

    public String getEnableAssignedToEmail() {
        return EnableAssignedToEmail;
    }

    public void setEnableAssignedToEmail(String enableAssignedToEmail) {
        this.EnableAssignedToEmail = enableAssignedToEmail;
    }

    /**
     * The snake-case accessor name follows the field name site_url, unlike the other accessors.
     */
    public String getSite_url() {
        return site_url;
    }

    public void setSite_url(String site_url) {
        this.site_url = site_url;
    }

    public boolean isContentSupported() {
        return contentSupported;
    }

    public void setContentSupported(boolean contentSupported) {
        this.contentSupported = contentSupported;
    }

    public boolean isDocList() {
        return docList;
    }

    public void setDocList(boolean docList) {
        this.docList = docList;
    }

    public boolean isToSynchronize() {
        return toSynchronize;
    }

    public void setToSynchronize(boolean toSynchronize) {
        this.toSynchronize = toSynchronize;
    }

    public boolean isSyncFinished() {
        return syncFinished;
    }

    public void setSyncFinished(boolean syncFinished) {
        this.syncFinished = syncFinished;
    }

    public boolean isSyncInProgress() {
        return syncInProgress;
    }

    public void setSyncInProgress(boolean syncInProgress) {
        this.syncInProgress = syncInProgress;
    }

    public boolean isWifiOnly() {
        return wifiOnly;
    }

    public void setWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
    }

    public String getSyncMode() {
        return syncMode;
    }

    public void setSyncMode(String syncMode) {
        this.syncMode = syncMode;
    }

    public String getLastSyncDate() {
        return lastSyncDate;
    }

    public void setLastSyncDate(String lastSyncDate) {
        this.lastSyncDate = lastSyncDate;
    }

    /**
     * Returns the configured limit, which is 1000 unless setNbSyncItems has been called.
     */
    public int getNbSyncItems() {
        return nbSyncItems;
    }

    public void setNbSyncItems(int nbSyncItems) {
        this.nbSyncItems = nbSyncItems;
    }

    public String getSyncSelectedView() {
        return syncSelectedView;
    }

    public void setSyncSelectedView(String syncSelectedView) {
        this.syncSelectedView = syncSelectedView;
    }

    public String getLastViewToSync() {
        return lastViewToSync;
    }

    public void setLastViewToSync(String lastViewToSync) {
        this.lastViewToSync = lastViewToSync;
    }

    public String getLastItemToSync() {
        return lastItemToSync;
    }

    public void setLastItemToSync(String lastItemToSync) {
        this.lastItemToSync = lastItemToSync;
    }

    /**
     * Returns the stored set itself, which may be null, not a copy.
     */
    public Set<String> getViews() {
        return views;
    }

    public void setViews(Set<String> views) {
        this.views = views;
    }

    /**
     * Each null sync field prints as "null", and the views set prints through Set.toString, for
     * example "[All, Mine]".
     */
    @Override
    public String toString() {
        // With default values this yields " syncFinished false/ syncMode null/ views null/
        // nbSyncItems 1000/ wifiOnly true/ lastSyncDate null / NumOfflineChange : 0 /
        // isOfflineChanged : false".
        return " syncFinished " + syncFinished +
                "/ syncMode " + syncMode +
                "/ views " + views +
                "/ nbSyncItems " + nbSyncItems +
                "/ wifiOnly " + wifiOnly +
                "/ lastSyncDate " + lastSyncDate +
                " / NumOfflineChange : " + numUpdated +
                " / isOfflineChanged : " + updated;
    }
}
