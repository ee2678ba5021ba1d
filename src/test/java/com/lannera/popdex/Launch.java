/*
 * Builds MainActivity through Robolectric's full create, start and resume, then prints the view
 * tree under the content frame: one line per view, indented two spaces per level, with each
 * TextView's text after its class name.
 */
package com.lannera.popdex;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as a launcher does and prints what its screen shows: mvn -q test -Dtest=Launch */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test
    public void launch()
    {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(a.getWindow().getDecorView().findViewById(android.R.id.content), "");
    }

    /**
     * Depth-first recursion, so each child is printed right under its parent.
     */
    static void print(View v, String indent)
    {
        System.out.println(indent + v.getClass().getSimpleName()
                + (v instanceof TextView ? ": " + ((TextView) v).getText() : ""));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}
