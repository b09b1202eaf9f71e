package rocks.wildmud.android.libs;

import static org.junit.Assert.assertEquals;

import com.garteria.mobile.newapps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
    @Test
    public void drawableResIdFindsTheAppsDrawableByName() {
        assertEquals(R.drawable.btn_home_01, Utility.getDrawableResId("btn_home_01"));
    }
}
