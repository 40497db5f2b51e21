package com.dravivan.sdk;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void adLayoutInflatesWithTheContainersTheViewsLookUp() {
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.zmaticoo_activity_ads, null, false);
        assertTrue(root.findViewById(R.id.layout_ad_root) instanceof FrameLayout);
        assertTrue(root.findViewById(R.id.layout_webview_container) instanceof FrameLayout);
        assertTrue(root.findViewById(R.id.layout_video_container) instanceof FrameLayout);
    }
}
