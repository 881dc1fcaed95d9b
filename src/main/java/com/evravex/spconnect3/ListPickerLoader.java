package com.evravex.spconnect3;

public class ListPickerLoader extends BackgroundTask
{
	private SiteConnection connection;
	private String webUrl;
	private String rootFolder;

	public PickerItem result7;

	public ListPickerLoader(SiteConnection connection, String webUrl, String rootFolder)
	{
		this.connection = connection;
		this.webUrl = webUrl;
		this.rootFolder = rootFolder;
	}

	@Override
	public void run()
	{
		// result7 stays null until run finishes, then holds whatever the picker call returns.
		this.result7 = SpWebServiceUtil.checkOutFile(this.connection, this.webUrl, this.rootFolder);
	}
}
