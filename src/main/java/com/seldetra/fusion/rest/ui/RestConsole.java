/*
 * Swing window for composing a REST call against the client's host, sending it, and showing the
 * reply. The constructor lays out the request form above the response tabs, fills the form from
 * the saved ConsoleState, and only then attaches listeners. Sending snapshots the form on the
 * event thread and saves it as the new ConsoleState. It then runs RestClient.send in a SwingWorker
 * and renders the RestExchange back on the event thread as status, pretty JSON, headers and a
 * table. Methods that RestClient.modifies reports as changing data need confirmation and enable
 * the body editor.
 */
package com.seldetra.fusion.rest.ui;

import com.seldetra.fusion.rest.ConsoleState;
import com.seldetra.fusion.rest.RestClient;
import com.seldetra.fusion.rest.RestEntitlement;
import com.seldetra.fusion.rest.RestExchange;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

public final class RestConsole extends JFrame {

    /**
     * Supplies the host and user for labels, and performs sending, URL building and cURL building;
     * it is fixed for the window's lifetime.
     */
    private final RestClient client;

    /**
     * Choices come from RestEntitlement.allowedMethods(), so a method outside that array cannot be
     * picked in this non-editable combo box.
     */
    private final JComboBox<String> method = new JComboBox<>(RestEntitlement.allowedMethods());
    private final JTextField path = new JTextField();
    private final PairTable params = new PairTable("Name", "Value");
    private final PairTable headers = new PairTable("Header", "Value");
    private final JTextArea body = new JTextArea();
    private final JButton send = new JButton("Send");
    private final JButton curl = new JButton("Copy as cURL");
    /**
     * Holds a single space rather than an empty string so the label keeps its line height when no
     * warning is shown.
     */
    private final JLabel warning = new JLabel(" ");
    private final JLabel status = new JLabel(" ");

    private final JTable table = new JTable();
    private final JTextArea json = new JTextArea();
    private final JTextArea respHead = new JTextArea();

    public RestConsole(RestClient client) {
        super("Fusion REST Console  —  " + client.host());
        this.client = client;

        // Closing disposes only this window; it does not end the application.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout());
        add(requestPanel(), BorderLayout.NORTH);
        add(responsePanel(), BorderLayout.CENTER);

        // seed must run before wire: setSelectedItem inside seed fires no methodChanged because
        // the listener is not attached yet, which is why seed calls methodChanged itself.
        seed();
        wire();
        setSize(1000, 760);
        setLocationByPlatform(true);
    }

    // ── Запрос ─────────────────────────────────────────────────────────────────

    private JPanel requestPanel() {
        JPanel head = new JPanel(new BorderLayout());
        head.setBorder(BorderFactory.createEmptyBorder(8, 10, 4, 10));
        head.add(new JLabel(client.host() + "      " + client.user()), BorderLayout.WEST);

        // Строка запроса: метод, путь и кнопки.
        JPanel line = new JPanel(new BorderLayout(6, 0));
        line.setBorder(BorderFactory.createEmptyBorder(0, 10, 6, 10));
        // Overrides only the width (110 px) and keeps the combo box's own preferred height.
        method.setPreferredSize(new Dimension(110, method.getPreferredSize().height));
        line.add(method, BorderLayout.WEST);
        line.add(path, BorderLayout.CENTER);

        JPanel btns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        btns.add(curl);
        btns.add(send);
        line.add(btns, BorderLayout.EAST);

        JTabbedPane args = new JTabbedPane();
        args.addTab("Query", new JScrollPane(params));
        args.addTab("Headers", new JScrollPane(headers));
        args.addTab("Body", new JScrollPane(body));
        args.setPreferredSize(new Dimension(100, 200));

        warning.setForeground(new Color(180, 80, 0));
        warning.setBorder(BorderFactory.createEmptyBorder(2, 10, 4, 10));

        JPanel n = new JPanel(new BorderLayout());
        JPanel top = new JPanel(new BorderLayout());
        top.add(head, BorderLayout.NORTH);
        top.add(line, BorderLayout.SOUTH);
        n.add(top, BorderLayout.NORTH);
        n.add(args, BorderLayout.CENTER);
        n.add(warning, BorderLayout.SOUTH);
        return n;
    }

    // ── Ответ ──────────────────────────────────────────────────────────────────

    private JComponent responsePanel() {
        JTabbedPane result = new JTabbedPane();
        result.addTab("Table", new JScrollPane(table));
        result.addTab("JSON", new JScrollPane(json));
        result.addTab("Headers", new JScrollPane(respHead));

        json.setEditable(false);
        respHead.setEditable(false);
        json.setFont(mono());
        respHead.setFont(mono());
        body.setFont(mono());

        status.setBorder(BorderFactory.createEmptyBorder(4, 10, 4, 10));

        JPanel r = new JPanel(new BorderLayout());
        r.add(status, BorderLayout.NORTH);
        r.add(result, BorderLayout.CENTER);
        return r;
    }

    private static Font mono() {
        return new Font(Font.MONOSPACED, Font.PLAIN, 12);
    }

    // ── Поведение ──────────────────────────────────────────────────────────────

    private void seed() {
        ConsoleState state = ConsoleState.load();
        method.setSelectedItem(state.method());
        path.setText(state.path());
        body.setText(state.body());
        for (Map.Entry<String, String> e : state.params().entrySet()) {
            params.put(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, String> e : state.headers().entrySet()) {
            headers.put(e.getKey(), e.getValue());
        }
        methodChanged();
    }

    private void wire() {
        method.addActionListener(e -> methodChanged());
        send.addActionListener(e -> onSend());
        curl.addActionListener(e -> onCurl());
        // Pressing Enter in the frame activates Send, so the confirmation for modifying methods
        // still applies.
        getRootPane().setDefaultButton(send);
    }

    /**
     * String.valueOf turns a missing selection into the text "null" instead of throwing.
     */
    private String method() {
        return String.valueOf(method.getSelectedItem());
    }

    private void methodChanged() {
        boolean modifies = RestClient.modifies(method());
        warning.setText(modifies
                ? "⚠  " + method() + " changes data on " + client.host()
                : " ");
        // The body is disabled only as an editor for non-modifying methods; its text stays, and
        // onSend and onCurl still read it.
        body.setEnabled(modifies);
        body.setBackground(modifies ? Color.WHITE : new Color(242, 242, 242));
    }

    /**
     * Копирует запрос из формы в буфер обмена как команду cURL.
     */
    private void onCurl() {
        // Reads the same fields as onSend, including a disabled body; calling pairs also commits
        // any open cell edit.
        String command = client.toCurl(method(), path.getText(), params.pairs(),
                headers.pairs(), body.getText());
        Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new StringSelection(command), null);
        status.setText("cURL copied to the clipboard (password not included)");
    }

    private void onSend() {
        // Cancelling or closing the dialog returns before anything is disabled, saved or sent.
        if (RestClient.modifies(method()) && !confirmed()) {
            return;
        }
        // Stays disabled until done() runs, so a second click cannot start an overlapping request.
        send.setEnabled(false);
        status.setText("sending " + method() + " ...");

        // Снимаем состояние формы на EDT: дальше оно уходит в SwingWorker,
        // который к компонентам не обращается.
        String verb = method();
        String where = path.getText();
        Map<String, String> qs = params.pairs();
        Map<String, String> hs = headers.pairs();
        String data = body.getText();

        // The form is saved before the request runs, so it persists even when the send fails.
        ConsoleState state = new ConsoleState();
        state.set(verb, where, qs, hs, data);
        state.save();

        new SwingWorker<RestExchange, Void>() {
            @Override protected RestExchange doInBackground() {
                return client.send(verb, where, qs, hs, data);
            }

            @Override protected void done() {
                try {
                    // done() runs on the event thread, so show may touch components; get()
                    // rethrows a failure from doInBackground wrapped in an exception whose message
                    // becomes the status text.
                    show(get());
                } catch (Exception e) {
                    status.setText("failed: " + e.getMessage());
                } finally {
                    // Re-enables Send whether show succeeded or threw.
                    send.setEnabled(true);
                }
            }
        }.execute();
    }

    private boolean confirmed() {
        // Shows the full URL built from the path and query parameters; only OK counts as consent.
        String message = method() + "  " + client.url(path.getText(), params.pairs())
                + "\n\nThis will modify data on " + client.host() + ".\n\nSend it?";
        return JOptionPane.showConfirmDialog(this, message, "Confirm " + method(),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION;
    }

    private void show(RestExchange r) {
        status.setText(r.summary());

        json.setText(Json.pretty(r.body()));
        // Moving the caret to 0 after each setText scrolls the view back to the top of the new
        // text.
        json.setCaretPosition(0);

        StringBuilder h = new StringBuilder();
        for (Map.Entry<String, String> e : r.responseHeaders().entrySet()) {
            h.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
        }
        respHead.setText(h.toString());
        respHead.setCaretPosition(0);

        // The model is replaced on every response; Json.asTable yields an empty model when there
        // are no rows or parsing fails.
        table.setModel(Json.asTable(r.body()));
    }

    public static void open(RestClient client) {
        // Builds and shows the window on the event thread, so open may be called from any thread.
        SwingUtilities.invokeLater(() -> new RestConsole(client).setVisible(true));
    }

    // ── Таблицы «ключ — значение» ──────────────────────────────────────────────

    private static final class PairTable extends JTable {
        private final DefaultTableModel model;

        PairTable(String key, String value) {
            model = new DefaultTableModel(new Object[] {key, value}, 0);
            setModel(model);
            blank();
        }

        void put(String k, String v) {
            // Inserts just above the last row so the trailing empty row stays last; for example,
            // seeding a=1 into the fresh one-row table inserts at index 0. This needs at least one
            // row, which the constructor's blank() provides.
            model.insertRow(model.getRowCount() - 1, new Object[] {k, v});
        }

        private void blank() {
            model.addRow(new Object[] {"", ""});
        }

        /**
         * Пары из таблицы; строки без имени в карту не идут. Если пустой строки
         * для ввода не осталось, добавляет новую.
         */
        Map<String, String> pairs() {
            if (isEditing()) {
                // Commits a cell still being edited so its typed text is included instead of lost.
                getCellEditor().stopCellEditing();
            }
            Map<String, String> out = new LinkedHashMap<>();
            boolean blank = false;
            for (int i = 0; i < model.getRowCount(); i++) {
                Object k = model.getValueAt(i, 0);
                // Rows with an empty or whitespace-only name are skipped, but they count as the
                // free input row.
                if (k == null || k.toString().isBlank()) {
                    blank = true;
                    continue;
                }
                Object v = model.getValueAt(i, 1);
                // Names are trimmed and later rows win: rows " a "=1 and "a"=2 give {a=2}. A null
                // value becomes an empty string.
                out.put(k.toString().trim(), v == null ? "" : v.toString());
            }
            // Adds an input row only when every row had a name, for example after the user filled
            // the last empty row.
            if (!blank) {
                blank();
            }
            return out;
        }
    }
}
