package com.pelrario.android.ninjalock;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.pelrario.android.ninjalock.presenters.activities.SplashActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (not a test): starts the app as a phone's launcher does, or with the
 * ninja_station: link given in -Dlink as another app would, against the account server stand-in,
 * and for each screen that shows saves its picture under target/screens and prints the activity,
 * the fragment and the texts on it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {
    /**
     * Numbers the pictures in the order they show, so the files sort by order and two screens of
     * one activity never overwrite each other.
     */
    private int count;

    @Test
    public void start() throws Exception {
        // With no -Dlink the property reads as empty and the start is a launcher start; any other
        // value is parsed as the link.
        String link = System.getProperty("link", "");
        System.out.println("Account server stand-in: " + server.url());
        launch(link.isEmpty() ? launcherIntent() : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    @Override
    protected void shown(Activity activity) throws Exception {
        // The splash is pictured at once; another screen gets two seconds to load what it shows.
        long end = System.currentTimeMillis() + 2000;
        await(() -> activity instanceof SplashActivity || System.currentTimeMillis() > end);
        View root = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // Incremented before use, so the first file is named like "1-SplashActivity.png".
        File file = new File("target/screens", ++count + "-" + activity.getClass().getSimpleName() + ".png");
        // Creates target/screens on the first picture; its result is not checked because it is
        // false when the folder already exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect here.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + count + ": " + activity.getClass().getSimpleName()
                + (screen(activity) == null ? "" : " / " + screen(activity).getClass().getSimpleName()) + "\n  texts: " + texts(root) + "\n  picture: " + file);
    }
}
