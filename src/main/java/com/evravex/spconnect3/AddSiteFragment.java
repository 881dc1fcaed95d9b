/*
 * Screen for adding or editing a site connection. onCreate takes an optional SiteConnection from
 * the "Site" argument and takes the target fragment as SiteEditCallback. onCreateView inflates the
 * form and routes both buttons through one SiteFormClickListener. onActivityCreated fills the
 * authentication spinner and copies an existing site, if there is one, into the fields. Saving
 * writes the trimmed field values into the site, creating it when none was passed, stores it
 * through SiteDatabase and leaves the screen; cancelling leaves without storing. Either path posts
 * a delayed runnable only when a target fragment was set.
 */
package com.evravex.spconnect3;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.apache.commons.lang3.StringUtils;

public class AddSiteFragment extends BaseFragment2 {

    /**
     * Null unless a target fragment was set in onCreate; both delayed notifications are skipped
     * while it is null.
     */
    protected SiteEditCallback callback;
    private EditText siteUrlEdit;
    private EditText siteNameEdit;
    private Spinner authTypeSpinner;
    /**
     * Spinner labels; their positions are the values that the authMode switch in onActivityCreated
     * selects.
     */
    private String[] authTypeNames = { "Office 365", "Office 365 Web", "Windows", "Forms", "Web Application Proxy" };
    private Button saveButton;
    private Button cancelButton;
    EditText usernameEdit;
    EditText passwordEdit;
    EditText domainEdit;
    /**
     * Null for a new site; when an existing site is passed in, onSaveClicked edits and stores this
     * same object.
     */
    SiteConnection site = null;
    /**
     * Written to the site's authMode on save; it starts at 1 and this class sets it nowhere else.
     */
    int authType = 1;

    public void onBtnCancelClicked(View view) {

        FileUtils.hideKeyboard(getActivity());

        // The runnable runs at least 100 ms later on this thread's looper, so goBack below has
        // already returned by then.
        if (callback != null)
            new Handler().postDelayed(new SiteEditCancelledRunnable(this), 100);

        goBack();
    }

    @Override
    public void onActivityCreated(Bundle saveState) {

        super.onActivityCreated(saveState);
        setHasOptionsMenu(true);

        authTypeSpinner.setOnItemSelectedListener(new AuthTypeSelectionListener(this));

        ArrayAdapter<String> adapter =
            new ArrayAdapter<String>(getActivity(),
            android.R.layout.simple_spinner_item, authTypeNames);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        authTypeSpinner.setAdapter(adapter);

        if (MyApp.isTestMode()) {
            siteNameEdit.setText("Demo");
            siteUrlEdit.setText("https://portal.example/teams/demo");
            // Test-mode prefill runs before the existing-site copy, so a passed-in site overrides
            // these values.
            authTypeSpinner.setSelection(0);
        }

        if (site != null) {
            siteNameEdit.setText(site.title);
            siteUrlEdit.setText(site.url);
            usernameEdit.setText(site.username);
            passwordEdit.setText(site.password);
            domainEdit.setText(site.domain);

            // Map the stored authentication mode to its spinner position
            switch (site.authMode) {
                // Modes -1 and 1 share position 2; any authMode not listed leaves the spinner
                // where it was, for example at the test-mode position 0.
                case -1:
                case 1:
                    authTypeSpinner.setSelection(2);
                    break;
                case 2:
                    authTypeSpinner.setSelection(3);
                    break;
                case 3:
                    authTypeSpinner.setSelection(0);
                    break;
                case 4:
                    authTypeSpinner.setSelection(1);
                    break;
                case 5:
                    authTypeSpinner.setSelection(4);
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle saveState) {

        super.onCreate(saveState);

        if (getArguments() != null) {
            site = getArguments().getParcelable("Site");
        }

        android.support.v4.app.Fragment parentActivity = getTargetFragment();
        // The target fragment must implement SiteEditCallback, or this cast throws
        // ClassCastException.
        if (parentActivity != null)
            callback = (SiteEditCallback) parentActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.add_site, container, false);

        siteNameEdit = (EditText) view.findViewById(R.id.txtSiteName);
        siteUrlEdit = (EditText) view.findViewById(R.id.txtSiteUrl);
        authTypeSpinner = (Spinner) view.findViewById(R.id.spnAuthenticationType);
        usernameEdit = (EditText) view.findViewById(R.id.txtUsername);
        passwordEdit = (EditText) view.findViewById(R.id.txtPassword);
        domainEdit = (EditText) view.findViewById(R.id.txtDomain);
        saveButton = (Button) view.findViewById(R.id.btnSave);
        cancelButton = (Button) view.findViewById(R.id.btnCancel);
        SiteFormClickListener clickListener = new SiteFormClickListener(this);
        saveButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);

        return view;
    }

    public void onSaveClicked(View view) {

        FileUtils.hideKeyboard(getActivity());

        String siteUrl = siteUrlEdit.getText().toString().trim();
        // Strips a trailing page name in any letter case, so "sites/a/Default.aspx" becomes
        // "sites/a/" and the slash before it is kept.
        if (StringUtils.endsWithIgnoreCase(siteUrl, "default.aspx")) {
            siteUrl = StringUtils.removeEndIgnoreCase(siteUrl, "default.aspx");
        }

        String siteName = siteNameEdit.getText().toString().trim();
        String username = usernameEdit.getText().toString().trim();
        String domain = domainEdit.getText().toString().trim();
        // The password is trimmed like the other fields, so spaces typed at its start or end are
        // not stored.
        String password = passwordEdit.getText().toString().trim();

        if (site == null)
            site = new SiteConnection(siteUrl, username, domain, password,
                siteName, authType);
        else {
            // Editing changes the passed-in object in place instead of building a new one, so its
            // id is kept for the calls below.
            site.url = siteUrl;
            site.username = username;
            site.domain = domain;
            site.password = password;
            site.title = siteName;
            site.authMode = authType;
        }

        // Runs for new and edited sites alike, before saveSite writes the record.
        DataManager.getInstance().deleteSiteData(site.id);
        SiteDatabase.getInstance().saveSite(site);

        if (callback != null)
            new Handler().postDelayed(new ProgressRunnable(this), 100);

        goBack();
    }

    public interface SiteEditCallback {
        public void onSiteEditCancelled();
        public void onSiteSaved(SiteConnection actSite);
    }
}
