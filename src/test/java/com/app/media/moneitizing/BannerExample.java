/*
 * Drives one Banner from start to finish as a host app would, printing what it shows instead of
 * asserting. It starts a PromotionServer on the data folder and points the library at it. It waits
 * for loading and the icon, steps the clock to watch the description change, then taps Install and
 * prints the link that was opened and the requests the server recorded. Tasks posted to
 * Robolectric's main looper run only when the test idles it, so every wait loop idles by hand.
 */
package com.app.media.moneitizing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.media.moneitizing.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.time.Duration;

import stubserver.PromotionServer;

/**
 * The host's part, run under Robolectric: mvn -B test -Dtest=BannerExample
 */
@RunWith(RobolectricTestRunner.class)
public class BannerExample
{
    /**
     * Starts true so that the wait loop below cannot stop before the listener has reported the end
     * of loading.
     */
    private boolean loading = true;

    @Test
    public void run() throws Exception
    {
        // Port 0 makes the server take a free port, which baseUrl() then reports.
        PromotionServer server = new PromotionServer(0, Paths.get("stubs/data"));
        Constants.BASE_URL = server.baseUrl();
        PromotionAdd.packageName = "com.example.host";
        PromotionAdd.bannerAddID = "example-banner-unit";

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Banner banner = new Banner(activity, inProgress -> {
            System.out.println("listener: isAdLoadingInProgress(" + inProgress + ")");
            loading = inProgress;
        });
        activity.setContentView(banner);

        ImageView icon = banner.findViewById(R.id.img_icon);
        // Loops at most 500 times with 10 ms sleeps, about 5 s, until loading has ended and the
        // icon has arrived. The sleeps give the network threads time to finish between idles.
        for (int i = 0; i < 500 && (loading || icon.getDrawable() == null); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        boolean card = banner.findViewById(R.id.cardview).getVisibility() == View.VISIBLE;
        System.out.println("showing: " + (card ? "promotion card" : "Google banner"));
        System.out.println("title: " + text(banner, R.id.txt_title));
        System.out.println("company: " + text(banner, R.id.txt_company_name));
        System.out.println("description: " + text(banner, R.id.txt_desc));
        System.out.println("install: " + text(banner, R.id.btn_install));
        System.out.println("icon arrived: " + (icon.getDrawable() != null));
        // idleFor moves Robolectric's clock forward 2 s per tick and runs the delayed tasks due in
        // that time, so each line shows the description after one more step.
        for (int tick = 1; tick <= 3; tick++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            System.out.println("after " + 2 * tick + " s: " + text(banner, R.id.txt_desc));
        }

        banner.findViewById(R.id.btn_install).performClick();
        // The server records requests on its own threads, so this loop only sleeps until two have
        // arrived, for about 5 s at most.
        for (int i = 0; i < 500 && server.received.size() < 2; i++)
        {
            Thread.sleep(10);
        }
        // getNextStartedActivity returns the intent the click started; its data is the link that
        // was opened.
        System.out.println("opened: " + shadowOf(activity).getNextStartedActivity().getData());
        System.out.println("server recorded: " + server.received);
        server.stop();
    }

    private static CharSequence text(View banner, int id)
    {
        return ((TextView) banner.findViewById(id)).getText();
    }
}
