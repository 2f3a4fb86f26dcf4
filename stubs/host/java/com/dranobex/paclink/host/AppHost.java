// Host part: starts the app under Robolectric as Android does (manifest Application, stand-ins, launcher activity),
// acts as a person's touch would, prints what the window shows and saves it as a PNG under target/screens/.
package com.dranobex.paclink.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ActionMenuItem;
import com.android.internal.view.menu.MenuBuilder;
import com.dranobex.paclink.host.adaptor.AdaptorStandIn;
import com.dranobex.paclink.model.PGNDataModel;
import com.dranobex.paclink.view.PersistentStorage;
import com.dranobex.paclink.view.screens.SuperScreen;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One app start for the launcher or a test (which needs @GraphicsMode(NATIVE) for real pixels). act() runs one action
 * (syntax in Launcher), then prints and saves the window; a refused action prints why and returns false. describe()
 * reports the latest toast and the started activities once, since the last call.
 */
public class AppHost {
    /** Android's permission prompt, answered in answerPermissions(). */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    private final String mLabel;
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final AdaptorStandIn mAdaptor;
    private final DecisivServer mDecisiv;
    private final ActivityController<? extends Activity> mController;
    private final Activity mActivity;
    private ShadowActivity.PermissionsRequest mAnswered;
    private boolean mDismissPrompts;
    private int mToastsSeen;
    private int mShots;

    /** Starts the manifest's launcher activity; label names the PNG files. */
    public AppHost(String label) {
        mLabel = label;
        File[] old = new File("target/screens").listFiles((folder, name) -> name.startsWith(label + "-"));
        for (File png : old == null ? new File[0] : old) {
            png.delete();
        }
        newProcess();
        // Each start has new storage folders, and FileProvider keeps the roots it resolved in a static cache.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // As on a device, the public folders (Documents) lie in the external storage directory.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        mAdaptor = AdaptorStandIn.install();
        try {
            mDecisiv = DecisivServer.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        mApp.getSharedPreferences("DECISIV_FILE_SENDER", 0).edit().putString("URL", mDecisiv.url()).commit();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(mApp.getPackageName());
        ResolveInfo launcher = mApp.getPackageManager().resolveActivity(main, 0);
        main.setClassName(mApp, launcher.activityInfo.name);
        try {
            mController = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        mActivity = mController.setup().get();
        settle();
        print("start");
    }

    public Activity activity() {
        return mActivity;
    }

    public AdaptorStandIn adaptor() {
        return mAdaptor;
    }

    /** From now on the person dismisses Android's permission prompts: the app gets empty results. */
    public void dismissPermissionPrompts() {
        mDismissPrompts = true;
    }

    /** Runs one action, e.g. "click:info_button", then prints and saves the window. */
    public boolean act(String action) throws InterruptedException {
        System.out.println("> " + action);
        String[] verb = action.split(":", 2);
        String arg = verb.length > 1 ? verb[1] : "";
        boolean done;
        switch (verb[0]) {
            case "click": done = click(arg); break;
            case "menu": done = menu(arg); break;
            case "longpress": done = longPress(arg); break;
            case "type": done = type(arg); break;
            case "dialog": done = pressDialogButton(arg); break;
            case "back": done = back(); break;
            case "wait": done = waitSeconds(Double.parseDouble(arg)); break;
            default: throw new IllegalArgumentException("unknown action: " + action);
        }
        settle();
        print(action);
        return done;
    }

    public String status() {
        View status = mActivity.findViewById(id("status_textview"));
        return status == null ? "(none)" : (status.isShown() ? "" : "(hidden) ") + ((TextView) status).getText();
    }

    public String screen() {
        Fragment screen = mActivity.getFragmentManager().findFragmentById(id("main_layout"));
        if (screen == null) {
            return mActivity.getClass().getSimpleName();
        }
        return (screen instanceof SuperScreen ? ((SuperScreen) screen).getName() + " " : "") + "(" + screen.getClass().getSimpleName() + ")";
    }

    public String describe() {
        StringBuilder out = new StringBuilder();
        out.append("status: ").append(status()).append("\nscreen: ").append(screen());
        out.append("\ntexts: ").append(String.join(" | ", texts(mActivity.getWindow().getDecorView())));
        if (shadowOf(mApp).getShownToasts().size() > mToastsSeen) {
            mToastsSeen = shadowOf(mApp).getShownToasts().size();
            View view = ShadowToast.getLatestToast().getView();
            out.append("\ntoast: ").append(view == null ? ShadowToast.getTextOfLatestToast() : String.join(" | ", texts(view)));
        }
        for (Dialog dialog : openDialogs()) {
            out.append("\ndialog ").append(owner(dialog)).append(": ").append(String.join(" | ", texts(dialog.getWindow().getDecorView())));
        }
        for (Intent started; (started = shadowOf(mApp).getNextStartedActivity()) != null; ) {
            if (REQUEST_PERMISSIONS.equals(started.getAction())) {
                continue;
            }
            out.append("\nstarted: ");
            if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
                out.append("chooser '").append(started.getCharSequenceExtra(Intent.EXTRA_TITLE)).append("' -> ");
                started = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            }
            out.append(started.getAction()).append(" type=").append(started.getType()).append(" data=").append(started.getData());
            out.append(" stream=").append(started.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
            keep(started.getData() != null ? started.getData() : started.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class), out);
        }
        return out.append(mActivity.isFinishing() ? "\nactivity finished\n" : "\n").toString();
    }

    /** Static state that lives as long as the app's process: a new start begins without it. */
    private static void newProcess() {
        ReflectionHelpers.setStaticField(PersistentStorage.class, "mPeristentStorage", null);
        PGNDataModel.SourcePGNs.clear();
    }

    /** Copies a file that the app hands to another app under target/screens, for a person to open. */
    private void keep(Uri uri, StringBuilder out) {
        if (uri == null) {
            return;
        }
        File copy = new File("target/screens", mLabel + "-" + uri.getLastPathSegment());
        copy.getParentFile().mkdirs();
        try (InputStream in = mApp.getContentResolver().openInputStream(uri); FileOutputStream to = new FileOutputStream(copy)) {
            in.transferTo(to);
            out.append("\nsaved: ").append(copy);
        } catch (IOException e) {
            out.append("\nnot readable: ").append(uri);
        }
    }

    /** Pauses, stops and destroys the activity, then closes the stand-ins. */
    public void close() {
        if (!mActivity.isDestroyed()) {
            mController.pause().stop().destroy();
        }
        mAdaptor.close();
        mDecisiv.close();
        newProcess();
    }

    private void print(String action) {
        System.out.print(describe());
        View decor = mActivity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog dialog : openDialogs()) {
            View window = dialog.getWindow().getDecorView();
            // Robolectric keeps a dialog window at the size of its first layout; a phone's dialogs take most of its width.
            window.measure(View.MeasureSpec.makeMeasureSpec(bitmap.getWidth() * 9 / 10, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(bitmap.getHeight(), View.MeasureSpec.AT_MOST));
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        File png = new File("target/screens", String.format("%s-%02d-%s.png", mLabel, mShots++, action.replaceAll("[^A-Za-z0-9]+", "_")));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("png: " + png);
    }

    private boolean click(String arg) {
        String[] part = arg.split(":");
        View view = find(part[0]);
        if (!usable(view, part[0])) {
            return false;
        }
        if (part.length == 1) {
            view.performClick();
            return true;
        }
        AbsListView list = (AbsListView) view;
        int position = Integer.parseInt(part[1]);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (!usable(row, arg)) {
            return false;
        }
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        return true;
    }

    /** Picks a visible item of the options menu as Android builds it when shown; "home" is the action bar's up arrow. */
    private boolean menu(String name) {
        if (!openDialogs().isEmpty()) {
            return refuse("a dialog is open");
        }
        MenuItem item;
        if (id(name) == android.R.id.home) {
            ActionBar bar = mActivity.getActionBar();
            boolean shown = bar != null && bar.isShowing() && (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
            item = shown ? new ActionMenuItem(mActivity, 0, android.R.id.home, 0, 0, "") : null;
        } else {
            MenuBuilder menu = new MenuBuilder(mActivity);
            mActivity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
            mActivity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
            item = menu.findItem(id(name));
        }
        if (item == null || !item.isVisible() || !item.isEnabled()) {
            return refuse("menu item " + name + " is not shown");
        }
        mActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        return true;
    }

    /** "list:row:entry": long-presses a row, then picks the context-menu entry by index or title. */
    private boolean longPress(String arg) {
        String[] part = arg.split(":", 3);
        View view = find(part[0]);
        if (!usable(view, part[0])) {
            return false;
        }
        AbsListView list = (AbsListView) view;
        View row = list.getChildAt(Integer.parseInt(part[1]) - list.getFirstVisiblePosition());
        if (!usable(row, part[0] + ":" + part[1])) {
            return false;
        }
        int before = openDialogs().size();
        row.performLongClick();
        settle();
        List<Dialog> open = openDialogs();
        if (open.size() == before || !(open.get(open.size() - 1) instanceof AlertDialog)) {
            return refuse("no context menu opened");
        }
        ListView entries = ((AlertDialog) open.get(open.size() - 1)).getListView();
        int entry = part[2].matches("\\d+") ? Integer.parseInt(part[2]) : -1;
        for (int i = 0; entry < 0 && i < entries.getCount(); i++) {
            entry = part[2].equalsIgnoreCase(entries.getItemAtPosition(i).toString()) ? i : -1;
        }
        View item = entries.getChildAt(entry - entries.getFirstVisiblePosition());
        if (!usable(item, "context-menu entry " + part[2])) {
            return false;
        }
        entries.performItemClick(item, entry, entries.getItemIdAtPosition(entry));
        return true;
    }

    private boolean type(String arg) {
        String name = arg.substring(0, arg.indexOf('='));
        View field = find(name);
        if (!usable(field, name)) {
            return false;
        }
        if (!(field instanceof EditText)) {
            return refuse(name + " is no text field");
        }
        field.requestFocus();
        ((EditText) field).setText(arg.substring(name.length() + 1));
        return true;
    }

    /** Presses "positive", "negative", "neutral" or the button with this text in the dialog on top. */
    private boolean pressDialogButton(String which) {
        List<Dialog> open = openDialogs();
        if (open.isEmpty()) {
            return refuse("no dialog is open");
        }
        Dialog dialog = open.get(open.size() - 1);
        int kind = List.of("positive", "negative", "neutral").indexOf(which);
        View button = kind >= 0 && dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(-1 - kind) : button(dialog.getWindow().getDecorView(), which);
        if (!usable(button, "button " + which)) {
            return false;
        }
        button.performClick();
        return true;
    }

    private boolean back() {
        List<Dialog> open = openDialogs();
        if (open.isEmpty()) {
            mActivity.onBackPressed();
        } else {
            open.get(open.size() - 1).onBackPressed();
        }
        return true;
    }

    /** Lets time pass on the app's clock and, as long in real time, for its background threads. */
    private boolean waitSeconds(double seconds) throws InterruptedException {
        // Small steps, so that the main thread keeps up with the app's own threads as on a device.
        for (long step = Math.round(seconds * 100); step > 0; step--) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            answerPermissions();
        }
        return true;
    }

    private void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (answerPermissions());
    }

    /** Where the app asks for permissions, the person grants them, or dismisses the prompt. */
    private boolean answerPermissions() {
        ShadowActivity.PermissionsRequest asked = shadowOf(mActivity).getLastRequestedPermission();
        if (asked == null || asked == mAnswered) {
            return false;
        }
        mAnswered = asked;
        String[] granted = mDismissPrompts ? new String[0] : asked.requestedPermissions;
        shadowOf(mApp).grantPermissions(granted);
        System.out.println("permission " + (mDismissPrompts ? "prompt dismissed: " : "granted: ") + String.join(", ", asked.requestedPermissions));
        // As Android's result dispatch does, so that the app may ask again later.
        ReflectionHelpers.setField(mActivity, "mHasCurrentPermissionsRequest", false);
        mActivity.onRequestPermissionsResult(asked.requestCode, granted, new int[granted.length]);
        return true;
    }

    /** A view by id name (the app's, else Android's) in the window on top: the open dialog, else the activity. */
    private View find(String name) {
        List<Dialog> open = openDialogs();
        Window top = open.isEmpty() ? mActivity.getWindow() : open.get(open.size() - 1).getWindow();
        return id(name) == 0 ? null : top.findViewById(id(name));
    }

    private int id(String name) {
        int id = mActivity.getResources().getIdentifier(name, "id", mActivity.getPackageName());
        return id != 0 ? id : mActivity.getResources().getIdentifier(name, "id", "android");
    }

    private boolean usable(View view, String name) {
        if (view == null) {
            return refuse(name + " is not on the screen");
        }
        if (!view.isShown() || !view.isEnabled()) {
            return refuse(name + " is " + (view.isShown() ? "disabled" : "not shown"));
        }
        return true;
    }

    private static boolean refuse(String why) {
        System.out.println("refused: " + why);
        return false;
    }

    private static List<Dialog> openDialogs() {
        List<Dialog> open = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                open.add(dialog);
            }
        }
        return open;
    }

    private String owner(Dialog dialog) {
        for (Fragment fragment : mActivity.getFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() == dialog) {
                return fragment.getClass().getSimpleName();
            }
        }
        return dialog.getClass().getSimpleName();
    }

    /** Texts of the visible text views under view in drawing order, a button's in brackets. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            texts.add(view instanceof Button ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private static View button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equalsIgnoreCase(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
