/*
 * Reads every phone number from the contacts provider, sorted by display name, into two parallel
 * lists: rows shows "name number" and numbers keeps the bare number at the same index. The list's
 * checked positions therefore map one to one onto numbers when OK builds the answer. Each click
 * counts the checked items again to enable or disable OK, which starts disabled.
 */
package com.evdelia.webaxn.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.widgeconsumer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks several contacts (DelayedLauncher.pickContacts, request 2003): a list of the phone's
 * contact numbers, checked one by one. OK is enabled while at least the extra "min" and at most
 * "max" (0: no limit) are checked, and answers RESULT_OK with the checked numbers, ';'-joined, in
 * the extra "picker".
 */
public class ContactsPickerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults: at least one pick and no upper limit.
        final int min = getIntent().getIntExtra("min", 1);
        final int max = getIntent().getIntExtra("max", 0);
        final List<String> numbers = new ArrayList<String>();
        List<String> rows = new ArrayList<String>();
        Cursor cursor = getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, Phone.DISPLAY_NAME);
        // A null cursor gives an empty list, in which no selection can reach a min of 1 or more.
        while (cursor != null && cursor.moveToNext()) {
            rows.add(cursor.getString(0) + " " + cursor.getString(1));
            numbers.add(cursor.getString(1));
        }
        if (cursor != null) {
            cursor.close();
        }

        final ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, rows));
        final Button ok = new Button(this);
        ok.setText(R.string.ok);
        ok.setEnabled(false);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int checked = list.getCheckedItemCount();
                // With min 2 and max 3: one checked disables OK, two or three enable it, four
                // disables it again; a max of 0 or less drops the upper check.
                ok.setEnabled(checked >= min && (max <= 0 || checked <= max));
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> picked = new ArrayList<String>();
                for (int i = 0; i < numbers.size(); i++) {
                    if (list.isItemChecked(i)) {
                        picked.add(numbers.get(i));
                    }
                }
                // Three picks give "n1;n2;n3"; no pick gives the empty string.
                setResult(RESULT_OK, new Intent().putExtra("picker", TextUtils.join(";", picked)));
                finish();
            }
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Weight 1 with height 0 lets the list take all the space above the button.
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(ok);
        setContentView(root);
    }
}
