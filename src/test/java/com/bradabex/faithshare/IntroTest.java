package com.bradabex.faithshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;

import org.junit.Test;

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
            titles.add(((Map<String, String>) menu.getItem(i)).get("title"));
        }
        assertEquals("[&#xf053;, WHY FAITHSHARE, CONTACT]", titles.toString());
    }
}
