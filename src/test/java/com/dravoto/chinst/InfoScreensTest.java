package com.dravoto.chinst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.annotation.Config;

public class InfoScreensTest extends ScreenDriver {

    @Test
    @Config(qualifiers = "xhdpi")
    public void aTappedInstrumentShowsItsTextAndItsVideoLink() {
        InstrumentInfoFragmentActivity info = this.<InstrumentInfoFragmentActivity>open(clickMenu(startApp("Lin"), 4)).get();
        assertEquals("Instrument info", info.getTitle().toString());
        ExpandableListView list = info.findViewById(R.id.expandableListView1);
        for (int group = 0; group < 3; group++) {
            assertTrue(list.isGroupExpanded(group));
        }

        // group 2, child 3: luo, whose text has no video link
        View luo = list.getExpandableListAdapter().getChildView(2, 3, false, null, list);
        list.performItemClick(luo, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 3)), 3);
        idle();
        TextView content = info.findViewById(R.id.view_content);
        assertEquals(info.getString(R.string.luo_detail), content.getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.image_video).getVisibility());
        assertEquals(info.getResources().getColor(R.color.mango_yellow), ((ColorDrawable) luo.getBackground()).getColor());
        TextView name = (TextView) ((ViewGroup) luo).getChildAt(1);
        assertEquals(info.getResources().getDimension(R.dimen.instrument_info_child), name.getTextSize(), 0.5f);
        TextView group = (TextView) list.getExpandableListAdapter().getGroupView(2, true, null, list);
        assertEquals(info.getResources().getDimension(R.dimen.instrument_info_group), group.getTextSize(), 0.5f);

        View guzheng = list.getExpandableListAdapter().getChildView(1, 0, false, null, list);
        list.performItemClick(guzheng, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        idle();
        assertEquals("only the tapped row is highlighted", 0, ((ColorDrawable) luo.getBackground()).getColor());
        content = info.findViewById(R.id.view_content);
        assertTrue(content.getText().toString().startsWith("The guzheng"));
        View video = info.findViewById(R.id.image_video);
        assertEquals(View.VISIBLE, video.getVisibility());
        video.performClick();
        Intent view = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.youtube.com/results?search_query=guzheng", view.getDataString());
    }

    @Test
    public void theManualShowsItsTextAndOkClosesIt() {
        ManualActivity manual = this.<ManualActivity>open(clickMenu(startApp("Lin"), 5)).get();
        assertEquals("Manual", manual.getTitle().toString());
        manual.findViewById(R.id.manual_ok_button).performClick();
        assertTrue(manual.isFinishing());
    }

    @Test
    public void aboutSendsFeedbackWithTheDeviceAndOkClosesIt() {
        AboutActivity about = this.<AboutActivity>open(clickMenu(startApp("Lin"), 6)).get();
        about.findViewById(R.id.btn_feedback).performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Debug Info:\nAPI: " + Build.VERSION.SDK_INT + "\nModel: " + Build.MODEL + "\n\n",
                mail.getStringExtra(Intent.EXTRA_TEXT));
        about.findViewById(R.id.about_ok_button).performClick();
        assertTrue(about.isFinishing());
    }
}
