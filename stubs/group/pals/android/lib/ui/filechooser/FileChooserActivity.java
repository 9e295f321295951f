/*
 * STAND-IN for the file chooser library group.pals.android.lib.ui.filechooser (android-filechooser),
 * which is not to be had here. It keeps the extra keys the app uses: it lists the files of one
 * folder matching a regex, or takes a file name in save mode, and returns the chosen File.
 */
package group.pals.android.lib.ui.filechooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class FileChooserActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
    /** boolean, passed false */
    public static final String MULTI_SELECTION = "multi_selection";
    /** String regex; only matching file names are listed */
    public static final String REGEX_FILENAME_FILTER = "regex_filename_filter";
    /** boolean, passed false */
    public static final String DISPLAY_HIDDEN_FILES = "display_hidden_files";
    /** boolean: save mode, a file name is typed */
    public static final String SAVE_DIALOG = "save_dialog";
    /** String: the default file name in save mode */
    public static final String DEFAULT_FILENAME = "default_filename";
    /** result: ArrayList&lt;File&gt; holding the chosen file */
    public static final String RESULTS = "results";

    private File folder;
    private EditText nameField;
    private final ArrayList<File> files = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        folder = Environment.getExternalStorageDirectory();
        if (folder == null || !folder.isDirectory()) folder = getExternalFilesDir(null);

        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (getIntent().getBooleanExtra(SAVE_DIALOG, false)) {
            nameField = new EditText(this);
            nameField.setSingleLine();
            nameField.setText(getIntent().getStringExtra(DEFAULT_FILENAME));
            layout.addView(nameField);
            final Button save = new Button(this);
            save.setText(android.R.string.ok);
            save.setOnClickListener(this);
            layout.addView(save);
        }

        final String regex = getIntent().getStringExtra(REGEX_FILENAME_FILTER);
        final File[] listed = folder == null ? null : folder.listFiles();
        if (listed != null) {
            Arrays.sort(listed);
            for (File file : listed) {
                if (file.isFile() && (regex == null || file.getName().matches(regex))) files.add(file);
            }
        }
        final ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<File>(this, android.R.layout.simple_list_item_1, files));
        list.setOnItemClickListener(this);
        layout.addView(list);
        setContentView(layout);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        choose(files.get(position));
    }

    /** Save mode: OK takes the typed name. */
    @Override
    public void onClick(View v) {
        final String name = nameField.getText().toString().trim();
        if (name.length() > 0 && folder != null) choose(new File(folder, name));
    }

    private void choose(File file) {
        final ArrayList<File> result = new ArrayList<File>();
        result.add(file);
        setResult(RESULT_OK, new Intent().putExtra(RESULTS, result));
        finish();
    }
}
