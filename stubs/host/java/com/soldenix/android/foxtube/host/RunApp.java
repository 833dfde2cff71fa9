// The host: starts the app's MainActivity under Robolectric, with the stand-in server, and leaves a
// PNG of the screen it shows. Run it with the README's start command.
package com.soldenix.android.foxtube.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.View;

import com.soldenix.android.foxtube.FoxTextureView;
import com.soldenix.android.foxtube.MainActivity;
import com.soldenix.android.foxtube.R;
import com.soldenix.android.foxtube.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    @Test
    public void run() throws Exception {
        StandInServer.startShared();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // a device gives the video view its surface
        FoxTextureView textureView = (FoxTextureView) activity.findViewById(R.id.texture_view);
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), textureView.getWidth(), textureView.getHeight());
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("foxtube.png", "target/foxtube-screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("FoxTube screen: " + png.getAbsolutePath());
    }
}
