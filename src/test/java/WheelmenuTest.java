/*
 * Drives the compiled wheelmenu applet through AppletHost in real windows. It checks Robot
 * screenshots, the applet's fields, and the status and showDocument lines the host prints to
 * System.out. Each test writes a page from BASE plus its own pairs with open(), steers the wheel
 * with face() and the mouse handlers, and polls with await(), because frames arrive on the
 * applet's own thread. A second page in one test needs close() first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Each job of the applet, driven as the stand-in host starts it from a page.
public class WheelmenuTest
{
    /**
     * These match the applet tag's size; a screenshot pixel is at y * W + x, so W * 2 + 2 is (2,
     * 2).
     */
    static final int W = 320;
    static final int H = 160;
    /**
     * Name and value pairs: menu 0 holds AB linking a.html, CD opening menu 1, and EF linking
     * e.html in frame side; menu 1 holds GH leading to menu 0 and IJ linking i.html. The colours
     * are the ones the pixel checks look for.
     */
    static final String[] BASE =
    {
        "copyright", "Copyright test", "font", "0", "flat", "no", "texture", "no", "background", "color",
        "bgcolor", "404040", "sidecolor", "0000FF", "frontcolor", "00FF00", "selectcolor", "FF0000",
        "textcolor", "FFFF00", "texty", "-50", "effect", "0", "gc", "0", "priority", "5", "usetarget", "no",
        "item00", "AB", "url00", "a.html", "item01", "CD", "sub01", "1", "item02", "EF", "url02", "e.html",
        "target02", "side", "item10", "GH", "sub10", "0", "item11", "IJ", "url11", "i.html"
    };
    File dir;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream console = System.out;

    @Before
    public void capture() throws Exception
    {
        dir = Files.createTempDirectory("wheelmenu").toFile();
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void close() throws Exception
    {
        // Every frame is still disposed when a halt fails; afterwards the last failure is
        // rethrown.
        AssertionError failure = null;
        for (Frame frame : Frame.getFrames())
        {
            // The displayable check skips frames that an earlier close() disposed, so close() can
            // run in mid-test and again after it.
            for (int i = 0; frame.isDisplayable() && i < frame.getComponentCount(); i++)
            {
                if (frame.getComponent(i) instanceof wheelmenu)
                {
                    try
                    {
                        halt((wheelmenu)frame.getComponent(i));
                    }
                    catch (Throwable e)
                    {
                        failure = new AssertionError(e);
                    }
                }
            }
            frame.dispose();
        }
        if (failure != null)
        {
            throw failure;
        }
    }

    @After
    public void release()
    {
        System.setOut(console);
    }

    // stop() kills the frame thread; it is called while that thread waits for the applet's
    // lock between frames, so that it is not killed inside AWT's drawing
    static void halt(wheelmenu applet) throws Exception
    {
        // Read before stop(), which leaves applet.thread null.
        Thread thread = applet.thread;
        synchronized (applet)
        {
            // While this holds the applet's lock, it waits until the frame thread is blocked on
            // that lock inside wheelmenu code, or until there is no thread.
            await("the frame thread between frames", () -> thread == null || thread.getState() == Thread.State.BLOCKED
                    && thread.getStackTrace()[0].getClassName().equals("wheelmenu"));
            applet.stop();
        }
        if (thread != null)
        {
            thread.join(5000);
        }
    }

    String page(String... params)
    {
        Map<String, String> all = new LinkedHashMap<>();
        for (String[] list : new String[][] { BASE, params })
        {
            for (int i = 0; i < list.length; i += 2)
            {
                all.put(list[i], list[i + 1]);
            }
        }
        StringBuilder html = new StringBuilder("<html><applet code=\"wheelmenu.class\" codebase=\""
                + new File("target/classes").toURI() + "\" width=\"" + W + "\" height=\"" + H + "\">\n");
        for (Map.Entry<String, String> param : all.entrySet())
        {
            if (param.getValue() != null)
            {
                html.append("<param name=\"" + param.getKey() + "\" value=\"" + param.getValue() + "\">\n");
            }
        }
        return html.append("</applet></html>\n").toString();
    }

    AppletHost open(String... params) throws Exception
    {
        // Each page is a new file in dir; when the AppletHost constructor returns, it has already
        // called init() and start().
        File file = File.createTempFile("page", ".html", dir);
        Files.writeString(file.toPath(), page(params));
        return new AppletHost(file.toURI().toURL());
    }

    static void await(String what, BooleanSupplier condition) throws Exception
    {
        // Polls every 20 ms for up to 15 s. A condition that is already true returns at once, and
        // fail() ends the wait with an AssertionError.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20))
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out waiting for " + what);
            }
        }
    }

    // what the applet shows on the screen
    static int[] screen(wheelmenu applet)
    {
        try
        {
            Rectangle area = new Rectangle(applet.getLocationOnScreen(), applet.size());
            BufferedImage shot = new Robot().createScreenCapture(area);
            int[] rgb = shot.getRGB(0, 0, area.width, area.height, null, 0, area.width);
            for (int i = 0; i < rgb.length; i++)
            {
                // The alpha byte is cleared so that pixels compare with plain 0xRRGGBB values.
                rgb[i] &= 0xffffff;
            }
            return rgb;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    // pixels that are not black and whose only channels are those of mask
    static int pure(int[] rgb, int mask)
    {
        int n = 0;
        for (int c : rgb)
        {
            // With mask 0xff, a pixel of 0x000080 counts and one of 0x010080 does not.
            n += c != 0 && (c & ~mask) == 0 ? 1 : 0;
        }
        return n;
    }

    static void face(wheelmenu applet, int slot, int menu) throws Exception
    {
        // The pointer goes to the centre first. The yaw is then set to -45 degrees per slot, so
        // slot 2 gives -90, and the wait is on the applet's own selection.
        applet.mouseMove(null, applet.size().width / 2, applet.size().height / 2);
        applet.yaw = -45 * slot * applet.degToRad;
        await("slot " + slot, () -> applet.selSlot == slot && applet.selMenu == menu);
    }

    void image(String name, int size, int rgb) throws Exception
    {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, size, size);
        File file = new File(dir, name);
        ImageIO.write(image, "png", file);
    }

    @Test
    public void startShowsTheWheelOnItsBackground() throws Exception
    {
        wheelmenu applet = (wheelmenu)open().applet;
        await("side and front colours on the background", () ->
        {
            int[] rgb = screen(applet);
            // The corner keeps bgcolor, and the many pure blue and pure green pixels come from
            // sidecolor and frontcolor at any shade.
            return rgb[W * 2 + 2] == 0x404040 && pure(rgb, 0xff) > 200 && pure(rgb, 0xff00) > 50;
        });
    }

    @Test
    public void pointerSpinsTiltsAndPicks() throws Exception
    {
        AppletHost host = open();
        wheelmenu applet = (wheelmenu)host.applet;
        // At the top edge yaw falls and at the bottom edge it rises; the left and right edges set
        // the pitch to 60 and 120 degrees.
        applet.mouseMove(null, W / 2, 0);
        float yaw = applet.yaw;
        await("a spin one way", () -> applet.yaw < yaw - 1);
        applet.mouseMove(null, W / 2, H);
        await("a spin the other way", () -> applet.yaw > yaw);
        applet.mouseMove(null, 0, H / 2);
        await("the least tilt", () -> Math.abs(applet.pitch - 60 * applet.degToRad) < 1e-4);
        applet.mouseMove(null, W, H / 2);
        await("the most tilt", () -> Math.abs(applet.pitch - 120 * applet.degToRad) < 1e-4);
        face(applet, 1, 0);
        // CD in slot 1 opens a submenu, so the status reads Submenu and the selected front is
        // drawn red in selectcolor.
        await("Submenu", () -> "Submenu".equals(host.status) && pure(screen(applet), 0xff0000) > 20);
        face(applet, 0, 0);
        // A link's status is its URL resolved against the code base.
        await("the link", () -> host.status.equals(host.codeBase + "a.html"));
        face(applet, 4, 0);
        // Slot 4 holds no item: the status is a single space and nothing is red.
        await("one space", () -> " ".equals(host.status) && pure(screen(applet), 0xff0000) == 0);
        face(applet, 1, 0);
        applet.mouseDown(null, W / 2, H / 2);
        applet.mouseMove(null, 5, H / 2);
        // Inside the opened submenu, the pointer at the left edge reads Back.
        await("Back", () -> "Back".equals(host.status));
    }

    @Test
    public void clicksOpenAndCloseSubmenus() throws Exception
    {
        wheelmenu applet = (wheelmenu)open().applet;
        face(applet, 1, 0);
        applet.mouseDown(null, W / 2, H / 2);
        assertEquals(1, applet.depth);
        assertEquals(1, applet.path[1]);
        // Slot 0 of menu 1 is GH, and its sub10 of 0 leads back up.
        face(applet, 0, 1);
        applet.mouseDown(null, W / 2, H / 2);
        assertEquals(0, applet.depth);
        face(applet, 1, 0);
        applet.mouseDown(null, W / 2, H / 2);
        // A click at the left edge also returns to menu 0, and none of these clicks follows a
        // link.
        applet.mouseDown(null, 5, H / 2);
        assertEquals(0, applet.depth);
        assertFalse(out.toString().contains("showDocument"));
        close();
        // Here CD opens menu 2, KL in menu 2 opens menu 1, and GH in menu 1 names menu 2. After
        // the three clicks the applet is back at depth 1 with path[1] of 2, not at depth 3.
        applet = (wheelmenu)open("sub01", "2", "item20", "KL", "sub20", "1", "sub10", "2").applet;
        int[][] clicks = { { 1, 0 }, { 0, 2 }, { 0, 1 } };
        for (int[] click : clicks)
        {
            face(applet, click[0], click[1]);
            applet.mouseDown(null, W / 2, H / 2);
        }
        assertEquals("a link to the parent menu goes back", 1, applet.depth);
        assertEquals(2, applet.path[1]);
    }

    @Test
    public void clicksShowLinksInTheirFrames() throws Exception
    {
        AppletHost host = open();
        wheelmenu applet = (wheelmenu)host.applet;
        face(applet, 2, 0);
        applet.mouseDown(null, W / 2, H / 2);
        // EF's own target02 is passed as the frame; AB has none, so it uses the one-argument
        // showDocument.
        assertTrue(out.toString().contains("showDocument: " + host.codeBase + "e.html side\n"));
        face(applet, 0, 0);
        applet.mouseDown(null, W / 2, H / 2);
        assertTrue(out.toString().contains("showDocument: " + host.codeBase + "a.html\n"));
        close();
        // With usetarget yes, a link without its own target goes to the frame in the target
        // parameter.
        applet = (wheelmenu)open("usetarget", "yes", "target", "main").applet;
        face(applet, 0, 0);
        applet.mouseDown(null, W / 2, H / 2);
        assertTrue(out.toString().contains("a.html main\n"));
    }

    @Test
    public void popUpWindowShowsTheApplet() throws Exception
    {
        wheelmenu applet = (wheelmenu)open("window", "yes", "wintitle", "Wheel", "winwidth", "240",
                "winheight", "120", "winx", "30", "winy", "40").applet;
        Frame popup = applet.popup;
        await("the pop-up", () -> popup.isShowing() && applet.getParent() == popup
                && applet.size().width == 240 && applet.size().height == 120);
        assertEquals("Wheel", popup.getTitle());
        assertEquals(new Point(30, 40), popup.location());
        face(applet, 4, 0);
        await("frames in the pop-up", () ->
        {
            int[] rgb = screen(applet);
            return pure(rgb, 0xff) > 200 && pure(rgb, 0xff0000) == 0;
        });
        halt(applet);
        assertFalse(popup.isShowing());
    }

    @Test
    public void lookOptions() throws Exception
    {
        image("over.png", 10, 0xff00ff);
        wheelmenu pictured = (wheelmenu)open("background", "fade", "delay", "300", "overlay", "over.png",
                "overlayx", "20", "overlayy", "30", "texty", "80", "font", "1", "flat", "yes").applet;
        await("the overlay and the text line", () ->
        {
            int[] rgb = screen(pictured);
            int top = H;
            int bottom = 0;
            for (int i = 0; i < rgb.length; i++)
            {
                if (rgb[i] == 0xffff00)
                {
                    top = Math.min(top, i / W);
                    bottom = Math.max(bottom, i / W);
                }
            }
            // The 10 by 10 overlay at (20, 30) covers (25, 35). With texty 80, the yellow text
            // must start below row 65 and end by row 82.
            return rgb[W * 35 + 25] == 0xff00ff && top > 65 && top < H && bottom <= 82;
        });
        // A near-white pixel written straight into the pixel buffer at (1, 1) must later show as
        // 0x3f3f3f when background is fade.
        pictured.pixels[W + 1] = 0xfefefe;
        await("a trail that fades", () -> screen(pictured)[W + 1] == 0x3f3f3f);
        // font 1 selects the narrow widths. flat yes gives a zero for the third of the four values
        // of each vertex in model 1.
        assertTrue(pictured.charWidths == pictured.narrowCharWidths);
        for (int v = 0; v < pictured.vertCount[1]; v++)
        {
            assertEquals(0.0f, pictured.verts[1][v * 4 + 2], 0.0f);
        }
        close();
        image("bg.png", W, 0x305070);
        image("tex.png", 256, 0x80c040);
        wheelmenu textured = (wheelmenu)open("background", "image", "bgimage", "bg.png", "texture", "yes",
                "textureimage", "tex.png", "sideshade", "1", "frontshade", "2").applet;
        await("the background image and the texture on sides, fronts and selected fronts", () ->
        {
            int[] rgb = screen(textured);
            int[] seen = new int[3];
            for (int c : rgb)
            {
                seen[0] += c == 0x406020 ? 1 : 0;
                seen[1] += c == 0x203010 ? 1 : 0;
                seen[2] += c == 0x80c040 ? 1 : 0;
            }
            // sideshade 1 halves each channel of 0x80c040 to 0x406020, and frontshade 2 quarters
            // it to 0x203010, while selected fronts keep the plain texture colour.
            return rgb[W * 2 + 2] == 0x305070 && seen[0] > 200 && seen[1] > 20 && seen[2] > 20;
        });
        close();
        wheelmenu blurred = (wheelmenu)open("effect", "1", "overlay", "missing.png").applet;
        // A missing overlay gives only a status message; the applet still draws.
        assertTrue(out.toString().contains("status: Cannot load image missing.png.\n"));
        await("blur", () ->
        {
            int[] rgb = screen(blurred);
            // This counts pixels that have both green and blue but no red. Neither sidecolor nor
            // frontcolor gives that alone, so they show the blur mixing the two.
            int blended = pure(rgb, 0xffff) - pure(rgb, 0xff) - pure(rgb, 0xff00);
            return rgb[W * 2 + 2] == 0x404040 && blended > 20;
        });
        close();
        wheelmenu glowing = (wheelmenu)open("effect", "2").applet;
        // With effect 2, the pixel at (1, 1) reads 0x606060 instead of bgcolor.
        await("glow", () -> screen(glowing)[W + 1] == 0x606060);
    }

    @Test
    public void registrationFollowsThePageHost() throws Exception
    {
        wheelmenu local = (wheelmenu)open().applet;
        face(local, 0, 0);
        local.mouseDown(null, W / 2, H / 2);
        // A page opened from a file counts as registered, and its link is followed.
        assertTrue(local.licensed && out.toString().contains("showDocument"));
        close();
        out.reset();
        for (String key : new String[] { null, "wrong.example+key12345678" })
        {
            byte[] html = page("key", key).getBytes("UTF-8");
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.2", 0), 0);
            server.createContext("/", exchange ->
            {
                exchange.sendResponseHeaders(200, html.length);
                exchange.getResponseBody().write(html);
                exchange.close();
            });
            server.start();
            try
            {
                AppletHost host = new AppletHost(new URL("http://127.0.0.2:" + server.getAddress().getPort() + "/page.html"));
                wheelmenu applet = (wheelmenu)host.applet;
                face(applet, 0, 0);
                applet.mouseDown(null, W / 2, H / 2);
                assertFalse(applet.licensed);
                assertTrue(applet.lware.isShowing());
                assertFalse(out.toString().contains("showDocument"));
            }
            finally
            {
                server.stop(0);
                close();
            }
        }
        for (String copyright : new String[] { null, "(c) test" })
        {
            File file = File.createTempFile("page", ".html", dir);
            Files.writeString(file.toPath(), page("copyright", copyright));
            out.reset();
            // The host is built on a thread of its own, ended with Thread.stop(), so the test can
            // watch the output without waiting for the host's constructor.
            Thread starting = new Thread(() ->
            {
                try
                {
                    new AppletHost(file.toURI().toURL());
                }
                catch (Exception e)
                {
                }
            });
            starting.start();
            await("the copyright message", () -> out.toString().contains("status: Missing or wrong copyright parameter\n"));
            assertTrue(Arrays.stream(Frame.getFrames()).anyMatch(frame -> frame instanceof AppletHost && frame.isShowing()));
            Thread.sleep(1200);
            assertEquals("status: Missing or wrong copyright parameter\n", out.toString());
            starting.stop();
            close();
        }
    }

    @Test
    public void oldVmFramesGoThroughTheProducer() throws Exception
    {
        String version = System.getProperty("java.version");
        // The version reads 1.0.2 only during open(), and the applet then uses producer rather
        // than pixelSource. The real value is restored even if the host fails.
        System.setProperty("java.version", "1.0.2");
        wheelmenu applet;
        try
        {
            applet = (wheelmenu)open().applet;
        }
        finally
        {
            System.setProperty("java.version", version);
        }
        assertNotNull(applet.producer);
        assertNull(applet.pixelSource);
        face(applet, 0, 0);
        await("the selected label", () -> pure(screen(applet), 0xff0000) > 20);
        face(applet, 4, 0);
        // The red label must vanish again, so new frames still reach the screen through the
        // producer.
        await("the next frame", () -> pure(screen(applet), 0xff0000) == 0);
    }

    @Test
    public void stopEndsTheThreadAndDestroyLetsGoOfImages() throws Exception
    {
        image("over.png", 10, 0xff00ff);
        wheelmenu applet = (wheelmenu)open("overlay", "over.png").applet;
        Thread thread = applet.thread;
        halt(applet);
        assertFalse(thread.isAlive());
        assertNull(applet.thread);
        // Both images are private fields, read by reflection; they outlive stop() and are released
        // by destroy().
        java.lang.reflect.Field[] images = { wheelmenu.class.getDeclaredField("offImage"), wheelmenu.class.getDeclaredField("overlayImage") };
        for (java.lang.reflect.Field field : images)
        {
            field.setAccessible(true);
            assertNotNull(field.get(applet));
        }
        // as a host removes the applet before it destroys it: no paint may run into destroy()
        ((Frame)applet.getParent()).dispose();
        applet.destroy();
        for (java.lang.reflect.Field field : images)
        {
            assertNull(field.get(applet));
        }
    }

    @Test
    public void pickSectorCoversEightSectorsAndWraps() throws Exception
    {
        wheelmenu applet = new wheelmenu();
        for (int turn = -2; turn <= 2; turn++)
        {
            for (int k = 0; k < 8; k++)
            {
                applet.yaw = (turn * 360 + k * 45 + 10) * applet.degToRad;
                // A yaw 10 degrees past k * 45 in any turn, negative turns included, picks sector
                // (8 - k) % 8: 55 degrees gives 7, and -710 degrees gives 0.
                assertEquals((8 - k) % 8, applet.pickSector());
            }
        }
    }

    @Test
    public void loadModelRefusesAWrongTag() throws Exception
    {
        wheelmenu applet = (wheelmenu)open().applet;
        halt(applet);
        File model = new File(dir, "wrong.dat");
        DataOutputStream data = new DataOutputStream(new FileOutputStream(model));
        // This is one more than the tag tools/Letters.java writes, followed by a count of zero;
        // loadModel() answers -1.
        data.writeInt(1163412804);
        data.writeInt(0);
        data.close();
        assertEquals(-1, applet.loadModel(model.toURI().toString(), 0));
    }

    @Test
    public void parseIntOrFallsBack()
    {
        wheelmenu applet = new wheelmenu();
        // Null, empty and non-numeric text give the fallback; a leading minus sign is read.
        assertEquals(7, applet.parseIntOr(null, 7));
        assertEquals(7, applet.parseIntOr("", 7));
        assertEquals(7, applet.parseIntOr("x1", 7));
        assertEquals(-12, applet.parseIntOr("-12", 7));
    }
}
