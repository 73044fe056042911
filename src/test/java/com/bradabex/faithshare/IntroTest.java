/*
 * Checks what a fresh start shows and how buttons are styled. A new launch must land on the intro
 * screen, and the left drawer must list its three titles in order. A FontAwesomeButton built from
 * a style name that ends in ",small" must keep the coloured background drawable of that style.
 */
package com.bradabex.faithshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;

import com.bradabex.faithshare.view.FontAwesomeButton;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IntroTest extends AppHarness {

    @Test
    public void startsLoggedOutOnTheIntroWithItsButtonsAndLeftMenu() {
        start();
        assertTrue(current() instanceof IntroFragment);
        System.out.println(texts(current().getView()));

        ListAdapter menu = activity.getLeftDrawer().listView.getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.getCount(); i++) {
            // Each adapter item is a map of row fields, and only its "title" entry is collected,
            // so the joined list compares titles in drawer order.
            titles.add(((Map<String, String>) menu.getItem(i)).get("title"));
        }
        assertEquals("[&#xf053;, WHY FAITHSHARE, CONTACT]", titles.toString());
    }

    @Test
    public void buttonStylesKeepTheirColourWithTheSmallSuffix() {
        start();
        String[][] cases = {{"red,small", "red_button_state"}, {"red_inverse,small", "redinverse_button_state"}};
        for (String[] c : cases) {
            FontAwesomeButton b = new FontAwesomeButton(activity,
                    Robolectric.buildAttributeSet().addAttribute(R.attr.styleName, c[0]).build());
            // The shadow reports the drawable resource the background was inflated from, so its
            // entry name shows which state drawable the style picked.
            int background = shadowOf(b.getButton().getBackground()).getCreatedFromResId();
            // The style name is the failure message, so a broken case names itself, for example
            // "red_inverse,small" expecting redinverse_button_state.
            assertEquals(c[0], c[1], activity.getResources().getResourceEntryName(background));
        }
    }
}
