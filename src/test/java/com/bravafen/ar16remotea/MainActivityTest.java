/*
 * Drives MainActivity under Robolectric as a user would: it clicks menu items, types into the edit
 * popups and presses the relay, Connect and Refresh buttons. It then checks labels, backgrounds,
 * toasts and the saved button file. A Card stands in for the relay card; it is a local
 * ServerSocket that records every line the app sends, while reply() plays the card's answers by
 * connecting to the app's Local Port. Network tests set Remote IP, Remote Port and Local Port
 * through the Settings popups by way of pointAt or connect. Within one test, each start() reads
 * whatever earlier steps saved to the button file. Results arrive from background threads, so
 * waitFor idles the main looper and polls until a condition holds.
 */
package com.bravafen.ar16remotea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // The start.
    @Test
    public void startShowsYellowRelayButtonsStatusAndMenu() throws IOException {
        // setup() runs create, start and resume, so the checks see the screen as the user first
        // would.
        MainActivity activity = start();
        for (int n = 1; n <= 16; n++) {
            assertEquals("Relay " + n, text(button(activity, n)));
            // With no button file, each button shows its default label and the yellow drawable of
            // an unknown state.
            assertEquals(R.drawable.byel, background(button(activity, n)));
        }
        // The local IP depends on the machine, so ".+" matches it; both ports default to 1723 and
        // the remote IP to 192.168.1.25.
        assertTrue(text(activity.findViewById(R.id.textView1))
                .matches("L IP:.+\nL PT:1723\nR IP:192.168.1.25\nR PT:1723"));
        assertEquals("Connect", text(activity.findViewById(R.id.button17)));
        assertEquals("Refresh", text(activity.findViewById(R.id.button18)));
        // The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill, so the Load
        // Button File item can be found by id.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.button1)).getMenu();
        activity.onCreateOptionsMenu(menu);
        assertEquals("Load Button File", menu.findItem(R.id.item28).getTitle().toString());

        // A file whose port lines are not whole numbers keeps the default ports.
        writeButtonFile(String.join("\r\n", Collections.nCopies(20, "Pump")) + "\r\n\r\n127.0.0.1\r\nport\r\n");
        // In the file above, indices 0 to 19 are names, index 20 (Local Port) is empty and index
        // 22 (Remote Port) reads "port", so both stay 1723 while index 21 still sets the remote
        // IP.
        assertTrue(text(start().findViewById(R.id.textView1)).endsWith("L PT:1723\nR IP:127.0.0.1\nR PT:1723"));
    }

    // Settings > Local Port, Remote IP, Remote Port.
    @Test
    public void settingsPopupsStoreShowAndSaveOrCancel() throws IOException {
        MainActivity activity = start();
        // clickMenuItem opens that item's popup directly; its title and field show the stored
        // value.
        shadowOf(activity).clickMenuItem(R.id.item1);
        assertEquals("Local Port", text(popup().getContentView().findViewById(R.id.textView3)));
        assertEquals("1723", text(popup().getContentView().findViewById(R.id.editText1)));
        // OK saves the button file, hence the toast; the empty Local Port entered next leaves 5000
        // in place, as the last checks show.
        type("5000", R.id.dismiss);
        assertEquals("File Saved!", ShadowToast.getTextOfLatestToast());
        edit(activity, R.id.item1, "");
        edit(activity, R.id.item2, "127.0.0.1");

        shadowOf(activity).clickMenuItem(R.id.item3);
        PopupWindow remotePort = popup();
        // Cancel closes the popup and hides the dimming layer without storing 6000, so Remote Port
        // stays 1723.
        type("6000", R.id.cancel);
        assertFalse(remotePort.isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.bac_dim_layout).getVisibility());

        assertTrue(text(activity.findViewById(R.id.textView1)).endsWith("L PT:5000\nR IP:127.0.0.1\nR PT:1723"));
        // readAllLines drops the CRLF endings; indices 20, 21 and 22 hold Local Port, Remote IP
        // and Remote Port.
        assertEquals(Arrays.asList("5000", "127.0.0.1", "1723"), fileLines().subList(20, 23));
    }

    // Set Relay Range.
    @Test
    public void relayRangeShowsAbsoluteNumbersAndBankZeroTheStoredNames() throws IOException {
        // A single name: button 1 takes it and the other buttons keep their defaults.
        writeButtonFile("Pump\r\n");
        MainActivity activity = start();
        assertEquals("Pump", text(button(activity, 1)));
        // item11 shows the last bank, where button 1 is relay 7 × 16 + 1 = 113 and the stored name
        // is not shown.
        shadowOf(activity).clickMenuItem(R.id.item11);
        assertEquals("Relay 113", text(button(activity, 1)));
        assertEquals("Relay 128", text(button(activity, 16)));
        assertEquals(R.drawable.byel, background(button(activity, 16)));
        // item4 returns to relays 1-16, where the names from the file come back.
        shadowOf(activity).clickMenuItem(R.id.item4);
        assertEquals("Pump", text(button(activity, 1)));
        assertEquals("Relay 2", text(button(activity, 2)));
    }

    // Set Button Labels > Relay N.
    @Test
    public void buttonLabelPopupShowsAbsoluteNumberRenamesAndSaves() throws IOException {
        MainActivity activity = start();
        // item5 moves to the bank from relay 17, and item14 opens button 3's label popup, titled
        // 17 + 2 = 19.
        shadowOf(activity).clickMenuItem(R.id.item5);
        shadowOf(activity).clickMenuItem(R.id.item14);
        assertEquals("Relay 19", text(popup().getContentView().findViewById(R.id.textView3)));
        type("Pump", R.id.dismiss);
        assertEquals("Pump", text(button(activity, 3)));
        assertEquals("File Saved!", ShadowToast.getTextOfLatestToast());
        // The name lands at index 2, the line for button 3.
        assertEquals("Pump", fileLines().get(2));

        // A name with a line break or over 30 characters is stored as the check's message.
        edit(activity, R.id.item15, "Pump\nRoom");
        // That text is 31 characters, one past the limit of 30, so button 5 and index 4 get "too
        // long!".
        edit(activity, R.id.item16, "A name longer than thirty chars");
        assertEquals("too long!", text(button(activity, 5)));
        assertEquals(Arrays.asList("Pump", "carriage return not allowed!", "too long!"), fileLines().subList(2, 5));
        // A save writes 27 lines, with the Settings values at indices 20 to 22.
        assertEquals(27, fileLines().size());
    }

    // Set Button Labels > Load Button File.
    @Test
    public void loadButtonFileAppliesNamesAndRangeOrWarnsWithoutFile() throws IOException {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.item6);
        shadowOf(activity).clickMenuItem(R.id.item28);
        // No button file exists yet here, so the load fails with a toast, and button 1's popup
        // still names relay 1 even though item6 was picked.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to Load File!"));
        assertEquals("Relay 1", relayPopupTitle(activity));

        StringBuilder file = new StringBuilder("Pump\r\n");
        for (int n = 2; n <= 16; n++) {
            file.append("Relay ").append(n).append("\r\n");
        }
        // Sixteen names, then the range 48 at index 16; loading it makes button 1 relay 48 + 1 =
        // 49.
        writeButtonFile(file + "48\r\n");
        shadowOf(activity).clickMenuItem(R.id.item28);
        assertEquals("Pump", text(button(activity, 1)));
        assertEquals("Relay 49", relayPopupTitle(activity));
    }

    // The range that PopWindow saves is the one that Load Button File and the start apply.
    @Test
    public void savedRelayRangeComesBackOnLoadAndOnRestart() throws IOException {
        MainActivity activity = start();
        Card card = new Card();
        pointAt(activity, card);
        shadowOf(activity).clickMenuItem(R.id.item6);
        // item6 selects the bank from relay 33, and saving button 1's label stores that range with
        // the name.
        edit(activity, R.id.item12, "Pump");
        // Going back to relays 1-16 before the load means the " 33E" sent next can only come from
        // the loaded range.
        shadowOf(activity).clickMenuItem(R.id.item4);
        shadowOf(activity).clickMenuItem(R.id.item28);
        button(activity, 1).performClick();
        // A command is the relay number right-aligned in three characters plus E, so relay 33 is "
        // 33E".
        waitFor(() -> card.lines.contains(" 33E"));

        // A new activity reads the same file when it is created, so it starts on the saved range
        // and sends " 33E" again.
        MainActivity restarted = start();
        assertEquals("Pump", text(button(restarted, 1)));
        button(restarted, 1).performClick();
        waitFor(() -> Collections.frequency(card.lines, " 33E") == 2);
    }

    // Help and About.
    @Test
    public void helpAndAboutPopupsAreSizedByStringsAndClose() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.item_prefs4);
        // The popup size comes from string resources parsed as integers, so the test parses the
        // same strings.
        assertTextPopup(activity, "Use the settings menu", R.string.popup1_width, R.string.popup1_height);
        shadowOf(activity).clickMenuItem(R.id.item_prefs6);
        assertTextPopup(activity, "AR-16 Network Relay - Version", R.string.popup2_width, R.string.popup2_height);
    }

    // A relay button sends its command and dims.
    @Test
    public void relayButtonSendsEnergizeThenDeEnergize() throws IOException {
        MainActivity activity = start();
        Card card = new Card();
        pointAt(activity, card);
        button(activity, 1).performClick();
        // The status shows the command before it reaches the card; relay 1 pads to "  1E".
        assertEquals("Transmit:   1E", text(activity.findViewById(R.id.textView2)));
        assertTrue(button(activity, 1).getBackground().getColorFilter() instanceof LightingColorFilter);
        waitFor(() -> card.lines.contains("  1E"));
        // A second press on the same button sends D instead of E.
        button(activity, 1).performClick();
        waitFor(() -> card.lines.contains("  1D"));
        button(activity, 2).performClick();
        button(activity, 3).performClick();
        waitFor(() -> card.lines.containsAll(Arrays.asList("  2E", "  3E")));
        // In the last bank, button 16 is relay 128, which fills all three places.
        shadowOf(activity).clickMenuItem(R.id.item11);
        button(activity, 16).performClick();
        waitFor(() -> card.lines.contains("128E"));
    }

    // Connect and Disconnect.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void connectListensRequestsAndTintsThenDisconnectStops() throws Exception {
        MainActivity activity = start();
        Card card = new Card();
        int local = connect(activity, card);
        Button connect = activity.findViewById(R.id.button17);
        assertEquals("Disconnect", text(connect));
        // Connect sends AR16Request; the button turns green only after "AR16 Connect" arrives on
        // the Local Port.
        waitFor(() -> card.lines.contains("AR16Request"));
        assertFalse(isGreen(connect));
        reply(local, "AR16 Connect");
        waitFor(() -> isGreen(connect));

        // A second press disconnects, and refused() confirms the listener closed.
        connect.performClick();
        assertEquals("Connect", text(connect));
        waitFor(() -> refused(local));
        button(activity, 1).performClick();
        // Half a second lets a send arrive if one were made, so the check shows nothing goes out
        // while disconnected.
        Thread.sleep(500);
        assertFalse(card.lines.contains("  1E"));

        // A Local Port that is taken or out of range leaves the first Connect without a listener, and a Remote
        // Port out of range sends nothing: the app keeps running.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions on background threads are collected so the test can fail on them, and finally
        // restores the old handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // Holding this socket open keeps its port taken, and 70000 is above the highest TCP port,
        // 65535.
        try (ServerSocket taken = new ServerSocket(0)) {
            for (String port : Arrays.asList(String.valueOf(taken.getLocalPort()), "70000")) {
                MainActivity other = start();
                edit(other, R.id.item1, port);
                edit(other, R.id.item3, "70000");
                other.findViewById(R.id.button17).performClick();
            }
            // Gives the background threads time to fail before the handler is restored.
            Thread.sleep(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals(Collections.emptyList(), crashes);
    }

    // The card's replies colour the relays of the bank shown.
    @Test
    public void repliesPaintShownRelaysOnly() throws IOException {
        MainActivity activity = start();
        int local = connect(activity, new Card());
        // Replies are a number, E or D, then OK: 5EOK paints button 5 red and 6DOK paints button 6
        // green. Relay 35 is not in 1-16 and "hello" fits no reply, so neither changes a button.
        reply(local, "35EOK", "hello", "5EOK", "6DOK");
        waitFor(() -> background(button(activity, 6)) == R.drawable.bgrn);
        assertEquals(R.drawable.bred, background(button(activity, 5)));
        assertEquals(R.drawable.byel, background(button(activity, 3)));
        shadowOf(activity).clickMenuItem(R.id.item6);
        // Relay 35's state was kept, and it shows on button 3 (33 + 2) in the bank from 33, while
        // relay 5 is off screen.
        assertEquals(R.drawable.bred, background(button(activity, 3)));
        assertEquals(R.drawable.byel, background(button(activity, 5)));

        // A connection that the card resets ends its reader.
        try (Socket card = new Socket("127.0.0.1", local)) {
            new PrintWriter(card.getOutputStream(), true).println("39EOK");
            waitFor(() -> background(button(activity, 7)) == R.drawable.bred);
            // Linger on with a timeout of 0 makes close() reset the connection instead of ending
            // it normally.
            card.setSoLinger(true, 0);
        }
        // Waits until no live thread has a frame naming CommunicationThread, which shows the reset
        // ended the reader.
        waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(s -> Arrays.toString(s).contains("CommunicationThread")));
    }

    // Refresh.
    @Test
    public void refreshMakesEveryRelayUnknownAndAsksTheCard() throws IOException {
        MainActivity activity = start();
        Card card = new Card();
        int local = connect(activity, card);
        reply(local, "1EOK");
        waitFor(() -> background(button(activity, 1)) == R.drawable.bred);
        // Refresh turns button 1 yellow before any reply, then sends "Refresh" for the card to
        // report states.
        activity.findViewById(R.id.button18).performClick();
        assertEquals(R.drawable.byel, background(button(activity, 1)));
        waitFor(() -> card.lines.contains("Refresh"));
        reply(local, "1DOK");
        waitFor(() -> background(button(activity, 1)) == R.drawable.bgrn);
    }

    // Leaving the screen closes the listener.
    @Test
    public void onStopClosesTheListener() throws IOException {
        // The controller is kept so the test can take the activity past resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        int local = connect(controller.get(), new Card());
        // The greeting only gets through once the listener is up, so stop() finds it open.
        reply(local, "AR16 Connect");
        controller.pause().stop();
        waitFor(() -> refused(local));
    }

    /** Plays the relay card's part: keeps every line sent to it, reading each connection on its own thread. */
    static class Card {
        /**
         * Port 0 picks a free port, which pointAt gives the app as its Remote Port.
         */
        final ServerSocket server = new ServerSocket(0);
        /**
         * CopyOnWriteArrayList lets reader threads add lines while test conditions read the list.
         */
        final List<String> lines = new CopyOnWriteArrayList<>();

        Card() throws IOException {
            // Accepting runs on its own thread so the constructor returns at once, and each
            // connection gets a reader so several can be recorded together.
            new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = server.accept();
                        new Thread(() -> {
                            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
                                for (String line; (line = in.readLine()) != null; ) {
                                    lines.add(line);
                                }
                            } catch (IOException e) {
                                // the app closed its connection
                            }
                        }).start();
                    }
                } catch (IOException e) {
                    // the test is over
                }
            }).start();
        }
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Button button(MainActivity activity, int n) {
        // getIdentifier maps the name "button" + n to its generated id, so n picks the button by
        // position.
        return activity.findViewById(activity.getResources().getIdentifier("button" + n, "id", activity.getPackageName()));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static int background(View view) {
        // Robolectric records the resource a drawable was loaded from, so the result compares with
        // ids such as R.drawable.byel.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static PopupWindow popup() {
        // Gives the latest popup the app showed, which is the one the last menu click opened.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Types into the open edit popup and presses its OK (dismiss) or Cancel button. */
    private static void type(String value, int pressed) {
        ((EditText) popup().getContentView().findViewById(R.id.editText1)).setText(value);
        popup().getContentView().findViewById(pressed).performClick();
    }

    private static void edit(MainActivity activity, int item, String value) {
        // Opens the item's popup and confirms the value with OK, so it is stored as a user would
        // store it.
        shadowOf(activity).clickMenuItem(item);
        type(value, R.id.dismiss);
    }

    private static String relayPopupTitle(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.item12);
        String title = text(popup().getContentView().findViewById(R.id.textView3));
        // Cancel closes the popup without changing the label.
        popup().getContentView().findViewById(R.id.cancel).performClick();
        return title;
    }

    private static void assertTextPopup(MainActivity activity, String start, int width, int height) {
        PopupWindow window = popup();
        assertTrue(text(window.getContentView().findViewById(R.id.textView4)).startsWith(start));
        assertEquals(Integer.parseInt(activity.getString(width)), window.getWidth());
        assertEquals(Integer.parseInt(activity.getString(height)), window.getHeight());
        window.getContentView().findViewById(R.id.ok).performClick();
        assertFalse(window.isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.bac_dim_layout).getVisibility());
    }

    private static File buttonFile() {
        // Robolectric's external storage directory holds the app's button file.
        return new File(Environment.getExternalStorageDirectory(), "EECI/AR-ButtonN.txt");
    }

    private static void writeButtonFile(String text) throws IOException {
        // The EECI folder may not exist yet in a new test environment.
        buttonFile().getParentFile().mkdirs();
        Files.write(buttonFile().toPath(), text.getBytes());
    }

    private static List<String> fileLines() throws IOException {
        return Files.readAllLines(buttonFile().toPath());
    }

    /** Points the app at the card through its own Settings popups. */
    private static void pointAt(MainActivity activity, Card card) {
        edit(activity, R.id.item2, "127.0.0.1");
        edit(activity, R.id.item3, String.valueOf(card.server.getLocalPort()));
    }

    /** Points the app at the card, sets a free Local Port and presses Connect; gives that port. */
    private static int connect(MainActivity activity, Card card) throws IOException {
        pointAt(activity, card);
        int local;
        // Binding port 0 and closing at once yields a port that is free for the app's listener.
        try (ServerSocket free = new ServerSocket(0)) {
            local = free.getLocalPort();
        }
        edit(activity, R.id.item1, String.valueOf(local));
        activity.findViewById(R.id.button17).performClick();
        return local;
    }

    /** Sends the card's reply lines to the app's listener, once it listens. */
    private static void reply(int local, String... lines) throws IOException {
        // The listener opens after Connect on a background thread, so refused connections are
        // retried every 20 ms for up to 5 seconds.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", local);
                 PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
                for (String line : lines) {
                    out.println(line);
                }
                return;
            } catch (ConnectException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                sleep();
            }
        }
    }

    /** Tells whether the app's listener on that port is closed: a close takes effect once accept() wakes. */
    private static boolean refused(int local) {
        try (Socket socket = new Socket("127.0.0.1", local)) {
            return false;
        } catch (IOException closed) {
            return true;
        }
    }

    /** Runs the main looper until the condition holds, for 5 seconds at most. */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // Idling runs the tasks that background threads posted to the UI thread, such as
            // colour changes, before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of being lost.
            throw new AssertionError(e);
        }
    }

    /** Renders the view and tells whether its background, left of the text, is tinted green. */
    private static boolean isGreen(View view) {
        // Needs NATIVE graphics mode for real pixels, and uses the view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // One eighth from the left and halfway down hits the background, not the label; a 400 ×
        // 100 button is read at (50, 50).
        int pixel = bitmap.getPixel(view.getWidth() / 8, view.getHeight() / 2);
        // Green must exceed twice both red and blue, which a yellow background fails because its
        // red is high too.
        return Color.green(pixel) > 2 * Color.red(pixel) && Color.green(pixel) > 2 * Color.blue(pixel);
    }
}
