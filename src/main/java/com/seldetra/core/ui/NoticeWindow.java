package com.seldetra.core.ui;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Puts a message in a window above every other window.
 *
 * <p>Loaded reflectively by {@link Notice}, so the display layer stays
 * separate from the core.
 */
public final class NoticeWindow {

    private NoticeWindow() {
    }

    public static void show(String title, String message) {
        // Swing components must be built on the event dispatch thread. show returns at once,
        // before the dialog appears.
        SwingUtilities.invokeLater(() -> display(title, message));
    }

    private static void display(String title, String message) {
        JOptionPane pane = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE);
        JDialog dialog = pane.createDialog(null, title == null || title.isBlank() ? "Fusion DB Connect" : title);

        // Above other windows, and not blocking them.
        dialog.setModal(false);
        dialog.setAlwaysOnTop(true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // Answering the pane changes its value, and that releases the dialog's window instead of
        // leaving it hidden.
        pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, event -> {
            if (dialog.isVisible()) {
                dialog.dispose();
            }
        });

        dialog.setVisible(true);
    }
}
