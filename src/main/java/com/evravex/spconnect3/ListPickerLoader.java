package com.evravex.spconnect3;

public class ListPickerLoader extends BackgroundTask
{
	private SiteConnection connection;
	private String webUrl;
	private String rootFolder;

	public PickerItem result;

	public ListPickerLoader(SiteConnection connection, String webUrl, String rootFolder)
	{
		this.connection = connection;
		this.webUrl = webUrl;
		this.rootFolder = rootFolder;
	}

	@Override
	public void run()
	{
		// result stays null until run finishes, then holds the check-out result.
		this.result = SpWebServiceUtil.checkOutFile(this.connection, this.webUrl, this.rootFolder);
	}
}
