package rocks.wildmud.android.libs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WJSONTest {
    @Test
    public void invalidJsonStillGivesText() {
        assertEquals("null", new WJSON("not json").toString());
    }

    @Test
    public void arrayOfCommunitiesIsStoredWhole() {
        WJSON config = new WJSON("{}");
        config.set("apartment_complexs", new WJSON[]{new WJSON("{\"ac_id\":\"A12\",\"ac_name\":\"晨曦花園\"}")});
        assertEquals("{\"apartment_complexs\":[{\"ac_id\":\"A12\",\"ac_name\":\"晨曦花園\"}]}", config.toString());
    }
}
