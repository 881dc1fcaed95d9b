/*
 * Dialog for searching site users by title and returning the chosen ones to a target fragment. Its
 * arguments give the site, its URL, single or multiple choice, and a params bundle that is handed
 * back untouched. A search click runs PeopleSearchTask through SyncTask, and onTaskFinished passes
 * the finished task to showResults, which swaps in the new people list and refreshes
 * PeopleAdapter. The OK button collects checked rows by position from that list and sends them
 * with params to PeoplePickedListener before dismissing.
 */
package com.evravex.spconnect3;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class PeoplePickerDialogFragment extends android.support.v7.app.AppCompatDialogFragment
    implements SyncTask.TaskListener {

    public static interface PeoplePickedListener {

        /**
         * bundle is the "params" bundle from the dialog arguments, returned as given; the list is
         * empty when nothing was checked.
         */
        public abstract void onPeoplePicked(ArrayList<PersonInfo> list, Bundle bundle);

        public abstract void onPickCancelled();
    }

    /**
     * Search job whose results list and status are read by showResults once SyncTask reports that
     * it has finished.
     */
    public static class PeopleSearchTask extends BackgroundTask {

        private SiteConnection site;
        private List<PersonInfo> results;
        private String userName;
        private String query;

        public void run()
        {
            try
            {
                // CAML filter selecting rows whose Title field contains the query text, so "Ann"
                // matches any title with "Ann" inside it.
                String s = String.format("<Where><Contains><FieldRef Name='Title' /><Value Type='text'>%s</Value></Contains></Where>", new Object[] {
                    escapeXml(query)
                });
                // Only a failed request sets status 2; parseResults swallows its own errors, so a
                // bad response still ends with status 1 and a partial or empty list.
                results = parseResults(SpWebServiceUtil.getListItemsXml(site, "UserInfo", userName, (List)null, s));
                status = 1;
            }
            catch(Exception exception)
            {
                status = 2;
                exception.printStackTrace();
            }
        }

        // The search text is placed inside a CAML query, so markup characters must be escaped
        private static String escapeXml(String text)
        {
            // The ampersand is replaced first so that the & of later entities is not escaped
            // twice: "A&B<C" becomes "A&amp;B&lt;C". A null query stays null, and String.format
            // writes it as "null".
            if(text == null)
                return null;
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
        }

        private List<PersonInfo> parseResults(String s)
        {
            List<PersonInfo> arraylist = new ArrayList<PersonInfo>();
            try
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                try
                {
                    // Rejects any response that carries a DOCTYPE, so no entity or external DTD
                    // declared in it is expanded or loaded.
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                }
                catch(ParserConfigurationException ignored)
                {
                    // Not every platform parser supports this feature
                }
                Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(s)));
                // ItemCount on the first rowset data element sets how many rows are read. If that
                // element or attribute is missing, or the count exceeds the rows present, the
                // lookup throws and the rows gathered so far are returned.
                int j = Integer.parseInt(((Element)document.getElementsByTagNameNS("urn:schemas-microsoft-com:rowset", "data").item(0)).getAttribute("ItemCount"));
                int i = 0;
                while(i < j) 
                {
                    // Each row found by index in the RowsetSchema namespace gives a PersonInfo
                    // built from id, account name and display title, in that argument order.
                    Element element = (Element)document.getElementsByTagNameNS("#RowsetSchema", "row").item(i);
                    String id = element.getAttribute("ows_ID");
                    String title = element.getAttribute("ows_Title");
                    String name = element.getAttribute("ows_Name");
                    arraylist.add(new PersonInfo(id, name, title));
                    i++;
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            return arraylist;
        }

        PeopleSearchTask(SiteConnection siteconnection, String s, String s1)
        {
            super();
            site = siteconnection;
            userName = s;
            query = s1;
        }
    }

    private class PeopleAdapter extends BaseAdapter {

        /**
         * Every method reads the outer people field at call time, so showResults can replace the
         * list and then just notify the adapter.
         */
        public int getCount()
        {
            return people.size();
        }

        public Object getItem(int i)
        {
            return people.get(i);
        }

        public long getItemId(int i)
        {
            return (long)i;
        }

        public View getView(int i, View view, ViewGroup viewgroup)
        {
            PersonInfo personinfo = (PersonInfo)people.get(i);
            // Recycled rows keep the layout they were inflated with; multiChoice is fixed from the
            // arguments, so every row uses the same layout.
            if(view == null)
            {
                LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService("layout_inflater");
                if(multiChoice)
                    view = inflater.inflate(android.R.layout.simple_list_item_multiple_choice, null);
                else
                    view = inflater.inflate(android.R.layout.simple_list_item_single_choice, null);
            }
            ((TextView)view.findViewById(android.R.id.text1)).setText(personinfo.title);
            return view;
        }

        private PeopleAdapter()
        {
        }

    }


    /**
     * Bundle keys read in onCreate are "Site" (a parcelable SiteConnection), "SiteUrl",
     * "MultiChoice" (default false) and "params"; any target fragment must implement
     * PeoplePickedListener.
     */
    public static PeoplePickerDialogFragment newInstance(Bundle bundle)
    {
        PeoplePickerDialogFragment peoplepickerdialogfragment = new PeoplePickerDialogFragment();
        peoplepickerdialogfragment.setArguments(bundle);
        return peoplepickerdialogfragment;
    }

    public void onBtnOKClicked(View view)
    {
        ArrayList<PersonInfo> list = new ArrayList<PersonInfo>();
        // Keys are list positions and values may be false for rows that were unchecked, so only
        // true entries count: {0:true, 2:false, 3:true} yields people 0 and 3.
        SparseBooleanArray sparsebooleanarray = peopleList.getCheckedItemPositions();
        for(int i = 0; i < sparsebooleanarray.size(); i++)
            if(sparsebooleanarray.valueAt(i))
            {
                int k = sparsebooleanarray.keyAt(i);
                list.add(people.get(k));
            }

        PeoplePickedListener listener = this.listener;
        if(listener != null)
            listener.onPeoplePicked(list, params);
        // Dismisses even when no listener is set, in which case the selection is dropped.
        dismiss();
    }

    public PeoplePickerDialogFragment()
    {
        site = null;
        searchTask = null;
        // Starts with an empty list so the adapter reports zero rows before the first search.
        people = new ArrayList<PersonInfo>();
        adapter = null;
    }

    public void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);
        adapter = new PeopleAdapter();
        // peopleList is set in onCreateView(...), so this must run after the view is created.
        peopleList.setAdapter(adapter);
        // The choice mode must match the row layouts chosen in PeopleAdapter.getView; both are
        // driven by multiChoice.
        if(multiChoice)
            peopleList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        else
            peopleList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Configuration always comes from the fragment arguments, not from the saved state passed
        // in; without arguments, site stays null and multiChoice false.
        bundle = getArguments();
        if(bundle != null)
        {
            site = (SiteConnection)bundle.getParcelable("Site");
            siteUrl = bundle.getString("SiteUrl");
            multiChoice = bundle.getBoolean("MultiChoice", false);
            params = bundle.getBundle("params");
        }
        android.support.v4.app.Fragment target = getTargetFragment();
        // The cast throws ClassCastException if the target does not implement
        // PeoplePickedListener.
        if(target != null)
            listener = (PeoplePickedListener)target;
    }

    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        getDialog().setTitle(getString(com.evravex.spconnect3.R.string.select_user));
        View view = layoutinflater.inflate(com.evravex.spconnect3.R.layout.people_picker, viewgroup, false);
        nameInput = (EditText)view.findViewById(com.evravex.spconnect3.R.id.txtName);
        searchButton = (Button)view.findViewById(com.evravex.spconnect3.R.id.btnSearch);
        searchButton.setEnabled(false);
        okButton = (Button)view.findViewById(com.evravex.spconnect3.R.id.btnOK);
        okButton.setEnabled(false);
        cancelButton = (Button)view.findViewById(com.evravex.spconnect3.R.id.btnCancel);
        emptyText = (TextView)view.findViewById(com.evravex.spconnect3.R.id.txtEmptyText);
        emptyText.setVisibility(View.GONE);
        nameInput.addTextChangedListener(new NameTextWatcher(this));
        peopleList = (ListView)view.findViewById(com.evravex.spconnect3.R.id.listviewPeople);
        peopleList.setOnItemClickListener(new EnableOnItemClickListener(this));
        okButton.setOnClickListener(new CheckedItemsClickListener(this));
        cancelButton.setOnClickListener(new PeoplePickerCancelClickListener(this));
        searchButton.setOnClickListener(new PeopleSearchClickListener(this));
        return view;
    }

    @Override
    public void onTaskStarted(int i)
    {
    }

    @Override
    public void onTaskFinished(int i, Runnable runnable, Boolean flag)
    {
        // Id 1 is the id PeopleSearchClickListener gives its SyncTask; other ids are ignored.
        if(i == 1)
            showResults((PeopleSearchTask)runnable);
    }

    private void showResults(PeopleSearchTask peoplesearchtask)
    {
        // Any status other than 1 leaves the previous list and rows on screen unchanged.
        if(peoplesearchtask.status == 1)
        {
            people = peoplesearchtask.results;
            // Old checked positions point into the previous list, so they are cleared and OK is
            // disabled.
            peopleList.clearChoices();
            okButton.setEnabled(false);
            if(people.size() == 0)
            {
                emptyText.setVisibility(View.VISIBLE);
                peopleList.setVisibility(View.GONE);
            } else
            {
                emptyText.setVisibility(View.GONE);
                peopleList.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Fields without private are used by listener classes in this package; for example,
     * PeopleSearchClickListener reads site, siteUrl and nameInput and writes searchTask.
     */
    SiteConnection site;
    String siteUrl;
    Bundle params;
    ListView peopleList;
    EditText nameInput;
    Button searchButton;
    Button okButton;
    private Button cancelButton;
    SyncTask searchTask;
    List<PersonInfo> people;
    private TextView emptyText;
    private PeopleAdapter adapter;
    private boolean multiChoice;
    protected PeoplePickedListener listener;
}
