/*
 * Decides whether a news flag should be raised. checkForNews loads the stored flag, then, when the
 * last check is old enough and a network is available, builds the feed address for the device
 * language and hands it to fetchNewsFeed. The success callback compares the feed's date with the
 * last seen news time and raises both the in-memory setting and the stored "hay_news" preference.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class NewsChecker {

    public static void checkForNews(){
        // With nothing stored under "hay_news", the flag defaults to true.
        Aplicacion.instance.settings.hasNews=ProfileUtils.getDefaultPrefs().getBoolean("hay_news",true);
        long last=ProfileUtils.getDefaultPrefs().getLong("lt_ck_news",0);
        long c=System.currentTimeMillis();
        // checks at most once every two days
        if((c-last)>172800000 && NetworkUtils.hasActiveNetwork()){
            String s=buildFeedUrl();
            fetchNewsFeed(s);
            // The check time is stored whether or not the fetch later succeeds, because onError
            // only prints, so a failed fetch also waits out the full interval.
            ProfileUtils.getDefaultEditor().putLong("lt_ck_news",c).apply();
        }
    }



    public static void fetchNewsFeed(String url){
        RssFeedLoader loader = new RssFeedLoader.Builder().build();
        loader.setListener(new ResponseCallback() {
            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }

            @Override
            public void onSuccess(FeedResponse feedResponse) {
                String dt = feedResponse.getDate();
                if(dt!=null){
                    // Locale.US keeps English day and month names parseable whatever the device
                    // language is.
                    DateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
                    try {
                        Date date = format.parse(dt);
                        // With no stored "lt_news", the baseline is 0, so any parsed feed date
                        // counts as new. A null date skips the check, and a parse failure is
                        // caught and only printed.
                        long last=ProfileUtils.getDefaultPrefs().getLong("lt_news",0);
                        if(date.getTime()>last){
                            Aplicacion.instance.settings.hasNews=true;
                            ProfileUtils.getDefaultEditor().putBoolean("hay_news",true).apply();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        loader.load(url);
    }

    public static String buildFeedUrl(){
        // The feed's server is a setting ("news_url"); its default comes from the system property
        // "news.root_url" where one is given, so tests and local runs point it at this machine.
        final String fmt=ProfileUtils.getDefaultPrefs().getString("news_url",System.getProperty("news.root_url","https://www.maps-app.example/cs/${lo}/blog?format=feed&type=rss"));
        // Example: a default locale of "es_ES" becomes "es_es" and selects "es", while "de_DE"
        // selects "en". Any locale string containing "es" selects "es".
        final String ln=Locale.getDefault().toString().toLowerCase(Locale.ROOT);
        return fmt.replace("${lo}",ln.contains("es")?"es":"en");
    }

}
