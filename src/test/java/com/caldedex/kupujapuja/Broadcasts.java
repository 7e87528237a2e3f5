/*
 * Registers itself with the app's LocalBroadcastManager for the given actions and keeps every
 * matching intent in arrival order, so tests can check the order of broadcasts by each action's
 * last dot-separated segment. Registration happens in the constructor, so build it after
 * Host.reset to bind to the fresh manager.
 */
package com.caldedex.kupujapuja;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the app's local broadcasts of the given actions.
 */
final class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Intents that carry the default category still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /**
     * The last part of each received action, in order.
     */
    List<String> names() {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    Intent last() {
        // Throws IndexOutOfBoundsException when nothing has been received.
        return received.get(received.size() - 1);
    }

    /**
     * The last received broadcast of that name, or null.
     */
    Intent last(String name) {
        // names() keeps the same indices as received; when a name repeats, the latest wins.
        int index = names().lastIndexOf(name);
        return index < 0 ? null : received.get(index);
    }
}
