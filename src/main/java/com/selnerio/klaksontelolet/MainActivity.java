package com.selnerio.klaksontelolet;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class MainActivity extends AppCompatActivity implements FragmentModTelolet.OnFragmentInteractionListener,
        FragmentDownloadedTelolet.OnFragmentInteractionListener {

    MediaPlayerPool mediaPlayerPool;
    final long[] startPress = new long[1];
    int lastButton;
    // One custom sound URI per button slot; null plays the bundled sound.
    final String[] customPlayerUriString = new String[8];

    final ArrayList<DownloadedTelolet> downloadedTelolets = new ArrayList<>();
    private int teloletCount;
    private TextView countText;
    private TeloletPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mediaPlayerPool = new MediaPlayerPool(this);

        // Each folder tab<id> under KlaksonTelolet holds the sounds of one downloaded tab.
        File[] tabs = new File(getFilesDir(), "KlaksonTelolet").listFiles();
        if (tabs != null) {
            // File order is by path name, so tab10 sorts before tab2, and the pages follow this
            // order.
            Arrays.sort(tabs);
            for (File tab : tabs) {
                // Plain files, and folders not named tab<id>, get no page.
                if (tab.isDirectory() && tab.getName().startsWith("tab")) {
                    // Strips the prefix, so folder tab5 gives id 5.
                    downloadedTelolets.add(new DownloadedTelolet(tab.getName().substring(3)));
                }
            }
        }

        countText = findViewById(R.id.count);
        // Kept in this activity's own preferences; 0 before the first counted press.
        teloletCount = getPreferences(Context.MODE_PRIVATE).getInt("telolet_count", 0);
        showTeloletCount();

        pagerAdapter = new TeloletPagerAdapter(getSupportFragmentManager());
        ((ViewPager) findViewById(R.id.pager)).setAdapter(pagerAdapter);
    }

    public void addTeloletCount() {
        teloletCount++;
        // apply writes in the background, so the new count shows at once.
        getPreferences(Context.MODE_PRIVATE).edit().putInt("telolet_count", teloletCount).apply();
        showTeloletCount();
    }

    private void showTeloletCount() {
        countText.setText(getString(R.string.telolet_count, teloletCount));
    }

    // Opens the system's audio picker; the slot comes back as the request code.
    public void browseAudioFile(int id) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");
        startActivityForResult(intent, id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            // The request code indexes the eight slots, so it must stay within 0 to 7; button5
            // comes back as 4. A cancelled pick leaves the slot as it was.
            customPlayerUriString[requestCode] = data.getData().toString();
        }
    }

    public void deleteDownloadedTab(String id) {
        // Stops every player first, so none is still playing a file that is about to be deleted.
        mediaPlayerPool.stopAll();
        File tab = new File(getFilesDir(), "KlaksonTelolet/tab" + id);
        File[] files = tab.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        // A folder deletes only once it is empty, hence the files go first.
        tab.delete();
        for (DownloadedTelolet telolet : downloadedTelolets) {
            if (telolet.id.equals(id)) {
                // Removing inside the loop works only because the loop breaks straight after.
                downloadedTelolets.remove(telolet);
                break;
            }
        }
        // Every page is rebuilt, as getItemPosition answers POSITION_NONE.
        pagerAdapter.notifyDataSetChanged();
    }

    // Starts afresh with a new pool, without the start delay that failed plays built up.
    public void refresh() {
        mediaPlayerPool.stopAll();
        mediaPlayerPool = new MediaPlayerPool(this);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    // One page per downloaded tab, then the mod page.
    private class TeloletPagerAdapter extends FragmentStatePagerAdapter {
        private Fragment hintedTooEarly;

        TeloletPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Tab pages come first in folder order; the last position is always the mod page.
            if (position < downloadedTelolets.size()) {
                return FragmentDownloadedTelolet.newInstance(downloadedTelolets.get(position).id);
            }
            return FragmentModTelolet.newInstance();
        }

        @Override
        public int getCount() {
            // The extra page is the mod page, so with no tabs the count is 1.
            return downloadedTelolets.size() + 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position < downloadedTelolets.size()) {
                return downloadedTelolets.get(position).toString();
            }
            return getString(R.string.mod_tab);
        }

        // A new page gets its first visibility hint before it is attached, too early for the mod
        // page's help dialog, so such a page is given it again once it is in place.
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            if (!((Fragment) object).isAdded()) {
                hintedTooEarly = (Fragment) object;
            }
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
            if (hintedTooEarly != null && hintedTooEarly.isAdded()) {
                // The hint is given only once the page is added, and the field is cleared so it is
                // given just once.
                hintedTooEarly.setUserVisibleHint(true);
                hintedTooEarly = null;
            }
        }

        // Pages are made again after a tab is deleted, so a deleted tab's page goes.
        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }
    }
}
