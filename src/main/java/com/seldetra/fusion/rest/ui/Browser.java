package com.seldetra.fusion.rest.ui;

import com.seldetra.core.log.FdbcLog;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Открытие консоли в собственном окне браузера вместо вкладки.
 *
 * <p>Окно «без вкладки» получается только запуском Chromium-браузера в
 * {@code --app}-режиме: окно без строки адреса и вкладок.</p>
 *
 * <p>Порядок попыток:</p>
 *
 * <ol>
 *   <li>найден Chromium-движок → окно приложения;</li>
 *   <li>не нашёлся или не запустился → {@link Desktop#browse} или системная
 *       команда → обычная вкладка;</li>
 *   <li>не вышло нигде → {@link How#NOT_OPENED}.</li>
 * </ol>
 */
public final class Browser {

    private static final Logger LOG = FdbcLog.of(Browser.class);

    /**
     * Системное свойство: если {@code true}, окно приложения не используется,
     * только обычная вкладка.
     */
    public static final String PROP_NO_APP_MODE = "fdbc.console.tab";

    /**
     * Как удалось открыть адрес.
     */
    public enum How {
        /** --app-режим Chromium. */
        APP_WINDOW,
        /** обычная вкладка через {@link Desktop} или системную команду. */
        BROWSER_TAB,
        /** браузер открыть не удалось. */
        NOT_OPENED
    }

    private Browser() { }

    /**
     * Показать адрес пользователю тем способом, который доступен.
     *
     * <p>Пробует оконный режим Chromium, затем вкладку. Результат говорит лишь о
     * том, удалось ли запустить средство открытия, а не о том, появилось ли окно.</p>
     */
    public static How open(String url) {
        // Linux/Unix без X11 и Wayland: окна не будет, адрес нужно напечатать.
        if (!os().contains("win") && !os().contains("mac")
                && System.getenv("DISPLAY") == null && System.getenv("WAYLAND_DISPLAY") == null) {
            // This check runs first, so neither the app window nor the tab fallback is tried
            // without a display.
            return How.NOT_OPENED;
        }
        // Boolean.getBoolean is true only when the property equals "true", ignoring case. Any
        // other value, or no property at all, keeps the app-window attempt.
        if (!Boolean.getBoolean(PROP_NO_APP_MODE)) {
            String chromium = findChromium();
            // A start failure falls through to the tab, so a Chromium binary that is found but
            // does not start still ends in BROWSER_TAB.
            if (chromium != null && appWindow(chromium, url)) {
                return How.APP_WINDOW;
            }
        }
        return tab(url) ? How.BROWSER_TAB : How.NOT_OPENED;
    }

    /** Запускает браузер в --app-режиме; {@code true}, если процесс стартовал. */
    private static boolean appWindow(String chromium, String url) {
        List<String> cmd = new ArrayList<>();
        cmd.add(chromium);
        cmd.add("--app=" + url);
        cmd.add("--window-size=1180,800");
        // Отдельный профиль, если каталог для него удалось создать.
        Path profile = scratchProfile();
        if (profile != null) {
            cmd.add("--user-data-dir=" + profile);
        }
        cmd.add("--no-first-run");
        cmd.add("--no-default-browser-check");

        try {
            // Output is discarded so the child never blocks on a full pipe that nobody reads. The
            // process is not waited for.
            new ProcessBuilder(cmd)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            LOG.log(Level.FINE, "console opened as an app window using {0}", chromium);
            return true;
        } catch (Exception e) {
            LOG.log(Level.FINE, "could not open an app window, falling back to a tab", e);
            return false;
        }
    }

    /**
     * Обычная вкладка: сначала {@link Desktop}, затем {@code rundll32},
     * {@code /usr/bin/open} или {@code xdg-open} в зависимости от системы.
     */
    private static boolean tab(String url) {

        // Desktop failures, including a malformed URL from URI.create, are only logged, so the
        // command fallback below still runs.
        try {
            if (Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
                return true;
            }
        } catch (Exception e) {
            // Не вышло через Desktop.
            LOG.log(Level.FINE, "Desktop.browse did not work", e);
        }

        // An empty os.name from os() falls to xdg-open, which matches the display check in open.
        String[] cmd;
        if (os().contains("win")) {
            cmd = new String[] {"rundll32", "url.dll,FileProtocolHandler", url};
        } else if (os().contains("mac")) {
            cmd = new String[] {"/usr/bin/open", url};
        } else {
            cmd = new String[] {"xdg-open", url};
        }
        try {
            new ProcessBuilder(cmd)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            return true;
        } catch (Exception e) {
            // Средств открыть браузер не нашли.
            LOG.log(Level.FINE, "no way to open a browser", e);
            return false;
        }
    }

    /**
     * Первый исполняемый файл среди кандидатов, или {@code null}.
     */
    private static String findChromium() {
        // The order of candidates() is the preference order: the first existing executable wins.
        for (String c : candidates()) {
            if (c == null) {
                continue;
            }
            File f = new File(c);
            if (f.isFile() && f.canExecute()) {
                return c;
            }
        }
        return null;
    }

    /**
     * Типичные пути Chromium-браузеров для текущей платформы.
     */
    private static List<String> candidates() {
        List<String> c = new ArrayList<>();
        String o = os();

        if (o.contains("mac")) {
            c.add("/Applications/Google Chrome.app/Contents/MacOS/Google Chrome");
            c.add("/Applications/Microsoft Edge.app/Contents/MacOS/Microsoft Edge");
            c.add("/Applications/Brave Browser.app/Contents/MacOS/Brave Browser");
            c.add("/Applications/Chromium.app/Contents/MacOS/Chromium");
            c.add(System.getProperty("user.home")
                    + "/Applications/Google Chrome.app/Contents/MacOS/Google Chrome");
        } else if (o.contains("win")) {
            // Each of the three roots that is set adds three paths, so at most nine. An unset
            // variable adds none.
            for (String pf : new String[] {
                    System.getenv("ProgramFiles"),
                    System.getenv("ProgramFiles(x86)"),
                    System.getenv("LOCALAPPDATA")}) {
                if (pf == null) {
                    continue;
                }
                c.add(pf + "\\Microsoft\\Edge\\Application\\msedge.exe");
                c.add(pf + "\\Google\\Chrome\\Application\\chrome.exe");
                c.add(pf + "\\BraveSoftware\\Brave-Browser\\Application\\brave.exe");
            }
        } else {
            // The binary name is the outer loop. Five names in three directories give 15 paths,
            // and google-chrome in any directory is tried before chromium in /usr/bin.
            for (String bin : new String[] {"google-chrome", "chromium", "chromium-browser",
                             "microsoft-edge", "brave-browser"}) {
                for (String dir : new String[] {"/usr/bin/", "/usr/local/bin/", "/snap/bin/"}) {
                    c.add(dir + bin);
                }
            }
        }
        return c;
    }

    /** Отдельный каталог профиля браузера для консоли, или {@code null}, если его не создать. */
    private static Path scratchProfile() {
        try {
            // The same directory is reused on every launch, and createDirectories does nothing
            // when it already exists. A missing user.home makes Path.of throw, which also ends in
            // null.
            Path dir = Path.of(System.getProperty("user.home"), ".seldetra", "console-browser");
            Files.createDirectories(dir);
            return dir;
        } catch (Exception e) {
            LOG.log(Level.FINE, "no scratch browser profile; using the default one", e);
            return null;
        }
    }

    private static String os() {
        // The name is lower-cased with Locale.ROOT so the contains checks do not depend on the
        // default locale. A missing property yields "", and every check is false.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    }
}
