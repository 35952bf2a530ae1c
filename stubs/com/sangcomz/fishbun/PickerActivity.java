/*
 * Stand-in for the image picker library's screen (not served here): a plain activity that lists the
 * media store's images, newest first, for multiple choice up to MAX_COUNT, and finishes with
 * RESULT_OK and the chosen images' content uris as an ArrayList<Uri> extra named "intent_path"
 * when Done is pressed, or at once when AUTO_CLOSE is set and the limit is reached.
 */
package com.sangcomz.fishbun;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

public class PickerActivity extends Activity {
    static final String MAX_COUNT = "max_count";
    static final String AUTO_CLOSE = "auto_close";
    private final ArrayList<Uri> uris = new ArrayList<>();
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int maxCount = getIntent().getIntExtra(MAX_COUNT, 1);
        boolean autoClose = getIntent().getBooleanExtra(AUTO_CLOSE, false);
        ArrayList<String> names = new ArrayList<>();
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try (Cursor cursor = getContentResolver().query(images,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME},
                null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                uris.add(ContentUris.withAppendedId(images, cursor.getLong(0)));
                names.add(cursor.getString(1));
            }
        }
        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (list.getCheckedItemCount() > maxCount) {
                list.setItemChecked(position, false);
            } else if (autoClose && list.getCheckedItemCount() == maxCount) {
                finishWithChosen();
            }
        });
        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(view -> finishWithChosen());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(done);
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
    }

    private void finishWithChosen() {
        ArrayList<Uri> chosen = new ArrayList<>();
        SparseBooleanArray checked = list.getCheckedItemPositions();
        for (int i = 0; i < uris.size(); i++) {
            if (checked.get(i)) {
                chosen.add(uris.get(i));
            }
        }
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("intent_path", chosen));
        finish();
    }
}
