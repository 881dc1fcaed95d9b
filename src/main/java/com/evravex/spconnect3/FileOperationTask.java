package com.evravex.spconnect3;

import android.os.Bundle;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FileOperationTask extends BackgroundTask {
	public SiteConnection context;
	public String serverUrl;
	public ServiceResult result8;
	public ListItemResult response;
	public ListInfo request;
	public String listUrl;
	public int operation;
    public String folderId;
	public ListItem item;
	public HashMap<String, String> fields;
	public Object extras;
    public String targetId;
    public boolean updateFields;
    public boolean renameItem;
    public List<String> ids;
    public List<String> filePaths;
    public ArrayList<ContentType> formValues;
    public Exception error;
    public boolean useDefault;

	FileOperationTask(ListInfo request,
            String listUrl, int operation, String folderId, ListItem item,
            HashMap<String, String> fields, ArrayList<ContentType> formValues,
            Object extras, String targetId, 
            boolean updateFields, boolean renameItem, List<String> ids, List<String> filePaths, boolean useDefault, Object result) {
		
        super();
		
        this.context = request.connection;
        this.serverUrl = request.webUrl;
        this.request = request;
		this.listUrl = listUrl;
		this.operation = operation;
        this.folderId = folderId;
		this.item = item;
		this.fields = fields;
        this.formValues = formValues;

		this.extras = extras;
        this.targetId = targetId;
        this.updateFields = updateFields;
        this.renameItem = renameItem;
        this.ids = ids;
        this.filePaths = filePaths;
        
		this.useDefault = useDefault;
		
		this.result = result;

		// Status starts at 1 and is set to 2 on any failure.
		this.status = 1;
	}

	
	@Override
	public void run() {
		try {
			// Template 108 items are created as discussion posts, not through the list update
			// path.
			if (operation == 0 && request.templateId == 108) {
				String subject = fields.get("Title");
				if (subject == null) {
					subject = "";
				}
				String body = fields.get("Body");
				if (body == null) {
					body = "";
				}
				String parentId = null;
				// When reply arguments are present the parent's subject replaces the typed Title,
				// and may be null if the key is absent.
				if (extras != null) {
					Bundle arguments = (Bundle) extras;
					parentId = arguments.getString("ParentThreadIndex");
					subject = arguments.getString("ParentSubject");
				}				
				SpWebServiceUtil.addDiscussionPost(context, serverUrl, request,
						subject, body, parentId);
			} else {
				String folderId = "";
				// Empty folderId is sent for default handling; new items (operation 0) use "1";
				// other operations use the given folder id.
				if (useDefault) {
					// Do nothing - used folderId value of empty string.
				} else if (operation == 0) {
					folderId = "1";
				} else {
                      folderId = this.folderId;	
				  }
                // The field update is skipped when no fields are set; a failed service result or a
                // nonzero error code stops the task with status 2.
                if (updateFields && fields.size() > 0) {
                    response = SpWebServiceUtil.updateItem(
                            context, 
                            serverUrl, request, listUrl, operation, folderId, fields, formValues);
    				result8 = response.call;
    				if (response.call.isSuccess() && response.resultCode == 0) {

                    } else {
                        status = 2;
                        return;
                    }
                }
		        if (renameItem) {
                    // A check-in runs only when the item has a checked-out user; its result code
                    // becomes the status.
                    if (item != null && !StringUtils.isEmpty(item.checkedOutUserId)) {
    				        status = SpWebServiceUtil.checkInFile(
                                    context, serverUrl, item.encodedAbsUrl, targetId).checkedPosition;
                    }
                }
			}
			// Links and attachments go to the existing item's id, or else the id of the item the
			// update returned.
			String itemId = null;
			if (item != null) {
                itemId = item.itemId;
			} else if (response != null && response.item != null) {
                itemId = response.item.itemId;
			}
			if (itemId != null) {			
				if (item == null || item.getNumericId() != 3) {
					if (ids != null) {
					    for (String id: ids) {
						    SpWebServiceUtil.linkItem(context, request, itemId, id);
					    }
				    }
				    if (filePaths != null) {
				    	for (String filePath: filePaths) {
					        SpWebServiceUtil.addAttachment(
						        context, serverUrl, request.rootFolder, itemId, new File(filePath));
				    	}
				    }
				}
			}

			// Reaching here resets status to 1, overriding any check-in code set above.
			this.status = 1;
		} catch (Exception err) {
			this.status = 2;
			this.error = err;
			err.printStackTrace();
		}
	}

}
