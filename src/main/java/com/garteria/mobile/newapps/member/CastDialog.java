/*
 * Shows a dialog with a searchable single-choice list of WJSON records. Each edit in the search
 * field runs CastAdapter's filter. The filter matches ac_name values against a full copy of the
 * records and swaps the rows shown. Tapping a row stores it in selected and hides the keyboard. OK
 * hands the stored record to onOk and closes the dialog, while Cancel only closes it.
 */
package com.garteria.mobile.newapps.member;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;

import com.garteria.mobile.newapps.R;

import java.util.ArrayList;
import java.util.List;

import rocks.wildmud.android.libs.WJSON;

public class CastDialog extends Dialog implements TextWatcher {
    private EditText filterText = null;
    private ListView list;
    CastAdapter adapter = null;
    /**
     * Row last tapped in the list. It stays null until a tap, and the OK button calls onOk only
     * when it is set.
     */
    private WJSON selected=null;
    private static final String TAG = "CityList";

    /**
     * Receives the tapped record when OK is pressed. The body is empty here, so the choice reaches
     * a caller only through an override.
     */
    public void onOk(WJSON cast){
    }

    public CastDialog(final Context context, List<WJSON> list) {
        super(context);
        this.setContentView(R.layout.cast_view);
        this.setTitle("請選擇社區");
        filterText = (EditText) findViewById(R.id.search_view);
        filterText.addTextChangedListener(this);
        // On the Enter key's down event the soft keyboard is hidden and the event consumed. Every
        // other key, and the Enter release, returns false so the field still handles it.
        filterText.setOnKeyListener(new EditText.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(filterText.getWindowToken(), 0);
                        return true;
                    }
                }
                return false;
            }
        });

        this.list = (ListView) findViewById(R.id.lv_cast);
        // The adapter shows the caller's list, while CastAdapter also copies it into items so each
        // filter run can still search the full set after clear() and add() have changed the shown
        // rows.
        adapter = new CastAdapter(context, R.layout.simple_list_item_single_choice, list);
        this.list.setAdapter(adapter);
        this.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                // The position refers to the rows currently shown, which may be a filtered subset
                // (kept after a search that matches nothing), so it is the adapter's row there.
                selected=adapter.getItem(pos);
                Log.e("TEST",selected.string("ac_name")+".,");
                InputMethodManager imm = (InputMethodManager) context.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(filterText.getWindowToken(), 0);
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(selected!=null){
                    onOk(selected);
                }
                dismiss();
            }
        });
    }


    /* your operation when text changes */
    public void afterTextChanged(Editable s) {
        // Every edit reruns the filter with the whole text. An emptied field gives "", which every
        // name contains, so all rows come back.
        adapter.getFilter().filter(s.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onStop() {
        // Detaches the watcher so text changes no longer reach the filter once the dialog stops.
        filterText.removeTextChangedListener(this);
    }

    public class CastAdapter extends ArrayAdapter<WJSON> {
        /**
         * items is the unfiltered copy searched by each filter run. suggestions holds the last
         * run's matches and is replaced with a new list on each run, not cleared.
         */
        private List<WJSON> items = new ArrayList<WJSON>();
        private List<WJSON> suggestions = new ArrayList<WJSON>();

        public CastAdapter(Context context, int textViewResourceId, List<WJSON> objects) {
            super(context, textViewResourceId, objects);
            items = new ArrayList<WJSON>(objects);
        }

        /**
         * Reads from the last match list when it is non-empty, and falls back to the full copy
         * when the last run matched nothing or no run has happened.
         */
        public WJSON getCurrentItem(int position){
            if (suggestions.size() == 0) {
                return items.get(position);
            }
            return suggestions.get(position);
        }

        Filter mFilter = new Filter() {
            @Override
            public String convertResultToString(Object value) {
                return ((WJSON) value).string("ac_name");
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null constraint returns the whole copy. Otherwise each name is matched as a
                // substring with both sides lowercased, e.g. typing "park" matches "Green Park".
                if (constraint != null) {
                    suggestions = new ArrayList<WJSON>();

                    for (final WJSON community : items) {
                        // treat the Bopomofo "ㄧ" as the CJK character "一"
                        String filterName=constraint.toString().replace("ㄧ","一");

                        if (community.string("ac_name").toLowerCase().contains(filterName.toLowerCase())) {
                            suggestions.add(community);
                        }
                    }

                    FilterResults filterResults = new FilterResults();
                    filterResults.values = suggestions;
                    filterResults.count = suggestions.size();
                    return filterResults;
                } else {
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = items;
                    filterResults.count = items.size();
                    return filterResults;
                }
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                List<WJSON> filteredList = (List<WJSON>) results.values;
                // With zero matches the shown rows are left as they were. Otherwise the adapter's
                // rows are replaced by the matches and the list redrawn. Android calls this on the
                // UI thread after performFiltering finishes in the background.
                if (results != null && results.count > 0) {
                    clear();
                    for (WJSON c : filteredList) {
                        add(c);
                    }
                    notifyDataSetChanged();
                }
            }
        };

        @Override
        public Filter getFilter() {
            return mFilter;
        }
    }
}
