/*
 * Enables the shadow Bluetooth adapter and the LE feature before building the activity, so it
 * starts as it would on a phone with Bluetooth on. After idling the main looper, the test draws
 * the decor view into a bitmap and overlays each showing dialog, centred horizontally over a
 * dimming layer. It then prints the visible texts by walking the view tree.
 */
package com.pelvano.spiritlamp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelvano.spiritlamp.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app in Robolectric, its host here: the launcher's MainActivity on a phone with an
 * enabled Bluetooth LE adapter and no lamp in reach. Prints the texts that the screen shows and
 * saves it, with its open dialogs, as target/main-screen.png. Run: mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class AppLauncher {

    @Test
    public void start() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Both settings are made before the activity is built, so they are already in place while
        // it starts up.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted work, such as dialogs shown after start-up, so they are open by the time the
        // screen is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; 360×640 dp at hdpi gives 540×960 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        System.out.println("Main screen:");
        print(screen);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View window = dialog.getWindow().getDecorView();
                // Adds one translucent black layer (alpha 0x99) per dialog, so several open
                // dialogs darken the screen further.
                canvas.drawColor(0x99000000);
                canvas.save();
                // Centres horizontally only and draws from the top edge; a 300 px dialog on the
                // 540 px screen starts at x = 120.
                canvas.translate((screen.getWidth() - window.getWidth()) / 2f, 0);
                window.draw(canvas);
                canvas.restore();
                System.out.println("Dialog:");
                print(window);
            }
        }
        // The path is relative to the working directory.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static void print(View view) {
        // Hidden and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Checked before TextView because compound buttons are TextViews too; they print their
        // checked state and their label.
        if (view instanceof CompoundButton) {
            System.out.println("  [" + (((CompoundButton) view).isChecked() ? "on" : "off") + "] "
                    + ((CompoundButton) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            // Reached only by views that are not TextViews with text; an empty TextView prints
            // nothing and has no children to visit.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
