/*
 * Runs Robolectric checks on screen widgets. They cover the track list's grid column count under
 * two screen configurations, the Glide module discovered from the manifest, and the custom
 * checkbox preference's title wrapping. Host.reset() runs before each test. spanCount() builds the
 * activity under the test's @Config qualifiers and calls Host.run() before reading the layout
 * manager.
 */
package com.caldedex.kupujapuja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Resets Host so state from an earlier test does not carry into this one.
        Host.reset();
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void aLargeLandscapeScreenFitsMoreColumnsOfThePortraitWidth() {
        assertEquals(3, spanCount());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-normal-land-mdpi")
    public void aSmallerScreenKeepsTheColumnsAsked() {
        assertEquals(2, spanCount());
    }

    @Test
    public void glideFindsAndAppliesTheConfiguration() throws Exception {
        // Exactly one GlideModule must be declared in the manifest metadata.
        List<GlideModule> modules = new ManifestParser(app).parse();
        assertEquals(1, modules.size());
        GlideBuilder builder = new GlideBuilder(app);
        modules.get(0).applyOptions(app, builder);
        // The decode format is read by reflection, so this name must match Glide's private field,
        // or getDeclaredField throws.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }

    @Test
    public void theCheckboxTitleWraps() {
        FrameLayout item = new FrameLayout(app);
        TextView title = new TextView(app);
        title.setId(android.R.id.title);
        // The title starts single-line, so the assertion shows that binding changed it.
        title.setSingleLine(true);
        item.addView(title);

        new CustomCheckboxPreference(app).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));
        // More than one max line after binding means the title may wrap.
        assertTrue(title.getMaxLines() > 1);
    }

    private static int spanCount() {
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        Host.run();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.track_list);
        // The cast assumes the activity gave the list a GridLayoutManager.
        return ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
    }
}
