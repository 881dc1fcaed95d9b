/*
 * Activity that lets the user browse the file system and either pick an existing file or type a
 * name for a new one. onCreate presets RESULT_CANCELED, so leaving by Back or Cancel returns a
 * cancelled result. listDirectory rebuilds rowData and fileNames together at matching indexes, and
 * onListItemClick maps a tapped position back to a path through fileNames. changeDirectory
 * restores the scroll position that was saved when the user entered a subfolder. The create-file
 * panel and the select panel are alternated by showCreateView and showSelectView.
 */
package com.evravex.spconnect3;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class FileDialogActivity extends ListActivity{

/**
 * Read from the SELECTION_MODE extra; a value of 1 disables the New button, so no file name can be
 * typed.
 */
private int selectionMode = 0;

File selectedFile;

String currentPath = "/";

private TextView pathView;

EditText fileNameEdit;
private InputMethodManager inputMethodManager;
private String parentPath;
private ArrayList<HashMap<String, Object>> rowData;

private Button selectButton;

private LinearLayout selectLayout;
private LinearLayout createLayout;

private List<String> fileNames = null;

/**
 * List positions keyed by directory path, saved when the user descends and reused when coming back
 * up.
 */
private HashMap<String, Integer> scrollPositions = new HashMap<String, Integer>();

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Presetting the cancelled result means any exit that does not set RESULT_OK reports cancel to
    // the caller.
    setResult(RESULT_CANCELED, getIntent());

    setContentView(R.layout.file_dialog_main);

    pathView = (TextView)findViewById(R.id.path);
    fileNameEdit = (EditText)findViewById(R.id.fdEditTextFile);

    inputMethodManager = (InputMethodManager)getSystemService(
            INPUT_METHOD_SERVICE);
    selectButton = (Button)findViewById(R.id.fdButtonSelect);
    selectButton.setEnabled(false);
    selectButton.setOnClickListener(new SelectButtonListener(this));

    Button newButton = (Button)findViewById(R.id.fdButtonNew);
    newButton.setOnClickListener(new ClearFieldClickListener(this));
    selectionMode = getIntent().getIntExtra("SELECTION_MODE", 0);
    if(selectionMode == 1) {
        newButton.setEnabled(false);
    }

    selectLayout = (LinearLayout)findViewById(R.id.fdLinearLayoutSelect);
    createLayout = (LinearLayout)findViewById(R.id.fdLinearLayoutCreate);
    createLayout.setVisibility(View.GONE);

    Button cancelButton = (Button)findViewById(R.id.fdButtonCancel);
    cancelButton.setOnClickListener(new FileDialogCancelClickListener(this));

    Button createButton = (Button)findViewById(R.id.fdButtonCreate);
    createButton.setOnClickListener(new FileDialogCreateClickListener(this));

    String startPath = getIntent().getStringExtra("START_PATH");
    if (startPath != null) {
        changeDirectory(startPath);
    } else {
        changeDirectory("/");
    }
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
        selectButton.setEnabled(false);
        // Back first closes the create panel, then climbs one directory per press; only at "/"
        // does it fall through to the default action and finish the activity.
        if(createLayout.getVisibility() == View.VISIBLE) {
            createLayout.setVisibility(View.GONE);
            selectLayout.setVisibility(View.VISIBLE);
        } else {
            String sRoot = "/";
            if(currentPath.equals(sRoot)) {
                return super.onKeyDown(keyCode, event);
            } else {
                changeDirectory(parentPath);
            }
        }
        return true;
    } else {
        return super.onKeyDown(keyCode, event);
    }
}

@Override
protected void onListItemClick( ListView l, View v, int position, long id ) {
    File file = new File(fileNames.get(position));
    showSelectView(v);
    if(file.isDirectory()) {
        selectButton.setEnabled(false);
        if(file.canRead()) {
            // Stores the tapped row under the directory being left, so that returning here can
            // scroll back to it.
            scrollPositions.put(currentPath, position);

            changeDirectory(fileNames.get(position));
        } else {
            new AlertDialog.Builder(this)
            .setIcon(R.drawable.icon)
            .setTitle("[" + file.getName() + "] " +
                    getText(R.string.cant_read_folder))
                    .setPositiveButton("OK", new FileDialogNoOpListener(this))
                    .show();
        }
    } else {
        // Files are only marked; showSelectView disabled the select button above, and it is
        // re-enabled here only for files.
        selectedFile = file;
        v.setSelected(true);
        selectButton.setEnabled(true);
    }
}

private void changeDirectory(String path){
    // Going up is inferred from the shorter path; for example, moving from /sdcard/Music to
    // /sdcard counts as up. The position is looked up under parentPath before listDirectory
    // overwrites it.
    boolean goingUp = path.length() < currentPath.length();
    Integer position = scrollPositions.get(parentPath);
    listDirectory(path);
    if(position != null && goingUp) {
        getListView().setSelection(position);
    }
}

private void listDirectory(String path){
    currentPath = path;
    List<String> fileList = new ArrayList<String>();
    fileNames = new ArrayList<String>();
    rowData= new ArrayList<HashMap<String, Object>>();

    File dir = new File(currentPath);
    File[] files = dir.listFiles();

    // listFiles returns null when the path is not a readable directory, so the listing falls back
    // to root.
    if(files == null) {
        // Path could not be listed, fall back to root
        String sRoot = "/";
        currentPath = sRoot;
        dir = new File(currentPath);
        files = dir.listFiles();
    }

    pathView.setText(getText(R.string.location) + ": " + currentPath);

    // Outside root, the first two rows are always "/" and "../", and fileNames gets root and the
    // parent at the same indexes.
    if(!currentPath.equals("/")){
        String sRoot = "/";
        fileList.add(sRoot);
        addRow(sRoot, R.drawable.folder);
        fileNames.add(sRoot);

        fileList.add("../");
        addRow("../", R.drawable.folder);
        fileNames.add(dir.getParent());
        parentPath = dir.getParent();

    }

    // The TreeMaps key entries by name, so directories, and then files, come out in ascending
    // String order, with all directories listed before any file.
    TreeMap<String, String> dirsMap = new TreeMap<String, String>();
    TreeMap<String, String> dirsPathMap = new TreeMap<String, String>();
    TreeMap<String, String> filesMap = new TreeMap<String, String>();
    TreeMap<String, String> filesPathMap = new TreeMap<String, String>();
    for (File file : files) {
        if (file.isDirectory()) {
            String sDir = file.getName();
            dirsMap.put(sDir, sDir);
            dirsPathMap.put(sDir, file.getPath());
        } else {

            filesMap.put(file.getName(), file.getName());
            filesPathMap.put(file.getName(), file.getPath());
        }
    }
    fileList.addAll(dirsMap.tailMap("").values());
    fileList.addAll(filesMap.tailMap("").values());
    fileNames.addAll(dirsPathMap.tailMap("").values());
    fileNames.addAll(filesPathMap.tailMap("").values());

    // The "key" and "image" map entries written by addRow feed the row text and icon views.
    SimpleAdapter directoryList = new SimpleAdapter(this, rowData , R.layout.file_dialog_row, 
            new String[] {"key","image"} , new int[] {R.id.fdrowtext, R.id.fdrowimage});
    for (String dir2 : dirsMap.tailMap("").values()) {
        addRow(dir2,R.drawable.folder);
    }

    for (String file : filesMap.tailMap("").values()) {
        addRow(file,R.drawable.file);              
    }

    directoryList.notifyDataSetChanged();

    setListAdapter(directoryList);
}

private void addRow(String key, int imageID) {
    HashMap<String, Object> item = new HashMap<String, Object>();
    item.put("key", key);
    item.put("image", imageID);

    rowData.add(item);
}

void showCreateView(View v){
    createLayout.setVisibility(View.VISIBLE);
    selectLayout.setVisibility(View.GONE);
    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    selectButton.setEnabled(false);
}

void showSelectView(View v){
    createLayout.setVisibility(View.GONE);
    selectLayout.setVisibility(View.VISIBLE);
    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    selectButton.setEnabled(false);
}
}
