/*
 * Checks the Banner's choice of ad source, its promotion card, and PREF's rules under Robolectric.
 * Each test gets a fresh PromotionServer that serves the example advert in stubs/data. A test
 * either caches that advert through PREF, marked as checked today, or lets the Banner fetch it.
 * show() builds a Banner, makes it the activity's content and idles the main looper once. settle()
 * keeps idling while network threads deliver replies.
 */
package com.app.media.moneitizing;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.app.media.moneitizing.model.Advertisement;
import com.app.media.moneitizing.utils.Constants;
import com.app.media.moneitizing.utils.PREF;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.PromotionServer;

@RunWith(RobolectricTestRunner.class)
public class BannerTest
{
    private final List<Boolean> heard = new ArrayList<>();
    private PromotionServer server;
    private Activity activity;

    @Before
    public void setUp() throws IOException
    {
        // Port 0 gives each test its own free port. The PromotionAdd fields and BASE_URL are
        // static and outlive a test, so they are all reset here; facebookBanner is cleared because
        // one test sets it.
        server = new PromotionServer(0, Paths.get("stubs/data"));
        Constants.BASE_URL = server.baseUrl();
        PromotionAdd.packageName = "com.example.host";
        PromotionAdd.bannerAddID = "test-banner-unit";
        PromotionAdd.facebookBanner = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    /** Stores the example advert, with the given state, as checked today. */
    private void cache(int state) throws IOException
    {
        // Uses the same JSON the server sends, so a cached advert matches a fetched one. The
        // replace only works if the file spells the state exactly "addState": 0; otherwise every
        // cache(state) would store 0 without any error.
        String json = new String(Files.readAllBytes(Paths.get("stubs/data/com.example.host.json")), UTF_8);
        json = json.replace("\"addState\": 0", "\"addState\": " + state).replace("${server}", server.baseUrl());
        PREF.setAdvertInfo(activity, new Gson().fromJson(json, Advertisement.class));
        // The tests below expect a Banner to use an advert checked today without asking the
        // server, which is why they assert without settling.
        PREF.updateAdvertStatusCheckedTime(activity, System.currentTimeMillis());
    }

    private Banner show(boolean keyboard)
    {
        // heard is cleared so that each Banner's listener calls are checked on their own.
        heard.clear();
        Banner banner = new Banner(activity, keyboard, heard::add);
        activity.setContentView(banner);
        // One idle runs only the tasks already posted, such as the AdView's load result, and not
        // replies still on the network.
        shadowOf(Looper.getMainLooper()).idle();
        return banner;
    }

    /** Runs the main looper until done or 5 seconds have passed. */
    private static void settle(BooleanSupplier done) throws InterruptedException
    {
        // Each round sleeps first so network threads can deliver, then idles to run their
        // main-thread callbacks. After about 5 s the loop ends quietly, and the assertion that
        // follows reports the failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean cardShown(Banner banner)
    {
        return banner.findViewById(R.id.cardview).getVisibility() == View.VISIBLE;
    }

    private static View adView(Banner banner)
    {
        // The Google banner is expected to be the only child of addContainer; null means none was
        // added.
        LinearLayout addContainer = banner.findViewById(R.id.addContainer);
        return addContainer.getChildCount() == 0 ? null : addContainer.getChildAt(0);
    }

    private static String text(Banner banner, int id)
    {
        return ((TextView) banner.findViewById(id)).getText().toString();
    }

    @Test
    public void cachedAdvertChoosesTheSourceByItsState() throws IOException
    {
        // Expected table: states 0 and 2 show the card and no ad view, and state 1 shows only the
        // AdView. State 3 shows nothing on a normal banner but the card on a keyboard banner. A
        // Google banner click made today overrides state 1 and forces the card.
        cache(0);
        Banner banner = show(false);
        assertTrue(cardShown(banner));
        assertNull(adView(banner));
        cache(1);
        banner = show(false);
        assertFalse(cardShown(banner));
        assertEquals(View.VISIBLE, adView(banner).getVisibility());
        cache(2);
        banner = show(false);
        assertTrue(cardShown(banner));
        assertNull(adView(banner));
        cache(3);
        banner = show(false);
        assertFalse(cardShown(banner));
        assertNull(adView(banner));
        // show(true) creates a keyboard banner, and state 3 is expected to show the card there.
        assertTrue(cardShown(show(true)));
        cache(1);
        // A click time from today must win over state 1.
        PREF.SetLastBannerClickTime(activity, System.currentTimeMillis());
        assertTrue(cardShown(show(false)));
    }

    @Test
    public void fetchedAdvertIsShownAndCachedForLaterBanners() throws Exception
    {
        // Nothing is cached, so the Banner has to fetch; Quick Notes is the first app the server
        // lists.
        Banner banner = show(false);
        settle(() -> cardShown(banner));
        assertEquals("Quick Notes", text(banner, R.id.txt_title));
        assertEquals("advert-1", PREF.getAdvertInfo(activity).getId());
        // With the server stopped, the next Banner can only use the cache, and the rotation has
        // moved on to the second app, Sky Cast.
        server.stop();
        assertEquals("Sky Cast", text(show(false), R.id.txt_title));
    }

    @Test
    public void serverErrorOrFailureShowsTheGoogleBanner() throws Exception
    {
        // The server has no file for this package and answers 404. The Google banner is expected
        // after that error, and again after the connection failure once the server is stopped.
        PromotionAdd.packageName = "com.example.unknown";
        Banner banner = show(false);
        settle(() -> heard.contains(false));
        assertEquals(View.VISIBLE, adView(banner).getVisibility());
        assertFalse(cardShown(banner));
        server.stop();
        Banner failed = show(false);
        settle(() -> heard.contains(false));
        assertEquals(View.VISIBLE, adView(failed).getVisibility());
        // Neither failure may store an advert.
        assertNull(PREF.getAdvertInfo(activity));
    }

    @Test
    public void offlineWithNothingCachedLoadsNothing()
    {
        // A null active network makes Constants.IsNetworkAvailable return false.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        Banner banner = show(false);
        // Loading starts and ends within the constructor and the first idle, and no source
        // appears.
        assertEquals(List.of(true, false), heard);
        assertFalse(cardShown(banner));
        assertNull(adView(banner));
    }

    @Test
    public void googleBannerShowsAndItsClickForcesThePromotionCard() throws IOException
    {
        cache(1);
        // A keyboard banner in state 1 gets no AdView.
        assertNull(adView(show(true)));
        View ad = adView(show(false));
        assertEquals(View.VISIBLE, ad.getVisibility());
        // Clicking the AdView calls onAdClicked, which is expected to store today's click time.
        ad.performClick();
        assertTrue(PREF.ShouldForceShowPromotionBanner(activity));
    }

    @Test
    public void googleBannerFailureFallsBackToTheFacebookPathOrTheCard() throws IOException
    {
        cache(1);
        // A null ad unit id makes the AdView fail its load. With no Facebook id, the card takes
        // over and the AdView stays in the layout, GONE.
        PromotionAdd.bannerAddID = null;
        Banner banner = show(false);
        assertTrue(cardShown(banner));
        assertEquals(View.GONE, adView(banner).getVisibility());
        // With a Facebook placement set, the failure is expected to take that path: the card shows
        // and no AdView is added.
        PromotionAdd.facebookBanner = "test-placement";
        banner = show(false);
        assertTrue(cardShown(banner));
        assertNull(adView(banner));
    }

    @Test
    public void promotionCardShowsTheApp() throws Exception
    {
        cache(0);
        // This test uses no show() and no idle. The card path is expected to report both start and
        // end inside the constructor, unlike state 1, which ends only after the looper runs.
        Banner banner = new Banner(activity, heard::add);
        assertEquals(List.of(true, false), heard);
        assertNotNull(banner.findViewById(R.id.btn_install).getAnimation()); // ends once drawn
        assertEquals("Quick Notes", text(banner, R.id.txt_title));
        assertEquals("Example Labs", text(banner, R.id.txt_company_name));
        assertEquals("Write it down fast", text(banner, R.id.txt_desc));
        assertEquals("Install", text(banner, R.id.btn_install));
        TextView company = banner.findViewById(R.id.txt_company_name);
        assertEquals(Color.parseColor("#2E7D32"), company.getCurrentTextColor());
        CardView card = banner.findViewById(R.id.cardview);
        assertEquals(Color.WHITE, card.getCardBackgroundColor().getDefaultColor());
        ImageView icon = banner.findViewById(R.id.img_icon);
        // The icon downloads from the server, so the test must settle before it appears.
        settle(() -> icon.getDrawable() != null);
        assertNotNull(icon.getDrawable());
    }

    @Test
    public void descriptionCyclesWithFallbacksForEmptySlots() throws IOException
    {
        cache(0);
        PREF.nextPromotionAdd(activity); // the card takes Sky Cast, whose desc4 and desc5 are empty
        Banner banner = show(false);
        // The first text is read before any time has passed.
        List<String> shown = new ArrayList<>(List.of(text(banner, R.id.txt_desc)));
        for (int tick = 0; tick < 5; tick++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            shown.add(text(banner, R.id.txt_desc));
        }
        // Sky Cast's desc1 to desc3 are Hourly forecasts, Rain alerts and Ten-day outlook. The
        // expected sequence keeps desc1 through the first 2 s tick, then advances one slot per
        // tick and skips the empty desc4 and desc5 back to desc1.
        assertEquals(List.of("Hourly forecasts", "Hourly forecasts", "Rain alerts",
                             "Ten-day outlook", "Hourly forecasts", "Rain alerts"), shown);
        // Detaching for 4 s and then reattaching is expected to restart the cycle at desc1 rather
        // than continue where it left off.
        activity.setContentView(new View(activity)); // detached
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        activity.setContentView(banner);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Hourly forecasts", text(banner, R.id.txt_desc));
    }

    @Test
    public void installStoresReportsAndOpensTheLinkOrElseThePlayStore() throws Exception
    {
        cache(0);
        Banner banner = show(false);
        banner.findViewById(R.id.btn_install).performClick();
        assertEquals("market://details?id=com.example.notes",
                     shadowOf(activity).getNextStartedActivity().getDataString());
        // This is the record SET_ADVERTISEMENT_DATA stores, keyed by the promoted package.
        assertEquals("advert-1:app-notes:0", activity.getSharedPreferences("moneitizing", 0)
                .getString("com.example.notes", null));
        settle(() -> server.received.stream().anyMatch(sent -> sent.startsWith("clicks")));
        // The expected text ends with & because time follows, and its value varies.
        assertTrue(server.received.stream().anyMatch(sent -> sent.startsWith(
                "clicks advertId=advert-1&packageName=com.example.host&appId=app-notes&type=0&")));

        // With checking on, an intent that resolves to nothing throws. The ResolveInfo makes only
        // the https Play Store link resolvable, and the card click is expected to end there.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.example.notes"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, new ResolveInfo());
        banner.findViewById(R.id.cardview).performClick();
        assertEquals(store.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void showRateIsReportedOnceADay() throws Exception
    {
        show(false);
        // The first Banner is expected to send the report; settle waits until the sent time is
        // stored for today.
        settle(() -> !PREF.isShowRateSentToday(activity));
        show(false);
        // The second Banner on the same day must send nothing more. The time field is stripped
        // because it varies, and the counter shows one display of app-notes.
        assertEquals(List.of("showRate advertId=advert-1&packageName=com.example.host&counter={\"app-notes\":1}&type=0"),
                     server.received.stream().map(sent -> sent.replaceAll("&time=\\d+", "")).toList());
    }

    @Test
    public void listenerHearsLoadingStartAndEnd() throws IOException
    {
        cache(1);
        // In state 1, the end of loading is expected only after the AdView's posted load runs, so
        // the constructor alone reports only true.
        new Banner(activity, heard::add);
        assertEquals(List.of(true), heard);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true, false), heard);
    }

    // PREF's rules.

    @Test
    public void todayChecksTurnAtMidnight()
    {
        // Checks both sides of local midnight: 1 ms before counts as yesterday and midnight itself
        // as today, for all three day checks, with isShowRateSentToday inverted.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        for (long time : new long[] {midnight.getTimeInMillis() - 1, midnight.getTimeInMillis()})
        {
            boolean today = time == midnight.getTimeInMillis();
            PREF.updateAdvertStatusCheckedTime(activity, time);
            PREF.SetLastBannerClickTime(activity, time);
            PREF.updateShowRateSentTime(activity, time);
            assertEquals(today, PREF.isAdvertStatusCheckedToday(activity));
            assertEquals(today, PREF.ShouldForceShowPromotionBanner(activity));
            assertEquals(!today, PREF.isShowRateSentToday(activity));
        }
        // The same date one year earlier must fail, because the year is compared too.
        midnight.add(Calendar.YEAR, -1);
        PREF.updateAdvertStatusCheckedTime(activity, midnight.getTimeInMillis());
        assertFalse(PREF.isAdvertStatusCheckedToday(activity));
    }

    @Test
    public void promotionRotationWrapsAndNeedsApps() throws IOException
    {
        // With nothing stored, and then with an empty app list, the result is null; with the three
        // cached apps, the fourth call wraps back to the first.
        assertNull(PREF.nextPromotionAdd(activity));
        PREF.setAdvertInfo(activity, new Gson().fromJson("{\"apps\":[]}", Advertisement.class));
        assertNull(PREF.nextPromotionAdd(activity));
        cache(0);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 4; i++)
        {
            ids.add(PREF.nextPromotionAdd(activity).getId());
        }
        assertEquals(List.of("app-notes", "app-weather", "app-chess", "app-notes"), ids);
    }

    @Test
    public void showRateCounterCountsEachApp()
    {
        assertNull(PREF.getShowRateCounter(activity));
        PREF.showRateCounter(activity, "app-notes");
        PREF.showRateCounter(activity, "app-chess");
        PREF.showRateCounter(activity, "app-notes");
        // Parsing both sides compares the JSON as trees, so key order does not matter.
        assertEquals(JsonParser.parseString("{\"app-notes\":2,\"app-chess\":1}"),
                     JsonParser.parseString(PREF.getShowRateCounter(activity)));
    }
}
