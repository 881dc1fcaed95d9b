/*
 * Runs a two-way contact sync between one server list and the contacts provider for an account.
 * onPerformSync validates the request extras and the stored SyncedContactsStore entry, keeps the
 * periodic-sync period current, then pulls server changes page by page and applies deletes,
 * inserts and updates through ContentProviderOperation batches built by helper methods. Unless the
 * entry is read-only, it then sends dirty raw contacts, gathered by getDirtyContacts and
 * readContact, to the server in groups of 20 and writes the returned ids and times back. SOURCE_ID
 * links a raw contact to its server item, and SYNC1 holds the server modified time last stored.
 */
package com.evravex.spconnect3.contacts;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.PeriodicSync;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.evravex.spconnect3.AppLog;
import com.evravex.spconnect3.SiteConnection;
import com.evravex.spconnect3.MyApp;
import com.evravex.spconnect3.SiteDatabase;
import com.evravex.spconnect3.SpWebServiceUtil;
import com.evravex.spconnect3.FileUtils;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.joda.time.LocalDateTime;

/**
 * Framework-driven sync adapter; each onPerformSync call handles the single synced list named by
 * its extras and runs on the adapter's background thread, so the blocking server calls and
 * provider batches below are made there.
 */
public class
ContactsSyncAdapter
	extends AbstractThreadedSyncAdapter
{
	ContentResolver
	contentResolver;
	
	public ContactsSyncAdapter(
		Context context,
		boolean autoInitialize)
	{
		super(context, autoInitialize);
		
		contentResolver = context.getContentResolver();
	}
	
/**
 * One sync run for one list. Early returns before the server loop leave the list's saved page and
 * sync tokens untouched; any exception escaping the steps below is caught at the end, logged and
 * recorded through setLastSyncFailed.
 */
@Override
	public void
	onPerformSync(
		final Account account,
		Bundle extras,
		String authority,
		ContentProviderClient provider,
		SyncResult syncResult)
	{
		AppLog.info(
			201,
			String.format(
				"*** onPerformSync(account type = %s, account name = %s) ***",
				account.type,
				account.name) );
		
		// Defaults that the guard below rejects, so a request with no extras Bundle stops before
		// any store or server access.
		int siteId = 0;
		String listId = "";
		int itemId = 0;
		if( extras != null )
		{
			// Bundle.getInt yields 0 and getString yields null for a missing key, and both count
			// as absent in the guard.
			siteId = extras.getInt("site_id");
			listId = extras.getString("list_id");
			itemId = extras.getInt("synced_contacts_item_id");
		}
		
		// All three identifiers are required; if any is missing the run ends silently, without
		// logging or marking a failure.
		if( siteId == 0
			|| StringUtils.isEmpty(listId)
			|| itemId == 0 )
			return;
		
		Context appContext = MyApp.getAppContext();
		
		// Shared singleton holding each synced list's state: the entry read here, the failure
		// flag, the deleted flag, the saved page token and the sync token, all updated as the run
		// proceeds.
		SyncedContactsStore syncedContactsStore =
			SyncedContactsStore.getInstance();
		
		try
		{
			//***
			//*** Get the sync'd list ***
			//***
			SyncedContactsStore.SyncedContact syncedContactsItem = syncedContactsStore.findById(itemId);
			// No stored entry for this id: the run is logged and abandoned, and unlike the later
			// failure paths it does not call setLastSyncFailed.
			if( syncedContactsItem == null )
			{
				AppLog.error(
					siteId, listId,
					201,
					itemId,
					"*** syncedContactsItem is null ***");
				
				return;
			}
			
			//*** Do we still have Sync feature? ***
			if( !MyApp.hasContactsSync() )
			{
				AppLog.error(
					siteId, listId,
					201,
					itemId,
					"*** Error: No Contacts Sync Purchased. ***");
				
				// Losing the feature marks the entry failed and ends the run; the periodic sync
				// stays registered, so this check repeats on every later run.
				syncedContactsStore.setLastSyncFailed(
					itemId,
					siteId,
					listId,
					1);
				
				return;
			}
			
			//***
			//*** Check if list is deleted ***
			//***
			if( syncedContactsItem.listIsDeleted == 1 )
			{
				// listIsDeleted is set by the server loop below when a read fails with one
				// particular fault code, so the run after that lands here.
				AppLog.error(
					siteId, listId,
					201,
					itemId,
					String.format(
						"*** SharePoint List does not exist. Disable sync. Skip: %s ***",
						syncedContactsItem.name) );
				
				// Only automatic sync for the contacts authority on this account is switched off;
				// periodic registrations, existing raw contacts and the failure flag are left as
				// they are.
				ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, false);
				
				return;
			}
			
			//***
			//*** Update periodic sync ***
			//***
			List<PeriodicSync> periodicSyncs =
				ContentResolver.getPeriodicSyncs(
					account,
					ContactsContract.AUTHORITY);
			
			// Keeps the registered period in step with the entry's configured interval:
			// registrations without extras are skipped, and only one whose site and list match
			// this request is compared and, if needed, re-registered.
			for( PeriodicSync periodicSync : periodicSyncs )
			{
				if( periodicSync.extras == null )
					continue;
				
				int localSiteId = periodicSync.extras.getInt("site_id");
				String localListId = periodicSync.extras.getString("list_id");
				int localItemId = extras.getInt("synced_contacts_item_id");
				if( localSiteId != siteId
					|| !StringUtils.equals(localListId, listId)
					|| localItemId != itemId )
					continue;
				
				long syncIntervalSeconds = periodicSync.period;
				// Interval in minutes for the current local date and time, so the period applied
				// can change from one run to the next as this result changes.
				int syncIntervalMinutes = syncedContactsItem.getSyncIntervalAt(new LocalDateTime());
				
				// period is in seconds: with 1800 registered and 30 minutes configured, 30 * 60 =
				// 1800 matches and nothing is done; with 60 minutes configured, 3600 differs and
				// the sync is re-registered.
				if( syncIntervalSeconds != syncIntervalMinutes * 60 )
				{
					//*** Update stored sync interval ***
					Bundle periodicExtras = new Bundle();
					// Same three keys as the registration, so addPeriodicSync finds the existing
					// periodic sync by account, authority and extras and replaces its period
					// rather than adding a second schedule.
					periodicExtras.putInt("site_id", siteId);
					periodicExtras.putString("list_id", listId);
					periodicExtras.putInt("synced_contacts_item_id", itemId);
					
					AppLog.info(
						siteId, listId,
						201,
						itemId,
						String.format(
							"*** Update periodic syncInterval: %s mins ***",
							syncIntervalMinutes));
					
					//*** Register periodic sync ***
					ContentResolver.addPeriodicSync(
						account,
						ContactsContract.AUTHORITY,
						periodicExtras,
						syncIntervalMinutes * 60);
				}
			}
		
			//***
			//*** Get current site ***
			//***
			String listTitle = syncedContactsItem.name;
			
			SiteDatabase siteDatabase = SiteDatabase.getInstance();
			
			// Only the first site returned is used; when none is found the run ends without
			// marking the entry failed.
			List<SiteConnection> sites = siteDatabase.getSites(siteId);
			if( sites.size() == 0 )
			{
				AppLog.error(
					201,
					String.format(
						"Error: Site is not found for calendar: %s",
						syncedContactsItem.name) );
				
				return;
			}
			
			SiteConnection site = sites.get(0);
			
			//***
			//*** Log Sync header ***
			//***
			AppLog.info(
				siteId, listId,
				201,
				itemId,
				"*** Start server sync: " + syncedContactsItem.name + " ***" );
			
			//***
			//*** Server Sync ***
			//***
			HttpClient httpClient =
				MyApp.createClient(site, true).client;
			
			// Items requested per page; this number is also part of the last-page test further
			// down.
			int getServerItemsBatchSize = 10;
			
			// Starts from the page token saved by an earlier run, so a run that stopped after
			// applying some pages continues with the next unread page.
			String listItemCollectionPositionNext = syncedContactsItem.listItemCollectionPositionNext;
			String siteUrl = site.url;
			
			// Set on every path that reaches the loop condition; the two break statements leave
			// the loop directly.
			boolean hasMoreChanges;
			// Each request returns one page: batch.contacts holds added or changed items and
			// batch.contactIds the server ids of deleted ones, alongside the next page token and a
			// new sync token.
			do
			{
				//***
				//*** Get items on the server ***
				//***
				ContactSyncHolder holder =
					SpWebServiceUtil.getContactChanges(
						httpClient,
						site,
						listId,
						siteUrl,
						getServerItemsBatchSize,
						listItemCollectionPositionNext,
						syncedContactsItem.currentSyncToken);
				
				// A failed read ends the server loop and marks the entry failed; pages applied
				// earlier keep their saved tokens.
				if( !holder.call.isSuccessful() )
				{
					hasMoreChanges = false;
					
					if( holder.call.soapFault != null && !StringUtils.isEmpty(holder.call.soapFault.faultString) )
					{
						// A fault carrying this error code sets the list's deleted flag, so the
						// next run takes the listIsDeleted path and switches automatic sync off.
						if( StringUtils.equalsIgnoreCase(holder.call.soapFault.errorCode, "0x82000006") )
						{
							syncedContactsStore.setListDeleted(siteId, listId, 1);
						}
						
						AppLog.error(
							siteId, listId,
							201,
							itemId,
							String.format(
								"Error: Retrieving server changes for contacts = %s: %s",
								syncedContactsItem.name,
								holder.call));
					}
					else
					{
						AppLog.error(
							siteId, listId,
							201,
							itemId,
							String.format(
								"Error: Retrieving server changes for contacts = %s: %s",
								syncedContactsItem.name,
								holder.call));
					}
					
					syncedContactsStore.setLastSyncFailed(
						itemId,
						siteId, listId,
						1);
					
					break;
				}
				
				// A successful read clears the failure flag straight away, before any change is
				// applied; a later failure in the same run sets it again.
				syncedContactsStore.setLastSyncFailed(
					itemId,
					siteId, listId,
					0);
		
				//***
				//*** Apply changes on the client ***
				//***
				int nDeletedFromClient = 0;
				int nAddedToClient = 0;
				int nUpdatedOnClient = 0;
				
				ContactSyncBatch batch = holder.batch;
				
				// Counts only added or changed items; deletes are counted from contactIds.
				int nChangesOnServer = batch.contacts.size();
	
				//***
				//*** Process deletes ***
				//***
				AppLog.info(
					siteId, listId,
					201,
					itemId,
					"Found " + batch.contactIds.size() + " deletes on the server." );
				
				ContentResolver contentResolver =
					appContext.getContentResolver();
				
				List<Long> localContactIdsToDelete = new ArrayList<Long>();
				
				// Each deleted server id is mapped to the raw contact with that SOURCE_ID in this
				// account; ids without a device row are skipped, so a delete for an item never
				// downloaded has no effect.
				for( long serverId : batch.contactIds )
				{
					long localId = findRawContactId(contentResolver, account, serverId);
					
					if( localId > 0 )
						localContactIdsToDelete.add(localId);
				}
				
				// All deletes of the page go in one batch; the result is the sum of the provider's
				// row counts, or 0 if the batch throws.
				nDeletedFromClient = deleteRawContacts(contentResolver, localContactIdsToDelete);
				AppLog.info(
					siteId, listId,
					201,
					itemId,
					"Deleted " + nDeletedFromClient + " contacts on the device." );
				
				//***
				//*** Process adds/updates ***
				//***
				AppLog.info(
					siteId, listId,
					201,
					itemId,
					"Found " + nChangesOnServer + " changed contacts on the server." );
				
				//***
				//*** Find Server changes on local ***
				//***
				List<ContactItem> contactItemsToAdd = new ArrayList<ContactItem>();
				
				List<PendingUpdate> contactItemsToUpdate = new ArrayList<PendingUpdate>();
				
				// Splits the page: items without a device row become inserts, and linked items
				// become updates only when the server copy is newer than what the device last
				// stored.
				for( ContactItem contactItem : batch.contacts )
				{
					// contactItem.id is a string parsed as a long; a non-numeric id throws, which
					// the outer handler turns into a failed run.
					long localId = findRawContactId(contentResolver, account, Long.valueOf(contactItem.id).longValue());
					
					if( localId <= 0 )
						contactItemsToAdd.add(contactItem);
					else
					{
						//*** Parse modified time ***
						String sync1 = ContactRecord.getSyncData(
							contentResolver,
							account,
							localId);
						
						// SYNC1 holds the server modified time written when the row was inserted
						// or when a device change was accepted by the server.
						boolean modifiedOnServer = false;
						// An update is queued only when the server time is strictly later than
						// SYNC1: if SYNC1 holds time T, a server time after T updates and a server
						// time equal to T is skipped. An empty SYNC1, or a time that fails to
						// parse, queues the update regardless.
						if( !StringUtils.isEmpty(sync1) )
						{
							try
							{
								Date modifiedDate = FileUtils.parseDate(contactItem.modified);
								Date syncedDate = FileUtils.parseDate(sync1);
								
								if( modifiedDate.after(syncedDate) )
									modifiedOnServer = true;
							}
							catch( Exception ex )
							{
								AppLog.error(
									siteId, listId,
									201,
									itemId,
									"Error: parsing modified time = " + ex);
								
								modifiedOnServer = true;
							}
						}
						else
							modifiedOnServer = true;
						
						if( modifiedOnServer )
						{
							contactItemsToUpdate.add(
								new PendingUpdate(localId, contactItem));
						}
					}
				}
				
				//***
				//*** Apply server changes on local ***
				//***
				
				//***
				//*** Add new contacts ***
				//***
				nAddedToClient = insertContacts(
					account.name,
					contactItemsToAdd,
					appContext);
				
				//***
				//*** Update local contacts ***
				//***
				nUpdatedOnClient = updateLocalContacts(
					account.name,
					contactItemsToUpdate,
					appContext);
				
				AppLog.info(
					siteId, listId,
					201,
					itemId,
					nAddedToClient
					+ " contacts added on the device."
					+ nUpdatedOnClient
					+ " contacts updated on the device." );
				
				// Inserts are applied before updates, and both helpers return 0 if their batch
				// throws, so a zero count with a non-empty input means that batch was not applied;
				// the loop stops before the page token is saved, so the next run requests this
				// same page again.
				if( (nAddedToClient == 0 && contactItemsToAdd.size() > 0)
					|| (nUpdatedOnClient == 0 && contactItemsToUpdate.size() > 0) )
				{
					hasMoreChanges = false;
					
					AppLog.error(
						siteId, listId,
						201,
						itemId,
						"Error: Applying server changes for contacts = " + syncedContactsItem.name);
					
					syncedContactsStore.setLastSyncFailed(
						itemId,
						siteId, listId,
						1);
					
					break;
				}
				
				// Saved after every applied page, so an interrupted run resumes from the next
				// page.
				listItemCollectionPositionNext = holder.batch.nextPageToken;
				
				syncedContactsStore.updateListItemCollectionPositionNext(
					itemId,
					listItemCollectionPositionNext);
				
				// A page is last only when no next token came back and it held fewer than 10
				// items: 7 items with no token ends the loop, while 10 items with no token still
				// asks for one more page.
				boolean isLastPage = StringUtils.isEmpty(listItemCollectionPositionNext)
					&& holder.batch.contacts.size() != getServerItemsBatchSize;
				
				String newSyncToken = holder.batch.syncToken;
				
				// An empty token leaves the previous one in both the store and memory; a new one
				// is stored and also used by the next request of this loop.
				if( !StringUtils.isEmpty(newSyncToken) )
				{
					syncedContactsStore.updateSyncToken(
						itemId,
						siteId, listId,
						newSyncToken);
					
					syncedContactsItem.currentSyncToken = newSyncToken;
				}
				
				hasMoreChanges = !isLastPage;
				
			} while( hasMoreChanges );
			
			//***
			//*** Client Sync ***
			//***
			if( syncedContactsItem.readOnly == 0 )
			{
				// Reached only for writable lists; for a read-only entry device edits stay dirty
				// and are never sent.
				AppLog.info(
					siteId, listId,
					201,
					itemId,
					"Start local sync for: " + listTitle);
				
				// Number of device changes sent per update request.
				int nClientItemsByBatch = 20;

				int batchSize = nClientItemsByBatch;
				
				//*** Get Client items ***
				List<ContactRecord> clientItems = new ArrayList<ContactRecord>();
				// All dirty raw contacts of the account are read up front; the windows below only
				// slice this list.
				clientItems = getDirtyContacts(appContext, account);
				
				int nClientItems = clientItems.size();
				AppLog.info(
					siteId, listId,
					201,
					itemId,
					"Found " + nClientItems + " changed contacts on device.");
				
				// Inclusive window of indexes for the first request: 0 to 19.
				int firstItemIndex = 0;
				int lastItemIndex = firstItemIndex + batchSize - 1;
				
				while( firstItemIndex < clientItems.size() )
				{
					List<RawContactInfo> modifiedItems = new ArrayList<RawContactInfo>();
					
					int nNewItems = 0;
					int nUpdatedItems = 0;
					int nDeletedItems = 0;
					
					// Fills one window, advancing firstItemIndex past each item taken, and stops
					// at the window's end or the end of the list.
					do
					{
						//*** Get next batch ***
						if( firstItemIndex >= clientItems.size() )
							break;
						if( firstItemIndex > lastItemIndex )
							break;
						
						ContactRecord clientItem = clientItems.get(firstItemIndex++);
						RawContactInfo modifiedItem = new RawContactInfo();
						
						//*** Turn client item into RawContactInfo ***
						if( clientItem.deleted )
						{
							// updateType encodes the action: 1 for a row the user deleted, 2 for
							// an edit of a row already linked to a server item, 0 for a row never
							// uploaded.
							modifiedItem.updateType = 1;
							modifiedItem.serverItemId = clientItem.serverId;
							++nDeletedItems;
						}
						else
						{
							// A positive server id means the row was inserted from the server or
							// an earlier upload of it was accepted.
							if( clientItem.serverId > 0 )
							{
								modifiedItem.updateType = 2;
								modifiedItem.serverItemId = clientItem.serverId;
								++nUpdatedItems;
							}
							else
							{
								modifiedItem.updateType = 0;
								++nNewItems;
							}
						}
						//*** RawContactInfo ***
						modifiedItem.fields = clientItem.toMap();
						modifiedItem.rawContactId = clientItem.id;
							
						modifiedItems.add(modifiedItem);
					
					} while( true );
					
					AppLog.info(
						siteId, listId,
						201,
						itemId,
						nNewItems + " new, " + nUpdatedItems + " updated, " + nDeletedItems + " deleted contacts sent to the server." );
					
					//*** Server Update Responses ***
					ListItemStatusResponse listItemStatusResponse = null;
					
					//*** Serialize batch ***
					if( modifiedItems.size() > 0 )
					{
						//*** Update server ***
						listItemStatusResponse =
							SpWebServiceUtil.updateContacts(
								httpClient,
								site,
								site.url,
								listId,
								modifiedItems);
						
						//*** Log response ***
						if( !listItemStatusResponse.call.isSuccessful() )
						{
							// A failed request marks the entry failed, but the outer loop moves on
							// to the next window; the rows of this window stay dirty and are sent
							// again on a later run.
							syncedContactsStore.setLastSyncFailed(
								itemId,
								siteId, listId,
								1);
							
							AppLog.error(
								site.id, listId,
								201,
								itemId,
								String.format(
									"Error updating server for account = %s: %s",
									account.toString(),
									listItemStatusResponse.call));
						}
						else
						{
							AppLog.info(
								siteId, listId,
								201,
								itemId,
								modifiedItems.size() + " contacts updated on the server." );
							
							syncedContactsStore.setLastSyncFailed(
								itemId,
								siteId, listId,
								0);
							
							//*** Save new server ids ***
							List< ItemStatus > serverItems = listItemStatusResponse.items;
							
							//*** Ensure response size matches client items ***
							int nResults = serverItems.size();
							// Results are paired with items by position, so a count mismatch
							// writes nothing back and every row of the window stays dirty for a
							// later run.
							if( nResults != modifiedItems.size() )
							{
								AppLog.error(
									siteId, listId,
									201,
									itemId,
									String.format(
										"Error: Number of results does not match. nResults = %d, nUpdatedItems = %d",
										nResults,
										modifiedItems.size() ) );
							}
							else
							{
								//*** Match up server results with modified items ***
								int nItemIndex = 0;
								// The i-th status belongs to the i-th item sent, the same order in
								// which modifiedItems was built.
								for( RawContactInfo modifiedItem : modifiedItems )
								{
									ItemStatus serverItem = serverItems.get(nItemIndex);
									
									long serverItemId = modifiedItem.rawContactId;
									
									//*** Parse error code ***
									int errorValue = -1;
									
									try
									{
										// Drops the two-character prefix and reads the rest as
										// hex, so "0x0" gives 0. A null or too-short code, or
										// non-hex digits, throw and leave -1, which is treated as
										// an error.
										errorValue = Integer.parseInt(serverItem.errorCode.substring(2), 16);
									}
									catch( NumberFormatException nfe )
									{
										nfe.printStackTrace();
									}
									catch( Exception e )
									{
										e.printStackTrace();
									}
									
									//*** Check the error code ***
									if( errorValue != 0 )
									{
										// A rejected item is only logged; its row stays dirty and
										// is resent on the next run.
										AppLog.error(
											siteId, listId,
											201,
											itemId,
											String.format(
												"Error: updating account = %s, client raw contact id = %d, errorCode = %s",
												account.toString(),
												modifiedItem.rawContactId,
												serverItem.errorCode));
									}
									else
									{
										String serverId = serverItems.get(nItemIndex).itemId;
										String modifiedTime = serverItems.get(nItemIndex).modified;
										
										// For inserts and edits the server's id and modified time
										// are stored and DIRTY cleared, so the row drops out of
										// getDirtyContacts.
										if( modifiedItem.updateType == 0
											|| modifiedItem.updateType == 2 )
										{
											//*** Check server id and modified time ***
											if( !StringUtils.isEmpty(serverId)
													&& !StringUtils.isEmpty(modifiedTime) )
											{
												// Both values are required; if either is empty the
												// row is left dirty and will be uploaded again.
												ContentValues values = new ContentValues();
												values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type);
												values.put(ContactsContract.RawContacts.ACCOUNT_NAME, account.name);
												// Only a new row needs its SOURCE_ID; an edited row
												// already carries it.
												if( modifiedItem.updateType == 0 )
													values.put(ContactsContract.RawContacts.SOURCE_ID, serverId);
												// Storing the server's modified time means the next
												// server read finds this item not newer than SYNC1,
												// so the device does not download its own change
												// back.
												values.put(ContactsContract.RawContacts.SYNC1, modifiedTime);
												// Cleared through the sync-adapter URI, which the
												// provider does not treat as a user edit, so this
												// write does not set DIRTY again.
												values.put(ContactsContract.RawContacts.DIRTY, "0");
												
												appContext.getContentResolver().update(
													withSyncAdapterFlag(ContactsContract.RawContacts.CONTENT_URI, true),
													values,
													String.format("%s = ?", ContactsContract.RawContacts._ID),
													new String[] { String.valueOf(modifiedItem.rawContactId) });
											}
											else
												AppLog.error(
													siteId, listId,
													201,
													itemId,
													"id or modified time is empty");
										}
										// A delete the server took: the deleted raw contact goes.
										else if( modifiedItem.updateType == 1 )
											deleteRawContacts(appContext.getContentResolver(), Collections.singletonList(modifiedItem.rawContactId));
									}
								
									++nItemIndex;
								}
							}
						}
					}
					
					// Moves the window: with 45 dirty items the windows are 0-19, 20-39 and 40-44,
					// since 40 + min(20, 5) - 1 = 44; then firstItemIndex is 45 and the outer loop
					// ends.
					firstItemIndex = lastItemIndex + 1;
					lastItemIndex = firstItemIndex + Math.min(batchSize, clientItems.size() - firstItemIndex) - 1;
				}
			}
		}
		catch( Exception e )
		{
			// Any exception from the steps above, including those from the server helpers, is
			// logged and marks the entry failed.
			e.printStackTrace();
			AppLog.error(
				siteId, listId,
				201,
				itemId,
				String.format(
					"*** Error: %s ***",
					e.getMessage() ) );
			
			syncedContactsStore.setLastSyncFailed(
				itemId,
				siteId, listId,
				1);
		}
	}
	
	/**
	 * Pairs a device raw contact id with the server item that should overwrite it; built during
	 * the page split in onPerformSync and read only by updateLocalContacts.
	 */
	private static class
	PendingUpdate
	{
		public long
		rawContactId;
		
		public ContactItem
		contact;
		
		public
		PendingUpdate(long rawContactId, ContactItem contact)
		{
			this.rawContactId = rawContactId;
			this.contact = contact;
		}
	}
	
	/**
	 * Brings existing raw contacts in line with their server items. For each one it reads all data
	 * rows, queues an update for each known row whose value differs, then queues inserts for kinds
	 * the contact lacks; everything goes in one provider batch. Returns the number of contacts
	 * processed, or 0 if the batch throws.
	 */
	public int
	updateLocalContacts(
		String accountName,
		List<PendingUpdate> contactItemsToUpdate,
		Context context)
	{
		// Null or empty input returns 0, which onPerformSync does not treat as a failure because
		// it only checks 0 against a non-empty list.
		if( contactItemsToUpdate == null
			|| contactItemsToUpdate.size() <= 0 )
			return 0;
		
		int nUpdates = 0;
		
		ArrayList<ContentProviderOperation> operationList =
			new ArrayList<ContentProviderOperation>();
		
		for( PendingUpdate pendingUpdate : contactItemsToUpdate )
		{
			ContactItem contactItem = pendingUpdate.contact;
			
			// Each flag records that the raw contact already has a row of that kind, so the insert
			// step after the cursor loop only adds missing kinds.
			boolean hasCellPhone = false;
			boolean hasWorkPhone = false;
			boolean hasHomePhone = false;
			boolean hasEmail = false;
			boolean hasOrganization = false;
			boolean hasPostalAddress = false;
			boolean hasNote = false;
			
			long rawContactId = pendingUpdate.rawContactId;
			
			String cellPhone = contactItem.cellPhone;
			String workPhone = contactItem.workPhone;
			String homePhone = contactItem.homePhone;
			String email = contactItem.email;
			String company = contactItem.company;
			String title = contactItem.jobTitle;
			String street = contactItem.street;
			String city = contactItem.city;
			String countryCode = contactItem.country;
			String state = contactItem.state;
			String zip = contactItem.zip;
			
			String notes = contactItem.notes;
			
			//*** Get existing rows ***
			Cursor c1 = context.getContentResolver().query(
				DataQuery.contentUri,
				DataQuery.projection,
				ContactsContract.Data.RAW_CONTACT_ID + "=?",
				new String[] { String.valueOf(rawContactId) },
				null);
			
			// The cursor holds every data row of this raw contact in the shared DataQuery
			// projection, whose column meaning depends on each row's mimetype.
			try
			{
				while(c1.moveToNext())
				{
					long rowId = c1.getLong(DataQuery.COLUMN_ID);
					String mimetype = c1.getString(DataQuery.COLUMN_MIMETYPE);
					Uri uri = ContentUris.withAppendedId(
						ContactsContract.Data.CONTENT_URI,
						rowId);
					
					if( mimetype.equals(StructuredName.CONTENT_ITEM_TYPE) )
					{
						String displayName = c1.getString(DataQuery.COLUMN_DISPLAY_NAME);
						String dbValue = null;
						// Same name rule as insertContacts: first and last name joined by a space,
						// or the last name alone when the first is empty, so "Ann" and "Lee" give
						// "Ann Lee". Only DISPLAY_NAME is written.
						if( StringUtils.isEmpty(contactItem.firstName) )
							dbValue = contactItem.lastName;
						else
							dbValue = contactItem.firstName + " " + contactItem.lastName;
						if( !StringUtils.equals(displayName, dbValue) )
							operationList.add(ContentProviderOperation.newUpdate(
								withSyncAdapterFlag(uri, true))
								.withValue(StructuredName.DISPLAY_NAME, dbValue)
								.build());
					}
					else if( mimetype.equals(Phone.CONTENT_ITEM_TYPE) )
					{
						int phoneType = c1.getInt(DataQuery.COLUMN_PHONE_TYPE);
						String phone = c1.getString(DataQuery.COLUMN_PHONE_NUMBER);
						
						// Only mobile, work and home numbers are synced; rows of other types are
						// left alone. Several rows of one type are each set to the same server
						// value.
						if( phoneType == Phone.TYPE_MOBILE )
						{
							updatePhoneOperation(
								operationList, uri, cellPhone, phone, phoneType);
							hasCellPhone = true;
						}
						else if( phoneType == Phone.TYPE_WORK )
						{
							updatePhoneOperation(
								operationList, uri, workPhone, phone, phoneType);
							hasWorkPhone = true;
						}
						else if( phoneType == Phone.TYPE_HOME )
						{
							updatePhoneOperation(
								operationList, uri, homePhone, phone, phoneType);
							hasHomePhone = true;
						}
					}
					else if( mimetype.equals(Email.CONTENT_ITEM_TYPE) )
					{
						// Every email row is compared with the single server email.
						String dbEmail = c1.getString(DataQuery.COLUMN_DATA_1);
						updateEmailOperation(
							operationList, uri, email, dbEmail);
						hasEmail = true;
					}
					else if( mimetype.equals(Organization.CONTENT_ITEM_TYPE) )
					{
						String dbCompany = c1.getString(DataQuery.COLUMN_COMPANY);
						String dbTitle = c1.getString(DataQuery.COLUMN_TITLE);
						updateOrganizationOperation(
							operationList, uri, company, dbCompany, title, dbTitle);
						hasOrganization = true;
					}
					else if( mimetype.equals(StructuredPostal.CONTENT_ITEM_TYPE) )
					{
						String dbStreet =
							c1.getString(DataQuery.COLUMN_ADDRESS);
						String dbCity =
							c1.getString(DataQuery.COLUMN_CITY);
						String dbState =
							c1.getString(DataQuery.COLUMN_REGION);
						String dbCountryCode =
							c1.getString(DataQuery.COLUMN_COUNTRY);
						String dbZip =
							c1.getString(DataQuery.COLUMN_POSTAL_CODE);
						
						updateAddressOperation(
							operationList, uri, street, dbStreet, city, dbCity,
							state, dbState, countryCode, dbCountryCode, zip, dbZip);
						hasPostalAddress = true;							
					}
					else if( mimetype.equals(Note.CONTENT_ITEM_TYPE) )
					{
						String notes2 = c1.getString(DataQuery.COLUMN_NOTES);
						updateNoteOperation(
							operationList, uri, notes, notes2);
						hasNote = true;
					}
				}
			}
			finally
			{
				c1.close();
			}
			
			//*** Add new rows ***
			if( !hasCellPhone )
				addPhoneForRawContact(
					operationList, rawContactId, cellPhone, Phone.TYPE_MOBILE);
			
			// Each kind missing on the device, the mobile number above included, gets a row only
			// when the server value is non-empty; a kind that already exists is updated even to an
			// empty string.
			if( !hasWorkPhone )
				addPhoneForRawContact(
					operationList, rawContactId, workPhone, Phone.TYPE_WORK);
			
			if( !hasHomePhone )
				addPhoneForRawContact(
					operationList, rawContactId, homePhone, Phone.TYPE_HOME);
			
			if( !hasEmail )
				addEmailForRawContact(
					operationList, rawContactId, email);
			
			if( !hasOrganization )
				addOrganizationForRawContact(
					operationList, rawContactId, company, title);
			
			if( !hasPostalAddress )
				addPostalAddressForRawContact(
					operationList, rawContactId, street, city, state, countryCode, zip);
			
			if( !hasNote )
				addNoteForRawContact(
					operationList, rawContactId, notes);
			
			// Counted whether or not any operation was queued for this contact.
			++nUpdates;
		}
		
		//*** Bulk insert all ***
		try
		{
			// One batch for every contact in the list, so a failure anywhere in it makes the
			// method return 0 for the whole list.
			context.getContentResolver().applyBatch(
				ContactsContract.AUTHORITY, operationList);
			
			return nUpdates;
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Looks up the raw contact linked to a server id: SOURCE_ID equal to the id as text, within
	 * the given account's name and type. Returns the first match's _ID, or 0 when there is none or
	 * the query returns no cursor; callers treat only positive values as found.
	 */
	private long
	findRawContactId(
		ContentResolver contentResolver,
		Account account,
		long serverId)
	{
		long rawId = 0;
		
		Cursor c = contentResolver.query(
			ContactsContract.RawContacts.CONTENT_URI,
			new String[] { ContactsContract.RawContacts._ID },
			ContactsContract.RawContacts.SOURCE_ID + "=? AND "
				+ ContactsContract.RawContacts.ACCOUNT_NAME + " = ? "
				+ " AND "
				+ ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? ",
			new String[] { String.valueOf(serverId), account.name, account.type },
			null);
		
		try
		{
			if( c != null )
			{
				if(c.moveToFirst())
				{
					rawId = c.getLong(0);
				}
			}
		}
		finally
		{
			if(c != null)
				c.close();
		}
		
		return rawId;
	}
	
	/**
	 * Creates a raw contact for each new server item with its name row and any non-empty phone,
	 * email, organization, address and note rows, all in one provider batch. Returns the number of
	 * items, or 0 if the batch throws.
	 */
	public int
	insertContacts(
		String accountName,
		List<ContactItem> contactItems,
		Context context)
	{
		if( contactItems == null
			|| contactItems.size() <= 0 )
			return 0;
		
		int nInserts = 0;
		
		ArrayList<ContentProviderOperation> operationList =
			new ArrayList<ContentProviderOperation>();
		
		for( ContactItem contactItem : contactItems )
		{
			String displayName = null;
			if( StringUtils.isEmpty(contactItem.firstName) )
				displayName = contactItem.lastName;
			else
				displayName = contactItem.firstName + " " + contactItem.lastName;
			
			String cellPhone = contactItem.cellPhone;
			String workPhone = contactItem.workPhone;
			String homePhone = contactItem.homePhone;
			String email = contactItem.email;
			String company = contactItem.company;
			String title = contactItem.jobTitle;
			String street = contactItem.street;
			String city = contactItem.city;
			String countryCode = contactItem.country;
			String state = contactItem.state;
			String zip = contactItem.zip;
			
			String notes = contactItem.notes;
			
			// Index of this contact's raw-contact insert in the batch; its data rows
			// back-reference it to get the new _ID. If the first contact queued 4 operations
			// (indexes 0-3), the second contact's raw contact is operation 4.
			int rawContactInsertIndex = operationList.size();
			// The account type is the literal that getDirtyContacts filters on; SOURCE_ID links
			// the row to its server item for later lookups, and SYNC1 records the item's modified
			// time for the newer-than check on later server reads.
			operationList.add(
				ContentProviderOperation.newInsert(
					withSyncAdapterFlag(ContactsContract.RawContacts.CONTENT_URI, true))
					.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.evravex.spconnect.contacts")
					.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
					.withValue(ContactsContract.RawContacts.SOURCE_ID, contactItem.id)
					.withValue(ContactsContract.RawContacts.SYNC1, contactItem.modified)
					.build());
			
			// The name row is always added, even when the computed display name is empty.
			operationList.add(
				ContentProviderOperation.newInsert(
					withSyncAdapterFlag(ContactsContract.Data.CONTENT_URI, true))
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
					.withValue(StructuredName.DISPLAY_NAME, displayName)
					.build());
			
			// Each helper adds its row only when it has a non-empty value, so a contact can end up
			// with just its name row.
			addPhoneOperation(
				operationList, rawContactInsertIndex, cellPhone, Phone.TYPE_MOBILE);
			addPhoneOperation(
				operationList, rawContactInsertIndex, workPhone, Phone.TYPE_WORK);
			addPhoneOperation(
				operationList, rawContactInsertIndex, homePhone, Phone.TYPE_HOME);
			addEmailOperation(
				operationList, rawContactInsertIndex, email);
			addOrganizationOperation(
				operationList, rawContactInsertIndex, company, title);
			addPostalAddressOperation(
				operationList, rawContactInsertIndex, street, city, state, countryCode, zip);
			addNoteOperation(
				operationList, rawContactInsertIndex, notes);
			
			++nInserts;
		}
		
		//*** Bulk insert all ***
		try
		{
			context.getContentResolver().applyBatch(
				ContactsContract.AUTHORITY, operationList);
			
			return nInserts;
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Deletes the given raw contacts in one batch and returns the total row count the provider
	 * reports. Null or empty input returns 0; any exception is printed and also gives 0, since
	 * counting happens only after the batch succeeds.
	 */
	private int
	deleteRawContacts(
		ContentResolver cr,
		List<Long> deletedLocalContactIds)
	{
		int nDeletedFromClient = 0;
		
		if( deletedLocalContactIds == null )
			return nDeletedFromClient;
		

		try
		{
			if( deletedLocalContactIds.size() <= 0 )
				return nDeletedFromClient;
			
			ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
			
			for( long localId : deletedLocalContactIds )
			{
				// With the sync-adapter flag the provider removes the raw contact outright instead
				// of only marking it DELETED for a later sync.
				operationList.add(ContentProviderOperation.newDelete(
					withSyncAdapterFlag(
						ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, localId),
						true))
						.build());
			}
			
			ContentProviderResult[] results = cr.applyBatch(ContactsContract.AUTHORITY, operationList);
			if( results.length <= 0 )
				return nDeletedFromClient;
				
			for( int i = 0; i < results.length; ++i )
			{
				nDeletedFromClient += results[i].count.intValue();
			}
		}
		catch( SecurityException e )
		{
			e.printStackTrace();
		}
		catch( OperationApplicationException e )
		{
			e.printStackTrace();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
		return nDeletedFromClient;
	}
	
	/**
	 * Insert-path note row, back-referenced to the raw contact created earlier in the same batch;
	 * skipped for an empty note.
	 */
	private void
	addNoteOperation(ArrayList<ContentProviderOperation> operationList, int rawContactInsertIndex, String notes)
	{
		if(!StringUtils.isEmpty(notes))
		{
			operationList.add(
				ContentProviderOperation.newInsert(
					withSyncAdapterFlag( ContactsContract.Data.CONTENT_URI, true) )
					.withValueBackReference(
						ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(
						ContactsContract.Data.MIMETYPE,
						Note.CONTENT_ITEM_TYPE)
					.withValue(Note.NOTE, notes)
					.build()
					);
		}
	}
	
	/**
	 * Adds an organization row when either company or title is set, writing only the non-empty
	 * columns.
	 */
	private void
	addOrganizationOperation(ArrayList<ContentProviderOperation> operationList, int rawContactInsertIndex, String company, String title)
	{
		if(!StringUtils.isEmpty(company)
			|| !StringUtils.isEmpty(title) )
		{
			ContentProviderOperation.Builder builder =
				ContentProviderOperation.newInsert(
					withSyncAdapterFlag( ContactsContract.Data.CONTENT_URI, true) )
					.withValueBackReference(
						ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(
						ContactsContract.Data.MIMETYPE,
						Organization.CONTENT_ITEM_TYPE);
			
			if( !StringUtils.isEmpty(company) )
				builder.withValue(Organization.COMPANY, company);
			if( !StringUtils.isEmpty(title) )
				builder.withValue(Organization.TITLE, title);
			
			operationList.add(builder.build());
		}
	}
	
	/**
	 * Email rows are always typed as work email, on insert as well as on update.
	 */
	private void
	addEmailOperation(ArrayList<ContentProviderOperation> operationList, int rawContactInsertIndex, String email)
	{
		if(!StringUtils.isEmpty(email))
		{
			operationList.add(
				ContentProviderOperation.newInsert(
					withSyncAdapterFlag( ContactsContract.Data.CONTENT_URI, true) )
					.withValueBackReference(
						ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(
						ContactsContract.Data.MIMETYPE,
						Email.CONTENT_ITEM_TYPE)
					.withValue(Email.DATA, email)
					.withValue(Email.TYPE, Email.TYPE_WORK)
					.build()
					);
		}
	}
	
	/**
	 * Adds one work-typed postal row when any address part is set; empty parts are left unset
	 * rather than stored as empty strings.
	 */
	private void
	addPostalAddressOperation(ArrayList<ContentProviderOperation> operationList, int rawContactInsertIndex, String street, String city, String state, String country, String zip)
	{
		if(   !StringUtils.isEmpty(street)
			|| !StringUtils.isEmpty(city)
			|| !StringUtils.isEmpty(state)
			|| !StringUtils.isEmpty(country)
			|| !StringUtils.isEmpty(zip) )
		{
			ContentProviderOperation.Builder builder =
				ContentProviderOperation.newInsert(
					withSyncAdapterFlag( ContactsContract.Data.CONTENT_URI, true) )
					.withValueBackReference(
						ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							StructuredPostal.CONTENT_ITEM_TYPE)
					.withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_WORK);
			
			if( !StringUtils.isEmpty(street) )
				builder.withValue(StructuredPostal.STREET, street);
			if( !StringUtils.isEmpty(city) )
				builder.withValue(StructuredPostal.CITY, city);
			if( !StringUtils.isEmpty(state) )
				builder.withValue(StructuredPostal.REGION, state);
			if( !StringUtils.isEmpty(country) )
				builder.withValue(StructuredPostal.COUNTRY, country);
			if( !StringUtils.isEmpty(zip) )
				builder.withValue(StructuredPostal.POSTCODE, zip);
			
			operationList.add(builder.build());
		}
	}
		
	/**
	 * One phone row of the given type per non-empty number.
	 */
	private void
	addPhoneOperation(ArrayList<ContentProviderOperation> operationList, int rawContactInsertIndex, String phone, int phoneType)
	{
		if(!StringUtils.isEmpty(phone))
		{
			operationList.add(
				ContentProviderOperation.newInsert(
					withSyncAdapterFlag( ContactsContract.Data.CONTENT_URI, true) )
					.withValueBackReference(
						ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(
						ContactsContract.Data.MIMETYPE,
						Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.NUMBER, phone)
					.withValue(Phone.TYPE, phoneType)
					.build()
					);
		}
	}
	
	/**
	 * Update-path helpers share a rule: a null server value becomes an empty string, then an
	 * update is queued only if it differs from the device value. A null device value also differs
	 * from that empty string, and an emptied field is written as an empty string, keeping the row.
	 */
	private void
	updateNoteOperation(ArrayList<ContentProviderOperation> operationList, Uri uri, String notes, String notes2)
	{
		if(notes == null)
			notes = "";
		
		if(!StringUtils.equals(notes, notes2))
		{
			// For a note row DATA1 is the note text.
			operationList.add(
				ContentProviderOperation.newUpdate(
					withSyncAdapterFlag(uri, true))
					.withValue(ContactsContract.Data.DATA1, notes)
					.build());
		}
	}
	
	/**
	 * Writes only the organization columns that changed, in a single operation for the row.
	 */
	private void
	updateOrganizationOperation(ArrayList<ContentProviderOperation> operationList, Uri uri, String company, String company2, String title, String title2)
	{
		if(company == null)
			company = "";
		if(title == null)
			title = "";
		
		if(!StringUtils.equals(company, company2)
			|| !StringUtils.equals(title, title2) )
		{
			ContentProviderOperation.Builder builder =
				ContentProviderOperation.newUpdate(
					withSyncAdapterFlag(uri, true));
			
			if(!StringUtils.equals(company, company2))
				builder.withValue(Organization.COMPANY, company);
			if(!StringUtils.equals(title, title2))
				builder.withValue(Organization.TITLE, title);
			
			operationList.add(builder.build());
		}
	}
	
	/**
	 * DATA1 and DATA2 of a phone row are the number and its type; the type is written back with
	 * the same value it was matched on.
	 */
	private void
	updatePhoneOperation(ArrayList<ContentProviderOperation> operationList, Uri uri, String phone, String phone2, int phoneType)
	{
		if(phone == null)
			phone = "";
		
		if(!StringUtils.equals(phone, phone2))
		{
			operationList.add(
				ContentProviderOperation.newUpdate(
					withSyncAdapterFlag(uri, true))
					.withValue(ContactsContract.Data.DATA1, phone)
					.withValue(ContactsContract.Data.DATA2, phoneType)
					.build());
		}
	}
	
	/**
	 * Rewrites the address and sets the type to work in the same operation.
	 */
	private void
	updateEmailOperation(ArrayList<ContentProviderOperation> operationList, Uri uri, String email, String email2)
	{
		if(email == null)
			email = "";
		
		if(!StringUtils.equals(email, email2))
		{
			operationList.add(
				ContentProviderOperation.newUpdate(
					withSyncAdapterFlag(uri, true))
					.withValue(ContactsContract.Data.DATA1, email)
					.withValue(ContactsContract.Data.DATA2, Email.TYPE_WORK)
					.build());
		}
	}
	
	/**
	 * Compares each address part separately and writes only the parts that changed, at most one
	 * operation per postal row.
	 */
	private void
	updateAddressOperation(ArrayList<ContentProviderOperation> operationList, Uri uri, String street, String street2, String city, String city2, String state, String state2, String country, String country2, String zip, String zip2)
	{
		if(street == null)
			street = "";
		if(city == null)
			city = "";
		if(state == null)
			state = "";
		if(country == null)
			country = "";
		if(zip == null)
			zip = "";
		
		if(!StringUtils.equals(street, street2)
			|| !StringUtils.equals(city, city2)
			|| !StringUtils.equals(state, state2)
			|| !StringUtils.equals(country, country2)
			|| !StringUtils.equals(zip, zip2) )
		{
			ContentProviderOperation.Builder builder =
				ContentProviderOperation.newUpdate(
					withSyncAdapterFlag(uri, true));
			
			if(!StringUtils.equals(street, street2))
				builder.withValue(StructuredPostal.STREET, street);
			if(!StringUtils.equals(city, city2))
				builder.withValue(StructuredPostal.CITY, city);
			if(!StringUtils.equals(state, state2))
				builder.withValue(StructuredPostal.REGION, state);
			if(!StringUtils.equals(country, country2))
				builder.withValue(StructuredPostal.COUNTRY, country);
			if(!StringUtils.equals(zip, zip2))
				builder.withValue(StructuredPostal.POSTCODE, zip);
			
			operationList.add(builder.build());
		}
	}
	
	/**
	 * Variants for an existing raw contact: same rules as the insert-path helpers, but
	 * RAW_CONTACT_ID is the known id instead of a back-reference, because no raw contact is
	 * inserted in this batch.
	 */
	private void
	addPhoneForRawContact(ArrayList<ContentProviderOperation> operationList, long rawContactId, String phone, int phoneType)
	{
		if(!StringUtils.isEmpty(phone))
		{
			operationList.add(
				ContentProviderOperation.newInsert(
					withSyncAdapterFlag( ContactsContract.Data.CONTENT_URI, true) )
					.withValue(
						ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
					.withValue(
						ContactsContract.Data.MIMETYPE,
						Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.NUMBER, phone)
					.withValue(Phone.TYPE, phoneType)
					.build()
					);
		}
	}
	
	private void
	addEmailForRawContact(ArrayList<ContentProviderOperation> operationList, long rawContactId, String email)
	{
		if(!StringUtils.isEmpty(email))
		{
			operationList.add(
				ContentProviderOperation.newInsert(
					withSyncAdapterFlag( ContactsContract.Data.CONTENT_URI, true) )
					.withValue(
						ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
					.withValue(
						ContactsContract.Data.MIMETYPE,
						Email.CONTENT_ITEM_TYPE)
					.withValue(Email.DATA, email)
					.withValue(Email.TYPE, Email.TYPE_WORK)
					.build()
					);
		}
	}
	
	private void
	addOrganizationForRawContact(ArrayList<ContentProviderOperation> operationList, long rawContactId, String company, String title)
	{
		if(!StringUtils.isEmpty(company)
			|| !StringUtils.isEmpty(title) )
		{
			ContentProviderOperation.Builder builder =
				ContentProviderOperation.newInsert(
					withSyncAdapterFlag( ContactsContract.Data.CONTENT_URI, true) )
					.withValue(
						ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
					.withValue(
						ContactsContract.Data.MIMETYPE,
						Organization.CONTENT_ITEM_TYPE);
			
			if( !StringUtils.isEmpty(company) )
				builder.withValue(Organization.COMPANY, company);
			if( !StringUtils.isEmpty(title) )
				builder.withValue(Organization.TITLE, title);
			
			operationList.add(builder.build());
		}
	}
	
	private void
	addNoteForRawContact(ArrayList<ContentProviderOperation> operationList, long rawContactId, String notes)
	{
		if(!StringUtils.isEmpty(notes))
		{
			operationList.add(
				ContentProviderOperation.newInsert(
					withSyncAdapterFlag( ContactsContract.Data.CONTENT_URI, true) )
					.withValue(
						ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
					.withValue(
						ContactsContract.Data.MIMETYPE,
						Note.CONTENT_ITEM_TYPE)
					.withValue(Note.NOTE, notes)
					.build()
					);
		}
	}
	
	private void
	addPostalAddressForRawContact(ArrayList<ContentProviderOperation> operationList, long rawContactId, String street, String city, String state, String country, String zip)
	{
		if(   !StringUtils.isEmpty(street)
			|| !StringUtils.isEmpty(city)
			|| !StringUtils.isEmpty(state)
			|| !StringUtils.isEmpty(country)
			|| !StringUtils.isEmpty(zip) )
		{
			ContentProviderOperation.Builder builder =
				ContentProviderOperation.newInsert(
					withSyncAdapterFlag( ContactsContract.Data.CONTENT_URI, true) )
					.withValue(
						ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							StructuredPostal.CONTENT_ITEM_TYPE)
					.withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_WORK);
			
			if( !StringUtils.isEmpty(street) )
				builder.withValue(StructuredPostal.STREET, street);
			if( !StringUtils.isEmpty(city) )
				builder.withValue(StructuredPostal.CITY, city);
			if( !StringUtils.isEmpty(state) )
				builder.withValue(StructuredPostal.REGION, state);
			if( !StringUtils.isEmpty(country) )
				builder.withValue(StructuredPostal.COUNTRY, country);
			if( !StringUtils.isEmpty(zip) )
				builder.withValue(StructuredPostal.POSTCODE, zip);
			
			operationList.add(builder.build());
		}
	}
	
	/**
	 * Marks a provider URI as coming from the sync adapter, so the provider does not set DIRTY on
	 * changed rows and applies deletes outright. Every call in this class passes true.
	 */
	private Uri
	withSyncAdapterFlag(Uri uri, boolean isSyncAdapter)
	{
		if( !isSyncAdapter )
			return uri;
		
		return uri.buildUpon()
			.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
			.build();
	}
	
    /**
     * Collects raw contacts of this account that need uploading: deleted rows become records built
     * by createDeleted from their ids alone, other dirty rows are read in full by readContact.
     */
    public List<ContactRecord>
    getDirtyContacts(Context context, Account account)
    {
        Log.i(
        	"ContactsSyncAdapter",
        	String.format(
        		"getDirtyContacts(account) = " + account ) );
        
       List<ContactRecord> dirtyContacts = new ArrayList<ContactRecord>();

        // Only dirty rows with the literal account type used by insertContacts and with this
        // account name are returned; deleted rows appear only if they are also dirty.
        Cursor c1 = context.getContentResolver().query(
            RawContactsQuery.contentUri,
            RawContactsQuery.projection,
            RawContacts.DIRTY + "=1 AND " + RawContacts.ACCOUNT_TYPE + "='" + "com.evravex.spconnect.contacts" + "'" + " AND " + RawContacts.ACCOUNT_NAME + "=?",
            new String[] {account.name},
            null
        );

        try
        {
            while( c1.moveToNext() )
            {
                long contactId = c1.getLong(RawContactsQuery.COLUMN_ID);
                long serverId = c1.getLong(RawContactsQuery.COLUMN_SERVER_ID);
                // DIRTY and DELETED are read as text and compared with "1".
                boolean isDirty = "1".equals(c1.getString(RawContactsQuery.COLUMN_DIRTY));
                boolean isDeleted = "1".equals(c1.getString(RawContactsQuery.COLUMN_DELETED));
                long rawVersion = c1.getLong(RawContactsQuery.COLUMN_VERSION);

                Log.i("ContactsSyncAdapter", "Dirty Contact: " + Long.toString(contactId));
                Log.i("ContactsSyncAdapter", "Contact Version: " + Long.toString(rawVersion));

                // Deletion is checked first so a deleted row is never read through readContact.
                if( isDeleted )
                {
                    Log.i("ContactsSyncAdapter", "Contact is marked for deletion");
                    dirtyContacts.add(ContactRecord.createDeleted(contactId, serverId));
                    continue;
                }

                if( isDirty )
                {
                	ContactRecord dirtyContact = readContact(context, contactId);
                    Log.i("ContactsSyncAdapter", "Contact Name: " + dirtyContact.getDisplayName());
                    dirtyContacts.add(dirtyContact);
                }
            }
        }
        finally
        {
            if(c1 != null)
                c1.close();
        }

        return dirtyContacts;
    }

    /**
     * Raw-contact query used by getDirtyContacts; the COLUMN_ constants are positions in
     * projection and must move with it.
     */
    public static final class RawContactsQuery
    {
        /**
         * Queried with the sync-adapter flag, matching the URIs used for writes.
         */
        public static final Uri contentUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
            .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
            .build();
        public static final String[] projection =
    		new String[] {
	            RawContacts._ID,
	            RawContacts.SOURCE_ID,
	            RawContacts.DIRTY,
	            RawContacts.DELETED,
	            RawContacts.VERSION };
        public static final int COLUMN_ID = 0;
        public static final int COLUMN_SERVER_ID = 1;
        public static final int COLUMN_DIRTY = 2;
        public static final int COLUMN_DELETED = 3;
        public static final int COLUMN_VERSION = 4;
    }

    /**
     * Builds one ContactRecord from all data rows of a raw contact in a single pass, picking
     * values by mimetype; when several rows share a kind or phone type, the last row read wins.
     */
    private ContactRecord readContact(Context context, long rawContactId)
    {
        Cursor c1 = context.getContentResolver().query(
            DataQuery.contentUri,
            DataQuery.projection,
            Data.RAW_CONTACT_ID + "=?",
            new String[] {String.valueOf(rawContactId)},
            null
        );

        String displayName = null;
        String firstName = null;
        String lastName = null;
        String workEmail = null;
        String cellPhone = null;
        String workPhone = null;
        String homePhone = null;
        String company = null;
        String title = null;
        String address = null;
        String city = null;
        String region = null;
        String postalCode = null;
        String country = null;
        String notes = null;

        // Stays -1 when no row carries a positive SOURCE_ID, as for a contact created on the
        // device and never uploaded, which the upload loop then sends as new.
        long serverId = -1;

        try
        {
            while(c1.moveToNext())
            {
                long rowId = c1.getLong(DataQuery.COLUMN_ID);
                String mimetype = c1.getString(DataQuery.COLUMN_MIMETYPE);

                // SOURCE_ID belongs to the owning raw contact, so any of its data rows can supply
                // it.
                long dataServerId = c1.getLong(DataQuery.COLUMN_SERVER_RAW_ID);
                if( dataServerId > 0 )
                	serverId = dataServerId;

                Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, rowId);

                if( mimetype.equals(StructuredName.CONTENT_ITEM_TYPE) )
                {
                    lastName = c1.getString(DataQuery.COLUMN_FAMILY_NAME);
                    firstName = c1.getString(DataQuery.COLUMN_GIVEN_NAME);
                    displayName = c1.getString(DataQuery.COLUMN_DISPLAY_NAME);
                }
                else if( mimetype.equals(Phone.CONTENT_ITEM_TYPE) )
                {
                	int phoneType = c1.getInt(DataQuery.COLUMN_PHONE_TYPE);
                	if( phoneType == Phone.TYPE_MOBILE )
                		cellPhone = c1.getString(DataQuery.COLUMN_PHONE_NUMBER);
                	else if( phoneType == Phone.TYPE_HOME )
                		homePhone = c1.getString(DataQuery.COLUMN_PHONE_NUMBER);
                	else if( phoneType == Phone.TYPE_WORK )
                		workPhone = c1.getString(DataQuery.COLUMN_PHONE_NUMBER);
                }
                else if( mimetype.equals(Email.CONTENT_ITEM_TYPE) )
                {
                    workEmail = c1.getString(DataQuery.COLUMN_DATA_1);
                }
                else if( mimetype.equals(Organization.CONTENT_ITEM_TYPE) )
                {
                	company = c1.getString(DataQuery.COLUMN_COMPANY);
                	title = c1.getString(DataQuery.COLUMN_TITLE);
                }
                else if( mimetype.equals(StructuredPostal.CONTENT_ITEM_TYPE) )
                {
                	address = c1.getString(DataQuery.COLUMN_ADDRESS);
                	city = c1.getString(DataQuery.COLUMN_CITY);
                	region = c1.getString(DataQuery.COLUMN_REGION);
                	postalCode = c1.getString(DataQuery.COLUMN_POSTAL_CODE);
                	country = c1.getString(DataQuery.COLUMN_COUNTRY);
                }
                else if( mimetype.equals(Note.CONTENT_ITEM_TYPE) )
                {
                	notes = c1.getString(DataQuery.COLUMN_NOTES);
                }
            }
        }
        finally
        {
            c1.close();
        }

        // isDeleted is false here; deleted rows are built by createDeleted instead.
        return ContactRecord.create(
        	displayName,
            firstName,
            lastName,
            cellPhone,
            workPhone,
            homePhone,
            workEmail,
            null,
            company,
            title,
            address,
            city,
            region,
            country,
            postalCode,
            notes,
            false,// isDeleted
            rawContactId,
            serverId);
    }

    /**
     * Data-row query shared by readContact and updateLocalContacts. The DATAn columns mean
     * different things per mimetype, so several constants share a position.
     */
    private final static class DataQuery
    {
        public final static Uri contentUri = Data.CONTENT_URI;
        public static final String[] projection = new String[]
        {
            Data._ID,
            RawContacts.SOURCE_ID,
            Data.MIMETYPE,
            Data.DATA1,
            Data.DATA2,
            Data.DATA3,
            Data.DATA4,
            Data.DATA5,
            Data.DATA6,
            Data.DATA7,
            Data.DATA8,
            Data.DATA9,
            Data.DATA10,
            Data.DATA15,
            Data.SYNC1
        };
        /**
         * Fixed positions: 0 is the row _ID, 1 the raw contact's SOURCE_ID, 2 the mimetype.
         */
        public static final int COLUMN_ID = 0;
        public static final int COLUMN_SERVER_RAW_ID = 1;
        public static final int COLUMN_MIMETYPE = 2;
        
        /**
         * Structured name: DATA1 to DATA3 at positions 3 to 5 hold display, given and family name.
         */
        public static final int COLUMN_DISPLAY_NAME = 3;
        public static final int COLUMN_GIVEN_NAME = 4;
        public static final int COLUMN_FAMILY_NAME = 5;
        
        /**
         * Phone: DATA1 at position 3 is the number, DATA2 at 4 its type.
         */
        public static final int COLUMN_PHONE_NUMBER = 3;
        public static final int COLUMN_PHONE_TYPE = 4;
        
        public static final int COLUMN_DATA_1 = 3;
        
        /**
         * Organization: company in DATA1 at position 3, title in DATA4 at 6.
         */
        public static final int COLUMN_COMPANY = 3;
        public static final int COLUMN_TITLE = 6;
        
        /**
         * Postal address: projection positions 6, 9, 10, 11 and 12 are DATA4, DATA7, DATA8, DATA9
         * and DATA10, that is street, city, region, postcode and country.
         */
        public static final int COLUMN_ADDRESS = 6;
        public static final int COLUMN_CITY = 9;
        public static final int COLUMN_REGION = 10;
        public static final int COLUMN_COUNTRY = 12;
        public static final int COLUMN_POSTAL_CODE = 11;
        
        /**
         * Note text is DATA1 at position 3.
         */
        public static final int COLUMN_NOTES = 3;
    }
}
