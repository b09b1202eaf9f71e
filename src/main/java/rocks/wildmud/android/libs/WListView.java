/*
 * Presents a ListView whose rows come from a caller-supplied DataSource organised as sections of
 * rows, and reports taps to an optional Delegate. Each constructor builds the same anonymous
 * WMBaseAdapter, which flattens the sections into one position list: when there is at least one
 * section, every section takes one position for its header view followed by one per row.
 * indexPathForPosition turns a flat position back into a section and row, using row -1 for a
 * header. The adapter reads the dataSource field on every call, so setDataSource or reloadData
 * must run after the data changes for the list to refresh.
 */
package rocks.wildmud.android.libs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class WListView extends ListView {
    /**
     * Adapter that can also map a flat list position to its section and row, for use by the click
     * listener and getView.
     */
    public abstract class WMBaseAdapter extends BaseAdapter {
        public abstract IndexPath indexPathForPosition(int position);
    }

    /**
     * Supplies the section and row counts and builds the views; counts are read again on every
     * adapter call, so they must stay stable between refreshes.
     */
    public interface DataSource {
        int numberOfSectionsInListView(WMBaseAdapter adapter);
        int numberOfRowsInSection(WMBaseAdapter adapter, int section);
        /**
         * convertView is a recycled view from the list, or null, and may be reused for the
         * returned view.
         */
        View getItemView(WListView listView, View convertView, IndexPath indexPath);
        View getSectionView(WListView listView, View convertView, int section);
    }

    /**
     * Receives taps on rows and section headers alike; a header arrives with row -1.
     */
    public interface Delegate {
        void didSelectRowAtIndexPath(View view, IndexPath indexPath);
    }

    public Delegate delegate = null;
    public DataSource dataSource = null;
    /**
     * Set once by each constructor and re-attached after header or footer changes.
     */
    public WMBaseAdapter adapter;

    public WListView(Context context) {
        super(context);

        adapter = new WMBaseAdapter() {

            @Override
            public IndexPath indexPathForPosition(int position) {
                // Reads the field dataSource, so it must be set before any position is mapped.
                int sections = dataSource.numberOfSectionsInListView(this);
                int itemCount = position;
                // With no sections the list has no header positions, so the position is the row
                // itself.
                if (sections == 0) {
                    return IndexPath.instance(0, itemCount);
                }

                // Walks sections, subtracting each section's span (header plus rows). With rows
                // [2, 0, 3], position 3 leaves 0 at section 1 and maps to its header, and position
                // 7 becomes 4 after section 0 and 3 after section 1, then maps to (2, 2).
                for (int section = 0; section < sections; section ++) {
                    int rowCount = dataSource.numberOfRowsInSection(this, section);

                    // A count of zero at the start of a section lands exactly on that section's
                    // header.
                    if (itemCount == 0) {
                        return IndexPath.instance(section, -1);
                    }

                    // Skips the header slot; position 1 in a section with 2 rows gives row 0.
                    if (itemCount != 0 && rowCount != 0 && itemCount < rowCount + 1) {
                        itemCount -= 1;
                        return IndexPath.instance(section, itemCount);
                    } else {
                        itemCount -= (rowCount + 1);
                    }
                }

                // Reached only for positions at or beyond the total from getCount.
                return null;
            }

            @Override
            public int getCount() {
                // With no data source the list stays empty, so getView and indexPathForPosition
                // are not called.
                if (dataSource == null) {
                    return 0;
                }

                // Zero sections falls back to the rows of section 0 with no header, matching
                // indexPathForPosition.
                if (dataSource.numberOfSectionsInListView(this) == 0) {
                    return dataSource.numberOfRowsInSection(this, 0);
                }

                int count = 0;
                // Adds one position per section for its header, so rows [2, 0, 3] give 3 + 1 + 4 =
                // 8.
                for (int section = 0; section < dataSource.numberOfSectionsInListView(this); section ++) {
                    count += dataSource.numberOfRowsInSection(this, section) + 1;
                }
                return count;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                // The position doubles as the id, which the click listener in init maps back
                // through indexPathForPosition.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                IndexPath indexPath = indexPathForPosition(position);
                // A negative row marks a section header, so the section view is built instead of
                // an item view.
                if (indexPath.row < 0) {
                    // The cast assumes the parent passed in is this list.
                    return dataSource.getSectionView((WListView)parent, convertView, indexPath.section);
                } else {
                    return dataSource.getItemView((WListView)parent, convertView, indexPath);
                }
            }
        };

        setAdapter(adapter);
        init();
    }

    @Override
    public void addHeaderView(View v) {
        // Detaching the adapter before adding the view and then setting it again makes the list
        // rebuild its header and footer wrapping with the new view included.
        if (getAdapter() != null) {
            setAdapter(null);
        }
        super.addHeaderView(v);
        setAdapter(adapter);
    }

    @Override
    public void addFooterView(View v) {
        if (getAdapter() != null) {
            setAdapter(null);
        }
        super.addFooterView(v);
        setAdapter(adapter);
    }

    /**
     * Inflation constructor; builds the same section-flattening adapter as the first constructor.
     */
    public WListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        adapter = new WMBaseAdapter() {

            @Override
            public IndexPath indexPathForPosition(int position) {
                int sections = dataSource.numberOfSectionsInListView(this);
                int itemCount = position;
                if (sections == 0) {
                    return IndexPath.instance(0, itemCount);
                }

                for (int section = 0; section < sections; section ++) {
                    int rowCount = dataSource.numberOfRowsInSection(this, section);

                    if (itemCount == 0) {
                        return IndexPath.instance(section, -1);
                    }

                    if (itemCount != 0 && rowCount != 0 && itemCount < rowCount + 1) {
                        itemCount -= 1;
                        return IndexPath.instance(section, itemCount);
                    } else {
                        itemCount -= (rowCount + 1);
                    }
                }

                return null;
            }

            @Override
            public int getCount() {
                if (dataSource == null) {
                    return 0;
                }

                if (dataSource.numberOfSectionsInListView(this) == 0) {
                    return dataSource.numberOfRowsInSection(this, 0);
                }

                int count = 0;
                for (int section = 0; section < dataSource.numberOfSectionsInListView(this); section ++) {
                    count += dataSource.numberOfRowsInSection(this, section) + 1;
                }
                return count;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                IndexPath indexPath = indexPathForPosition(position);
                if (indexPath.row < 0) {
                    return dataSource.getSectionView((WListView)parent, convertView, indexPath.section);
                } else {
                    return dataSource.getItemView((WListView)parent, convertView, indexPath);
                }
            }
        };

        setAdapter(adapter);
        init();
    }

    /**
     * Styled constructor; builds the same section-flattening adapter as the first constructor.
     */
    public WListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        adapter = new WMBaseAdapter() {

            @Override
            public IndexPath indexPathForPosition(int position) {
                int sections = dataSource.numberOfSectionsInListView(this);
                int itemCount = position;
                if (sections == 0) {
                    return IndexPath.instance(0, itemCount);
                }

                for (int section = 0; section < sections; section ++) {
                    int rowCount = dataSource.numberOfRowsInSection(this, section);

                    if (itemCount == 0) {
                        return IndexPath.instance(section, -1);
                    }

                    if (itemCount != 0 && rowCount != 0 && itemCount < rowCount + 1) {
                        itemCount -= 1;
                        return IndexPath.instance(section, itemCount);
                    } else {
                        itemCount -= (rowCount + 1);
                    }
                }

                return null;
            }

            @Override
            public int getCount() {
                if (dataSource == null) {
                    return 0;
                }

                if (dataSource.numberOfSectionsInListView(this) == 0) {
                    return dataSource.numberOfRowsInSection(this, 0);
                }

                int count = 0;
                for (int section = 0; section < dataSource.numberOfSectionsInListView(this); section ++) {
                    count += dataSource.numberOfRowsInSection(this, section) + 1;
                }
                return count;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                IndexPath indexPath = indexPathForPosition(position);
                if (indexPath.row < 0) {
                    return dataSource.getSectionView((WListView)parent, convertView, indexPath.section);
                } else {
                    return dataSource.getItemView((WListView)parent, convertView, indexPath);
                }
            }


        };

        setAdapter(adapter);
        init();
    }

    /**
     * Taps go to the delegate with the mapped IndexPath. With no delegate set, and on header or
     * footer views, they are ignored.
     */
    private void init() {
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is the adapter's own position (getItemId), without the header views,
                // and -1 on a header or footer view.
                if (delegate == null || id < 0) { return; }
                delegate.didSelectRowAtIndexPath(view, adapter.indexPathForPosition((int) id));
            }
        });
    }

    // Public

    public void setDataSource(DataSource dataSource) {
        // Notifying the adapter makes the list call getCount and getView again with the new
        // source.
        this.dataSource = dataSource;
        adapter.notifyDataSetChanged();
    }

    /**
     * Call after the data source's contents change, since the adapter caches no counts but the
     * list only refreshes when told.
     */
    public void reloadData() {
        adapter.notifyDataSetChanged();
    }
}
