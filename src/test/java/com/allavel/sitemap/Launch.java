/*
 * Serves as a manual look at the start screen: it asserts nothing beyond waiting for the grid to
 * fill. The native graphics mode lets the decor view draw into a real bitmap.
 */
package com.allavel.sitemap;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.allavel.Await;
import com.allavel.stub.ServerTestRunner;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens the app's launcher activity against the stand-in server, prints the grid's texts
 * and writes target/launch.png.
 */
@RunWith(ServerTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The launcher activity is taken from the manifest's launch intent rather than named, so
		// the screen shown is whatever the manifest marks as launcher.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
		final GridView grid = (GridView) activity.findViewById(R.id.siteMapGrid);
		// The grid fills after the server replies, so the cells are read only once it has rows.
		Await.until(() -> grid.getAdapter().getCount() > 0);

		View root = activity.getWindow().getDecorView();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Each cell view is built anew from the adapter, with a category and three site lines.
			View cell = grid.getAdapter().getView(i, null, grid);
			System.out.println(((TextView) cell.findViewById(R.id.category)).getText() + ": "
					+ ((TextView) cell.findViewById(R.id.siteinfo1)).getText() + " | "
					+ ((TextView) cell.findViewById(R.id.siteinfo2)).getText() + " | "
					+ ((TextView) cell.findViewById(R.id.siteinfo3)).getText());
		}
		// The bitmap takes the decor view's laid-out size, which setup has already given it.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target folder must already exist.
		FileOutputStream out = new FileOutputStream("target/launch.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: target/launch.png");
	}
}
