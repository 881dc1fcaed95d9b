package com.evravex.spconnect3;

import android.os.Bundle;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;

public class SingleFileUploadTask extends BackgroundTask {
	private SiteConnection context;
	private String siteUrl;
	public ListInfo request;
	public File file;
	public String targetUrl;
	public ListItem item;
	public String errorMessage = null;
	public Exception error = null;
	private ArrayList<ContentType> fields;
	public int statusCode;
	public boolean locked;
	public boolean itemNotFound;
	public String parentId;
	public ListItem refreshedItem;
	public Bundle arguments;
	public ListItemResult updateResponse;
		
	public SingleFileUploadTask(ListInfo request,
             String siteUrl, ListItem item, File file, String targetUrl, ArrayList<ContentType> fields, String parentId,
             Bundle arguments) {
		super();
		this.context = request.connection;
		this.request = request;
		this.siteUrl = request.webUrl;
		this.file = file;
		this.targetUrl = targetUrl;
		this.item = item;
		this.fields = fields;
		this.parentId = parentId;
		this.locked = false;
		this.itemNotFound = false;
		this.arguments = arguments;
	}


	private void copyProperties (ListItem rs, ListItem source) {
        if (rs != null && source != null) {
            for (Map.Entry<String, FieldValue> f: source.fieldValues.entrySet()) {
                String key = f.getKey();
                FieldValue value = f.getValue();
                rs.fieldValues.put(key, value);
            }
        }
    }
    /**
     * Fields are read in groups and merged into the first result; any failure returns null.
     */
    ListItem fetchItem() {
        String listUrl = request.rootFolder;
        List<List<String>> fieldGroups = DocumentUtils.buildFieldGroups(fields);
        ListItem rs = null;
        try {
            for (int i = 0; i < fieldGroups.size(); i++) {
                List<String> group = fieldGroups.get(i);
                if (i == 0) {
                    rs = SpWebServiceUtil.getItemByUrl(
                        context, listUrl, siteUrl,
                        group, targetUrl, fields);                   
                } else {
                    ListItem rs2 = SpWebServiceUtil.getItemByUrl(
                            context, listUrl, siteUrl,	
                            group, targetUrl, fields);
                    copyProperties(rs, rs2);                    
                }
            }
        } catch (Exception err) {
            rs = null;
        }
        return rs;
    }
	
	@Override
	public void run() {
		try {
            if (item == null) {
                item = fetchItem();
            }
		    
            if (item == null) {
                itemNotFound = true;
            } else {
                itemNotFound = false;
                // A file that is not checked out gets checked out first when the list is hidden or
                // read-only; failure ends with status 101.
                if (StringUtils.isEmpty(item.checkedOutUserId)) {
                    boolean requiresCheckOut = request.hidden || request.readOnly;
                    if (requiresCheckOut) {
                        SettingsHolder settings = SpWebServiceUtil.checkOutFile(context, siteUrl, targetUrl);
                        locked = true;
                        if (!settings.call.isSuccess()) {
                            status = 101;
                            return;
                        }
                    }
                }
            }
			HttpPut req = new HttpPut(this.targetUrl);
			req.setEntity(new FileEntity(file, "application/octet-stream"));
			HttpSession conn = MyApp.getCachedClient(context);
			HttpResponse response = conn.client.execute(req, conn.context);
			this.statusCode = response.getStatusLine().getStatusCode();
    		HttpEntity entity = response.getEntity();
    		// The response body is closed without reading so the connection can be reused.
    		InputStream is = entity.getContent();
    		if (is != null) {
    			is.close();
    		}
			if (this.statusCode == 200 || this.statusCode == 201) {
			    status = 1;
				refreshedItem = fetchItem();
                if (refreshedItem != null) {
                    for (Map.Entry<String, FieldValue> f: refreshedItem.fieldValues.entrySet()) {
                        String key = f.getKey();
                        FieldValue value = f.getValue();
                    }
                }
                
                    if (refreshedItem != null) {
                        HashMap<String, String> updateValues = new HashMap<String, String>();
                        // Values from the original item are copied onto the uploaded item only
                        // where the upload left them empty and the original has a value.
                        if (item != null) {
                        	for (Map.Entry<String, FieldValue> f: item.fieldValues.entrySet()) {
                        		String key = f.getKey();
                        		FieldValue value = f.getValue();
        						FieldValue value2 = refreshedItem.fieldValues.get(key);
        						// Skip values already set on the uploaded item or empty on the original.
        						if ((value2 != null && !StringUtils.isEmpty(value2.value)) || StringUtils.isEmpty(value.value)) {
        							continue;
        						}
        						updateValues.put(value.name, value.value);
        					}                        
			                for (Map.Entry<String, String> f: updateValues.entrySet()) {
			                }
        	                if (updateValues.size() > 0) {
                                String itemId = refreshedItem.itemId;    					    
        					    updateResponse = SpWebServiceUtil.updateItem(
                                    context, siteUrl, request, null,
                                    2, itemId, updateValues, fields);
        					    if (updateResponse.call.isSuccess() || updateResponse.resultCode != 0) {
    	                            refreshedItem = updateResponse.item;
                                }
        				    }
                        }
                    }
			} else {
				// On failure the server's error header, if present, is URL-decoded into
				// errorMessage.
				Header error = response.getFirstHeader("X-MSDAVEXT_Error");
				if (error != null) {
					this.errorMessage = URLDecoder.decode(error.getValue());
				}

				status = 2;
			}			
		} catch (Exception err) {
			status = 2;
			this.error = err; 
			err.printStackTrace();
		}
	}
}
