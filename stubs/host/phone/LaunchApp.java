// The README's start command (mvn test -Dtest=LaunchApp): Robolectric, the app's host here,
// does what a phone does when the user taps the app. With the tours server stand-in running it
// starts the manifest's launcher activity, lets the first launch finish, follows the intent that
// activity starts and prints what that screen shows.
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import toursserver.ToursServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		ToursServer server = ToursServer.start();
		try {
			Context context = RuntimeEnvironment.getApplication();
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			Activity splash = start(launch);
			System.out.println("Started " + splash.getClass().getSimpleName());
			Intent next = null;
			for (long end = System.currentTimeMillis() + 30000; next == null && System.currentTimeMillis() < end;) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
				next = shadowOf(splash).getNextStartedActivity();
			}
			Activity screen = start(next);
			System.out.println("Now showing " + screen.getClass().getSimpleName());
			TabHost tabs = ((android.app.TabActivity) screen).getTabHost();
			for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
				TextView title = tabs.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title);
				System.out.println("Tab " + (i == tabs.getCurrentTab() ? "[" + title.getText() + "]" : title.getText()));
			}
			printButtons(tabs.getCurrentView());
		} finally {
			server.stop();
		}
	}

	private static Activity start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void printButtons(View view) {
		if (view instanceof Button && view.getVisibility() == View.VISIBLE) {
			System.out.println("Button " + ((Button) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printButtons(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
