package com.evravex.spconnect3;

/**
 * Facade over the per-table singletons, grouping deletes that must span several tables.
 */
public class DataManager {

	//region Private Variables ----------------------------------------------

	private static DataManager instance = new DataManager();
    private SiteContentsDao siteTable;
    private SiteContentsVisibilityCache settingsTable;
    private ListTable listTable;
    private ContentTypeDao propertyTable;
    private ViewTable viewTable;

	//endregion

	//region Constructor ---------------------------------------------------

	private DataManager() {
        siteTable = SiteContentsDao.getInstance();
        settingsTable = SiteContentsVisibilityCache.getInstance();
        listTable = ListTable.getInstance();
        propertyTable = ContentTypeDao.getInstance();
        viewTable = ViewTable.getInstance();
    }

	//endregion

    //region Public Methods -----------------------------------------------

	public static DataManager getInstance(){
		if(instance == null) instance = new DataManager();
		return instance;
	}

    public void clearAll(){
        // Clears site, list, content-type and view data; the visibility cache is not touched here.
        siteTable.deleteAll();
        listTable.clearAll();
        propertyTable.deleteAllContentTypes();
        viewTable.clearAll();
    }

    /**
     * Delete a site from the site table.
     *
     * @param siteKey site key
     */
    public void clearSiteTable(int siteKey){
        siteTable.deleteSite(siteKey);
    }

    /**
     * Delete all data of a site.
     * @param siteKey site key
     */
    public void deleteSiteData(int siteKey){

        // Removes every trace of a site: visibility settings, site row, list rows and views.
        // Content types are left in place.
        settingsTable.removeSite(siteKey);

        siteTable.deleteSite(siteKey);
        listTable.deleteBySite(siteKey);
        viewTable.deleteBySite(siteKey);
    }

    /**
     * Delete the data of a list, keeping its view id and display properties count.
     *
     * @param siteKey site key
     * @param listId list id
     */
    public void deleteListData(int siteKey, String listId){
        // ViewId and the count are read before the delete so they can be written back afterwards.
        String viewId = listTable.getViewId(siteKey, listId);
        int displayPropertiesCount = listTable.getDisplayPropertiesCount(siteKey, listId);

        // Content types are removed by list id alone, regardless of site.
        propertyTable.deleteContentTypes(listId);

        listTable.deleteByList(siteKey, listId);
        viewTable.deleteByList(siteKey, listId);

        // Recreates the row with only these two columns set; ListXML is gone. A list with no
        // stored row ends up with a new row holding a null ViewId and a count of -1.
        listTable.saveViewId(viewId, siteKey, listId);
        listTable.saveDisplayPropertiesCount(displayPropertiesCount, siteKey, listId);
    }

    //endregion

}
