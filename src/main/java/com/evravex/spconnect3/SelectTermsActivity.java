package com.evravex.spconnect3;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Shows the terms of a term set as an indented tree and returns the checked terms under "spTerms".
 */
public class SelectTermsActivity extends BaseActivity2 implements SyncTask.TaskListener {
    private String siteUrl, termStoreId, termSetId;
    private Intent intent;
    private ListView listView;
    private TermAdapter adapter;
    private List<Term> terms = new ArrayList<Term>();
    SyncTask loadTask = null;
    private boolean multiChoice;

    private class TermAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return terms.size();
        }

        @Override
        public Object getItem(int position) {
            return terms.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Term term = terms.get(position);
            View view = convertView;

            if (view == null) {
                // A recycled row is reused as is. This is fine because multiChoice does not change
                // after onCreate.
                if (multiChoice) {
                    view = getLayoutInflater().inflate(android.R.layout.simple_list_item_multiple_choice, null);
                }
                else {
                    view = getLayoutInflater().inflate(android.R.layout.simple_list_item_single_choice, null);
                }
            }
            TextView tv = (TextView)view.findViewById(android.R.id.text1);
            String indent = "";
            // Each depth level indents the name by four spaces, so depth 2 gives 8 leading spaces.
            for (int i = 0; i < term.depth; i++) {
                indent += "    ";
            }
            tv.setText(indent + term.name);

            return view;
        }
    }

    private static class TermNode {
        public String name;
        public Term term;
        public Map<String, TermNode> children;
    }

    /**
     * Builds a tree from each term's semicolon-separated path plus its id as the final key. Terms
     * that share a path prefix share nodes, and a repeated path and id keeps the last term.
     */
    private TermNode buildTermTree(List<Term> terms) {
        final String delimiter = ";";
        TermNode root = new TermNode();
        root.name = "Root";
        root.term = null;

        for (Term term : terms)
        {
            String[] nodes = StringUtils.split(term.path, delimiter);
            List<String> nodeList = new ArrayList<String>(Arrays.asList(nodes));
            // Adding the id as the final key gives each term its own leaf, even when two terms
            // share a name and a path.
            nodeList.add(term.id);

            TermNode node = root, child;
            String key;
            // The update step moves node down to the child found or created, so after the loop
            // node is the term's leaf.
            for (Iterator<String> it = nodeList.iterator(); it.hasNext(); node = child) {
                key = it.next();
                if (node.children == null) {
                    node.children = new HashMap<String, TermNode>();
                }

                if (node.children.containsKey(key)) {
                    child = node.children.get(key);
                } else {
                    child = new TermNode();
                    child.name = key;
                    child.children = null;
                    node.children.put(child.name, child);
                }
            }

            node.term = term;
        }

        return root;
    }

    /**
     * Depth-first flattening puts a parent before its children. Siblings come in HashMap order,
     * not server order.
     */
    private List<Term> flattenTree(TermNode root) {
        List<Term> terms = new ArrayList<Term>();

        if (root.term != null) {
            terms.add(root.term);
        }

        if (root.children != null) {
            for (Map.Entry<String, TermNode> entry : root.children.entrySet()) {
                List<Term> children = flattenTree(entry.getValue());

                if (children != null) {
                    terms.addAll(children);
                }
            }

        }

        return terms;
    }

    public void onBtnCancelClicked(View view) {
        finish();
    }

    public void onBtnOKClicked(View view) {
        List<Term> selTerms = new ArrayList<Term>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        // Only checked positions are taken. They index into terms, which must still be the list
        // the adapter shows.
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i) == true) {
                int key = checked.keyAt(i);
                selTerms.add(terms.get(key));
            }
        }

        // The cast works only because selTerms is created as an ArrayList above.
        intent.putParcelableArrayListExtra("spTerms", (ArrayList<Term>)selTerms);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        intent = getIntent();
        // All four extras are required. If any one is missing, no layout is set and nothing loads.
        if (intent != null &&
            (connection = (SiteConnection)intent.getParcelableExtra("Site")) != null &&
            (siteUrl = intent.getStringExtra("SiteUrl")) != null &&
            (termStoreId = intent.getStringExtra("TermStoreId")) != null &&
            (termSetId = intent.getStringExtra("TermSetId")) != null)
        {

            multiChoice = intent.getBooleanExtra("MultiChoice", false);

            setContentView(R.layout.select_terms_activity);

            listView = (ListView)findViewById(R.id.listviewTerms);
            adapter = new TermAdapter();
            listView.setAdapter(adapter);
            if (multiChoice) {
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            } else {
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            }

            // Term labels are requested with LCID 1033, and the early timestamp asks for the full
            // set rather than changes since a sync.
            TermLoadTask loader = new TermLoadTask(connection, siteUrl, termStoreId, termSetId, 1033, "1900-01-01T00:00:00");
            loadTask = new SyncTask(17, this, loader);
            loadTask.execute();
        }
    }

    public static class TermLoadTask extends BackgroundTask {
        private SiteConnection site;
        private List<Term> terms;
        private String siteUrl, termStoreId, termSetId;
        private int lcid;

        public TermLoadTask(SiteConnection site, String siteUrl, String termStoreId, String termSetId, int lcid, String lastSync) {
            this.site = site;
            this.siteUrl = siteUrl;
            this.termStoreId = termStoreId;
            this.termSetId = termSetId;
            this.lcid = lcid;
            this.terms = new ArrayList<Term>();
        }

        public void run() {
            try {
                // This passes its own timestamp instead of the lastSync constructor argument.
                this.terms = SpWebServiceUtil.getTermSets(site, siteUrl, termStoreId, termSetId, lcid, "1900-01-01T00:00:00", "0");
                status = 1;
            } catch (Exception ex) {
                status = 2;
                ex.printStackTrace();
            }
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 1:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.loading));
                dlg.setCancelable(true);
                dlg.setOnCancelListener(new SelectTermsCancelListener(this));
                dialog = dlg;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public void onTaskStarted(int taskId) {
        Bundle args = new Bundle();

        switch (taskId) {
            case 17:
                showDialog(1, null);
                break;
        }
    }

    @Override
    public void onTaskFinished(int taskId, Runnable task, Boolean displayed) {
        switch (taskId) {
            case 17:
                removeDialog(1);
                applyLoadResult((TermLoadTask)task);
                break;
        }
    }

    private void applyLoadResult(TermLoadTask task) {
        if (task.status == 1) {
            // terms is replaced twice, ending with the flattened tree order that getView and
            // onBtnOKClicked index into.
            terms = task.terms;
            TermNode root = buildTermTree(terms);
            terms = flattenTree(root);
            if (terms.size() > 0) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
