/*
 * Tests SerialReadCore against Python scripts started as child processes: a card reader at
 * target/ttyCard, a decode server and an authorization server. Each test starts the scripts it
 * needs and calls core.init through the init helper. It then idles the main looper until the
 * callback lists meet a condition. @After ends every script before releasing the core.
 */
package com.ks.serial.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reading, authorizing, stopping and releasing through the stand-ins in stubs/: the card reader on a pseudo-terminal, the decode and authorization servers. */
@RunWith(RobolectricTestRunner.class)
public class SerialReadCoreTest {
    private static final String DEVICE = new File("target/ttyCard").getAbsolutePath();

    private final SerialReadCore core = SerialReadCore.getInstance();
    private final List<Process> standIns = new ArrayList<>();
    /**
     * Callbacks append to these lists on the main looper. The test thread reads them only between
     * idles, in await and idleFor.
     */
    private final List<UserInfo> cards = new ArrayList<>();
    private final List<Integer> progress = new ArrayList<>();
    private final List<String> statuses = new ArrayList<>();
    private final List<byte[]> icCards = new ArrayList<>();
    /**
     * The reader script's stdout: first "ready", then one line per read it plays, such as "id".
     */
    private BufferedReader reader;

    private final ReadCardCallBack callBack = new ReadCardCallBack() {
        @Override
        public void success(UserInfo userInfo) {
            cards.add(userInfo);
        }

        @Override
        public void readProgress(int value) {
            progress.add(value);
        }

        @Override
        public void connectStatus(String status) {
            statuses.add(status);
        }

        @Override
        public void icCardRead(byte[] data) {
            icCards.add(data);
        }
    };

    @After
    public void stopStandIns() throws InterruptedException {
        // the reader stops before release(): the reading thread blocked on the port wakes and ends
        for (Process process : standIns) {
            process.destroy();
            // Waiting for exit means the device is gone, not merely signalled, when release runs.
            process.waitFor();
        }
        core.release();
    }

    private BufferedReader start(String script, String... args) throws IOException {
        // Paths are relative to the working directory, so tests need python3 on PATH and the
        // project root as the current directory. The script's stderr goes to the test's own.
        List<String> command = new ArrayList<>(List.of("python3", "stubs/" + script));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        standIns.add(process);
        return new BufferedReader(new InputStreamReader(process.getInputStream()));
    }

    private String decodeServer() throws IOException {
        // Port 0 lets the system pick a free port, which the server prints as its first line. That
        // line becomes the port handed to init.
        return start("decode_server.py", "0", "stubs/sample_card.bin").readLine();
    }

    /** Starts the reader playing the given reads and the library reading from it. */
    private void init(String port, boolean isKeepReading, String... reads) throws IOException {
        List<String> args = new ArrayList<>(List.of(DEVICE));
        args.addAll(List.of(reads));
        reader = start("card_reader.py", args.toArray(new String[0]));
        // Reading "ready" before core.init means the device has been set up by the time the core
        // opens it.
        assertEquals("ready", reader.readLine());
        core.init(DEVICE, false, "127.0.0.1", port, isKeepReading, callBack);
    }

    /**
     * Makes up to 500 passes 20 ms apart, about ten seconds. Each pass first runs the looper's
     * queued callbacks and then checks the condition. After the last pass, fail throws
     * AssertionError.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Lets the main looper run for a while, for what must not happen. */
    private static void idleFor(long millis) throws InterruptedException {
        // Unlike await, this never fails. It only drains the looper for the given time, so a
        // callback that must not come has had its chance.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void readsIdCardThroughDecodeServer() throws Exception {
        init(decodeServer(), true, "id");
        await(() -> !cards.isEmpty());
        UserInfo userInfo = cards.get(0);
        assertEquals("李明", userInfo.name);
        assertEquals("男", userInfo.sex);
        assertEquals("汉", userInfo.nation);
        assertEquals("110101199001010011", userInfo.id);
        // Only the photo's size is checked. wltToBmp, as used here, fills rgb by repeating the
        // photo bytes rather than decoding them.
        assertEquals(102, userInfo.headBtm.getWidth());
        assertEquals(126, userInfo.headBtm.getHeight());
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        assertTrue(statuses.contains("读卡成功"));
    }

    @Test
    public void cardRecordInPiecesIsReadWhole() throws Exception {
        // a grey photo, so that bytes left from an earlier read show
        byte[] card = Files.readAllBytes(Paths.get("stubs/sample_card.bin"));
        // Every byte after the 256-byte text record becomes 0x7f. wltToBmp repeats these bytes
        // into rgb, so each pixel of a whole, fresh record is grey.
        Arrays.fill(card, 256, card.length, (byte) 0x7f);
        Files.write(Paths.get("target/grey_card.bin"), card);
        // Unlike decodeServer, this starts the server with the grey card and two more arguments,
        // 1000 and 150.
        init(start("decode_server.py", "0", "target/grey_card.bin", "1000", "150").readLine(), true, "id");
        await(() -> !cards.isEmpty());
        // the photo's last bytes stand in the bitmap's fourth row from the bottom
        assertEquals(Color.rgb(0x7f, 0x7f, 0x7f), cards.get(0).headBtm.getPixel(0, 122));
    }

    @Test
    public void readCardWhileReadingKeepsOneReader() throws Exception {
        init(decodeServer(), true, "id");
        // readCard is called while init's reading is already running. The card must still arrive
        // intact, and nothing may reach icCardRead.
        core.readCard();
        await(() -> !cards.isEmpty());
        assertTrue(icCards.isEmpty());
    }

    @Test
    public void icCardGoesWholeToIcCardRead() throws Exception {
        // The read 0102030405060708 comes back as the eight bytes 1 to 8 in one icCardRead call,
        // and success never fires.
        init(decodeServer(), true, "0102030405060708");
        await(() -> !icCards.isEmpty());
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, icCards.get(0));
        assertTrue(cards.isEmpty());
    }

    @Test
    public void oneReadThenTheNextOnReadCard() throws Exception {
        // With isKeepReading false and two reads queued, only the first card is parsed.
        init(decodeServer(), false, "id", "id");
        await(() -> cards.size() == 1);
        assertEquals("id", reader.readLine());
        assertEquals("id", reader.readLine());
        // Both reads have been played by now, yet no second card arrives until readCard.
        idleFor(500);
        assertEquals(1, cards.size());
        core.readCard();
        await(() -> cards.size() == 2);
        assertEquals("李明", cards.get(1).name);
    }

    /**
     * Joins every icCardRead payload in arrival order, so checks hold however the reads were split
     * or merged across calls.
     */
    private byte[] icBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        icCards.forEach(bytes::writeBytes);
        return bytes.toByteArray();
    }

    @Test
    public void stopReaderLeavesLaterReadsUntilReadCard() throws Exception {
        init(decodeServer(), true, "01", "02", "03");
        await(() -> icCards.size() == 1);
        core.stopReader();
        // the thread waiting on the port takes the next read, then ends
        for (int i = 0; i < 3; i++) {
            reader.readLine();
        }
        idleFor(500);
        // The thread that stopReader stops may still deliver the read it took, so fewer than three
        // bytes is allowed.
        assertTrue(icBytes().length < 3);
        core.readCard();
        await(() -> icBytes().length == 3);
        assertArrayEquals(new byte[]{1, 2, 3}, icBytes());
    }

    @Test
    public void refusedAuthorizationIsReported() throws Exception {
        String port = start("auth_server.py", "0").readLine();
        // The authorization script is reached as the HTTP proxy. These are JVM-wide properties and
        // remain set for later tests in the same JVM.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        // No reads are given, so only the authorization result is awaited.
        init(decodeServer(), true);
        core.getAuthor();
        await(() -> statuses.contains("授权服务器返回数据异常"));
        assertFalse(statuses.contains("授权成功"));
    }

    @Test
    public void readCardAfterReleaseReportsPortError() throws Exception {
        init(decodeServer(), true);
        // Called early so readCard runs after release. @After calls it again: waitFor on ended
        // processes returns at once, and release runs a second time.
        stopStandIns(); // then release()
        core.readCard();
        await(() -> statuses.contains("串口异常, 请重新连接"));
    }

    @Test
    public void unreachableDecodeServerIsReported() throws Exception {
        String port;
        // Closing the socket before init leaves nothing listening on that free port, so the core's
        // connection is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = String.valueOf(free.getLocalPort());
        }
        init(port, true, "id");
        await(() -> statuses.contains("服务器关闭"));
        // No card is parsed when the decode server is unreachable, even though the reader played
        // id.
        assertTrue(cards.isEmpty());
    }
}
