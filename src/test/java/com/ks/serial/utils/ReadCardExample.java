/*
 * Runs a whole read against a real device path and decode server and prints every callback.
 * readCards takes the path and the host:port from system properties, starts the core, and requests
 * authorization. It then runs the main looper for about ten seconds before releasing.
 */
package com.ks.serial.utils;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An app's part: reads cards from -Ddevice through the decode server at -Dserver (host:port) and
 * prints every event. Not in the default test run; the README starts it and the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadCardExample {
    @Test
    public void readCards() throws InterruptedException {
        // The property is split on ':'. A value without a colon leaves no server[1], and the init
        // call throws ArrayIndexOutOfBoundsException.
        String[] server = System.getProperty("server", "127.0.0.1:9000").split(":");
        SerialReadCore core = SerialReadCore.getInstance();
        // The true passed as isKeepReading keeps reading card after card, as SerialReadCoreTest
        // shows. With false, reading stops after one read until readCard.
        core.init(System.getProperty("device", "/tmp/ttyCard"), false, server[0], server[1], true, new ReadCardCallBack() {
            @Override
            public void success(UserInfo userInfo) {
                // The photo is reported only by its size; a null headBtm prints as none.
                System.out.println("success: " + userInfo.name + " " + userInfo.sex + " " + userInfo.nation + " "
                        + userInfo.brithday + " " + userInfo.address + " " + userInfo.id + " " + userInfo.issue + " "
                        + userInfo.exper + "-" + userInfo.exper2 + ", photo "
                        + (userInfo.headBtm == null ? "none" : userInfo.headBtm.getWidth() + "x" + userInfo.headBtm.getHeight()));
            }

            @Override
            public void readProgress(int progress) {
                System.out.println("readProgress: " + progress);
            }

            @Override
            public void connectStatus(String status) {
                System.out.println("connectStatus: " + status);
            }

            @Override
            public void icCardRead(byte[] data) {
                System.out.println("icCardRead: " + Arrays.toString(data));
            }
        });
        core.getAuthor();
        // the reader stand-in plays its reads within a few seconds
        for (int i = 0; i < 500; i++) {
            // Callbacks run on the main thread, and under Robolectric its queued work runs only
            // when idled here. Without this loop nothing would print.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        core.release();
    }
}
