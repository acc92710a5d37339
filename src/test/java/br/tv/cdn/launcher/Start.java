/*
 * main runs this class's test through JUnit, prints the trace of each failure and turns the result
 * into the exit code, while the test itself does the launch, printing and screenshot. The class
 * annotations give Robolectric native graphics, so drawing yields real pixels, and a 960 by 540 dp
 * landscape television screen.
 */
package br.tv.cdn.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the launcher under Robolectric, which stands in for the Android TV device: the
 * manifest's launcher intent opens the home screen, whose clock, date and home row are printed,
 * and the screen is saved to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class Start
{
    public static void main(String[] args)
    {
        // Makes Robolectric instrument the Android jars at run time instead of using
        // preinstrumented ones; the property has to be set before runClasses starts the runner.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures())
        {
            System.err.println(failure.getTrace());
        }
        // The exit status is 0 only if every test passed, and 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The activity class is resolved by name from the launch intent, so whatever the manifest
        // names as the launcher is what starts.
        Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity home = Robolectric.buildActivity(start, launch).setup().get();

        System.out.println("Hora: " + ((TextView) home.findViewById(R.id.clock)).getText());
        System.out.println("Data: " + ((TextView) home.findViewById(R.id.date)).getText());
        ViewGroup row = (ViewGroup) ((ViewGroup) home.findViewById(R.id.container)).getChildAt(0);
        for (int i = 0; i < row.getChildCount(); i++)
        {
            // Tiles are numbered from 1, and each tile prints its label, which is child 1 of the
            // tile.
            System.out.println("Icone " + (i + 1) + ": " + ((TextView) ((ViewGroup) row.getChildAt(i)).getChildAt(1)).getText());
        }

        View screen = home.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which comes from the screen qualifiers;
        // PNG is lossless, so the quality of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, or opening the stream throws and the test
        // fails.
        try (FileOutputStream out = new FileOutputStream("target/home.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Tela salva em target/home.png");
    }
}
