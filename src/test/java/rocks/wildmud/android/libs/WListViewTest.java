package rocks.wildmud.android.libs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WListViewTest {
    @Test
    public void tapBelowAHeaderViewReachesTheTappedRow() {
        WListView list = new WListView(RuntimeEnvironment.getApplication());
        list.setDataSource(new WListView.DataSource() {
            public int numberOfSectionsInListView(WListView.WMBaseAdapter adapter) { return 2; }
            public int numberOfRowsInSection(WListView.WMBaseAdapter adapter, int section) { return 2; }
            public View getItemView(WListView listView, View convertView, IndexPath indexPath) { return new View(listView.getContext()); }
            public View getSectionView(WListView listView, View convertView, int section) { return new View(listView.getContext()); }
        });
        list.addHeaderView(new View(RuntimeEnvironment.getApplication()));
        IndexPath[] tapped = new IndexPath[1];
        list.delegate = (view, indexPath) -> tapped[0] = indexPath;
        // Header view, section 0 header, rows 0 and 1, section 1 header, its row 0.
        shadowOf(list).performItemClick(5);
        assertEquals(1, tapped[0].section);
        assertEquals(0, tapped[0].row);
    }
}
