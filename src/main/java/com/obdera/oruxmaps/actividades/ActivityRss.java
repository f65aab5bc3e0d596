/*
 * Shows a news feed in a RecyclerView, fed by a NewsViewModel through two LiveData streams, one
 * for articles and one for errors. onCreate wires the observers and the swipe-to-refresh layout,
 * then starts the first load if a network is active. Each swipe clears the list and calls loadNews
 * again. A successful load replaces the adapter and marks the news as read in preferences. An
 * error is shown as a toast and then acknowledged back to the view model.
 */
package com.obdera.oruxmaps.actividades;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import unnamed.AlertBuilder;
import unnamed.FeedResponse;
import unnamed.NetworkUtils;
import unnamed.NewsAdapter;
import unnamed.NewsViewModel;
import unnamed.ProfileUtils;

public class ActivityRss extends MiSherlockFragmentActivity {
    public RecyclerView recyclerView;
    public NewsAdapter adapter;
    public NewsViewModel viewModel;
    public SwipeRefreshLayout swipeLayout;
    public ProgressBar progressBar;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity but still falls through to the superclass handler.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added, so the action bar shows only the home control.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_rss);
        setActionBar(getString(R.string.news));
        // Scoping the view model to this activity keeps it, and its last loaded value, across
        // configuration changes.
        viewModel = new ViewModelProvider(this).get(NewsViewModel.class);

        progressBar = findViewById(R.id.progressBar);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        // Both observers are tied to this activity's lifecycle, so values arrive only while it is
        // active.
        viewModel.getNews().observe(this, value -> {
            onNewsLoaded((FeedResponse) value);
        });

        viewModel.getErrors().observe(this, value -> {
            onNewsError((String) value);
        });

        swipeLayout = findViewById(R.id.swipe_layout);
        swipeLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark);
        // The spinner runs from start-up until onNewsLoaded or onNewsError turns it off.
        swipeLayout.setRefreshing(true);
        swipeLayout.setOnRefreshListener(() -> reloadNews());

        // Without a network, only an alert is shown and no load starts; the spinner keeps running
        // until a swipe triggers reloadNews.
        if (!NetworkUtils.hasActiveNetwork()) {
            new AlertBuilder(ActivityRss.this, 1)
                    .setMessage(getString(R.string.err_no_net))
                    .setPositiveButton("OK", null).show();
        } else if (NetworkUtils.hasActiveNetwork()) {
            viewModel.loadNews();
        }
    }

    /**
     * Clears adapter when present; it exists only after a first load has been delivered to onNewsLoaded.
     */
    private void reloadNews() {
        // The adapter is null until the first successful load, so the first refresh has nothing to
        // clear.
        if (adapter != null) {
            adapter.getItems().clear();
            adapter.notifyDataSetChanged();
        }
        swipeLayout.setRefreshing(true);
        viewModel.loadNews();
    }

    public final void onNewsLoaded(FeedResponse response) {
        // A null value is ignored and the spinner and progress bar keep running.
        if (response == null) {
            return;
        }
        // Records the fetch time under "lt_news" and clears the "hay_news" flag both in memory and
        // in preferences, which marks the news as seen.
        ProfileUtils.getDefaultEditor().putLong("lt_news", System.currentTimeMillis()).apply();
        Aplicacion.instance.settings.hasNews = false;
        ProfileUtils.getDefaultEditor().putBoolean("hay_news", false).apply();
        // Each load builds a fresh adapter from the response's articles, replacing the previous
        // one.
        adapter = new NewsAdapter(response.getArticles(), ActivityRss.this);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
        swipeLayout.setRefreshing(false);
    }

    public final void onNewsError(String errorMessage) {
        // A null error is ignored, leaving the UI unchanged.
        if (errorMessage == null) {
            return;
        }
        safeToast(errorMessage, 4);
        progressBar.setVisibility(View.GONE);
        swipeLayout.setRefreshing(false);
        // Called after the message is shown, telling the view model that this error has been
        // handled.
        viewModel.acknowledgeError();
    }
}
