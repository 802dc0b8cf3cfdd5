package hu.lanroro.applet.ui;

import hu.lanroro.system.independent.MicrosecSigner;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JDialog;

/**
 * Ebben az osztályban van meghatározva minden az applet által használt dialógus
 * aink számára közös művelet: a képek betöltése, illetve a megjelenítés
 * mikéntjének meghatározása.
 */
public abstract class MscDialog extends JDialog  {

    protected static final Logger mscLogger = MicrosecSigner.getLogger();
    private static final int WINDOW_POS_X = 200;
    private static final int WINDOW_POS_Y = 100;
    /**
     * Shared by every dialog and keyed only by path, so the description from the first load is
     * kept. A failed load stores null, which the lookup below treats as a miss, so the load is
     * retried on the next call.
     */
    private static final HashMap<String, ImageIcon> imageCache = new HashMap<String, ImageIcon>();

    /**
     * Privilegizált futtatással betölti a képet, és az elérési út szerint
     * gyorsítótárazza, így egy képet csak egyszer kell betölteni.
     *
     * @param path A kép elérési útja
     * @param description A kép leírása
     *
     * @return A létrehozott vagy a gyorsítótárazott képfájl adatait tartalmazó
     * objektum.
     */
    protected ImageIcon createImageIcon(String path, String description) {
        ImageIcon i = imageCache.get(path);
        if (i == null) {
            // Runs the resource read with this code's own permissions instead of those of every
            // caller on the stack.
            i = AccessController.doPrivileged(new ImagePrivilegedAction(path, description));
            imageCache.put(path, i);
        }
        return i;
    }

    /*
     * A kép betöltését végző privilegizált művelet; hiba esetén null-t ad vissza.
     */
    class ImagePrivilegedAction implements PrivilegedAction<ImageIcon> {

            String path;
            String description;

            public ImagePrivilegedAction(String path, String description) {
                this.path = path;
                this.description = description;
            }

            public ImageIcon run() {
                mscLogger.entering(getClass().getCanonicalName(), "createImageIcon");
                try (InputStream pic = getClass().getResourceAsStream(path)) {
                    // A missing resource gives a null stream, and ImageIO.read then throws
                    // IllegalArgumentException, caught below as a RuntimeException. Data that no
                    // image reader understands gives a null img. Both cases end in a null return.
                    Image img = ImageIO.read(pic);
                    if (img == null) {
                        throw new RuntimeException("Couldn't find file: " + path + ". Img is null");
                    } else {
                        return new ImageIcon(img, description);
                    }
                } catch (IOException e) {
                    mscLogger.log(Level.SEVERE, e.getMessage(), e);
                    return null;
                } catch (RuntimeException e) {
                    mscLogger.log(Level.SEVERE, e.getMessage(), e);
                    return null;
                } finally {
                    mscLogger.exiting(getClass().getCanonicalName(), "createImageIcon");
                }
            }
    }

    /**
     * Ez a metódus felel a dialógus ablakok megjelenítésért.
     * Az ablakot a beállított méretével a WINDOW_POS_X és WINDOW_POS_Y
     * pozícióba helyezi, majd láthatóvá teszi.
     */
    protected void makeVisible() {
        // Keeps the size the subclass set, so setSize must come first. For a modal dialog,
        // setVisible(true) blocks until the dialog is hidden.
        int widthWindow = getSize().width;
        int heightWindow = getSize().height;
        setBounds(WINDOW_POS_X, WINDOW_POS_Y, widthWindow, heightWindow);
        setVisible(true);
    }
}
