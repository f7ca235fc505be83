package UI;

import core.Logger;

import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The main window: the job's progress and the buttons that control it.
 */
public class MainFrame extends JFrame {

    public final JLabel progressLabel = new JLabel(" ");
    public final JButton stopAfterFinishButton = new JButton("Stop after finish");
    public final JButton forceStopButton = new JButton("Force stop");
    public final JButton reloadSettingsButton = new JButton("Reload settings");

    public MainFrame() {
        super("Plot manager");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setLayout(new FlowLayout());
        add(progressLabel);
        add(stopAfterFinishButton);
        add(forceStopButton);
        add(reloadSettingsButton);
        setSize(800, 80);
    }

    /**
     * Shows an error dialog on the Swing event thread and returns at once. Without a display the
     * error is only logged.
     */
    public static void displayError(String title, String message) {
        Logger.logIt("MainFrame", title + ": " + message);
        if (!GraphicsEnvironment.isHeadless()) {
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE));
        }
    }
}
