// Host part: the command-line start of the app under Robolectric (not a test; surefire's default includes skip it).
package com.dranobex.paclink.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the app, then runs the actions of -Dactions in order; the start and each action print the status line, the
 * screen, its texts, toasts, open dialogs and started activities, and save a PNG under target/screens/.
 * <pre>
 * mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false -Dactions="wait:3 click:disclaimer_button wait:5 click:info_button menu:mDefaultCode click:OkButton back"
 * </pre>
 * Actions are separated by spaces; an argument with spaces goes in single quotes (type:edit='My truck'). IDs are the
 * app's id names (else Android's, e.g. list, edit). While a dialog is open, only the dialog can be touched.
 * <pre>
 * click:ID          click a view             click:ID:N   click row N of list ID
 * menu:ID           pick a shown options-menu item (menu:home is the action bar's up arrow)
 * longpress:ID:N:E  long-press row N of list ID and pick context-menu entry E (index or title)
 * type:ID=TEXT      type TEXT into a field
 * dialog:B          press button B of the open dialog: positive, negative, neutral or its text
 * back              press back
 * wait:N            let N seconds pass (on the app's clock and in real time)
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void run() throws InterruptedException {
        AppHost host = new AppHost("launcher");
        Matcher action = Pattern.compile("(\\S*?)'([^']*)'|\\S+").matcher(System.getProperty("actions", ""));
        while (action.find()) {
            host.act(action.group(1) == null ? action.group() : action.group(1) + action.group(2));
        }
        host.close();
    }
}
