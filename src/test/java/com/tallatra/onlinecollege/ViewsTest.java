/*
 * Robolectric tests of AspectRatioImageView's measuring, RecyclerView's detach behaviour and the
 * app's Glide options. measured builds the image view from an attribute set, gives it a 100x50
 * drawable and measures it against an exact 300x200 limit, optionally under a reference parent
 * whose size caps that limit. The detach test runs Audio535506 through its whole lifecycle, and
 * the Glide test replays what Glide does with the modules named in the manifest.
 */
package com.tallatra.onlinecollege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private static AspectRatioImageView measured(String fit, String ratio, FrameLayout reference) {
        // Only used as a Context: the activity is never set up.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFit, fit);
        if (reference != null) {
            attrs.addAttribute(R.attr.aspectReferenceView, "@id/recycler")
                    .addAttribute(R.attr.aspectWidthRatio, ratio).addAttribute(R.attr.aspectHeightRatio, ratio);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        if (reference != null) {
            reference.addView(view);
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        return view;
    }

    private static String size(View view) {
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewFitsItsDrawable() {
        // A 300x200 limit and a 100x50 drawable, as in the view's comments.
        assertEquals("300x150", size(measured("width|height", null, null)));
        assertEquals("300x150", size(measured("width", null, null)));
        assertEquals("400x200", size(measured("height", null, null)));
        // Half of a 400x400 ancestor caps the limit at 200x200.
        FrameLayout frame = new FrameLayout(Robolectric.buildActivity(Activity.class).get());
        frame.setId(R.id.recycler);
        frame.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        // The ratio 0.5 turns 400x400 into a 200x200 limit, so the scale is min(2, 4) = 2 and the
        // view is 200x100.
        assertEquals("200x100", size(measured("width|height", "0.5", frame)));
        // In a window with no ancestor of the reference id, the climb ends at the window's root.
        Activity shown = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout other = new FrameLayout(shown);
        shown.setContentView(other);
        // other lacks the recycler id, so the plain 300x200 limit applies and the result matches
        // the first case.
        assertEquals("300x150", size(measured("width|height", "0.5", other)));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Host host = Host.install();
        ActivityController<Audio535506> controller = host.launch();
        Audio535506 activity = controller.get();
        host.await(() -> activity.playlistView.getAdapter() != null);
        assertNotNull(activity.playlistView.getAdapter());
        // The lifecycle runs in the platform's order; destroy detaches the content views, and with
        // them the RecyclerView.
        controller.pause().stop().destroy();
        assertNull(activity.playlistView.getAdapter());
    }

    @Test
    public void glideConfigurationAsksForArgb8888() {
        // Glide's part: the modules named in the manifest get the builder.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        DecodeFormat[] asked = new DecodeFormat[1];
        GlideBuilder builder = new GlideBuilder(activity) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format) {
                // Records the last format asked for and still applies it through the real builder.
                asked[0] = format;
                return super.setDecodeFormat(format);
            }
        };
        // ManifestParser reads the GlideModule entries from the manifest's meta-data, and each
        // module applies its options to the builder.
        for (GlideModule module : new ManifestParser(activity).parse()) {
            module.applyOptions(activity, builder);
        }
        assertEquals(DecodeFormat.PREFER_ARGB_8888, asked[0]);
    }
}
