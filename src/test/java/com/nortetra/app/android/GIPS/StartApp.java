/*
 * Builds MainActivity through AppTest's startApp with an ACTION_MAIN intent. It then prints each
 * side-menu row from StartTest.menuRows, indented by two spaces, and the title bar's text as the
 * shown page.
 */
package com.nortetra.app.android.GIPS;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

import com.nortetra.app.android.gips.twl.R;

/**
 * Starts the app as a user does (README: mvn -q test -Dtest=StartApp) and prints what the screen
 * shows. Not one of the tests: surefire's default patterns leave it out.
 */
public class StartApp extends AppTest {

    @Test
    public void start() {
        MainActivity main = startApp(new Intent(Intent.ACTION_MAIN));
        System.out.println("Side menu:");
        for (String row : StartTest.menuRows(main)) {
            System.out.println("  " + row);
        }
        System.out.println("Page: " + ((TextView) main.findViewById(R.id.title_bar_text)).getText());
    }
}
