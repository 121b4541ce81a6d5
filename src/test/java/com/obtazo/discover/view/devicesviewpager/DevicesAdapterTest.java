/*
 * Checks DevicesAdapter: ids that differ only in case count as one device, binding shows the
 * newest name and port, a tap passes the bound device to the send callback, and removal matches
 * ids regardless of case and ignores null.
 */
package com.obtazo.discover.view.devicesviewpager;

import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obtazo.AppTestRunner;
import com.obtazo.common.entity.Device;
import com.obtazo.discover.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * The pager of found devices: a device is known by its id, whatever its case; a tap on its card
 * sends to it.
 */
@RunWith(AppTestRunner.class)
public class DevicesAdapterTest {

    /**
     * Builds a device at the loopback address with port 2039, the number later read from the card.
     */
    private static Device device(String id, String name) {
        Device device = new Device();
        device.setId(id);
        device.setName(name);
        device.setIp("127.0.0.1");
        device.setPort(2039);
        return device;
    }

    @Test
    public void foundAgainUpdatesLostRemovesAndATapSends() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final List<Device> sentTo = new ArrayList<>();
        DevicesAdapter adapter = new DevicesAdapter(activity, new OnSendFileClick() {
            @Override
            public void onSendFileClick(Device device) {
                sentTo.add(device);
            }
        });
        adapter.addDevice(device("AB-1", "Pixel"));
        adapter.addDevice(device("cd-2", "Tablet"));
        // "ab-1" matches "AB-1" ignoring case, so the count stays 2 and position 0 takes the new
        // name "Pixel 8".
        adapter.addDevice(device("ab-1", "Pixel 8"));
        assertEquals(2, adapter.getItemCount());

        // View type 0 with a bare FrameLayout as parent; the holder is bound to position 0 by
        // hand.
        DevicesAdapter.DevicesViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals("Pixel 8", ((TextView) holder.itemView.findViewById(R.id.txtName)).getText().toString());
        assertEquals("2039", ((TextView) holder.itemView.findViewById(R.id.txtPort)).getText().toString());
        // The click hands over the very Device instance held at position 0, as assertSame checks.
        holder.itemView.performClick();
        assertEquals(1, sentTo.size());
        assertSame(adapter.getDevice(0), sentTo.get(0));

        // "CD-2" removes "cd-2"; the null id removes nothing, leaving one device.
        adapter.removeDevice("CD-2");
        adapter.removeDevice(null);
        assertEquals(1, adapter.getItemCount());
    }
}
