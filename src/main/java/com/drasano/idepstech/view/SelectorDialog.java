package com.drasano.idepstech.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

import java.util.List;

/**
 * Single-choice list. Tapping an item selects it and closes the dialog. After any dismissal
 * getSelectId and getItemName report the selection, which is the starting index when nothing was
 * tapped.
 */
public class SelectorDialog extends AbsDialog {

    private List<String> items;
    private int selectId;

    /**
     * selected may be -1 (nothing preselected); getItemName then returns "".
     */
    public SelectorDialog(Context context, List<String> items, int selected) {
        super(context, R.layout.view_dialog_selector);
        this.items = items;
        this.selectId = selected;
        ListView listView = findViewById(R.id.list_selector);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, items));
        if (selected >= 0) {
            listView.setItemChecked(selected, true);
            listView.setSelection(selected);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectId = position;
                dismiss();
            }
        });
    }

    @Override
    protected void initView(Context ctx) {
        // Views are set up in the constructor, which has the item list.
    }

    public int getSelectId() {
        return selectId;
    }

    public String getItemName() {
        return selectId < 0 ? "" : items.get(selectId);
    }
}
