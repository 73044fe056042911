package com.bradabex.faithshare;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): the API replacement on a free loopback port, then MainApplication and
 * MainActivity as Android starts them. Prints the first screen's texts and writes its picture to
 * target/screens/. Not a test: run it by name with -Dtest=Start.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppHarness {

    @Test
    public void showFirstScreen() throws Exception {
        super.start();
        View root = activity.getWindow().getDecorView();
        System.out.println("API replacement: " + Constants.BASE_URL);
        System.out.println("Screen " + current().getClass().getSimpleName() + ": " + texts(root));

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + current().getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }
}
