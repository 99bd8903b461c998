package com.appspot.sohguanh.BarcodeMakerAd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * Walks the main menu: the two toggled panels, the About item, every screen the list opens and the
 * rotating top banner.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeMakerTest {

    @Test
    public void mainMenuOpensPanelsAboutAndScreensAndRotatesTheTopBanner() {
        BarcodeMaker menu = Robolectric.buildActivity(BarcodeMaker.class).setup().get();
        ViewGroup ll = menu.findViewById(R.id.ll);
        // Four entries, one for each slot of screens below.
        assertEquals(4, ll.getChildCount());
        // Info and Help share the space: opening Help hides Info, and Close hides Help again.
        View info = menu.findViewById(R.id.llInfo), help = menu.findViewById(R.id.llHelp);
        menu.findViewById(R.id.imgInfo).performClick();
        assertEquals(View.VISIBLE, info.getVisibility());
        menu.findViewById(R.id.imgHelp).performClick();
        assertEquals(View.INVISIBLE, info.getVisibility());
        assertEquals(View.VISIBLE, help.getVisibility());
        help.findViewById(R.id.btnClose).performClick();
        assertEquals(View.INVISIBLE, help.getVisibility());

        shadowOf(menu).clickMenuItem(0);
        assertEquals(menu.getString(R.string.about_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Null marks the third entry, which shows a dialog first; only after its OK and an idle
        // looper is FtpPref started.
        Class<?>[] screens = {BarcodeSingle.class, BarcodeMultiple.class, null, MyAppwall.class};
        for (int i = 0; i < 4; i++) {
            ll.getChildAt(i).performClick();
            if (screens[i] == null) {
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                screens[i] = FtpPref.class;
            }
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }

        ViewGroup top = menu.findViewById(R.id.rlTop);
        assertEquals(0, visibleChild(top));
        // Advancing the clock by 15 s moves the banner from child 0 to child 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(2, visibleChild(top));
    }

    /**
     * Index of the only visible child, or -1 if none; fails as soon as a second visible child
     * turns up.
     */
    private static int visibleChild(ViewGroup group) {
        int visible = -1;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
                assertEquals(-1, visible);
                visible = i;
            }
        }
        return visible;
    }
}
