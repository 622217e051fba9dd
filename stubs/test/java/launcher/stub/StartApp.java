/*
 * The app's start here, in place of Android's home screen: Robolectric is the host. It does the
 * launcher's part and no more: starts LauncherActivity with the MAIN/LAUNCHER intent and, when the
 * launcher opens the game screen, starts GameActivityXiii as Android would, plays the engine's part
 * through the engine stand-in and lets the screen's poll run. Each screen is written as a PNG under
 * target/screens and its texts are printed. Run it with `mvn test -Dtest=StartApp`, and
 * `-Dgame=<folder>` for a game folder that the user chose earlier, with file access allowed.
 */
package launcher.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import engine.stub.ShadowNativeInput;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pririlix.GameActivityXiii;
import org.pririlix.LauncherActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as the home screen does, and shows what it shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String game = System.getProperty("game", "");
        // A fresh install has no file access; with a game folder, the user allowed it earlier.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid,
                app.getPackageName(), game.isEmpty() ? AppOpsManager.MODE_ERRORED : AppOpsManager.MODE_ALLOWED);
        if (!game.isEmpty()) {
            // What the user did earlier: chose the game folder.
            app.getSharedPreferences("pririlix", Context.MODE_PRIVATE).edit()
                    .putString("gameDir", new File(game).getAbsolutePath()).commit();
        }
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, LauncherActivity.class);
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, home).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        if (next == null) {
            show(launcher, "launcher");
            return;
        }
        // The engine loads, then captures input.
        ShadowNativeInput.loading = 0;
        Activity screen = Robolectric.buildActivity(GameActivityXiii.class, next).setup().get();
        for (int percent = 0; percent <= 100; percent += 50) {
            ShadowNativeInput.loading = percent;
            idle(200);
        }
        show(screen, "game-loading");
        ShadowNativeInput.loading = -1;
        ShadowNativeInput.captured = true;
        idle(400);
        show(screen, "game");
        System.out.println("The engine was told:");
        for (String line : ShadowNativeInput.told) System.out.println("  " + line);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Writes the activity's window as target/screens/NAME.png and prints the texts on it. */
    private static void show(Activity activity, String name) throws Exception {
        idle(0);
        View root = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + file);
        printTexts(root);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
