/*
 * Runs the app as a device would, without assertions, and reports what the home screen shows. The
 * language property "en" stores English (0) before launch. The decor view is measured and laid out
 * by hand at the display size, because views have no size until then and would draw nothing.
 * Native graphics mode is what makes draw() produce real pixels for the PNG.
 */
package jp.ralvinor.myschedule.cvit2014;

import java.io.FileOutputStream;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a device would, on the example conference served by stubs/server:
 *   mvn -B test -Dtest=StartExample [-Dlanguage=en]
 * prints the texts on the home screen and saves it as target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		AppHost.startServer();
		if ("en".equals(System.getProperty("language"))) {
			ResourceConverter.convertLanguage(RuntimeEnvironment.getApplication(), 0);
		}
		MainActivity main = AppHost.launch();
		AppHost.settle(1000);
		Activity home = main.getCurrentActivity();
		System.out.println("screen: " + home.getClass().getSimpleName());
		// Prints the number of session rows so a run shows whether the conference data arrived.
		android.database.Cursor sessions = new MySQLiteOpenHelper(main).getReadableDatabase().rawQuery("SELECT COUNT(*) FROM trn_session", null);
		sessions.moveToFirst();
		System.out.println("sessions loaded: " + sessions.getInt(0));
		sessions.close();
		View screen = main.getWindow().getDecorView();
		int width = main.getResources().getDisplayMetrics().widthPixels;
		int height = main.getResources().getDisplayMetrics().heightPixels;
		// EXACTLY forces the window to the full display size whatever its views would ask for.
		screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, width, height);
		printTexts(screen);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved target/home.png");
	}

	/**
	 * Depth-first walk. A view that is INVISIBLE or GONE is skipped together with all its
	 * children, and empty texts are not printed; Buttons are TextViews, so their labels are
	 * printed too.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
