/*
 * Builds ExampleActivity, starts the service it asked for, then pumps the main looper every 20 ms
 * until the download has ended and every slider card is visible. It then prints each card, taps
 * the first, and dumps the captured log lines of four tags.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.my.sjustice.obb.ObbDownloaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import ru.pelraro.mrgservice.R;

/** Starts ExampleActivity under Robolectric as the README says, and prints what came back. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		// The start id 1 is the id the service's stopSelf receives.
		Robolectric.buildService(ObbDownloaderService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
		// At most 500 rounds, about 10 s; after that the run simply continues and prints whatever
		// state it has.
		for (int i = 0; i < 500 && !(activity.downloadEnded && allShown(activity)); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (int i = 0; i < activity.slider.getChildCount(); i++) {
			View card = activity.slider.getChildAt(i);
			System.out.println("card " + i + ": " + text(card, R.id.game_title) + " / " + text(card, R.id.game_status)
					+ (card.getVisibility() == View.VISIBLE ? " / shown" : " / hidden"));
		}
		// Throws NullPointerException if the slider has no children, as with an empty games file.
		activity.slider.getChildAt(0).performClick();
		for (String tag : new String[] {"AppEvents", "LVLDL", "GCDataModel", "downloader"}) {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
				System.out.println(tag + ": " + item.msg);
			}
		}
	}

	/**
	 * Also true for a slider with no children.
	 */
	private static boolean allShown(ExampleActivity activity) {
		for (int i = 0; i < activity.slider.getChildCount(); i++) {
			if (activity.slider.getChildAt(i).getVisibility() != View.VISIBLE) {
				return false;
			}
		}
		return true;
	}

	private static String text(View card, int id) {
		return ((TextView) card.findViewById(id)).getText().toString();
	}
}
