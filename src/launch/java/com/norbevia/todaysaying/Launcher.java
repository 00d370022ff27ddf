package com.norbevia.todaysaying;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the app in Robolectric, its host here, as the launcher would: the package's launch intent
 * opens LoadingActivity, which hands on to MainActivity. Prints the titles of the first list on
 * screen and saves a screenshot to target/main-screen.png. An example run, not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, launch).setup().get();
        Intent[] next = new Intent[1];
        run(() -> (next[0] = shadowOf(loading).getNextStartedActivity()) != null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        ListView list = main.word_view.list_View;
        run(() -> list.getChildCount() > 0 && main.loading_layout.getVisibility() == View.GONE
                && ((ImageView) list.getChildAt(0).findViewById(R.id.item_img_01)).getDrawable() != null);
        run(() -> false, 500);

        for (int row = 0; row < list.getChildCount(); row++) {
            for (int cell : new int[] {R.id.item_text_01, R.id.item_text_02}) {
                TextView title = list.getChildAt(row).findViewById(cell);
                if (title.isShown()) {
                    System.out.println(title.getText());
                }
            }
        }

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/main-screen.png");
    }

    private static void run(BooleanSupplier until) throws InterruptedException {
        run(until, 30000);
    }

    /** Lets the app run, its clock too, until the condition holds or the time is out. */
    private static void run(BooleanSupplier until, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!until.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
