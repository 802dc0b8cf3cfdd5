/*
 * Checks that the applet fetches its logo from the browser and paints it, once with drawLogo set
 * to true and once without that param. Proxy objects play the browser: the stub answers
 * getParameter from a map and hands out the context, and the context treats every call as an image
 * request, recording its first argument as the URL and returning a solid red 66 x 67 image. A red
 * pixel at the centre of the painted screen therefore proves that the browser's image was drawn.
 */
package hu.lanroro.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * With drawLogo true, or without the param, init asks the browser for resources/eszigno.gif and
 * paint draws it.
 */
public class LogoTest {

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void paintDrawsTheLogo(boolean drawLogoParam) throws Exception {
        // Single-element array so the lambda below can store the requested URL.
        URL[] asked = new URL[1];
        BufferedImage fromBrowser = new BufferedImage(66, 67, BufferedImage.TYPE_INT_RGB);
        Graphics g = fromBrowser.getGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 66, 67);
        AppletContext context = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AppletContext.class}, (proxy, method, args) -> {
                    asked[0] = (URL) args[0];
                    return fromBrowser;
                });
        Map<String, String> params = drawLogoParam ? Map.of("drawLogo", "true", "debug", "off")
                : Map.of("debug", "off");
        // getParameter reads the map, getAppletContext returns the context, and every other stub
        // method returns null.
        AppletStub stub = (AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AppletStub.class}, (proxy, method, args) -> method.getName().equals("getParameter")
                        ? params.get(args[0]) : method.getName().equals("getAppletContext") ? context : null);
        MscSignerApplet applet = new MscSignerApplet();
        applet.setStub(stub);
        applet.init();
        try {
            assertTrue(asked[0].toString().endsWith("/resources/eszigno.gif"));
            // Reads the requested URL directly to check that the real resource is 66 x 67, the
            // same size the applet takes after init.
            Image logo = ImageIO.read(asked[0]);
            assertEquals(new Dimension(66, 67), new Dimension(logo.getWidth(null), logo.getHeight(null)));
            assertEquals(new Dimension(66, 67), applet.getSize());
            BufferedImage screen = new BufferedImage(66, 67, BufferedImage.TYPE_INT_RGB);
            applet.paint(screen.getGraphics());
            // (33, 33) is the centre of the 66 x 67 area; it is red only if the browser's image
            // was painted there.
            assertEquals(Color.RED.getRGB(), screen.getRGB(33, 33));
        } finally {
            // destroy runs in finally so a failed assertion still releases what init set up.
            applet.destroy();
        }
    }
}
