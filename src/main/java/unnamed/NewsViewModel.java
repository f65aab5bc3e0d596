package unnamed;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Loads the news feed for the news screen: the parsed feed and any error message are published
 * as live data.
 */
public class NewsViewModel extends ViewModel {
    public final MutableLiveData<Object> news = new MutableLiveData<>();
    public final MutableLiveData<Object> errors = new MutableLiveData<>();

    public MutableLiveData<Object> getNews() {
        return news;
    }

    public MutableLiveData<Object> getErrors() {
        return errors;
    }

    public void loadNews() {
        RssFeedLoader loader = new RssFeedLoader.Builder().build();
        loader.setListener(new ResponseCallback() {
            @Override
            public void onSuccess(FeedResponse feedResponse) {
                news.postValue(feedResponse);
            }

            @Override
            public void onError(Exception e) {
                errors.postValue(e.getMessage() != null ? e.getMessage() : e.toString());
            }
        });
        loader.load(NewsChecker.buildFeedUrl());
    }

    /**
     * The error has been shown; it is not delivered again.
     */
    public void acknowledgeError() {
        errors.setValue(null);
    }
}
