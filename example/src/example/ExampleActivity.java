/*
 * onCreate reads every input from JVM system properties and drives four parts in turn. It
 * initializes FBEventsProxy and logs one valued event and one purchase. It starts one Downloader
 * transfer whose callbacks print progress and at the end set downloadEnded. It starts
 * ObbDownloaderService and builds a horizontal RecyclerView slider from a JSON games file.
 * downloadEnded and slider are package-visible so ExampleRun can poll and inspect them.
 */
package example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.my.sjustice.fbevents.FBEventsProxy;
import com.my.sjustice.obb.ObbDownloaderService;
import com.my.sjustice.tools.Downloader;

import org.json.JSONArray;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import ru.pelraro.mrgservice.gc.GCSliderAdapter;
import ru.pelraro.mrgservice.gc.data.GCDataModel;

/**
 * The game's part, with its inputs from system properties: analytics events, one download, the
 * expansion-file service and the game-center slider.
 */
public class ExampleActivity extends Activity {
	boolean downloadEnded;
	RecyclerView slider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FBEventsProxy.Init(getApplicationContext());
		// Double.parseDouble throws when a property is unset (NullPointerException) or not a
		// number, so value and amount must both be given before launch.
		FBEventsProxy.LogEventWithValue(System.getProperty("event"), null, Double.parseDouble(System.getProperty("value")));
		FBEventsProxy.LogPurchase(Double.parseDouble(System.getProperty("amount")), System.getProperty("currency"));

		String target = System.getProperty("target");
		// Downloader gets the activity before Download is called, the same order every
		// DownloaderTest case uses.
		Downloader.OnCreate(this);
		Downloader.Download(new Downloader.IDownloadCallback() {
			public void OnProgress(long downloaded, long total) {
				System.out.println("download progress " + downloaded + " of " + total + ", GetInfos " + Downloader.GetInfos());
			}

			public void OnComplete(boolean success, String error) {
				System.out.println("download complete: " + success + " '" + error + "', " + target + " has " + new File(target).length() + " bytes");
				// ExampleRun polls this flag; it stays false if OnComplete never arrives.
				downloadEnded = true;
			}
		}, System.getProperty("url"), target, true);
		// Posted to the main looper, so this prints only after onCreate returns and the looper
		// runs, showing GetInfos once the download is queued.
		new Handler().post(() -> System.out.println("download started, GetInfos " + Downloader.GetInfos()));

		// Under Robolectric this only records the intent; ExampleRun fetches it with
		// getNextStartedService and drives the service itself.
		startService(new Intent(this, ObbDownloaderService.class));

		try {
			GCDataModel model = new GCDataModel(new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("games"))))));
			// The tap listener receives the adapter position; 8 is the margin argument that
			// GCSliderAdapterTest passes as MARGIN.
			GCSliderAdapter adapter = new GCSliderAdapter(model, position -> System.out.println("tapped " + model.getTitle(position)), 8);
			// Each bitmap GCDataModel finishes loading rebinds only that game's card.
			model.setOnPositionChangedListener(adapter::notifyItemChanged);
			slider = new RecyclerView(this);
			slider.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
			slider.setAdapter(adapter);
			// The 120 px height is the cross axis the adapter scales the cards to.
			setContentView(slider, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120));
		} catch (Exception e) {
			// A games file that can't be read or parsed aborts onCreate.
			throw new RuntimeException(e);
		}
	}
}
