package jp.co.galsaza.beebea;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;

import jp.co.galsaza.beebea.template.Template;
import jp.co.galsaza.beebea.template.TemplatePrefs;

/**
 * Adds the app's menu to every screen: each item opens its screen, the template's plan options
 * decide which items show, and the use points item is marked while points are about to expire
 * (CommonFunction.parseAndSavePointDetails calls invalidateOptionsMenu for that).
 */
public class MenuActivity extends BaseActivity {

    private static final int[] MENU_TITLES = {
            R.string.menu_top, R.string.menu_news, R.string.menu_ticket, R.string.menu_free_page,
            R.string.menu_stamp_rally, R.string.menu_booking, R.string.menu_use_point,
            R.string.menu_point_payment, R.string.menu_point_history, R.string.menu_prize,
            R.string.menu_map_shop, R.string.menu_settings, R.string.menu_terms};

    private static final Class<?>[] MENU_SCREENS = {
            TopActivity.class, NewsActivity.class, TicketActivity.class, FreePageActivity.class,
            StampRallyActivity.class, CalendarBookingActivity.class, UsePointActivity.class,
            PointPaymentActivity.class, PointHistoryActivity.class, PrizemailActivity.class,
            MapShopActivity.class, SettingsActivity.class, TermsActivity.class};

    private static final int INDEX_STAMP_RALLY = 4;
    private static final int INDEX_BOOKING = 5;
    private static final int INDEX_USE_POINT = 6;
    private static final int INDEX_POINT_HISTORY = 8;
    private static final int INDEX_PRIZE = 9;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < MENU_TITLES.length; i++) {
            menu.add(Menu.NONE, i, i, MENU_TITLES[i]);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Template template = TemplatePrefs.getTemplatePrefs(this);
        menu.findItem(INDEX_STAMP_RALLY).setVisible(template.isEnableStampRallyListMenu());
        menu.findItem(INDEX_BOOKING).setVisible(template.isEnableBookingMenu());
        menu.findItem(INDEX_USE_POINT).setVisible(template.isEnableUsePoint());
        menu.findItem(INDEX_POINT_HISTORY).setVisible(TemplatePrefs.isShowPointPaymentHistory(this));
        menu.findItem(INDEX_PRIZE).setVisible(template.isEnablePrize());

        String usePoint = getString(R.string.menu_use_point);
        menu.findItem(INDEX_USE_POINT).setTitle(CommonFunction.isNeedShowBadge(this)
                ? usePoint + getString(R.string.menu_badge_mark) : usePoint);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index >= 0 && index < MENU_SCREENS.length) {
            startActivity(new Intent(getApplicationContext(), MENU_SCREENS[index]));
            overridePendingTransition(R.layout.in_right, R.layout.out_left);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens, once, the detail that BeeBeaApplication stored for a push-opened launch under the
     * given kind ("free", "ticket" or "news").
     */
    protected void openStoredPushDetail(String kind, Class<?> detailScreen) {
        SharedPreferences pref = getSharedPreferences(kind + "_detail", MODE_PRIVATE);
        if (pref.getBoolean("show_" + kind + "_detail", false)) {
            pref.edit().putBoolean("show_" + kind + "_detail", false).apply();
            startActivity(new Intent(getApplicationContext(), detailScreen)
                    .putExtra("strUrl", pref.getString("url_" + kind + "_detail", "")));
        }
    }
}
