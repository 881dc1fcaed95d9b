/*
 * Lets the user search a site's UserInfo list by title and pick one or more people, then returns
 * them to the caller. onCreate reads the site, URL and choice mode from the launching intent. A
 * search runs a background task with id 1, while progress dialog 1 is shown. The parsed results
 * replace the people list that backs the adapter. OK gathers the checked rows into a parcelable
 * list, puts it on the same intent and sets RESULT_OK.
 */
package com.evravex.spconnect3;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class PeoplePickerActivity extends Activity implements SyncTask.TaskListener {
	private String siteUrl;
	private boolean multiChoice;
	private ListView listView;
	private EditText nameEditText;
	private TextView emptyText;
	private PeopleAdapter adapter;
	private Intent intent;
	private SiteConnection site;

	// Asynchronous task handlers
	SyncTask currentTask = null;
	Button searchButton;
	Button okButton;

	/**
	 * Backs the adapter and is indexed by the list's checked positions; it is replaced as a whole
	 * after each successful search, never changed in place.
	 */
	private List<PersonInfo> people = new ArrayList<PersonInfo>();

	public void onBtnCancelClicked(View v) {
		finish();
	}

	public void onBtnOKClicked(View v) {
		ArrayList<PersonInfo> results = new ArrayList<PersonInfo>();
		// The sparse array can hold positions whose value is false, so each value is tested before
		// its key is used as an index into people.
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		for (int i = 0; i < checked.size(); i++) {
			if (checked.valueAt(i)) {
				int pos = checked.keyAt(i);
				PersonInfo person = people.get(pos);
				results.add(person);
			}
		}
		// The result is put on the launching intent itself, so the caller also gets back the
		// extras it sent.
		intent.putParcelableArrayListExtra("people", results);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void onBtnSearchClicked(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		PeopleSearchTask task = new PeopleSearchTask(site, siteUrl, nameEditText.getText().toString());
		// Task id 1 is matched in onTaskStarted and onTaskFinished to show and remove the progress
		// dialog.
		currentTask = new SyncTask(1, this, task);
		currentTask.execute();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		intent = getIntent();
		// Each required extra is checked in turn; if the intent, site or site URL is missing, no
		// layout is set and none of the views below are set up.
		if (intent != null) {
			site = intent.getParcelableExtra("Site");
			if (site != null) {
				siteUrl = intent.getStringExtra("SiteUrl");
				if (siteUrl != null) {
					multiChoice = intent.getBooleanExtra("MultiChoice", false);
					setContentView(R.layout.people_picker);
					nameEditText = (EditText) findViewById(R.id.txtName);
					searchButton = (Button) findViewById(R.id.btnSearch);
					// Search and OK start disabled; no code in this class enables them.
					searchButton.setEnabled(false);
					okButton = (Button) findViewById(R.id.btnOK);
					okButton.setEnabled(false);

					emptyText = (TextView) findViewById(R.id.txtEmptyText);
					emptyText.setVisibility(View.GONE);
					// add a text listener which monitors changes to the edittext
					nameEditText.addTextChangedListener(new SearchTextWatcher(this));

					listView = (ListView) findViewById(R.id.listviewPeople);
					adapter = new PeopleAdapter();
					listView.setAdapter(adapter);
					// The choice mode has to match the row layouts the adapter inflates, which
					// also depend on multiChoice.
					if (multiChoice) {
						listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
					} else {
						listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
					}
					listView.setOnItemClickListener(new PeoplePickerItemClickListener(this));
				}
			}
		}
	}

	public void onTaskFinished(int which, Runnable result, Boolean cancelled) {
		// removeDialog discards the cached dialog, so the next showDialog(1) builds a new one
		// through onCreateDialog.
		if (which == 1) {
			// Dialog 1 is the progress dialog shown by onTaskStarted.
			removeDialog(1);
			showResults((PeopleSearchTask) result);
		}
	}

	private void showResults(PeopleSearchTask task) {
		// Status 1 means the task succeeded; with any other status the previous list, choices and
		// visibility stay as they were.
		if (task.status == 1) {
			people = task.people;
			// Checked positions refer to the old list, so they are cleared before the new list
			// appears.
			listView.clearChoices();
			// An empty result hides the list and shows the empty text; notification is skipped
			// then, since the hidden list is not drawn.
			if (people.size() == 0) {
				emptyText.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			} else {
				emptyText.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 1:
				dialog = new ProgressDialog(this);
				ProgressDialog dialog1 = ((ProgressDialog) dialog);
				dialog1.setMessage(getString(R.string.loading));
				dialog1.setCancelable(true);
				// The dialog is cancelable, and a cancel calls a CancelPickerListener bound to
				// this activity.
				dialog1.setOnCancelListener(new CancelPickerListener(this));
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@SuppressWarnings("deprecation")
	public void onTaskStarted(int which) {
		if (which == 1) {
			showDialog(1, null);
		}
	}

	/**
	 * Reads the outer people field directly, so reassigning that field and calling
	 * notifyDataSetChanged is enough to refresh it.
	 */
	private class PeopleAdapter extends BaseAdapter {

		public int getCount() {
			return people.size();
		}

		public Object getItem(int position) {
			return people.get(position);
		}

		public long getItemId(int position) {
			// The position doubles as the id, so ids change from one search to the next.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			PersonInfo person = people.get(position);
			// A recycled view is reused as is; both layouts are platform layouts with a text view
			// of id text1.
			if (convertView == null) {
				if (multiChoice) {
					convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_multiple_choice, null);
				} else {
					convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_single_choice, null);
				}
			}
			TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
			textView.setText(person.title);
			return convertView;
		}

	}

	public static class PeopleSearchTask extends BackgroundTask {
		private SiteConnection site;
		private String siteUrl;
		private String searchText;
		private List<PersonInfo> people;

		PeopleSearchTask(SiteConnection site, String siteUrl, String searchText) {
			this.site = site;
			this.siteUrl = siteUrl;
			this.searchText = searchText;
		}

		public void run() {
			try {
				// escape the search text so that it can't alter the query markup
				String encodedText = searchText != null ? TextUtils.htmlEncode(searchText) : null;
				// Matches rows whose Title contains the text, for example a title of Joanne Smith
				// for the text ann; a null searchText is inserted by String.format as the text
				// null.
				String whereClause = String.format("<Where><Contains><FieldRef Name='Title' /><Value Type='text'>%s</Value></Contains></Where>", encodedText);
				List<String> viewFieldList = null;
				String response = SpWebServiceUtil.getListItemsXml(site, "UserInfo", siteUrl, viewFieldList, whereClause);
				// try to convert the results into List items.
				people = parsePeople(response);
				// Set only after the request and the parse both return. parsePeople swallows its
				// own errors, so a malformed response still gives status 1 with an empty or
				// partial list.
				status = 1;
			} catch (Exception ex) {
				status = 2;
				ex.printStackTrace();
			}
		}

		private List<PersonInfo> parsePeople(String xml) {
			List<PersonInfo> people = new ArrayList<PersonInfo>();
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				// disable document type declarations and entity expansion where the parser supports it
				try {
					// A parser that does not support this feature throws
					// ParserConfigurationException, which is ignored so parsing goes on with the
					// parser's default settings.
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException ignored) {
				}
				factory.setExpandEntityReferences(false);
				DocumentBuilder db = factory.newDocumentBuilder();
				Document dom = db.parse(new InputSource(new StringReader(xml)));
				// If the first rowset data element or its ItemCount attribute is missing, an
				// exception is thrown here, caught below, and an empty list is returned.
				int itemCount = Integer.parseInt(((Element) (dom.getElementsByTagNameNS("urn:schemas-microsoft-com:rowset", "data").item(0))).getAttribute("ItemCount"));
				// Loops by the declared count rather than the number of rows. If fewer rows exist,
				// item(i) returns null, the cast row access throws, and the people added so far
				// are kept.
				for (int i = 0; i < itemCount; i++) {
					// extract all "row" elements from the returned XML document
					Element currentItem = (Element) (dom.getElementsByTagNameNS("#RowsetSchema", "row").item(i));
					String id = currentItem.getAttribute("ows_ID");
					String title = currentItem.getAttribute("ows_Title");
					String name = currentItem.getAttribute("ows_Name");
					PersonInfo person = new PersonInfo(id, name, title);
					people.add(person);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return people;
		}

	}

}
