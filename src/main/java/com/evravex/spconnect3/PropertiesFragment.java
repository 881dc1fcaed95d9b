package com.evravex.spconnect3;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evravex.spconnect3.pickers.DatePickerFragment;
import com.evravex.spconnect3.pickers.TimePickerFragment;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDateTime;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The form of one list item or document: shows its properties, or empty ones for a new item, as
 * one row per field of the selected content type, and saves them. It also lists the item's
 * attachments, opens them, and adds and removes them when the item is saved. The screen that
 * opened it (its target, a PropertiesHost) is told when the item was saved or deleted.
 */
public class PropertiesFragment extends BaseFragment2
	implements SyncTask.TaskListener, ConfirmDialogFragment.ConfirmCallback,
		DatePickerFragment.DateSetCallback, TimePickerFragment.TimeSetCallback,
		PeoplePickerDialogFragment.PeoplePickedListener {

	public static String TAG = "PropertiesFragment";

	/**
	 * The screen that opens the form. onItemAdded comes before onItemUpdated for a new item; a
	 * host without its own handling of a deleted item reloads as after a save. The list and folder
	 * titles it gives head the form.
	 */
	public interface PropertiesHost {
		public void onItemUpdated(ListItem item);

		public default String getListTitle() {
			return "";
		}

		public default String getFolderTitle() {
			return "";
		}

		public default void onItemAdded(ListItem item) {
		}

		public default void onItemDeleted(ListItem item) {
			onItemUpdated(item);
		}
	}

	SiteConnection site;
	String siteUrl;
	ListInfo spList;
	String folderUrl;
	ListItem listItem;
	boolean readOnly;
	ArrayList<ContentType> contentTypes;
	ContentType selectedContentType;
	SyncTask currentTask;
	boolean checkinOnSave;
	boolean checkinOnExit;
	String comments;
	/**
	 * Mode 0 is the normal form. In mode 1 (a share into the list) the activity finishes after a
	 * save or check-in, and delete is not offered.
	 */
	int mode;
	PropertiesHost host;
	ViewGroup propertiesLayout;
	// the time buttons of an event's start and end, which the all-day box turns off
	int firstButtonId;
	int secondButtonId;

	/**
	 * Handed unchanged to FileOperationTask on save.
	 */
	private Bundle params;
	private String headerMessage;
	private String posButtonText;
	private LocalDateTime eventDate;
	private boolean allDayEvent;
	/**
	 * The content URIs shared in. They are copied once into the temp folder as new attachments.
	 */
	private ArrayList<Uri> copyToUris;

	private View rootView;
	private Spinner contentTypeSpinner;
	private AttachmentAdapter attachmentAdapter;

	// the input of each field shown, by internal name; date fields also have a time button
	private Map<String, View> fieldViews = new LinkedHashMap<String, View>();
	private Map<String, View> timeViews = new HashMap<String, View>();
	// the choices of the lookup fields, filled by task 19, and their ids by label
	private Map<String, ArrayList<ChoiceItemsDialogFragment.ChoiceItem>> lookupChoices = new HashMap<String, ArrayList<ChoiceItemsDialogFragment.ChoiceItem>>();
	private Map<String, HashMap<String, String>> lookupValues = new HashMap<String, HashMap<String, String>>();

	// the attachments shown: the item's own, and the local files to attach when it is saved;
	// and those to remove then
	private ArrayList<String> attachments = new ArrayList<String>();
	private ArrayList<String> newAttachments = new ArrayList<String>();
	private ArrayList<String> removedAttachments = new ArrayList<String>();
	/**
	 * The position in attachments of the row whose menu was opened; it is -1 until a menu opens.
	 */
	private int contextAttachment = -1;

	/**
	 * The server's copy of the saved item, or listItem when the response had none; this is what
	 * the host receives.
	 */
	private ListItem savedItem;
	/**
	 * Kept for openFile when task 2 ends; only the value 2 opens the file.
	 */
	private int downloadPostTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle b = getArguments();
		site = (SiteConnection) b.getParcelable("Site");
		siteUrl = b.getString("SiteUrl");
		spList = (ListInfo) b.getParcelable("SPList");
		folderUrl = b.getString("FolderUrl");
		listItem = (ListItem) b.getParcelable("ListItem");
		contentTypes = b.getParcelableArrayList("ContentTypes");
		// Kept non-null so that the spinner, the form and saving can loop over it without checks.
		if (contentTypes == null) {
			contentTypes = new ArrayList<ContentType>();
		}
		readOnly = b.getBoolean("Readonly", false);
		checkinOnSave = b.getBoolean("CheckinOnSave", false);
		checkinOnExit = b.getBoolean("CheckinOnExit", false);
		comments = b.getString("Comments");
		mode = b.getInt("mode");
		headerMessage = b.getString("HeaderMessage");
		posButtonText = b.getString("PosButtonText");
		params = b.getBundle("Params");
		copyToUris = b.getParcelableArrayList("CopyToUri");
		eventDate = (LocalDateTime) b.getSerializable("EventDate");
		allDayEvent = b.getBoolean("AllDayEvent", false);

		// The content type asked for, else the item's, else the first one.
		String contentTypeId = b.getString("ContentTypeID");
		if (StringUtils.isEmpty(contentTypeId) && listItem != null) {
			contentTypeId = listItem.contentTypeId;
		}
		for (ContentType type : contentTypes) {
			// The first match wins, and ids are compared ignoring case.
			if (selectedContentType == null && StringUtils.equalsIgnoreCase(type.contentTypeId, contentTypeId)) {
				selectedContentType = type;
			}
		}
		// With no content types at all, selectedContentType stays null, and the form then shows
		// and saves nothing.
		if (selectedContentType == null && contentTypes.size() > 0) {
			selectedContentType = contentTypes.get(0);
		}

		// A target that is not a PropertiesHost is never told about saves or deletes.
		if (getTargetFragment() instanceof PropertiesHost) {
			host = (PropertiesHost) getTargetFragment();
		}

		// When editing, the rows work on a copy, so listItem.attachments is unchanged until a
		// save.
		if (listItem != null && listItem.attachments != null) {
			// Read-only, the list shown is the item's own, as FileSelectClickListener reads it.
			attachments = readOnly ? listItem.attachments : new ArrayList<String>(listItem.attachments);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.properties_fragment, container, false);
		propertiesLayout = (ViewGroup) rootView.findViewById(R.id.layoutProperties);

		TextView headerView = (TextView) rootView.findViewById(R.id.txtHeaderMessage);
		if (!StringUtils.isEmpty(headerMessage)) {
			headerView.setText(headerMessage);
			headerView.setVisibility(View.VISIBLE);
		}

		// The content type can be chosen only when there are several and the form can be edited.
		contentTypeSpinner = (Spinner) rootView.findViewById(R.id.spnContentType);
		if (contentTypes.size() > 1 && !readOnly) {
			ArrayList<String> names = new ArrayList<String>();
			for (ContentType type : contentTypes) {
				names.add(type.name);
			}
			ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, names);
			typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			contentTypeSpinner.setAdapter(typeAdapter);
			// The index is never -1 here: selectedContentType was taken from this same non-empty
			// list.
			contentTypeSpinner.setSelection(contentTypes.indexOf(selectedContentType), false);
			contentTypeSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(this));
		}
		else {
			rootView.findViewById(R.id.layoutContentType).setVisibility(View.GONE);
		}

		Button saveButton = (Button) rootView.findViewById(R.id.btnSave);
		Button deleteButton = (Button) rootView.findViewById(R.id.btnDelete);
		Button cancelButton = (Button) rootView.findViewById(R.id.btnCancel);
		Button addButton = (Button) rootView.findViewById(R.id.btnAddAttachment);
		cancelButton.setOnClickListener(new ActionButtonListener(this));
		if (readOnly) {
			cancelButton.setText(R.string.close);
			saveButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			addButton.setVisibility(View.GONE);
		}
		else {
			if (!StringUtils.isEmpty(posButtonText)) {
				saveButton.setText(posButtonText);
			}
			saveButton.setOnClickListener(new SavePropertiesClickListener(this));
			addButton.setOnClickListener(new NavigateClickListener(this));
			// Only an existing item can be deleted, and not while it is being shared into the list.
			if (listItem != null && mode == 0) {
				deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle args = new Bundle();
						args.putParcelable("list_item", listItem);
						// Dialog 3 asks for confirmation. onConfirmed with request code 3 then
						// starts delete task 11.
						createDialog(3, args, 3);
					}
				});
			}
			else {
				deleteButton.setVisibility(View.GONE);
			}
		}

		// Files are attached to list items only; documents and discussions have none.
		boolean hasAttachments = spList.baseTemplate != 1 && spList.templateId != 108
				&& (listItem == null || listItem.getNumericId() != 3);
		// A read-only form with no attachments has nothing to show or add, so the section is
		// hidden.
		if (!hasAttachments || (readOnly && attachments.size() == 0)) {
			rootView.findViewById(R.id.layoutAttachments).setVisibility(View.GONE);
		}
		ListView attachmentsList = (ListView) rootView.findViewById(R.id.listAttachments);
		// The adapter wraps the attachments list itself, so adding to or removing from it needs
		// only notifyDataSetChanged.
		attachmentAdapter = new AttachmentAdapter(getActivity(), attachments);
		attachmentsList.setAdapter(attachmentAdapter);
		attachmentsList.setOnItemClickListener(new FileSelectClickListener(this));

		return rootView;
	}

	@Override
	public void onContentCreated(Bundle savedInstanceState) {
		// Files shared into the list become attachments of the new item, copied to the temp
		// folder, which the form empties when it is left.
		if (copyToUris != null && newAttachments.size() == 0) {
			for (Uri uri : copyToUris) {
				try {
					File file = new File(MyApp.getTempDir(), FileUtils.getFileNameFromUri(getActivity(), uri));
					InputStream in = getActivity().getContentResolver().openInputStream(uri);
					org.apache.commons.io.FileUtils.copyInputStreamToFile(in, file);
					newAttachments.add(file.getAbsolutePath());
					attachments.add(file.getAbsolutePath());
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			attachmentAdapter.notifyDataSetChanged();
		}
		displayProperties();
	}

	@Override
	public String getTitle() {
		// The host's list title wins; an empty one (the default) falls back to the list's own
		// title.
		String title = host != null ? host.getListTitle() : null;
		return !StringUtils.isEmpty(title) ? title : spList.title;
	}

	@Override
	public String getSubtitle() {
		String folder = host != null ? host.getFolderTitle() : null;
		// Never null: a missing host or an empty folder title gives an empty subtitle.
		return StringUtils.defaultString(folder);
	}

	//region The form

	/**
	 * Builds one row per field of the selected content type: its name, and an input by field
	 * type. Hidden and computed fields are left out, read-only ones shown as text.
	 */
	void displayProperties() {
		// The form is rebuilt from scratch on every call, so the view maps and both all-day button
		// ids are reset first.
		propertiesLayout.removeAllViews();
		fieldViews.clear();
		timeViews.clear();
		firstButtonId = 0;
		secondButtonId = 0;
		// Also stops once detached, since every view needs the activity as its context.
		if (selectedContentType == null || getActivity() == null) {
			return;
		}

		CheckBox allDayBox = null;
		ArrayList<ListFieldInfo> lookupFields = new ArrayList<ListFieldInfo>();
		// The rows follow the iteration order of fields.
		for (ListFieldInfo field : selectedContentType.fields.values()) {
			String type = StringUtils.defaultString(field.type);
			// These types get no row. Saving reads only fields that have a view, so these are
			// never sent.
			if (field.hidden || type.equals("Computed") || type.equals("Counter") || type.equals("ContentTypeId")
					|| type.equals("Guid") || type.equals("Recurrence") || type.equals("Attachments")) {
				continue;
			}
			String value = initialValue(field);
			// Read-only fields get no fieldViews entry, so their values are never sent back.
			if (field.readonly) {
				// A new item has no values in its read-only fields yet.
				if (listItem != null) {
					addLabel(field);
					TextView textView = new TextView(getActivity());
					textView.setText(displayText(field, value));
					propertiesLayout.addView(textView);
				}
				continue;
			}

			addLabel(field);
			View input;
			if (type.equals("DateTime")) {
				input = addDateInputs(field, value);
			}
			else if (type.equals("Boolean") || type.equals("AllDayEvent")) {
				CheckBox checkBox = new CheckBox(getActivity());
				// A stored boolean is "1" or "TRUE" in any case; anything else, null included, is
				// unchecked.
				checkBox.setChecked(StringUtils.equals(value, "1") || StringUtils.equalsIgnoreCase(value, "TRUE"));
				if (type.equals("AllDayEvent")) {
					checkBox.setText(R.string.all_day);
					checkBox.setOnClickListener(new CheckBoxToggleListener(this));
					allDayBox = checkBox;
				}
				input = checkBox;
			}
			else if (type.equals("Choice") || type.equals("MultiChoice")) {
				Button button = newPickerButton(field);
				ArrayList<StringPairParcelable> selection = new ArrayList<StringPairParcelable>();
				// For example, ";#Red;#Blue;#" gives two entries.
				for (String choice : splitValues(value)) {
					selection.add(new StringPairParcelable(choice));
				}
				button.setTag(selection);
				button.setText(joinLabels(selection));
				// The button id travels to the dialog and back, so onConfirmed can find this
				// button again.
				button.setOnClickListener(new ValuePickerClickListener(this, type.equals("Choice"), button.getId(), type,
						field.name, field.fillInChoice, field.choices));
				input = button;
			}
			else if (type.equals("Lookup") || type.equals("LookupMulti")) {
				Button button = newPickerButton(field);
				ArrayList<ChoiceItemsDialogFragment.ChoiceItem> choices = new ArrayList<ChoiceItemsDialogFragment.ChoiceItem>();
				HashMap<String, String> values = new HashMap<String, String>();
				// These stay the same objects when task 19 fills them in place, so the listener
				// already holds the loaded choices.
				lookupChoices.put(field.name, choices);
				lookupValues.put(field.name, values);
				lookupFields.add(field);
				// The selection lives in the listener's bundle, which is also the button's tag.
				Bundle lookupParams = new Bundle();
				ArrayList<StringPairParcelable> selection = idValuePairs(value);
				for (StringPairParcelable pair : selection) {
					// Maps label to id: "1;#Alice" gives Alice to 1.
					values.put(pair.value, pair.key);
				}
				lookupParams.putParcelableArrayList("selection", selection);
				button.setTag(lookupParams);
				button.setText(joinLabels(selection));
				button.setOnClickListener(new LookupPickerClickListener(this, lookupParams, type.equals("Lookup"), button.getId(),
						type, field.name, values, choices));
				input = button;
			}
			else if (type.equals("TaxonomyFieldType") || type.equals("TaxonomyFieldTypeMulti")) {
				Button button = newPickerButton(field);
				// The dialog's options are the button's tag; the terms, once loaded, are kept in
				// their params.
				Bundle termParams = new Bundle();
				termParams.putInt("view_id", button.getId());
				termParams.putString("field_type", type);
				termParams.putString("field_name", field.name);
				ArrayList<StringPairParcelable> selection = new ArrayList<StringPairParcelable>();
				// A term value is label|id. For example, "-1;#Sales|t1" gives the label Sales with
				// the id t1.
				for (StringPairParcelable pair : idValuePairs(value)) {
					selection.add(new StringPairParcelable(StringUtils.substringAfter(pair.value, "|"),
							StringUtils.substringBefore(pair.value, "|")));
				}
				Bundle options = new Bundle();
				options.putBundle("params", termParams);
				options.putString("title", getString(R.string.select_value));
				options.putInt("selection_mode", type.equals("TaxonomyFieldType") ? 0 : 1);
				options.putBoolean("fill_in_choice", false);
				// Empty here. When task 17 ends, the loaded terms fill "choices" and the params'
				// "terms", and then dialog 23 opens.
				options.putParcelableArrayList("choices", new ArrayList<ChoiceItemsDialogFragment.ChoiceItem>());
				options.putParcelableArrayList("selection", selection);
				button.setTag(options);
				button.setText(joinLabels(selection));
				button.setOnClickListener(new TermsClickListener(this, termParams, options, field.taxTermStoreId, field.taxTermSetId));
				input = button;
			}
			else if (type.equals("User") || type.equals("UserMulti")) {
				Button button = newPickerButton(field);
				ArrayList<PersonInfo> people = new ArrayList<PersonInfo>();
				for (StringPairParcelable pair : idValuePairs(value)) {
					// People built from a stored value have only an id and a title.
					people.add(new PersonInfo(pair.key, null, pair.value));
				}
				button.setTag(people);
				button.setText(joinPeople(people));
				final boolean multiChoice = type.equals("UserMulti");
				final String fieldName = field.name;
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle pickParams = new Bundle();
						pickParams.putInt("view_id", v.getId());
						pickParams.putString("field_name", fieldName);
						Bundle args = new Bundle();
						args.putParcelable("Site", site);
						args.putString("SiteUrl", siteUrl);
						args.putBoolean("MultiChoice", multiChoice);
						args.putBundle("params", pickParams);
						// Dialog 24 answers through onPeoplePicked, which finds this button by
						// view_id.
						createDialog(24, args, 24);
					}
				});
				input = button;
			}
			else {
				EditText editText = new EditText(getActivity());
				if (type.equals("Number") || type.equals("Currency") || type.equals("Integer")) {
					// Only the keyboard is numeric; the text itself is not checked here.
					editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
				}
				else if (type.equals("Note")) {
					editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
					editText.setMinLines(3);
				}
				else {
					editText.setInputType(InputType.TYPE_CLASS_TEXT);
				}
				editText.setText(editText(field, value));
				input = editText;
			}

			// Picker buttons and date rows are already in the layout, so only text boxes and check
			// boxes are added here.
			if (input.getParent() == null) {
				propertiesLayout.addView(input);
			}
			// The time buttons are not in fieldViews, so addDateInputs sets their state itself.
			input.setEnabled(!readOnly);
			fieldViews.put(field.name, input);
		}

		// An all-day event has no times.
		if (allDayBox != null && allDayBox.isChecked()) {
			new CheckBoxToggleListener(this).onClick(allDayBox);
		}

		// Only an editable form loads lookup choices; read-only buttons are disabled and need
		// none.
		if (lookupFields.size() > 0 && !readOnly) {
			new SyncTask(19, this, new LookupLoadTask(site, siteUrl, lookupFields)).execute();
		}
	}

	private void addLabel(ListFieldInfo field) {
		TextView label = new TextView(getActivity());
		// Required fields only get a trailing asterisk; saving does not check them.
		label.setText(field.required ? field.displayName + " *" : field.displayName);
		label.setPadding(0, 16, 0, 0);
		propertiesLayout.addView(label);
	}

	private Button newPickerButton(ListFieldInfo field) {
		Button button = new Button(getActivity());
		// A unique id, so that a dialog's answer carrying view_id finds this button again.
		button.setId(View.generateViewId());
		button.setHint(R.string.select_value);
		button.setAllCaps(false);
		propertiesLayout.addView(button);
		return button;
	}

	/**
	 * A date button, and a time button unless the field holds a date only; each button's tag is
	 * the Bundle the pickers read ("date_component", "time_component").
	 */
	private View addDateInputs(ListFieldInfo field, String value) {
		LocalDateTime date = null;
		if (!StringUtils.isEmpty(value)) {
			// An unparsable value leaves the date empty instead of failing the form.
			try {
				date = new LocalDateTime(FileUtils.parseDate(value));
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		ViewGroup row = new LinearLayout(getActivity());
		propertiesLayout.addView(row);

		Button dateButton = new Button(getActivity());
		dateButton.setId(View.generateViewId());
		dateButton.setHint(R.string.pick_date);
		Bundle dateTag = new Bundle();
		dateTag.putString("field_name", field.name);
		if (date != null) {
			dateTag.putSerializable("date_component", date);
			dateButton.setText(FileUtils.formatDate(date.toDate(), true));
		}
		dateButton.setTag(dateTag);
		dateButton.setOnClickListener(new DatePickerClickListener(this));
		row.addView(dateButton);

		if (!StringUtils.equalsIgnoreCase(field.format, "DateOnly")) {
			// With no date yet, the time defaults to an hour from now. It counts only once a date
			// is picked, since an empty date saves as "".
			LocalDateTime time = date != null ? date : FileUtils.addHours(new LocalDateTime(), 1);
			Button timeButton = new Button(getActivity());
			timeButton.setId(View.generateViewId());
			Bundle timeTag = new Bundle();
			timeTag.putString("field_name", field.name);
			timeTag.putSerializable("time_component", time);
			timeButton.setTag(timeTag);
			timeButton.setText(formatTime(time));
			timeButton.setOnClickListener(new TimePickerClickListener(this));
			timeButton.setEnabled(!readOnly);
			row.addView(timeButton);
			timeViews.put(field.name, timeButton);
			if (StringUtils.equals(field.fieldId, ContentTypeIds.contentTypeA)) {
				firstButtonId = timeButton.getId();
			}
			else if (StringUtils.equals(field.fieldId, ContentTypeIds.contentTypeB)) {
				secondButtonId = timeButton.getId();
			}
		}
		// The date button is the field's input; fieldValue reaches the time button through
		// timeViews.
		return dateButton;
	}

	/**
	 * The raw value of the field: the item's, or for a new item the field's default (an event
	 * opened from the calendar starts at the time it was opened for, and ends an hour later).
	 */
	private String initialValue(ListFieldInfo field) {
		if (listItem != null) {
			FieldValue fieldValue = listItem.fieldValues != null ? listItem.fieldValues.get(field.name) : null;
			// An existing item shows only its own values and never defaults; a missing value is
			// null.
			return fieldValue != null ? fieldValue.value : null;
		}
		if (eventDate != null && StringUtils.equals(field.fieldId, ContentTypeIds.contentTypeA)) {
			return FileUtils.formatDate(eventDate.toDate());
		}
		if (eventDate != null && StringUtils.equals(field.fieldId, ContentTypeIds.contentTypeB)) {
			return FileUtils.formatDate(eventDate.plusHours(1).toDate());
		}
		if (StringUtils.equals(field.type, "AllDayEvent")) {
			return allDayEvent ? "1" : "0";
		}
		if (StringUtils.equals(field.type, "DateTime") && StringUtils.equalsIgnoreCase(field.defaultValue, "[today]")) {
			// "[today]" becomes today at midnight, so 9:30 gives 00:00 of the same day.
			return FileUtils.formatDate(new LocalDateTime().withTime(0, 0, 0, 0).toDate());
		}
		return field.defaultValue;
	}

	/**
	 * A value as the text box shows it: numbers without grouping (percentages as such), rich text
	 * without its markup, a file name without the id before it.
	 */
	private String editText(ListFieldInfo field, String value) {
		if (StringUtils.isEmpty(value)) {
			return "";
		}
		try {
			if (StringUtils.equals(field.type, "Number") || StringUtils.equals(field.type, "Currency")) {
				// decimals is -1 when the field sets none.
				return DocumentUtils.formatDecimal(value, field.decimals != null ? field.decimals : -1, field.percentage);
			}
			if (field.richText) {
				// Only the text survives, so "<div>Hi</div>" gives "Hi", and saving sends that
				// plain text back.
				return Html.fromHtml(value).toString().trim();
			}
			if (StringUtils.equals(field.type, "File") && value.contains(";#")) {
				// For example, "12;#Report.docx" gives "Report.docx".
				return StringUtils.substringAfter(value, ";#");
			}
		}
		catch (Exception ex) {
			// A value that cannot be formatted is shown raw.
			ex.printStackTrace();
		}
		return value;
	}

	/**
	 * A read-only value as text, formatted as the list screens format it.
	 */
	private String displayText(ListFieldInfo field, String value) {
		if (StringUtils.isEmpty(value)) {
			return "";
		}
		try {
			if (StringUtils.equals(field.type, "DateTime")) {
				return FileUtils.formatDate(value, StringUtils.equalsIgnoreCase(field.format, "DateOnly"));
			}
			if (Arrays.asList(ListItem.lookupFieldTypes).contains(field.type)) {
				return DocumentUtils.joinChoiceLabels(value);
			}
			if (StringUtils.equals(field.type, "MultiChoice")) {
				return DocumentUtils.joinChoiceValues(value);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		// Anything else is shown as the text box would show it.
		return editText(field, value);
	}

	/**
	 * The parts of a ";#" separated value, e.g. ";#A;#B;#" gives A and B.
	 */
	private static List<String> splitValues(String value) {
		ArrayList<String> parts = new ArrayList<String>();
		if (value != null) {
			// Empty tokens from leading, trailing or doubled separators are dropped.
			for (String part : StringUtils.splitByWholeSeparatorPreserveAllTokens(value, ";#")) {
				if (!StringUtils.isEmpty(part)) {
					parts.add(part);
				}
			}
		}
		return parts;
	}

	/**
	 * The (id, label) pairs of a lookup value, e.g. "1;#Alice;#2;#Bob".
	 */
	private static ArrayList<StringPairParcelable> idValuePairs(String value) {
		ArrayList<StringPairParcelable> pairs = new ArrayList<StringPairParcelable>();
		if (value != null) {
			String[] parts = StringUtils.splitByWholeSeparatorPreserveAllTokens(value, ";#");
			// Reads two parts at a time. A trailing odd part and pairs with an empty label are
			// skipped, so "1;#;#2;#Bob" gives only (2, Bob).
			for (int i = 0; i + 1 < parts.length; i += 2) {
				if (!StringUtils.isEmpty(parts[i + 1])) {
					pairs.add(new StringPairParcelable(parts[i], parts[i + 1]));
				}
			}
		}
		return pairs;
	}

	private static String joinLabels(List<StringPairParcelable> selection) {
		ArrayList<String> labels = new ArrayList<String>();
		if (selection != null) {
			for (StringPairParcelable pair : selection) {
				labels.add(pair.value);
			}
		}
		return StringUtils.join(labels, "; ");
	}

	private static String joinPeople(List<PersonInfo> people) {
		ArrayList<String> names = new ArrayList<String>();
		for (PersonInfo person : people) {
			names.add(person.title);
		}
		return StringUtils.join(names, "; ");
	}

	private static String formatTime(LocalDateTime time) {
		// Short style in the device locale, e.g. 14:05 or 2:05 PM.
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(time.toDate());
	}

	@Override
	public void onDateChosen(LocalDateTime newDate, Bundle params, int requestCode) {
		// If the form was rebuilt since the picker opened, the button is gone and the choice is
		// dropped.
		Button button = (Button) propertiesLayout.findViewById(params.getInt("view_id"));
		if (button != null) {
			((Bundle) button.getTag()).putSerializable("date_component", newDate);
			button.setText(FileUtils.formatDate(newDate.toDate(), true));
		}
	}

	@Override
	public void onTimeChosen(LocalDateTime newTime, Bundle params, int requestCode) {
		Button button = (Button) propertiesLayout.findViewById(params.getInt("view_id"));
		if (button != null) {
			((Bundle) button.getTag()).putSerializable("time_component", newTime);
			button.setText(formatTime(newTime));
		}
	}

	@Override
	public void onPeoplePicked(ArrayList<PersonInfo> list, Bundle params) {
		Button button = (Button) propertiesLayout.findViewById(params.getInt("view_id"));
		if (button != null) {
			// The whole tag is replaced with the picked list, which fieldValue reads as the
			// field's people.
			button.setTag(list);
			button.setText(joinPeople(list));
		}
	}

	@Override
	public void onPickCancelled() {
	}

	//endregion

	//region Saving

	/**
	 * Collects the values of the fields shown and saves them with FileOperationTask (task 10),
	 * a new item or an update, with the files to attach and the attachments to remove; a
	 * check-in follows when asked.
	 */
	void saveProperties() {
		if (selectedContentType == null) {
			return;
		}
		// The all-day state is read first because the start and end values depend on it, whatever
		// order the fields come in.
		boolean allDay = false;
		for (ListFieldInfo field : selectedContentType.fields.values()) {
			View view = fieldViews.get(field.name);
			if (StringUtils.equals(field.type, "AllDayEvent") && view instanceof CheckBox) {
				allDay = ((CheckBox) view).isChecked();
			}
		}

		HashMap<String, String> fields = new HashMap<String, String>();
		for (ListFieldInfo field : selectedContentType.fields.values()) {
			View view = fieldViews.get(field.name);
			if (view != null) {
				fields.put(field.name, fieldValue(field, view, allDay));
				// A term is saved in the field's hidden note field as "label|id".
				if (StringUtils.startsWith(field.type, "TaxonomyFieldType") && !StringUtils.isEmpty(field.taxHiddenFieldName)) {
					ArrayList<String> terms = new ArrayList<String>();
					for (StringPairParcelable pair : termSelection(view)) {
						terms.add(pair.value + "|" + pair.key);
					}
					fields.put(field.taxHiddenFieldName, StringUtils.join(terms, ";"));
				}
			}
		}
		// ContentType is sent for a new item, or when the type was changed in the spinner.
		if (listItem == null || !StringUtils.equalsIgnoreCase(listItem.contentTypeId, selectedContentType.contentTypeId)) {
			fields.put("ContentType", selectedContentType.name);
		}

		if (listItem == null && ContentType.folderKind(selectedContentType.contentTypeId) != 0) {
			// A new folder is made by its object type and its name.
			fields.put("FSObjType", "1");
			// The name is FileLeafRef if given, else Title.
			fields.put("BaseName", StringUtils.defaultIfEmpty(fields.get("FileLeafRef"), fields.get("Title")));
		}

		// Operation 0 adds a new item; 1 updates the item with itemId.
		int operation = listItem == null ? 0 : 1;
		String itemId = listItem != null ? listItem.itemId : null;
		FileOperationTask task = new FileOperationTask(spList, folderUrl, operation, itemId, listItem, fields, contentTypes,
				params, comments, true, checkinOnSave || checkinOnExit, removedAttachments, newAttachments, false, null);
		currentTask = new SyncTask(10, this, task);
		currentTask.execute();
	}

	/**
	 * The value of one field as the server takes it.
	 */
	private String fieldValue(ListFieldInfo field, View view, boolean allDay) {
		// The check box test comes first, so AllDayEvent and Boolean fields both give "1" or "0".
		String type = field.type;
		if (view instanceof CheckBox) {
			return ((CheckBox) view).isChecked() ? "1" : "0";
		}
		if (type.equals("DateTime")) {
			LocalDateTime date = (LocalDateTime) ((Bundle) view.getTag()).getSerializable("date_component");
			if (date == null) {
				return "";
			}
			View timeView = timeViews.get(field.name);
			LocalDateTime time = timeView != null ? (LocalDateTime) ((Bundle) timeView.getTag()).getSerializable("time_component") : null;
			// Seconds are dropped, so 14:37 on a day is saved as 14:37:00. A field without a time
			// button is saved at midnight.
			date = time != null ? date.withTime(time.getHourOfDay(), time.getMinuteOfHour(), 0, 0) : date.withTime(0, 0, 0, 0);
			// An all-day event runs from the start of its first day to the end of its last, in the
			// form the server keeps such dates.
			if (allDay && StringUtils.equals(field.fieldId, ContentTypeIds.contentTypeA)) {
				return date.withTime(0, 0, 0, 0).toString("yyyy-MM-dd'T'HH:mm:ss'Z'");
			}
			if (allDay && StringUtils.equals(field.fieldId, ContentTypeIds.contentTypeB)) {
				// The end keeps its day at 23:59. Both values carry a Z, but the local time is
				// written as it is.
				return date.withTime(23, 59, 0, 0).toString("yyyy-MM-dd'T'HH:mm:ss'Z'");
			}
			return FileUtils.formatDate(date.toDate());
		}
		if (type.equals("User") || type.equals("UserMulti")) {
			ArrayList<String> parts = new ArrayList<String>();
			for (PersonInfo person : (ArrayList<PersonInfo>) view.getTag()) {
				// For example, Alice with id 7 and Bob with id 9 give "7;#Alice;#9;#Bob".
				parts.add(person.id + ";#" + person.title);
			}
			return StringUtils.join(parts, ";#");
		}
		if (type.equals("Lookup") || type.equals("LookupMulti")) {
			ArrayList<StringPairParcelable> selection = ((Bundle) view.getTag()).getParcelableArrayList("selection");
			HashMap<String, String> ids = lookupValues.get(field.name);
			ArrayList<String> parts = new ArrayList<String>();
			for (StringPairParcelable pair : selection) {
				// The loaded id for the label wins. A label not in the loaded list keeps the id it
				// came with.
				String id = ids != null && ids.containsKey(pair.value) ? ids.get(pair.value) : pair.key;
				parts.add(id + ";#" + pair.value);
			}
			return StringUtils.join(parts, ";#");
		}
		if (type.startsWith("TaxonomyFieldType")) {
			ArrayList<String> parts = new ArrayList<String>();
			for (StringPairParcelable pair : termSelection(view)) {
				// Each term is written as "-1;#label|id", e.g. "-1;#Sales|t1".
				parts.add("-1;#" + pair.value + "|" + pair.key);
			}
			return StringUtils.join(parts, ";#");
		}
		if (type.equals("Choice") || type.equals("MultiChoice")) {
			ArrayList<String> values = new ArrayList<String>();
			for (StringPairParcelable pair : (ArrayList<StringPairParcelable>) view.getTag()) {
				values.add(pair.value);
			}
			if (type.equals("Choice")) {
				// A single choice saves its first value bare; a multi choice wraps its values,
				// giving ";#Red;#Blue;#".
				return values.size() > 0 ? values.get(0) : "";
			}
			return values.size() > 0 ? ";#" + StringUtils.join(values, ";#") + ";#" : "";
		}
		String text = ((EditText) view).getText().toString();
		if (field.percentage && !StringUtils.isEmpty(text) && (type.equals("Number") || type.equals("Currency"))) {
			try {
				// A percentage is typed as shown and saved as a fraction: 25 becomes 0.25, and
				// 12.5 becomes 0.125.
				return new BigDecimal(text).movePointLeft(2).toPlainString();
			}
			catch (NumberFormatException ex) {
				// Text that is not a number is sent as typed.
				return text;
			}
		}
		return text;
	}

	/**
	 * The chosen terms of a term button as (id, label) pairs; a term picked in the dialog gets its
	 * id from the loaded terms.
	 */
	private ArrayList<StringPairParcelable> termSelection(View view) {
		Bundle options = (Bundle) view.getTag();
		ArrayList<StringPairParcelable> selection = options.getParcelableArrayList("selection");
		ArrayList<Term> terms = options.getBundle("params").getParcelableArrayList("terms");
		ArrayList<StringPairParcelable> pairs = new ArrayList<StringPairParcelable>();
		for (StringPairParcelable pair : selection) {
			String id = pair.key;
			if (terms != null) {
				for (Term term : terms) {
					// The last loaded term with the same name wins; a label with no loaded term
					// keeps its own id.
					if (StringUtils.equals(term.name, pair.value)) {
						id = term.id;
					}
				}
			}
			pairs.add(new StringPairParcelable(id, pair.value));
		}
		return pairs;
	}

	/**
	 * Tells the host, then leaves the form (a share into the list ends the activity).
	 */
	private void onItemSaved() {
		// Read first, since a null listItem is what marks a new item.
		boolean added = listItem == null;
		if (mode == 1) {
			// After finishing the activity the host is still told.
			getActivity().finish();
		}
		else {
			finishSave();
		}
		if (host != null) {
			if (added) {
				host.onItemAdded(savedItem);
			}
			host.onItemUpdated(savedItem);
		}
	}

	/**
	 * Closes the form: the container shows the screen that opened it again.
	 */
	void finishSave() {
		FragmentManager fm = getFragmentManager();
		if (fm != null) {
			// Runs at once, before onItemSaved tells the host.
			fm.popBackStackImmediate();
		}
	}

	//endregion

	//region Attachments

	/**
	 * Lets the user pick a local file to attach (FileBrowser, dialog 17).
	 */
	void showFilePickerDialog() {
		createDialog(17, new Bundle(), 17);
	}

	/**
	 * Downloads an attachment (its URL) into dir and opens it (postTask 2); without the storage
	 * permissions they are asked for first, and the download is not retried.
	 */
	void startDownload(String fileName, File dir, boolean checkExisting, int postTask) {
		ArrayList<String> permissions = new ArrayList<String>();
		// A result of 0 is PERMISSION_GRANTED.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), "android.permission.READ_EXTERNAL_STORAGE") != 0) {
			permissions.add("android.permission.READ_EXTERNAL_STORAGE");
		}
		if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
		}
		if (permissions.size() > 0) {
			requestPermissions(permissions.toArray(new String[permissions.size()]), 0);
			return;
		}
		File file = new File(dir, FileUtils.urlToFileName(fileName));
		// With checkExisting, a file already in dir is opened without downloading it again.
		if (checkExisting && file.exists()) {
			openFile(file, postTask);
		}
		else {
			downloadPostTask = postTask;
			currentTask = new SyncTask(2, this, new FileDownloadTask(site, fileName, file, listItem, Integer.valueOf(postTask)));
			currentTask.execute();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 0) {
			for (int result : grantResults) {
				if (result != 0) {
					// One refusal is enough for the warning, which is posted instead of shown
					// inside the permission callback.
					new Handler().postDelayed(new ExternalStorageWarningRunnable(this), 100L);
					return;
				}
			}
		}
	}

	private void openFile(File file, int postTask) {
		// Any other postTask only downloads the file.
		if (postTask != 2 || getActivity() == null) {
			return;
		}
		String extension = FileUtils.getFileExtension(file.getName());
		String mimeType = FileUtils.getMimeType(extension);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), mimeType);
		// A missing MIME type, or no app to open it, gives a message naming the extension and the
		// type instead.
		if (mimeType != null && FileUtils.isIntentResolvable(getActivity(), intent)) {
			startActivity(intent);
		}
		else {
			showMessageDialog(getString(R.string.cannot_view_file_title),
					getString(R.string.no_app_open_file) + "(ext = '" + extension + "', mimetype = " + mimeType + ")");
		}
	}

	private String attachmentName(String attachment) {
		// New attachments are local paths, while the item's own are URLs, so the name is taken
		// differently.
		return newAttachments.contains(attachment) ? new File(attachment).getName() : FileUtils.urlToFileName(attachment);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v.getId() == R.id.btnContextMenu) {
			// AttachmentAdapter stored the row position in the button's tag.
			contextAttachment = (Integer) v.getTag();
			// pageIndex as the group keeps this entry apart from other fragments' menus;
			// onContextItemSelected checks it.
			menu.add(pageIndex, 40, 0, getString(R.string.remove_attachment));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() != pageIndex || item.getItemId() != 40) {
			return super.onContextItemSelected(item);
		}
		// The file is removed from the item when it is saved; one not yet attached is just dropped.
		if (contextAttachment >= 0 && contextAttachment < attachments.size()) {
			String attachment = attachments.remove(contextAttachment);
			if (!newAttachments.remove(attachment)) {
				removedAttachments.add(attachment);
			}
			attachmentAdapter.notifyDataSetChanged();
		}
		return true;
	}

	/**
	 * The attachments of the form: the file name, and in edit mode a button opening the context
	 * menu of the row.
	 */
	public class AttachmentAdapter extends ArrayAdapter<String> {
		final PropertiesFragment fragment = PropertiesFragment.this;

		AttachmentAdapter(Context context, List<String> files) {
			super(context, R.layout.attachment_row, files);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row = fragment.getActivity().getLayoutInflater().inflate(R.layout.attachment_row, parent, false);
			}
			((TextView) row.findViewById(R.id.txtFileName)).setText(attachmentName(getItem(position)));
			ImageButton menuButton = (ImageButton) row.findViewById(R.id.btnContextMenu);
			if (readOnly) {
				menuButton.setVisibility(View.GONE);
			}
			else {
				// Row views are reused, so the tag is set again for every position.
				menuButton.setTag(Integer.valueOf(position));
				menuButton.setOnClickListener(new AttachmentMenuClickListener(this));
				registerForContextMenu(menuButton);
			}
			return row;
		}
	}

	/**
	 * Reads the values a lookup field can take: the shown field of every item of its source list.
	 */
	static class LookupLoadTask extends BackgroundTask {
		private SiteConnection site;
		private String siteUrl;
		private List<ListFieldInfo> fields;
		// per field: its choices, and their ids by label
		Map<String, ArrayList<ChoiceItemsDialogFragment.ChoiceItem>> choices = new HashMap<String, ArrayList<ChoiceItemsDialogFragment.ChoiceItem>>();
		Map<String, HashMap<String, String>> ids = new HashMap<String, HashMap<String, String>>();

		LookupLoadTask(SiteConnection site, String siteUrl, List<ListFieldInfo> fields) {
			this.site = site;
			this.siteUrl = siteUrl;
			this.fields = fields;
		}

		@Override
		public void run() {
			for (ListFieldInfo field : fields) {
				// The source list's shown field, else Title.
				String showField = StringUtils.defaultIfEmpty(field.lookupSourceFieldName, "Title");
				ListItemsCall call = SpWebServiceUtil.getListItems(site, field.lookupSourceListId, 0, siteUrl, null,
						Arrays.asList(showField), null, 0, null, null, null, null, false, false, false, null);
				// A failed list sets status 2 and moves on; the fields loaded so far are still
				// delivered.
				if (!call.call.isSuccess() || call.parseResult == null) {
					status = 2;
					continue;
				}
				ArrayList<ChoiceItemsDialogFragment.ChoiceItem> fieldChoices = new ArrayList<ChoiceItemsDialogFragment.ChoiceItem>();
				HashMap<String, String> fieldIds = new HashMap<String, String>();
				for (ListItem item : call.parseResult.items) {
					String label = item.getFieldValue(showField, "");
					fieldChoices.add(new ChoiceItemsDialogFragment.ChoiceItem(item.itemId, label));
					// When labels repeat, the last item's id is kept.
					fieldIds.put(label, item.itemId);
				}
				choices.put(field.name, fieldChoices);
				ids.put(field.name, fieldIds);
			}
		}
	}

	//endregion

	//region Dialogs and tasks

	@Override
	public DialogFragment createDialog(int id, Bundle args, int requestCode) {
		String tag = Integer.toString(id);
		// Any dialog with the same id is dismissed first, so one at most is shown per id; the id
		// is also its tag.
		dismissFragment(id);
		DialogFragment dialog;
		if (id == 3) {   // confirm deletion
			dialog = ConfirmDialogFragment.newInstance(getString(R.string.delete_item), getString(R.string.confirm_file_deletion),
					getString(R.string.cancel), getString(R.string.delete), args);
		}
		else if (id == 7) {   // pick a date
			dialog = DatePickerFragment.newInstance(args.getInt("title"), (LocalDateTime) args.getSerializable("date"), args.getBundle("params"));
		}
		else if (id == 8) {   // pick a time
			dialog = TimePickerFragment.newInstance(args.getInt("title"), (LocalDateTime) args.getSerializable("date"), args.getBundle("params"));
		}
		else if (id == 17) {   // choose a local file to attach
			dialog = FileBrowser.newInstance(args);
		}
		else if (id == 23) {   // pick choices, lookup values or terms
			dialog = ChoiceItemsDialogFragment.newInstance(args.getString("title"), args.getInt("selection_mode"),
					args.getBoolean("fill_in_choice"), args.<ChoiceItemsDialogFragment.ChoiceItem>getParcelableArrayList("choices"),
					args.<StringPairParcelable>getParcelableArrayList("selection"), getString(R.string.cancel), getString(R.string.ok),
					args.getBundle("params"));
		}
		else if (id == 24) {   // pick people
			dialog = PeoplePickerDialogFragment.newInstance(args);
		}
		else {
			return super.createDialog(id, args, requestCode);
		}
		dialog.show(getFragmentManager(), tag);
		// The dialog answers onConfirmed or onDeclined with this requestCode.
		dialog.setTargetFragment(this, requestCode);
		return dialog;
	}

	@Override
	public void onDeclined(Bundle b, int requestCode) {
		if (requestCode == 0) {   // the progress dialog's cancel
			if (currentTask != null) {
				currentTask.cancel(true);
			}
		}
	}

	@Override
	public void onConfirmed(Bundle b, int requestCode) {
		// The confirming buttons of the dialogs report here.
		if (requestCode == 3) {
			// listItem is set here, since the delete button is wired only for an existing item.
			currentTask = new SyncTask(11, this, new DeleteResult(site, spList.rootFolder, siteUrl, null, listItem.itemId));
			currentTask.execute();
		}
		else if (requestCode == 17) {   // the file chosen in the file browser
			File file = (File) b.getSerializable("file");
			if (file != null) {
				newAttachments.add(file.getAbsolutePath());
				attachments.add(file.getAbsolutePath());
				attachmentAdapter.notifyDataSetChanged();
			}
		}
		else if (requestCode == 23) {
			ArrayList<StringPairParcelable> selections = b.getParcelableArrayList("selections");
			View view = propertiesLayout.findViewById(b.getInt("view_id"));
			if (view != null && selections != null) {
				// Lookup and term buttons keep their selection in a bundle, choice buttons as the tag.
				if (view.getTag() instanceof Bundle) {
					((Bundle) view.getTag()).putParcelableArrayList("selection", selections);
				}
				else {
					view.setTag(selections);
				}
				((Button) view).setText(joinLabels(selections));
			}
		}
	}

	@Override
	public void onTaskStarted(int taskId) {
		// Task 19 loads without the progress dialog.
		if (taskId == 2 || taskId == 10 || taskId == 11 || taskId == 17 || taskId == 35) {
			// The progress dialog uses request code 0, whose cancel onDeclined turns into
			// cancelling currentTask.
			createDialog(1, null, 0);
		}
	}

	@Override
	public void onTaskFinished(int taskId, Runnable task, Boolean cancelled) {
		// Task 19 is never stored in currentTask, so its end must not clear it or close the
		// progress dialog of another task.
		if (taskId != 19) {
			currentTask = null;
			dismissFragment(1);
		}
		// A cancelled task or a detached fragment updates nothing; after a save this also means
		// the host is not told.
		if (cancelled || getActivity() == null) {
			return;
		}
		if (taskId == 2) {   // attachment downloaded
			FileDownloadTask downloadTask = (FileDownloadTask) task;
			if (downloadTask.status == 1 && downloadTask.file.exists()) {
				openFile(downloadTask.file, downloadPostTask);
			}
			else {
				showMessageDialog(getString(R.string.doc_read_error),
						String.format(getString(R.string.error_retrieving_doc), downloadTask.file.getName()));
			}
		}
		else if (taskId == 10) {   // saved
			FileOperationTask saveTask = (FileOperationTask) task;
			if (saveTask.status == 1) {
				savedItem = saveTask.response != null && saveTask.response.item != null ? saveTask.response.item : listItem;
				onItemSaved();
			}
			else {
				String message = getString(R.string.save_item_error);
				SoapFault fault = saveTask.result8 != null ? saveTask.result8.soapFault : null;
				// Detail comes from the response's error first, then the SOAP fault, then the
				// exception.
				if (saveTask.response != null && !StringUtils.isEmpty(saveTask.response.errorMessage)) {
					message += "\n" + saveTask.response.errorMessage;
				}
				else if (fault != null && !StringUtils.isEmpty(fault.errorString)) {
					message += String.format("\nError code: %s\nError String: %s", fault.errorCode, fault.errorString);
				}
				else if (saveTask.error != null && !StringUtils.isEmpty(saveTask.error.getMessage())) {
					message += "\n" + saveTask.error.getMessage();
				}
				showMessageDialog(getString(R.string.save_item_error_title), message);
			}
		}
		else if (taskId == 11) {   // deleted
			if (((DeleteResult) task).response.call.isSuccess()) {
				finishSave();
				if (host != null) {
					// The host is told on a later message, after the form has been popped.
					new Handler().post(new DeferredRefreshRunnable(this));
				}
			}
			else {
				showMessageDialog((String) null, getString(R.string.delete_failed));
			}
		}
		else if (taskId == 17) {   // terms loaded: the term dialog opens with them
			SelectTermsActivity.TermLoadTask termTask = (SelectTermsActivity.TermLoadTask) task;
			Bundle options = (Bundle) termTask.result;
			ArrayList<ChoiceItemsDialogFragment.ChoiceItem> choices = new ArrayList<ChoiceItemsDialogFragment.ChoiceItem>();
			for (Term term : termTask.terms) {
				// Indent is depth minus one: depth 3 gives 2, and depth 0 or 1 give none.
				choices.add(new ChoiceItemsDialogFragment.ChoiceItem(term.id, term.name, Math.max(term.depth - 1, 0)));
			}
			options.putParcelableArrayList("choices", choices);
			options.getBundle("params").putParcelableArrayList("terms", new ArrayList<Term>(termTask.terms));
			createDialog(23, options, 23);
		}
		else if (taskId == 19) {   // lookup values loaded
			LookupLoadTask lookupTask = (LookupLoadTask) task;
			for (Map.Entry<String, ArrayList<ChoiceItemsDialogFragment.ChoiceItem>> entry : lookupTask.choices.entrySet()) {
				ArrayList<ChoiceItemsDialogFragment.ChoiceItem> choices = lookupChoices.get(entry.getKey());
				if (choices != null) {
					choices.clear();
					choices.addAll(entry.getValue());
					// Added to the maps the buttons already hold, so the pickers see the loaded
					// values.
					lookupValues.get(entry.getKey()).putAll(lookupTask.ids.get(entry.getKey()));
				}
			}
		}
		else if (taskId == 35) {   // checked in on leaving
			// This mirrors onItemSaved for a check-in on leaving, but the host gets the form's own
			// item.
			if (mode == 0) {
				finishSave();
			}
			else if (mode == 1) {
				getActivity().finish();
			}
			if (host != null) {
				host.onItemUpdated(listItem);
			}
		}
	}

	//endregion
}
