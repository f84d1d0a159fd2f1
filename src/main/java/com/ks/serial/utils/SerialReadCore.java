/*
 * Bridges a serial card reader and a remote server. A background thread reads 26-byte frames from
 * the serial port, relays them and a fixed series of follow-up packets over one shared TCP socket,
 * and writes the server's short replies back to the port until a 1301-byte result arrives.
 * Results, progress percentages and status texts are posted as numbered messages to a main-looper
 * Handler. The Handler parses the result into a UserInfo with a head bitmap and calls the
 * ReadCardCallBack. init must run first, because it opens the port, sets the callback and starts
 * the thread; the static readFlag keeps the loop running.
 */
package com.ks.serial.utils;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import android_serialport_api.SerialPort;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

import sdses.id2piclib.wltToBmpInterface;

public class SerialReadCore {
    /**
     * One lazily created instance, handed out by getInstance, owns the port, the streams, the
     * callback and the Handler.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile SerialReadCore serialReadCore;

    /**
     * Copied into readFlag after each successful read, so the read loop keeps going for the next
     * card only when init asked for continuous reading.
     */
    private boolean continuity;

    /**
     * Runs on the main thread, so every callback method is called there whatever thread posted the
     * message. readCardCallBack is set in init, so messages must not be posted before init has
     * run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            String text;
            byte imageData[];
            // Message codes: 1 ready UserInfo, 2 progress percent, 3 status text, 4 authorization
            // done, 5 raw 1301-byte card result, 6 serial data that is not a 26-byte frame.
            switch (msg.what) {
                case 1:
                    UserInfo userInfo = (UserInfo) msg.obj;
                    readCardCallBack.success(userInfo);
                    break;
                case 2:
                    // sendHandler boxes the int into an Integer, so this cast unboxes it.
                    int readProgress = (int) msg.obj;
                    readCardCallBack.readProgress(readProgress);
                    break;
                case 3:
                    text = String.valueOf(msg.obj);
                    readCardCallBack.connectStatus(text);
                    break;
                case 4:
                    readCardCallBack.connectStatus("授权成功");
                    // readFlag must be true before the thread starts, or run() leaves its loop at
                    // once; startReadThread does nothing while a reader thread is still alive.
                    readFlag = true;
                    startReadThread();
                    break;
                case 6:
                    byte[] icCardData = (byte[]) msg.obj;
                    readCardCallBack.icCardRead(icCardData);
                    break;
                case 5:
                    byte[] cardData = (byte[]) msg.obj;
                    UserInfo userInfo1 = null;
                    try {
                        int personLength = cardData[15] << (cardData[16] + 8);
                        // Keeps the copy inside the array, which starts after a 19-byte header. A
                        // length out of range is caught below, posted as a status text, and the
                        // message is dropped without any success callback.
                        if (personLength < 0 || personLength > cardData.length - 19) {
                            throw new IndexOutOfBoundsException("person data length " + personLength);
                        }
                        imageData = new byte[personLength];
                        for (int k = 0; k < imageData.length; k++) {
                            imageData[k] = cardData[k + 19];
                        }
                        // Parsing happens on the main thread; any exception here also ends in the
                        // status-text path.
                        userInfo1 = ParsePersonData.parse(imageData);
                    } catch (Exception e) {
                        readCardCallBack.connectStatus(e.toString());
                        break;
                    }
                    // The hex round trip gives back a copy equal to cardData: byte -1 becomes
                    // "FF", and parseInt("FF", 16) = 255 casts back to -1.
                    text = byteToString(cardData);
                    byte bytes[] = null;
                    if (text != null && !"".equals(text)) {
                        bytes = text.getBytes();
                        byte[] tmp = new byte[bytes.length / 2];
                        for (int i = 0; i < bytes.length; i += 2) {
                            tmp[i / 2] = (byte) Integer.parseInt(new String(bytes, i, 2), 16);
                        }
                        bytes = tmp;
                    }

                    try {
                        // The photo block sits at 19 + offset and must fit in the array. Otherwise
                        // imageData is set to null, and the decoder then gets null instead of
                        // photo bytes.
                        int offset = bytes[15] << (bytes[16] + 8);
                        int imageLength = bytes[17] << (bytes[18] + 8);
                        if (offset < 0 || imageLength < 0 || imageLength > bytes.length - 19 - offset) {
                            throw new IndexOutOfBoundsException("image data length " + imageLength);
                        }
                        imageData = new byte[imageLength];
                        for (int k = 0; k < imageData.length; k++) {
                            imageData[k] = bytes[k + 19 + offset];
                        }
                    } catch (Exception e) {
                        imageData = null;
                    }


                    // Both buffers hold 12954 pixels of 3 bytes each, 38862 bytes in all, the size
                    // the decoder fills and the pixel loop below walks.
                    byte rgbBytes[] = new byte[38862];
                    byte bgr[] = new byte[38862];
                    byte head[];
                    char headHexChars[] = "424DCE970000000000003600000028000000660000007E00000001001800000000000000000000000000000000000000000000000000".toCharArray();
                    // Each pair of hex characters becomes one byte: the high digit is shifted left
                    // four bits and OR-ed with the low digit, so "A5" gives 10 << 4 | 5 = 165,
                    // stored as byte -91.
                    head = new byte[headHexChars.length / 2];
                    for (int i = 0; i < headHexChars.length / 2; i++) {
                        byte high = (byte) "0123456789ABCDEF".indexOf(headHexChars[i * 2]);
                        byte low = (byte) "0123456789ABCDEF".indexOf(headHexChars[i * 2 + 1]);
                        head[i] = (byte) ((high << 4) | low);
                    }
                    String path = "com.testjar";
                    // The decoder fills rgbBytes with three bytes per pixel and returns 1 on
                    // success.
                    int decodeResult = wltToBmpInterface.wltToBmp(path, imageData, rgbBytes);

                    if (decodeResult != 1) {
                        // A single retry; the second result alone decides whether a bitmap is
                        // attached.
                        decodeResult = wltToBmpInterface.wltToBmp(path, imageData, rgbBytes);
                    }

                    byte[] bg = new byte[38862];
                    // bg must hold the header followed by 126 rows of 308 bytes within 38862
                    // bytes.
                    System.arraycopy(head, 0, bg, 0, head.length);                         //将这个头数组正确编码的数据，bg的前headlen个字节里

                    for (int i = 0; i < 12954; i++) {
                        // The first and third byte of each pixel are swapped: a pixel stored as
                        // 10, 20, 30 is written to bgr as 30, 20, 10.
                        bgr[3 * i] = rgbBytes[i * 3 + 2];                                //将图像数据的RGB颠倒，存到bgr
                        bgr[3 * i + 1] = rgbBytes[i * 3 + 1];
                        bgr[3 * i + 2] = rgbBytes[3 * i];
                    }

                    for (int i = 0; i < 126; i++) {                                         //图片高度
                        System.arraycopy(bgr, 102 * 3 * i, bg, head.length + 308 * i, 306);  //从bgr拷贝一行，宽102像素
                        //每行末尾补2个字节的0
                        bg[head.length + 308 * i + 102 * 3] = 0;
                        bg[head.length + 308 * i + 102 * 3 + 1] = 0;
                    }
                    // The rows are built even when decoding failed, but then they are not used.
                    if (decodeResult != 1) {
                        Log.e("nfc", "头像解析失败,请切换到网络解析");
                    } else {
                        if (userInfo1!=null) {
                            userInfo1.headBtm = BitmapFactory.decodeByteArray(bg, 0, bg.length);
                        }
                    }

                    // Called even when the photo could not be decoded, so headBtm may stay unset.
                    // userInfo1 is non-null here, because a parse failure left the switch earlier.
                    readCardCallBack.success(userInfo1);
                    //读卡完成
                    break;
            }
        }
    };
    public int progress = 8;
    private float readCount;
    private float successCount;
    private int flagOut = 0;
    private ReadCardCallBack readCardCallBack;
    private SerialReadRunnable serialRunnable;
    private Thread readThread;
    private SerialPort mSerialPort;
    private FileOutputStream outputStream;
    private FileInputStream inputStream;
    private boolean isUseNetImage = false;
    /**
     * Server address the read thread connects to; set by init and replaced by getAuthor when the
     * server returns an entry of type "0".
     */
    public String ip = "";
    public String port = "";
    /**
     * Filled only by getAuthor from entries of type "2" and "3".
     */
    public String imageIp = "";
    public String imagePort = "";
    public String testIp = "";
    public String testPort = "";
    /**
     * Static, so it is shared by every instance. It is written from the main thread, the reader
     * thread and the public stop methods, and run() checks it once per loop pass.
     */
    private static boolean readFlag = true;
    private static boolean readFlagIn = true;

    /**
     * The port (115200 baud) and the runnable are created only when absent. A second init with
     * another device path therefore reuses the open port until release has set mSerialPort to
     * null. An IOException is only printed, which leaves the callback unset and the thread not
     * started.
     */
    public void init(String device, boolean isUseNetPhoto, String serverIp, String serverPort, boolean isKeepReading, ReadCardCallBack readCardCallBack) {
        isUseNetImage = isUseNetPhoto;
        continuity = isKeepReading;
        ip = serverIp;
        port = serverPort;

        try {
            if (mSerialPort == null) {
                mSerialPort = new SerialPort(new File(device), 115200, 0, 8, 1);
            }

            if (serialRunnable == null) {
                serialRunnable = new SerialReadRunnable();
            }
            // 获取串口的输入流
            inputStream = mSerialPort.getInputStream();
            // 获取串口输出流
            outputStream = mSerialPort.getOutputStream();
            this.readCardCallBack = readCardCallBack;
            readFlag = true;
            startReadThread();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private static final String tag = "******";

    /**
     * Builds uppercase hex text, two characters per byte: -86 becomes 170 after adding 256, giving
     * "A" for 170 >> 4 = 10 and "A" for 170 & 15 = 10, so "AA". On any exception, such as a null
     * array, the text built so far is returned.
     */
    public String byteToString(byte bytes[]) {
        String result = "";
        try {
            String hexList[] = new String[16];
            hexList[0] = "0";
            hexList[1] = "1";
            hexList[2] = "2";
            hexList[3] = "3";
            hexList[4] = "4";
            hexList[5] = "5";
            hexList[6] = "6";
            hexList[7] = "7";
            hexList[8] = "8";
            hexList[9] = "9";
            hexList[10] = "A";
            hexList[11] = "B";
            hexList[12] = "C";
            hexList[13] = "D";
            hexList[14] = "E";

            hexList[15] = "F";
            for (int i = 0; i < bytes.length; i++) {

                int value = bytes[i];

                if (value < 0) {
                    value += 256;
                }

                result += hexList[(value >> 4) & 0x0f];

                result += hexList[value & 0x0f];
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Restarts reading after a one-shot read ended or after stopReader; init must have created the
     * runnable first.
     */
    public void readCard() {
        readFlag = true;
        startReadThread();
    }

    // 已有读卡线程在运行时不再另起一个, 免得几个线程同时读写串口
    private void startReadThread() {
        if (readThread == null || !readThread.isAlive()) {
            readThread = new Thread(serialRunnable);
            readThread.start();
        }
    }

    public void getAuthor() {
        // The request runs on its own thread; the results reach the main thread only through
        // Handler messages 3 and 4.
        new Thread(() -> {
            String urlPath = "http://auth-server.example/server/queryDataInfo.html";
            try {
                URL url = new URL(urlPath);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();


                urlConnection.setRequestMethod("POST");
                urlConnection.setReadTimeout(5000);
                urlConnection.setConnectTimeout(5000);

                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);

                urlConnection.setUseCaches(false);
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                //连接，从上述url.openConnection()至此的配置必须要在connect之前完成
                urlConnection.connect();


                //POST请求
                DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());

                // The POST body is empty; only the URL and the headers are sent.
                out.flush();
                out.close();

                //读取响应
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String res = streamToString(urlConnection.getInputStream());
                    //获取响应

                    JSONObject objectData = new JSONObject(res);
                    // Only a body whose "code" is the string "200" counts as success. Entries are
                    // matched by "type", and unknown types are skipped.
                    if ("200".equals(objectData.getString("code"))) {

                        JSONArray array = objectData.getJSONArray("data");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject data = (JSONObject) array.get(i);
                            String type = data.getString("type");
                            switch (type) {
                                case "0":
                                    ip = data.getString("serverUrl");
                                    port = data.getString("serverPort");
                                    break;
                                case "2":
                                    imageIp = data.getString("serverUrl");
                                    imagePort = data.getString("serverPort");
                                    break;
                                case "3":
                                    testIp = data.getString("serverUrl");
                                    testPort = data.getString("serverPort");
                                    break;
                            }
                        }
                        // Message 4 makes the Handler set readFlag and start the reader with the
                        // address just read.
                        handler.sendEmptyMessage(4);

                    } else {
                        Message message1 = new Message();
                        message1.obj = "授权服务器返回数据异常";
                        message1.what = 3;
                        handler.sendMessage(message1);
                    }
                } else {
                    Message message = new Message();
                    message.obj = "授权服务器返回数据异常";
                    message.what = 3;
                    handler.sendMessage(message);
                }

                urlConnection.disconnect();
            } catch (Exception e) {
                // Any failure, including bad JSON or a null body from streamToString, ends here as
                // a status message; disconnect is skipped on this path.
                e.printStackTrace();
                Message message = new Message();
                message.obj = "授权服务器连接异常" + e.toString();
                message.what = 3;
                handler.sendMessage(message);
            }


        }).start();
    }

    /**
     * Reads until end of stream, decodes with the platform default charset, and closes the given
     * stream. Returns null on any error.
     */
    public String streamToString(InputStream is) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // 将输入流转移到内存输出流中
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            // 将内存流转换为字符串
            String json = new String(baos.toByteArray());
            baos.close();
            is.close();
            return json;
        } catch (Exception e) {
            Log.e("", e.toString());
            return null;
        }
    }

    public void release() {
        // Cleared first so that the reader loop ends once its pending read returns or fails on the
        // closed stream.
        readFlag = false;
        if (inputStream != null) {
            try {
                inputStream.close();
                // The stream is set to null only after a successful close. A null inputStream
                // makes run() post "串口异常, 请重新连接" and stop.
                inputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }

        }


        if (outputStream != null) {
            try {
                outputStream.close();
                outputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        if (mSerialPort != null) {
            mSerialPort.close();
            // Nulled so that the next init opens the device again.
            mSerialPort = null;
        }
    }

    public void stopReader() {
        // Unlike release, keeps the stream fields and the port object; the reader stops at its
        // next check of readFlag.
        readFlag = false;
        try {
            inputStream.reset();
            inputStream.close();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static SerialReadCore getInstance() {
        // Double-checked locking: the volatile field makes the instance built inside the lock
        // visible to threads that skip the lock.
        if (serialReadCore == null) {
            synchronized (SerialReadCore.class) {
                if (serialReadCore == null) {
                    serialReadCore = new SerialReadCore();
                }
            }
        }

        return serialReadCore;
    }

    public class SerialReadRunnable implements Runnable {
        /**
         * One buffer holds every serial packet in turn; each step below reads into it again from
         * index 0.
         */
        public byte[] hexBytes = new byte[254];
        public byte[] rev = new byte[254];
        /**
         * Holds the server's 1301-byte result. The same array is posted with message 5 and filled
         * again on the next read.
         */
        public byte[] cardBytes = new byte[1301];

        @Override
        public void run() {
            while (readFlag) {
                try {
                    if (inputStream != null) {
                        int len = inputStream.read(hexBytes);

                        if (len > 0) {
                            // Any read other than 26 bytes is passed to the callback as IC-card
                            // data, as a copy of just the bytes read.
                            if (len != 26) {
                                byte[] icCardData = new byte[len];
                                System.arraycopy(hexBytes, 0, icCardData, 0, len);
                                sendHandler(6, icCardData);
                                continue;
                            }
                            sendHandler(2, 0);
                            // A 26-byte frame must start with 0xAA. Otherwise pending serial input
                            // is flushed and the loop waits 200 ms before reading again.
                            if (hexBytes[0] != (byte) 0xaa) {
                                mSerialPort.tcflush();

                                Thread.sleep(200);
                                continue;
                            } else {

                                // Reuses the shared socket while it is open and connects again
                                // otherwise. The connection's read timeout is 1200 ms, so a silent
                                // server raises an exception that the catch below reports.
                                socket = initSocket(ip, port);
                                if (isServerClose(socket)) {
                                    sendHandler(3, "服务器关闭");
                                    continue;
                                }

                                socket.getOutputStream().write(hexBytes, 0, 26);
                                socket.getOutputStream().flush();
                                InputStream socketInput = socket.getInputStream();
                                int res = socketInput.read(cardBytes);
                                if (res < 0) {
                                    sendHandler(3, "服务器未读到数据");
                                } else {
                                    // The first reply decides the path: exactly 1301 bytes is the
                                    // finished result; 7 bytes is written to the serial port and
                                    // starts the packet exchange; 1000 to 1300 bytes is the start
                                    // of a result that is completed from the socket.
                                    if (res == 1301) {
                                        sendHandler(2, 100);
                                        sendHandler(3, "读卡成功");
                                        //读取成功
                                        sendHandler(5, cardBytes);
                                        // Continuous mode keeps looping for the next card;
                                        // otherwise the loop ends after this pass.
                                        readFlag = continuity;
                                        closeConnect();
                                        continue;
                                    } else if (res == 7) {
                                        outputStream.write(cardBytes, 0, 7);
                                    } else if (res >= 1000 && res < 1301) {
                                        // 读取剩余的卡数据
                                        if (!readSocket(socketInput, cardBytes, res, 1301)) {
                                            sendHandler(3, "服务器未读到数据");
                                            closeConnect();
                                            continue;
                                        }
                                        sendHandler(2, 100);
                                        sendHandler(3, "读卡成功");
                                        //读取成功
                                        sendHandler(5, cardBytes);
                                        readFlag = continuity;
                                        closeConnect();
                                        continue;
                                    } else {
                                        // Only a status is posted here; the code still goes on
                                        // into the packet exchange below.
                                        sendHandler(3, "第一包服务器返回异常");
                                    }

                                    // Fixed exchange: each step reads an exact number of serial
                                    // bytes within 100 ms, then forwards them. cmd only sends;
                                    // cmdAndReturn also writes a 21-byte server reply back to the
                                    // serial port. Any failed step drops back to the top of the
                                    // loop.
                                    if (!readBuffer(8, hexBytes)) {
                                        continue;
                                    }
                                    if (!cmd(hexBytes, 8)) {
                                        continue;
                                    }
                                    if (!readBuffer(40, hexBytes)) {
                                        continue;
                                    }
                                    if (!cmdAndReturn(hexBytes, 40, rev, 21)) {
                                        continue;
                                    }
                                    sendHandler(2, 12);
                                    if (!readBuffer(16, hexBytes)) {
                                        continue;
                                    }
                                    if (!cmd(hexBytes, 16)) {
                                        continue;
                                    }
                                    sendHandler(2, 20);
                                    if (!readBuffer(16, hexBytes)) {
                                        continue;
                                    }
                                    if (!cmdAndReturn(hexBytes, 16, rev, 21)) {
                                        continue;
                                    }
                                    sendHandler(2, 26);
                                    if (!readBuffer(8, hexBytes)) {
                                        continue;
                                    }
                                    if (!cmd(hexBytes, 8)) {
                                        continue;
                                    }
                                    sendHandler(2, 33);
                                    if (!readBuffer(8, hexBytes)) {
                                        continue;
                                    }
                                    if (!cmd(hexBytes, 8)) {
                                        continue;
                                    }


                                    sendHandler(2, 42);
                                    if (!readBuffer(222, hexBytes)) {
                                        continue;
                                    }

                                    if (!cmd(hexBytes, 222)) {
                                        continue;
                                    }

                                    sendHandler(2, 53);
                                    if (!readBuffer(8, hexBytes)) {
                                        continue;
                                    }

                                    if (!cmd(hexBytes, 8)) {
                                        continue;
                                    }

                                    sendHandler(2, 60);
                                    if (!readBuffer(254, hexBytes)) {
                                        continue;
                                    }
                                    if (!cmd(hexBytes, 254)) {
                                        continue;
                                    }
                                    sendHandler(2, 72);
                                    if (!readBuffer(18, hexBytes)) {
                                        continue;
                                    }
                                    if (!cmd(hexBytes, 18)) {
                                        continue;
                                    }
                                    sendHandler(2, 78);
                                    if (!readBuffer(8, hexBytes)) {
                                        continue;
                                    }
                                    if (!cmd(hexBytes, 8)) {
                                        continue;
                                    }
                                    sendHandler(2, 82);
                                    if (!readBuffer(254, hexBytes)) {
                                        continue;
                                    }
                                    if (!cmd(hexBytes, 254)) {
                                        continue;
                                    }
                                    sendHandler(2, 90);
                                    if (!readBuffer(254, hexBytes)) {
                                        continue;
                                    }
                                    if (!cmd(hexBytes, 254)) {
                                        continue;
                                    }
                                    sendHandler(2, 95);
                                    if (!readBuffer(254, hexBytes)) {
                                        continue;
                                    }
                                    if (!cmd(hexBytes, 254)) {
                                        continue;
                                    }
                                    sendHandler(2, 96);
                                    if (!readBuffer(254, hexBytes)) {
                                        continue;
                                    }
                                    if (!cmd(hexBytes, 254)) {
                                        continue;
                                    }
                                    sendHandler(2, 98);
                                    if (!readBuffer(48, hexBytes)) {
                                        continue;
                                    }
                                    // The last 48-byte packet is answered with the full result,
                                    // read into cardBytes.
                                    if (cmdAndReturnLast(hexBytes, 48, cardBytes)) {
                                        sendHandler(2, 100);
                                        sendHandler(3, "读卡成功");
                                        sendHandler(5, cardBytes);
                                        readFlag = continuity;
                                    }
                                    // Closing after every card means the next frame opens a fresh
                                    // connection through initSocket.
                                    closeConnect();
                                }

                            }
                        }
                    } else {
                        sendHandler(3, "串口异常, 请重新连接");
                        break;
                    }
                } catch (Exception e) {
                    Log.e("", e.toString());
                    sendHandler(3, e.toString());
                    closeConnect();
                    e.printStackTrace();
                }
            }

        }
    }


    /**
     * Collects exactly len bytes into the buffer from index 0. The 100 ms limit is checked only
     * between reads, because each read blocks until data arrives. On timeout the shared socket is
     * closed and false is returned.
     */
    private boolean readBuffer(int len, byte[] buffer) throws IOException {
        long startTime = System.currentTimeMillis();
        int length = 0;
        do {
            length += inputStream.read(buffer, length, len - length);
            if (length == len) {
                return true;
            }
        } while (System.currentTimeMillis() - startTime < 100);
        closeConnect();
        return false;
    }

    // 服务器的数据可能分几包到达: 读到 len 字节为止, 服务器断开时返回 false
    private boolean readSocket(InputStream socketInput, byte[] buffer, int length, int len) throws IOException {
        while (length < len) {
            int res = socketInput.read(buffer, length, len - length);
            if (res < 0) {
                return false;
            }
            length += res;
        }
        return true;
    }

    @SneakyThrows
    private boolean cmdAndReturn(byte[] hex, int len, byte[] rev, int len2) {
        socket = initSocket(ip, port);
        if (isServerClose(socket)) {
            sendHandler(3, "服务器关闭");
            return false;
        }
        socket.getOutputStream().write(hex, 0, len);
        socket.getOutputStream().flush();
        int res = socket.getInputStream().read(rev, 0, len2);
        if (res < 0 || !readSocket(socket.getInputStream(), rev, res, len2)) {
            sendHandler(3, "服务器未读到数据");

            return false;
        }
        if (rev[2] == 0x0E && rev[5] == (byte) 0xAA && rev[6] == (byte) 0xAA && rev[7] == (byte) 0xAA) {
            Log.e(tag, "读取到错误包");
            return false;
        }
        // Callers pass 21, so each accepted reply is written to the serial port.
        if (len2 != 1301) {
            outputStream.write(rev, 0, len2);
        }
        return true;
    }

    @SneakyThrows
    private boolean cmdAndReturnLast(byte[] hex, int len, byte[] rev) {

        socket = initSocket(ip, port);
        if (isServerClose(socket)) {
            sendHandler(3, "服务器关闭");
            return false;
        }
        socket.getOutputStream().write(hex, 0, len);
        socket.getOutputStream().flush();
        InputStream socketInput = socket.getInputStream();
        int res = socketInput.read(rev);
        if (res < 0) {
            sendHandler(3, "服务器未读到数据");
            return false;
        }
        if (rev[2] == 0x0E && rev[5] == (byte) 0xAA && rev[6] == (byte) 0xAA && rev[7] == (byte) 0xAA) {
            Log.e(tag, "读取到错误包");
            return false;
        }
        if (res >= 1000 && res < 1301) {
            return readSocket(socketInput, rev, res, 1301);
        } else {
            return res == 1301;
        }
    }


    @SneakyThrows
    private boolean cmd(byte[] hex, int len) {
        if (hex[0] != (byte) 0xaa) {
            Log.e("************", "第" + hex[0] + "包未检测到帧头");
            return false;
        }
        socket = initSocket(ip, port);
        if (isServerClose(socket)) {
            sendHandler(3, "服务器关闭");
            return false;
        }
        socket.getOutputStream().write(hex, 0, len);
        socket.getOutputStream().flush();
        return true;
    }

    private boolean checkByte(byte[] rev, int reply) {

        if (rev[4] == 0x01 && reply == 0x30) {
            return true;
        } else if (rev[4] == 0x02) {
            return true;
        } else if (rev[4] == 0x03 && reply == 0x20) {
            return true;
        } else if (rev[4] == 0x04 && reply == 0x10) {
            return true;
        }

        return false;
    }


    /**
     * A new Message on every call. The main-thread Handler receives messages in the order they
     * were posted, so progress and status keep their order.
     */
    private void sendHandler(int what, Object obj) {
        Message msg = new Message();
        msg.obj = obj;
        msg.what = what;
        handler.sendMessage(msg);
    }

    /**
     * Static and shared by all the send methods and by the reader thread; closeConnect closes it
     * without setting it to null.
     */
    private static Socket socket = null;

    /**
     * Synchronized on the class so that two threads cannot each replace the shared socket. Connect
     * and read timeouts are both 1200 ms. A failed connect is only printed, and the unconnected
     * socket is returned, which isServerClose then reports as closed.
     */
    public static synchronized Socket initSocket(String ip, String port) {
        try {
            if (socket == null || isServerClose(socket)) {
                socket = new Socket();
                InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(ip), Integer.parseInt(port));
                socket.setTcpNoDelay(true);
                socket.connect(address, 1200);
                socket.setSoTimeout(1200);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return socket;
    }

    /**
     * Both checks reflect local state only: a peer that hung up still reads as open, and that
     * shows up later as a -1 read or an exception.
     */
    public static Boolean isServerClose(Socket socket) {
        if (socket == null) {
            return true;
        }
        try {
            return socket.isClosed() || !socket.isConnected();
        } catch (Exception e) {
            return true;
        }
    }


    /**
     * The socket stays in the field after closing; its closed state makes initSocket open a new
     * one next time.
     */
    private void closeConnect() {
        try {
            if (socket != null) {
                if (!socket.isClosed()) {
                    socket.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
