package game;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

import com.sun.net.httpserver.HttpServer;

import server.RankingServer;

/** Jobs 2 and 9 with a JAD that sets URL_ECAP_GMG and URL_HS_ONLINE (the stand-in server's URL). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineRankingTest {
    static RankingServer server;
    static GameCanvas canvas;
    static String opened;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system choose a free port, which the JAD below then points at.
        server = new RankingServer(0);
        String url = "http://127.0.0.1:" + server.port() + "/";
        File jad = File.createTempFile("online", ".jad");
        jad.deleteOnExit();
        // The two properties are appended to a copy of Pinball.jad, and the copy is deleted when
        // the JVM exits.
        Files.write(jad.toPath(), (new String(Files.readAllBytes(Paths.get("Pinball.jad")))
            + "URL_HS_ONLINE: " + url + "rank?g=1\nURL_ECAP_GMG: " + url + "more\n").getBytes());
        // Keeps the text of the last emulator message. The URL opened through platformRequest
        // arrives there.
        Message.addListener((level, title, text, e) -> opened = text);
        canvas = Emu.start(jad.getPath());
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** From the start to the main menu; returns the row reached by four steps down from row 0. */
    static int menuRowAfterFourDowns(GameCanvas c) throws Exception {
        Emu.waitFor("sound prompt", 20000, () -> c.screen == 9);
        Emu.press(c, Emu.SOFT_RIGHT);
        Emu.waitFor("intro", 20000, () -> c.screen == 6 && c.introPhase == 1);
        Emu.press(c, Emu.FIRE);
        Emu.waitFor("main menu", 20000, () -> c.screen == 2 && c.mainMenuPhase == 1);
        for (int i = 0; i < 4; i++)
            Emu.press(c, Emu.DOWN);
        return c.menuController.selectedIndex;
    }

    /** From the main menu's first row: a game played to its end with the given score, up to the online flow. */
    static void gameEnds(int score) throws Exception {
        Emu.waitFor("main menu", 20000, () -> canvas.screen == 2 && canvas.mainMenuPhase == 1);
        PlayTest.toAttractView(canvas);
        canvas.board.score = score;
        // The end of the game is forced without losing the balls.
        canvas.subScreen = 2; // the end of the game, as the last lost ball leaves it
        // Screen 99 with next state 8 is the point where the online flow starts.
        Emu.waitFor("online flow", 20000, () -> canvas.screen == 99 && canvas.engine.nextScreen != null
            && canvas.engine.nextScreen.state == 8);
    }

    @Test
    public void a_moreGamesRowShowsAndOpensItsUrl() throws Exception {
        // With URL_ECAP_GMG set, row 4 is reachable.
        assertEquals(4, menuRowAfterFourDowns(canvas));
        Emu.press(canvas, Emu.FIRE);
        Emu.waitFor("platformRequest", 5000, () -> opened != null && opened.endsWith(":" + server.port() + "/more"));
    }

    /** Game over → code entry → submit → the fetched top five → back to the main menu. */
    @Test
    public void b_gameEndSubmitsTheScoreAndShowsTheRanking() throws Exception {
        // Test a left the selection on row 4, so four ups return to row 0.
        for (int i = 0; i < 4; i++)
            Emu.press(canvas, Emu.UP);
        gameEnds(4321);
        Emu.press(canvas, Emu.SOFT_LEFT);
        Emu.press(canvas, Emu.DOWN); // code "0--": down from the dash is the next character
        Emu.press(canvas, Emu.FIRE);
        Emu.press(canvas, Emu.UP); // key "+--------"
        Emu.press(canvas, Emu.FIRE);
        Emu.waitFor("ranking", 10000, () -> canvas.engine.nextScreen.state == 7);
        // The server records the key that the game submitted.
        assertEquals("+--------", server.key);
        assertEquals(1, canvas.engine.nextScreen.myPosition);
        assertEquals("0--", canvas.engine.nextScreen.entries[0][0]);
        assertEquals("4321", canvas.engine.nextScreen.entries[0][1]);
        assertEquals("---", canvas.engine.nextScreen.entries[1][0]);
        Emu.press(canvas, Emu.SOFT_RIGHT);
        Emu.waitFor("main menu", 10000, () -> canvas.screen == 2);
    }

    /** With no network, retrying the table fetch (left soft key on the retry screen) shows that screen again. */
    @Test
    public void c_tableFetchWithoutNetworkShowsTheRetryScreen() throws Exception {
        gameEnds(1234);
        // Network access is turned off so that the table fetch fails.
        org.microemu.cldc.http.Connection.setAllowNetworkConnection(false);
        // Puts the flow on the retry screen directly.
        canvas.engine.nextScreen.setState(0); // the retry screen a failed table fetch leaves
        Emu.press(canvas, Emu.SOFT_LEFT);
        // The key queue must be drained first, or state 0 could still be the screen from before
        // the retry.
        Emu.waitFor("retry screen", 5000, () -> !canvas.engine.keySource.hasPending() && canvas.engine.nextScreen.state == 0);
        // Re-enabled before leaving so that later tests can connect.
        org.microemu.cldc.http.Connection.setAllowNetworkConnection(true);
        Emu.press(canvas, Emu.SOFT_RIGHT);
        Emu.waitFor("main menu", 10000, () -> canvas.screen == 2);
    }

    /** A submit retried after a short reply (state 3) reads the new reply from its start. */
    @Test
    public void d_retriedSubmitReadsTheNewReplyFromItsStart() throws Exception {
        // An array so that the handler lambda can count submits.
        int[] submits = {0};
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", x -> {
            // A query ending in t=1 gets the five-entry table. The first submit gets the shorter
            // reply that leads to state 3, and any later submit gets the longer one.
            byte[] b = (x.getRequestURI().getQuery().endsWith("t=1") ? "\n" + "A--#5#0#0#".repeat(5)
                : ++submits[0] == 1 ? "0#A--#" : "0#A--#5#1#0#").getBytes();
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        http.start();
        // Points the game at this local server instead of the ranking server.
        canvas.engine.setRankingUrl("http://127.0.0.1:" + http.getAddress().getPort() + "/rank?g=1");
        gameEnds(5);
        Emu.press(canvas, Emu.SOFT_LEFT);
        Emu.press(canvas, Emu.UP);
        Emu.press(canvas, Emu.FIRE);
        Emu.press(canvas, Emu.UP);
        Emu.press(canvas, Emu.FIRE);
        Emu.waitFor("short reply", 10000, () -> canvas.engine.nextScreen.state == 3);
        // The left soft key retries the submit against the same server.
        Emu.press(canvas, Emu.SOFT_LEFT);
        Emu.waitFor("ranking", 10000, () -> canvas.engine.nextScreen.state == 7);
        assertEquals(1, canvas.engine.nextScreen.myPosition);
        // Stops with no delay so that the test does not wait for open exchanges.
        http.stop(0);
    }
}
