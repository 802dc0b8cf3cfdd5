package hu.lanroro.host;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.util.Arrays;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.ScriptResult;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.DomElement;
import com.gargoylesoftware.htmlunit.html.HtmlApplet;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.javascript.JavaScriptEngine;

import net.sourceforge.htmlunit.corejs.javascript.BaseFunction;
import net.sourceforge.htmlunit.corejs.javascript.Context;
import net.sourceforge.htmlunit.corejs.javascript.Scriptable;
import net.sourceforge.htmlunit.corejs.javascript.ScriptableObject;
import net.sourceforge.htmlunit.corejs.javascript.Undefined;
import net.sourceforge.htmlunit.corejs.javascript.Wrapper;

/**
 * Does the browser's part for the applet: opens the page that holds it in HtmlUnit, prints each
 * alert, runs each line of its input as JavaScript in the page and prints the result, and at the
 * end of the input leaves the page as a browser does, calling the applets' stop and destroy.
 * HtmlUnit 2.36.0 closes an applet's class loader once the applet has started, so the classes
 * that it would load later must be on this program's class path: the applet's archive too.
 *
 * Run: java --limit-modules java.se,java.smartcardio,jdk.charsets,jdk.compiler,jdk.zipfs
 *      -cp "target/host-lib/*:target/MscSignerApplet.jar:target/dependency/*"
 *      src/host/Launcher.java [page]   (default: src/host/applet.html)
 */
public class Launcher {

    public static void main(String[] args) throws Exception {
        run(args.length > 0 ? args[0] : "src/host/applet.html",
                new BufferedReader(new InputStreamReader(System.in)), System.out);
        System.exit(0);
    }

    public static void run(String page, BufferedReader in, PrintStream out) throws Exception {
        try (WebClient client = new WebClient(BrowserVersion.INTERNET_EXPLORER)) {
            client.getOptions().setAppletEnabled(true);
            client.setAlertHandler((p, message) -> out.println("alert: " + message));
            HtmlPage html = client.getPage(new File(page).toURI().toURL());
            // HtmlUnit hands the page's window to the JSObject of the applet's class loader; the
            // applet's classes come from this class path, so this JSObject gets it too
            netscape.javascript.JSObject.setWindow(html.getEnclosingWindow().getScriptableObject());
            ((JavaScriptEngine) client.getJavaScriptEngine()).getContextFactory().call(cx -> {
                for (DomElement element : html.getElementsByTagName("applet")) {
                    bindOverloads((HtmlApplet) element);
                }
                return null;
            });
            out.println("ready: " + html.getTitleText());
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                try {
                    ScriptResult result = html.executeJavaScript(line);
                    out.println("=> " + text(result.getJavaScriptResult()));
                } catch (RuntimeException e) {
                    out.println("error: " + e.getMessage());
                }
            }
            for (DomElement element : html.getElementsByTagName("applet")) {
                Applet applet = ((HtmlApplet) element).getApplet();
                applet.stop();
                applet.destroy();
            }
        }
    }

    /**
     * HtmlUnit binds one overload of each method name to JavaScript, whichever reflection lists
     * last; a Java plug-in calls the one whose parameter count matches the call's arguments.
     */
    private static void bindOverloads(HtmlApplet element) {
        Applet applet;
        try {
            applet = element.getApplet();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Method m : applet.getClass().getMethods()) {
            String name = m.getName();
            ScriptableObject.defineProperty(element.getScriptableObject(), name, new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    for (Method method : applet.getClass().getMethods()) {
                        if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                            Object[] javaArgs = new Object[args.length];
                            for (int i = 0; i < args.length; i++) {
                                javaArgs[i] = Context.jsToJava(args[i], method.getParameterTypes()[i]);
                            }
                            try {
                                return method.invoke(applet, javaArgs);
                            } catch (Exception e) {
                                throw Context.throwAsScriptRuntimeEx(e);
                            }
                        }
                    }
                    throw Context.reportRuntimeError("No " + name + " takes " + args.length + " arguments");
                }
            }, ScriptableObject.EMPTY);
        }
    }

    private static String text(Object result) {
        if (result instanceof Wrapper) {
            result = ((Wrapper) result).unwrap();
        }
        if (Undefined.isUndefined(result)) {
            return "undefined";
        }
        return result instanceof Object[] ? Arrays.toString((Object[]) result) : String.valueOf(result);
    }
}
